/*
 * Test screen for the user table. It lists every user row from the provider, newest created first,
 * and has buttons to add a fixed sample user or delete all users. onCreate falls back to
 * CONTENT_URI when the launching intent carries no data. It binds a managed cursor to the list
 * through a SimpleCursorAdapter that pairs PROJECTION columns with viewIDs by position. save
 * inserts an empty row, which the provider fills with defaults, then updates that row's uri with
 * the sample values.
 */
package com.garmera.spo2_bt_usb.db;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.garmera.spo2_bt_usb.R;
import com.garmera.spo2_bt_usb.db.UserDB.DBColumns;

public class DBOperatorTest extends Activity implements
		View.OnClickListener {

	private static final String TAG = "DBOperatorTest";

	private Button btnAdd, btnDelAll;
	private ListView mList;
	private Uri mUri;
	private SimpleCursorAdapter mAdapter;

	private Cursor mCursor;

	private static final String[] PROJECTION = { DBColumns._ID, DBColumns.USERNAME,
			DBColumns.SEX, DBColumns.AGE, DBColumns.HEIGHT, DBColumns.WEIGHT, };

	/**
	 * Must stay aligned index for index with PROJECTION: the adapter writes column i into view i,
	 * so _ID goes to dbid and WEIGHT to weight.
	 */
	private static final int[] viewIDs = { R.id.dbid, R.id.name, R.id.sex,
			R.id.age, R.id.height, R.id.weight, };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.dbtest_activity);

		btnAdd = (Button) findViewById(R.id.btnDBAdd);
		btnDelAll = (Button) findViewById(R.id.btnDBDelAll);
		btnAdd.setOnClickListener(this);
		btnDelAll.setOnClickListener(this);

		mList = (ListView) findViewById(R.id.list);
		final Intent intent = getIntent();
		// The fallback is written into the intent itself, so the getIntent().getData() call below
		// returns it.
		if (intent.getData() == null) {
			intent.setData(DBColumns.CONTENT_URI);
		}

		// managedQuery ties the cursor's lifetime to this activity.
		mCursor = managedQuery(getIntent().getData(), PROJECTION, null, null,
				DBColumns.CREATED_DATE + " DESC");

		mAdapter = new SimpleCursorAdapter(this, R.layout.user_full_info_item,
				mCursor, PROJECTION, viewIDs);
		mList.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDBAdd:
			save();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.btnDBDelAll:
			deleteAll();
			break;
		}
	}

	private final void save() {
		// With null values the provider fills created date, default name and zeros, and returns
		// the new row's uri, such as the list uri followed by "/5".
		mUri = getContentResolver().insert(DBColumns.CONTENT_URI, null);
		// This reassigns mCursor to a one-row cursor used only as a non-null check; the adapter
		// keeps the cursor it was built with.
		mCursor = managedQuery(mUri, PROJECTION, null, null, null);
		if (mCursor != null) {
			ContentValues values = new ContentValues();
			String text = "123";
			values.put(DBColumns.USERNAME, text);
			values.put(DBColumns.SEX, 0);
			values.put(DBColumns.AGE, 10);
			values.put(DBColumns.HEIGHT, 150);
			values.put(DBColumns.WEIGHT, 60);
			try {
				// The row uri makes the provider restrict the update to that one _ID.
				getContentResolver().update(mUri, values, null, null);
			} catch (NullPointerException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private final void deleteAll() {
		// A null selection removes every row of the user table, and the provider notifies
		// observers of the list uri.
		getContentResolver().delete(DBColumns.CONTENT_URI, null, null);
	}

	private void enableSMSReceiver() {
		PackageManager pm = getPackageManager();
		ComponentName componentName = new ComponentName("hi.com.baby",
				"hi.com.baby.BabySMSReceiver");
		pm.setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
}
