/*
 * Deletes every measurement record of the current user once confirmed. The user id comes from
 * current_id in the "pre" preferences, the key ChooseUserActivity writes. After deletion a message
 * dialog appears and its OK closes the screen, while Cancel closes the screen at once.
 */
package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.db.UserDB;

public class ClearAllRecordActivity extends Activity implements OnClickListener {

	private Button mBtnAll;
	private Button mBtnCancel;

	private static final String[] PROJECTION = new String[] { "_id", // 0
			"userid", // 1
			"date", // 2
			"spo2", // 3
			"pr", // 4
			"pi" // 5
	};

	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dims the screen behind this activity so it sits over the previous screen like a dialog.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(R.layout.clear_all_record_activity);

		mBtnAll = (Button) findViewById(R.id.btn_all);
		mBtnAll.setOnClickListener(this);

		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (mBtnAll == v) {
			clearAllRecord();
		}
		if (mBtnCancel == v)
			finish();
	}

	private void clearAllRecord() {

		String where = null;
		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		// Defaults to 0 when no user has been chosen, and that id is then used in the delete.
		Long mCurrentUserID = sp.getLong("current_id", 0);
		// A negative stored id skips the delete and shows no dialog, leaving the screen open.
		if (mCurrentUserID >= 0) {
			where = "userid=" + mCurrentUserID;
			getContentResolver().delete(UserDB.DBColumns.MEASURE_URI, where, null);
			this.showMessageDialog(R.string.done);
		}
	}

	/**
	 * Shows the given string resource in the shared alert layout with only an OK button, which
	 * closes both the dialog and the activity.
	 */
	private void showMessageDialog(int strID) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();

		Window window = alert.getWindow();
		window.setContentView(R.layout.my_alert_dialog);
		TextView tv = (TextView) window.findViewById(R.id.message);
		tv.setText(getResources().getText(strID));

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
}
