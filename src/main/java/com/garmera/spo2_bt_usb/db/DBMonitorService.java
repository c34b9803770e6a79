/*
 * Trims old measurement rows of the current user in the background and then stops itself. onCreate
 * reads the user id from the "pre" preferences and stops at once if none is stored. Each start
 * command launches a DelThread. The thread holds the application's database lock while it counts
 * the user's rows and deletes those whose id lies MAX_NUM or more below the newest one. It then
 * posts EVENT_STOP so handleMessage stops the service on the main thread.
 */
package com.garmera.spo2_bt_usb.db;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.garmera.spo2_bt_usb.MyApplication;
import com.garmera.spo2_bt_usb.db.UserDB.DBColumns;

public class DBMonitorService extends Service implements Callback {

	private static final int MONITOR_WINDOW = 1000 * 60 * 60;

	private static int EVENT_STOP = 10;

	private Cursor mCursor;
	private Handler mHandler;
	private static final String[] PROJECTION = { DBColumns._ID, DBColumns.USERID,
			DBColumns.DATE, };

	// maximum number of measurement rows kept per user
	private int MAX_NUM = 60 * 60 * 12;
	private long mCurrentUserID = -1;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		mCurrentUserID = getSharedPreferences("pre", Context.MODE_PRIVATE)
				.getLong("current_id", -1);
		// Built in onCreate on the main thread, so EVENT_STOP posted from the worker thread is
		// handled there.
		mHandler = new Handler(this);
		// The stored default is -1, so a negative id means no current user has been saved.
		if (mCurrentUserID < 0) {
			// error.
			stopSelf();
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start spawns its own thread; the shared lock makes concurrent runs take turns.
		new DelThread(mHandler).start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == EVENT_STOP) {
			stopSelf();
			return true;
		}
		return false;
	}

	private class DelThread extends Thread {
		private Handler mH;

		public DelThread(Handler h) {
			mH = h;
		}

		@Override
		public void run() {
			MyApplication appState = (MyApplication) getApplicationContext();
			Object mLock = appState.getDBLock();
			// The lock object comes from the application and is shared with other database users,
			// so deletion never overlaps their work inside the same lock.
			synchronized (mLock) {
				try {
					String selection = DBColumns.USERID + "=" + mCurrentUserID;
					mCursor = getContentResolver().query(DBColumns.MEASURE_URI,
							PROJECTION, selection, null,
							DBColumns.DEFAULT_MEASURE_SORT_ORDER);
					int nCount = mCursor.getCount();
					// With fewer than MAX_NUM rows, nothing is deleted; the early return still
					// runs the finally block, so the cursor is closed and the stop message is
					// sent.
					if (nCount == 0 || nCount < MAX_NUM) {
						Log.d("medcheck",
								"DBMonitorService No old data need to delete");
						return;
					}
					int iid = mCursor.getColumnIndex(DBColumns._ID);
					// Rows are sorted by date descending, so the first row is the newest
					// measurement and its _ID is taken as the upper end. Example: newest id 50000
					// gives target 50000 - 43200 = 6800, and this user's rows with id up to 6800
					// are deleted.
					mCursor.moveToFirst();
					int nEndID = mCursor.getInt(iid);
					int nTargetID = nEndID - MAX_NUM;

					String selection2 = DBColumns.USERID + "=? and "
							+ DBColumns._ID + "<=?";
					String[] selectionArgs = { Long.toString(mCurrentUserID),Integer.toString(nTargetID) };
					getContentResolver().delete(DBColumns.MEASURE_URI,
							selection2, selectionArgs);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mCursor.close();
					// Wakes any thread waiting on the shared lock once the trimming is done.
					mLock.notifyAll();
					mH.obtainMessage(EVENT_STOP).sendToTarget();
				}
			}
		}
	}
}
