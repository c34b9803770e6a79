/*
 * Collects a new user's name, sex, age, height and weight and stores them through the user content
 * provider. Pressing save runs checkInput first. A blank name blocks saving with an alert, blank
 * details raise an alert whose OK still saves, and a complete form saves at once. saveNewUser
 * inserts an empty row, confirms it by query and then fills it with an update; on success a
 * dialog's OK closes the activity.
 */
package com.garmera.spo2_bt_usb;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.db.UserDB;

public class AddNewUserActivity extends BaseActivity implements OnClickListener{
	
	private static final String TAG = "AddNewUserActivity";
	
	private TextView mBtnDetail;
	private TextView mBtnSave;
	private LinearLayout mDetailPart;
	private EditText mAge;
	private EditText mName;
	private EditText mHeight;
	private EditText mWeight;
	private CheckBox mCheckMale;
	private CheckBox mCheckFemale;
	
	private Uri mUri;
    private Cursor mCursor;
	
	/**
	 * Columns asked for when the new row is queried back; no value is read from the cursor, so the
	 * query only confirms the row exists.
	 */
	private static final String[] PROJECTION = new String[] {
        "_id",     // 0
        "username",     // 1
        "sex",    // 2
        "age",    // 3
        "height",    // 4
        "weight"    // 5
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_user_activity);
		
		mBtnDetail = (TextView) findViewById(R.id.details);
		mBtnDetail.setOnClickListener(this);
		mBtnSave = (TextView) findViewById(R.id.save);
		mBtnSave.setOnClickListener(this);
		mDetailPart = (LinearLayout) findViewById(R.id.detail_part);
		mDetailPart.setVisibility(View.GONE);
		mName = (EditText) findViewById(R.id.et_name);
		mCheckMale = (CheckBox) findViewById(R.id.check_male);
		mCheckMale.setOnClickListener(this);
		mCheckFemale = (CheckBox) findViewById(R.id.check_female);
		mCheckFemale.setOnClickListener(this);
		mAge = (EditText) findViewById(R.id.et_age);
		// A number input type gives a digit keyboard for the three numeric fields, which
		// saveNewUser parses with Integer.parseInt.
		mAge.setInputType(InputType.TYPE_CLASS_NUMBER);
		mHeight = (EditText) findViewById(R.id.et_height);
		mHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		mWeight = (EditText) findViewById(R.id.et_weight);
		mWeight.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	

	@Override
	public void onClick(View v) {
		if(v== mBtnDetail){
			if(mDetailPart.getVisibility() == View.GONE)
				mDetailPart.setVisibility(View.VISIBLE);
			else
				mDetailPart.setVisibility(View.GONE);
		}
		if(v== mBtnSave){
			int result = checkInput();
			if(result == 0)
				saveNewUser();
			else if(result == 1)
				showAlertDialog_NameEmpty();
			else if(result == 2)
				showAlertDialog_InfoEmpty();
		}
		// The two checkboxes act like a radio pair, since checking one clears the other. Clicking
		// a checked box unchecks it, so neither may end up checked.
		if(v== mCheckFemale){
			mCheckMale.setChecked(false);
		}
		if(v== mCheckMale){
			mCheckFemale.setChecked(false);
		}
	}
	
	/**
	 * Returns 1 when the name is empty or only spaces, 2 when the name is filled but any of age,
	 * height or weight is blank, and 0 otherwise; the name test runs first, so a fully empty form
	 * gives 1.
	 */
	private int checkInput(){
		if(mName.getText().toString().trim().isEmpty())
			return 1;
		else if(mAge.getText().toString().trim().isEmpty()||
				mHeight.getText().toString().trim().isEmpty()||
				mWeight.getText().toString().trim().isEmpty())
			return 2;
		else
			return 0;
	}
	
	/**
	 * Cancel closes this alert and leaves the form open; OK saves anyway, storing any empty
	 * numeric field as 0.
	 */
	public void showAlertDialog_InfoEmpty(){
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCanceledOnTouchOutside(false);
		// show() comes before setContentView so the dialog's own layout is already installed and
		// the custom layout then replaces it.
		alert.show();
		
		Window window = alert.getWindow();
        window.setContentView(R.layout.my_alert_dialog);
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setText(getResources().getText(R.string.user_info_empty));
        
        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		alert.cancel();
        		
        	}
        	
        });
        
        Button btnOK = (Button) window.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		alert.dismiss();
        		saveNewUser();
        		
        	}
        	
        });
	}
	
	/**
	 * This alert has only an OK button, which closes the dialog without saving.
	 */
	public void showAlertDialog_NameEmpty(){
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
		
		Window window = alert.getWindow();
        window.setContentView(R.layout.my_alert_dialog);
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setText(getResources().getText(R.string.user_name_empty));
        
        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.GONE);
        
        Button btnOK = (Button) window.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		alert.cancel();
        		
        	}
        	
        });
	}
	
	/**
	 * OK closes both the dialog and the activity, returning to the previous screen.
	 */
	public void showAlertDialog_SaveDone(){
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
		
		Window window = alert.getWindow();
        window.setContentView(R.layout.my_alert_dialog);
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setText(getResources().getText(R.string.save_done));
        
        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.GONE);
        
        Button btnOK = (Button) window.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		alert.dismiss();
        		finish();
        	}
        	
        });
	}
	
	private void saveNewUser(){
		String userName;
		// Only a checked female box changes this, so a form with neither box checked is saved as
		// 0.
		int userSex = 0;// 0 male, 1 female
		int userAge = 0;
		int userHeight = 0;
		int userWeight = 0;
		
		userName = mName.getText().toString();
		
		if(mCheckFemale.isChecked())
			userSex = 1;
		// A field with no text stays 0; for example age "35" becomes 35 while an empty height
		// stays 0.
		if(mAge.getText().length() != 0)
			userAge = Integer.parseInt(mAge.getText().toString());
		if(mHeight.getText().length() != 0)
			userHeight = Integer.parseInt(mHeight.getText().toString());
		if(mWeight.getText().length() != 0)
			userWeight = Integer.parseInt(mWeight.getText().toString());
		
		
		// Inserting null values creates a blank row and returns its URI; the user's fields are
		// written only by the update below.
		mUri = getContentResolver().insert(UserDB.DBColumns.CONTENT_URI, null);
        mCursor = getContentResolver().query(mUri, PROJECTION, null, null, null);
        // A null cursor skips the update and shows no dialog.
        if (mCursor != null) {
			ContentValues values = new ContentValues();
			values.put("username", userName);
			values.put("sex", userSex);
			values.put("age", userAge);
			values.put("height", userHeight);
			values.put("weight", userWeight);
			
			try{
				getContentResolver().update(mUri, values, null, null);
				showAlertDialog_SaveDone();
			}catch (NullPointerException e) {
			    Log.e(TAG, e.getMessage());
			}
			finally {
				mCursor.close();
			}
		}
	}
}
