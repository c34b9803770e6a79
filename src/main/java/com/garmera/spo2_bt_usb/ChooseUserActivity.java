/*
 * Lists saved users, newest first, and lets the user pick one or add a new one. Picking a row
 * stores its id and name as the current user in the "pre" preferences. It then starts
 * DBMonitorService, opens DataActivity for that user and closes this screen. The menu button is
 * hidden unless the launching intent asks for it, and any menu choice also finishes this screen.
 */
package com.garmera.spo2_bt_usb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.db.DBMonitorService;
import com.garmera.spo2_bt_usb.db.UserDB;

public class ChooseUserActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	
	private Button mBtnAddNew;
	private ListView mUserList;
	private SimpleCursorAdapter mAdapter;
	private Cursor mCursor;
	/**
	 * Paired by position with PROJECTION: _id goes to the dbid view and username to the name view
	 * of each row.
	 */
	private static final int[] viewIDs = new int[] { R.id.dbid, R.id.name}; 
	
	private static final String[] PROJECTION = new String[] {
        "_id",     // 0
        "username"     // 1
    };
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent i = getIntent();
		// super.onResume must run first because it finds mShowMenu, which showMenuButton needs; a
		// missing extra counts as false and hides the button.
		if(i != null && !getIntent().getBooleanExtra("show_menu_btn", false))
			showMenuButton(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.choose_user_activity);
		
		setupMenuCallback();
		
		mUserList = (ListView) findViewById(R.id.userlist);
		mUserList.setOnItemClickListener(this);
		mUserList.setDivider(null);
		
		mBtnAddNew = (Button) findViewById(R.id.btn_add_new);
		mBtnAddNew.setOnClickListener(this);
		
		// Sorted by the created column, newest first; this cursor is closed in onDestroy.
		mCursor = managedQuery(UserDB.DBColumns.CONTENT_URI, PROJECTION, null, null, "created DESC");
		mAdapter = new SimpleCursorAdapter(this, R.layout.username_item, mCursor, PROJECTION, viewIDs);
		
		mUserList.setAdapter(mAdapter);
	}
	

	@Override
	public void onClick(View v) {
		if(v== mBtnAddNew){
			startActivity(new Intent().setClass(this, AddNewUserActivity.class));
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The name is read from the row's text view, while id is the row's _id supplied by the
		// cursor adapter.
		TextView tv = (TextView) view.findViewById(R.id.name);
		String name = tv.getText().toString();
		
		writePreference_CurrentUserName(id, name);
		startService(new Intent().setClass(this, DBMonitorService.class));
		startActivity(new Intent().setClass(this, DataActivity.class).putExtra("user_id", id).setAction("show_data"));
		finish();
	}
	
	private void writePreference_CurrentUserName(long userID, String name){
		SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
		Editor me = sp.edit();
		me.putLong("current_id", userID);
		me.putString("current_name", name);
		// commit writes synchronously, so the preferences hold the chosen user before the service
		// and the next activity start.
		me.commit();
	}
	
	// set callback
	private void setupMenuCallback(){
		mListener = new MenuCallback(){

			@Override
			public void onMenuClick(int id) {
				finish();
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCursor.close();
	}
	
	
}
