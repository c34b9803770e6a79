/*
 * Shows the current user's saved SpO2 and pulse-rate measurements as a paged line chart, and
 * exports them to a CSV file that is then offered through a share intent. onCreate reads the user
 * id from the "pre" preferences, queries the measure rows newest first into mCursor, fills the
 * 100-slot arrayData and hands it to the chart with setFullData. The paging buttons and the
 * chart's loadData callback move mCursor and refill the same arrayData. The cursor's position is
 * the shared state that marks the window's first row. Export runs on ExportThread, which waits on
 * the application's DB lock, writes through ExportCsvThread and reports back through mHandler
 * messages.
 */
package com.garmera.spo2_bt_usb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmera.spo2_bt_usb.db.DBMonitorService;
import com.garmera.spo2_bt_usb.db.UserDB;
import com.garmera.spo2_bt_usb.export.ExportCsvThread;
import com.garmera.spo2_bt_usb.widget.LineChart;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GraphActivity extends BaseActivity implements
		LineChart.loadDataCallback, View.OnClickListener, Handler.Callback {
	private LineChart    mChart;
	private TextView    mTVValueSpo2;
	private TextView    mTVValuePR;
	private TextView    mTVMonth;
	
	private Button		mBtnExport;
	private ImageView	mBtnPreHour;
	private ImageView 	mBtnNextHour;
	
	/**
	 * Columns read by both the display query and the export query; putOneData looks up spo2, pr
	 * and date by name.
	 */
	private final static String[] PROJECTION = new String[]{
			"_id",
			"userid",
			"date",
			"spo2",
			"pr",
			"pi"
		};
	/**
	 * User whose rows are queried, read from "current_id"; it is 0 when the preference is unset.
	 */
	private long mCurrentUserID = 0;
	
	/**
	 * The chart window: DATA_NUM_PER_PAGE maps keyed spo2, pr and date. Slot 0 is the row at the
	 * cursor's position, which is the newest row shown because the cursor is sorted date DESC.
	 * Slots with no row hold zeros.
	 */
	ArrayList<Map<String, Long>> arrayData = new ArrayList<Map<String,Long>>();
	/**
	 * Number of rows loadNewData shifts the window toward newer data.
	 */
	private final static int LOAD_DATA_COUNT = 1;
	private final static int DATA_NUM_PER_PAGE = 100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graph_activity);
		
		mChart = (LineChart) findViewById(R.id.chart);
		
		mBtnExport = (Button) findViewById(R.id.btn_export);
		mBtnExport.setOnClickListener(this);
		mBtnPreHour = (ImageView) findViewById(R.id.pri_hour);
		mBtnPreHour.setOnClickListener(this);
		mBtnNextHour = (ImageView) findViewById(R.id.next_hour);
		mBtnNextHour.setOnClickListener(this);
		enlargeTouchRegion();
		
		mTVValueSpo2 = (TextView) findViewById(R.id.tv_spo2);
		mTVValuePR = (TextView) findViewById(R.id.tv_pr);
		mTVMonth = (TextView) findViewById(R.id.tv_month);
		
		// Order matters: the user id is needed by the query, and the query is needed before the
		// first page can be loaded.
		readPreference_CurrentUserID();
		getUserDataCursor();
		loadFirstData();
		
		// set listeners, texts, font size etc...
		mChart.setLoadDataCallback(this);
		mChart.setTextSize(
				getResources().getDimension(R.dimen.linechart_title_text_size),
				getResources().getDimension(R.dimen.linechart_level_text_size),
				getResources().getDimension(R.dimen.linechart_value_text_size)
		);
		mChart.setLineWidth(20f);
		
		// set the tv displays realtime date
		mChart.setDateTextView(mTVMonth);
		mChart.setValueTextView(mTVValueSpo2, mTVValuePR);
		
		// set button menu's callback
		setupMenuCallback();

		// Created on the main thread, so export results sent from ExportThread are handled on the
		// UI thread.
		mHandler = new Handler(this);
	}
	
	/**
	 * Each runnable is posted so that it runs after layout, when getHitRect returns real bounds
	 * relative to the container. The previous button's right edge is multiplied by 5, so a hit
	 * rect ending at 40 px grows to 200 px. The next button's left edge moves 100 px further left.
	 */
	public void enlargeTouchRegion(){
		// pre btn touch region
		final LinearLayout mContainPri = (LinearLayout) findViewById(R.id.container_pri_hour);
		mContainPri.post(new Runnable(){

			@Override
			public void run() {
				// 创建一个新的矩形
			    Rect rect = new Rect();
			    mBtnPreHour.getHitRect(rect);
			    rect.right *= 5;
			    mContainPri.setTouchDelegate(new TouchDelegate(rect, mBtnPreHour));
			}
			
		});
		
		// next btn touch region
		final LinearLayout mContainNext = (LinearLayout) findViewById(R.id.container_next_hour);
		mContainNext.post(new Runnable(){

			@Override
			public void run() {
				// 创建一个新的矩形
			    Rect rect = new Rect();
			    mBtnNextHour.getHitRect(rect);
			    rect.left -= 100;
			    mContainNext.setTouchDelegate(new TouchDelegate(rect, mBtnNextHour));
			}
			
		});
	}
	
	private void setupMenuCallback() {
		// Any menu item closes this screen.
		mListener = new MenuCallback() {
			@Override
			public void onMenuClick(int id) {
				finish();
			}
		};
		
	}

	/**
	 * Display cursor, sorted by date DESC so that position 0 is the newest measurement. It is
	 * closed in onDestroy.
	 */
	private Cursor mCursor;
	/**
	 * Logs spo2 from the oldest row back to the newest, then returns the cursor to the first row.
	 */
	private void printData() {
		mCursor.moveToLast();
		int max = mCursor.getCount();
		for (int j = 0; j < max; j++) {
			int iSpo2 = mCursor.getColumnIndex("spo2");
			int dataSpo2 = mCursor.getInt(iSpo2);
			Log.d("meauserData", "Spo2=" + dataSpo2);
			mCursor.moveToPrevious();
		}
		mCursor.moveToFirst();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void getUserDataCursor() {
		String selection = "userid=" + mCurrentUserID;
		mCursor = this.managedQuery(UserDB.DBColumns.MEASURE_URI, PROJECTION, selection, null,
				"date DESC");
		// On an empty result the cursor stays before the first row, and loadFirstData skips
		// filling.
		if (mCursor.getCount() != 0) mCursor.moveToFirst();
	}
	
	/**
	 * arrayData.set needs each slot to exist. Without these zeroed placeholders the set in
	 * putOneData would throw, and its catch would drop the row.
	 */
	private void resetDataArray() {
		arrayData.clear();
		for (int i = 0; i < DATA_NUM_PER_PAGE; i++) {
			Map<String, Long> map = new HashMap<String, Long>();
			map.put("spo2", 0L);
			map.put("pr", 0L);
			map.put("date", 0L);
			arrayData.add(map);
		}
	}
	
	/**
	 * Fills from row 0 and stops at the last row. With 30 rows, slots 0 to 29 are filled and the
	 * rest stay zero. The cursor is then put back on row 0, which is where the window starts.
	 */
	private void loadFirstData() {
		if (mCursor == null) return;
		resetDataArray();
		
		if (mCursor.getCount() != 0) {
			int i = 0;
			while (i < DATA_NUM_PER_PAGE) {
				putOneData(i);
				if (mCursor.isLast()) break;
				i++;
				mCursor.moveToNext();
			}
			// move the cursor back to the 1st
			mCursor.moveToFirst();
			mChart.setFullData(arrayData);
		}
	}
	
	/**
	 * Copies the cursor's current row into slot idx, widening spo2 and pr to long. If reading
	 * fails, for example because the cursor is past the end, the exception is swallowed and the
	 * slot keeps its old value.
	 */
	private void putOneData(int idx) {
		try {
			int iSpo2 = mCursor.getColumnIndex("spo2");
			int iPr = mCursor.getColumnIndex("pr");
			int iDate = mCursor.getColumnIndex("date");
			int dataSpo2 = mCursor.getInt(iSpo2);
			int dataPR = mCursor.getInt(iPr);
			long dataDate = mCursor.getLong(iDate);
			Map<String, Long> map = new HashMap<String, Long>();
			map.put("spo2", (long) dataSpo2);
			map.put("pr", (long) dataPR);
			map.put("date", dataDate);
			arrayData.set(idx, map);
		} catch (Exception ignore) {
		}
	}
	
	/**
	 * Shifts the window one row older. p is the window's first row and count is the number of
	 * rows.
	 */
	private void loadOldData() {
		if (mCursor == null) return;
		
		int nCursorPos = mCursor.getPosition();
		// The window already ends at the last row, so arrayData is redrawn unchanged.
		if (mCursor.getCount() - nCursorPos == DATA_NUM_PER_PAGE) {
			Log.d("meauserData", "The End");
		} else if (mCursor.getCount() - nCursorPos - DATA_NUM_PER_PAGE < LOAD_DATA_COUNT) {
			Log.d("meauserData", "Load part new Old data page");
			// This branch is reached only when fewer than 100 rows remain from p, so nLeftNum is
			// negative and the method returns without redrawing.
			int nLeftNum = mCursor.getCount() - nCursorPos - DATA_NUM_PER_PAGE;
			// this is unexcepted cond-head, but to prevent crash
			if (nLeftNum < 0) {
				return;
			}
			mCursor.moveToPosition(nCursorPos + nLeftNum);
			for (int i = 0; i < DATA_NUM_PER_PAGE; i++) {
				putOneData(i);
				mCursor.moveToNext();
			}
			mCursor.moveToPosition(mCursor.getPosition() - DATA_NUM_PER_PAGE);
			
		} else { // load whole new page
			Log.d("meauserData", "Load whole new Old data page");
			int i = 0;
			// More than 100 rows remain, so rows p+1 to p+100 all exist. With count 250 and p 0,
			// this shows rows 1 to 100 and leaves the cursor on row 1.
			mCursor.moveToPosition(nCursorPos + 1);
			while (i < DATA_NUM_PER_PAGE) {
				
				putOneData(i);
				
				mCursor.moveToNext();
				i++;
			}
			mCursor.moveToPosition(mCursor.getPosition() - DATA_NUM_PER_PAGE);
		}
		mChart.setFullData(arrayData);
	}

	/**
	 * Shifts the window toward newer rows. At position 0 the window is already the newest, so it
	 * is only redrawn.
	 */
	private void loadNewData() {
		if (mCursor == null) return;
		int nCursorPos = mCursor.getPosition();
		
		if (nCursorPos <= 0) {
			Log.d("meauserData", "The Head");
		} else if (nCursorPos >= LOAD_DATA_COUNT) {
			Log.d("meauserData", "Load whole new New data page");
			int i = 0;
			// The window moves to start at p-1. After filling, the cursor steps back 100 rows,
			// which puts it on the new first row when all 100 rows were read.
			mCursor.moveToPosition(nCursorPos - LOAD_DATA_COUNT);
			while (i < DATA_NUM_PER_PAGE) {
				putOneData(i);
				mCursor.moveToNext();
				i++;
			}
			mCursor.moveToPosition(mCursor.getPosition() - DATA_NUM_PER_PAGE);
			
		} else {
			Log.d("meauserData", "Load part new New data page");
			int i = 0;
			mCursor.moveToFirst();
			while (i < DATA_NUM_PER_PAGE) {
				putOneData(i);
				mCursor.moveToNext();
				i++;
			}
			mCursor.moveToFirst();
		}
		mChart.setFullData(arrayData);
	}
	
	private void loadPreHourData() {
		cursorSkipAHour(false);
	}
	
	private void loadNextHourData() {
		cursorSkipAHour(true);
	}
	
	/**
	 * Jumps the window by about one hour. Going newer, the target is slot 0's date plus 3600000
	 * ms, and the walk goes toward row 0 until a row is at or after that time. Going older, the
	 * target is slot 99's date minus one hour, and the walk goes toward the end until a row is at
	 * or before it. For example, slot 0 at 10:00 finds the first row from 11:00 on. When nothing
	 * matches, the no_data toast is shown and the cursor stays where the walk stopped.
	 */
	private void cursorSkipAHour(boolean bNew) {
		boolean bFind = false;
		if (bNew) {
			long nCurrentTime = arrayData.get(0).get("date");
			long nNewTime = nCurrentTime + 3600000L;
			Log.d("AAAA", "CurTime=" + Utils.getFullDate(nCurrentTime) +
					"; NewTime=" + Utils.getFullDate(nNewTime));
			while (mCursor.moveToPrevious() && !mCursor.isBeforeFirst()) {
				int iDate = mCursor.getColumnIndex("date");
				long dataDate = mCursor.getLong(iDate);
				if (dataDate >= nNewTime) {
					bFind = true;
					break;
				}
			}
		} else {
			long nCurrentTime = arrayData.get(DATA_NUM_PER_PAGE - 1).get("date");
			long nNewTime = nCurrentTime - 3600000L;
			Log.d("AAAA", "CurTime=" + Utils.getFullDate(nCurrentTime) +
					"; NewTime=" + Utils.getFullDate(nNewTime));
			while (mCursor.moveToNext() && !mCursor.isLast() && !mCursor.isAfterLast()) {
				int iDate = mCursor.getColumnIndex("date");
				long dataDate = mCursor.getLong(iDate);
				if (dataDate <= nNewTime) {
					bFind = true;
					break;
				}
			}
		}
		
		if (bFind) {
			int i = 0;
			resetDataArray();
			while (i < DATA_NUM_PER_PAGE) {
				putOneData(i);
				if (mCursor.isLast()) break;
				i++;
				mCursor.moveToNext();
			}
			mChart.setFullData(arrayData);
		} else {
			Log.d("AAAA", "bFind == false");
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Pages by DATA_NUM_PER_PAGE rows. The cursor stands on the shown window's first row, as the
	 * other loaders and the fill loop below leave it, so pos is the row just past the window.
	 */
	private void cursorSkip100(boolean bNew) {
		boolean bFind = false;
		int NUM = DATA_NUM_PER_PAGE;
		if (bNew) {
			int pos = mCursor.getPosition() + NUM;
			// pos 100 means the newest page is already shown.
			if (pos == NUM) {
				
			} else if (pos <= NUM * 2) {
				mCursor.moveToFirst();
				bFind = true;
				
			} else {
				// A full page newer. Position 250 gives pos 350, and the cursor moves to row 150.
				mCursor.moveToPosition(pos - NUM * 2);
				bFind = true;
			}
		} else {
			int pos = mCursor.getPosition() + NUM;
			int max = mCursor.getCount();
			// pos at count means no older rows remain beyond the window.
			if (mCursor.isAfterLast() || pos == max) {
				
			} else {
				// Less than a page of older rows remains, so the window is aligned to the last 100
				// rows. With count 250 and position 100, pos is 200; 300 >= 250, so the cursor
				// moves to row 150.
				if (pos + NUM >= max) {
					if (max < NUM) {
						if (max - NUM < 0) {
							// With fewer than 100 rows in total, the cursor goes to row 0 but
							// bFind stays false, so the no_data toast is shown.
							mCursor.moveToFirst();
						} else {
							mCursor.moveToPosition(max - NUM);
							bFind = true;
						}
					} else {
						mCursor.moveToPosition(max - NUM);
						bFind = true;
					}
					
				} else {
					mCursor.moveToPosition(pos);
					bFind = true;
				}
			}
		}

		if (bFind) {
			int i = 0;
			resetDataArray();
			// Stops at the end of the data. The remaining slots stay zero, and the cursor goes
			// back to the window's first row.
			while (i < DATA_NUM_PER_PAGE && !mCursor.isAfterLast()) {
				putOneData(i);
				i++;
				mCursor.moveToNext();
			}
			// The loop leaves the cursor i rows past the start, or at the end, which equals start
			// + i. Subtracting i returns it to the window's first row.
			mCursor.moveToPosition(mCursor.getPosition() - i);
			mChart.setFullData(arrayData);
		} else {
			Log.d("AAAA", "bFind == false");
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Uses the same "pre" file that getUserName reads.
	 */
	private void readPreference_CurrentUserID() {
		SharedPreferences preference = getSharedPreferences("pre", MODE_PRIVATE);
		mCurrentUserID = preference.getLong("current_id", 0);
	}
	
	/**
	 * Gives the chart six random values from 0 to 99 for each series, with timestamps 30 s apart
	 * ending now.
	 */
	private void setTestDatas() {
		mChart.setLoadDataCallback(this);
		
		ArrayList<Integer> array1 = new ArrayList<Integer>(6);
		array1.add((int) (Math.random() * 100));
		array1.add((int) (Math.random() * 100));
		array1.add((int) (Math.random() * 100));
		array1.add((int) (Math.random() * 100));
		array1.add((int) (Math.random() * 100));
		array1.add((int) (Math.random() * 100));
		
		mChart.setData1List(array1);
		
		ArrayList<Integer> array2 = new ArrayList<Integer>(6);
		array2.add((int) (Math.random() * 100));
		array2.add((int) (Math.random() * 100));
		array2.add((int) (Math.random() * 100));
		array2.add((int) (Math.random() * 100));
		array2.add((int) (Math.random() * 100));
		array2.add((int) (Math.random() * 100));
		
		mChart.setData2List(array2);
		
		ArrayList<Long> array3 = new ArrayList<Long>(6);
		array3.add(System.currentTimeMillis() - 150000);
		array3.add(System.currentTimeMillis() - 120000);
		array3.add(System.currentTimeMillis() - 90000);
		array3.add(System.currentTimeMillis() - 60000);
		array3.add(System.currentTimeMillis() - 30000);
		array3.add(System.currentTimeMillis() - 0);
		mChart.setTimeList(array3);
		
	}
	
	@Override
	public void loadData(boolean old) {
		if ( old ) loadOldData();
		else loadNewData();
	}

	private void setMonthFromlastDate() {
		// Slot 99 is zero when the page is short, so slot 0's date is used instead.
		long lastdate = arrayData.get(DATA_NUM_PER_PAGE - 1).get("date");
		if (lastdate == 0) {
			lastdate = arrayData.get(0).get("date");
		}
		Utils.getMonth(lastdate);
	}
	
	private ProgressDialog progressDialog = null;
	
	private void showProgressDialog() {
		// Any showing dialog is dismissed first, so the calls from onClick and the ExportThread
		// constructor don't stack two dialogs.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(this, "", getString(R.string.exporting), true, true);
	}
	
	private void stopProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	private Handler mHandler;

	/**
	 * Despite their hour names, both arrow buttons page by 100 rows through cursorSkip100; false
	 * goes toward older rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnExport) {
			showProgressDialog();
			ExportThread exportThread = new ExportThread(mHandler);
			exportThread.start();
			// The service is started after the thread, and that thread waits on the DB lock before
			// writing.
			Intent intentStartService = new Intent().setClass(this, DBMonitorService.class);
			GraphActivity.this.startService(intentStartService);
		}
		
		if (v == mBtnPreHour) {
			cursorSkip100(false);
		}
		
		if (v == mBtnNextHour) {
			cursorSkip100(true);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// The export is done: the file is offered through a share intent.
		case Utils.HANDLE_MSG_EXPORT_DONE:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			callEmail();
			break;
		case Utils.HANDLE_MSG_EXPORT_FAIL:
			// Shows the database failure text.
			showExportFailDialog(R.string.export_csv_fail_db);
			break;
		// Sent by the export paths on failure, with the message to show.
		case Utils.HANDLE_MSG_SHOW_TOAST:
			// msg.obj is compared with the SD failure text to choose which message to show. Any
			// other text shows the generic export failure.
			showExportFailDialog(getString(R.string.export_csv_fail_sd).equals(msg.obj)
					? R.string.export_csv_fail_sd : R.string.export_csv_fail);
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * EXPORT_PATH is set by whichever export path ran, and callEmail reads it later to rebuild the
	 * file path.
	 */
	private File mWorkingPath;
	private Cursor mCursorExport;
	private String EXPORT_PATH;

	private String getUserName() {
		SharedPreferences preference = getSharedPreferences("pre", MODE_PRIVATE);
		return preference.getString("current_name", "");
	}
	
	private String getTodayDate() {
		long currentTime = System.currentTimeMillis();
		return Utils.getYMD(currentTime);
	}
	
	/**
	 * The user name plus today's date, so a second export on the same day reuses, and replaces,
	 * the same file.
	 */
	private String getFileName() {
		return getUserName() + "_" + getTodayDate() +".csv";
	}
	
	/**
	 * Follows the same steps as ExportThread.run, but runs on the calling thread without the DB
	 * lock. Its failure dialog needs that thread to be the UI thread.
	 */
	public void startExport() throws IOException {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			EXPORT_PATH = android.os.Environment.getExternalStorageDirectory() + "/"
					+ this.getApplication().getPackageName();

			mWorkingPath = new File(EXPORT_PATH);
			if (!mWorkingPath.exists()) {
				mWorkingPath.mkdirs();
			}

			File myfileSend = new File(EXPORT_PATH + "/" + getFileName());
			// Deleting first means each export starts with an empty file.
			if (myfileSend.exists()) {
				myfileSend.delete();
			}

			myfileSend.createNewFile();

			// try to write
			doExport(myfileSend);
		} else {
			showExportFailDialog(R.string.export_csv_fail_sd);
		}
	}
	
	private void getUserDataCursorForExport() {
		String selection = "userid=" + mCurrentUserID;
		mCursorExport = this.managedQuery(UserDB.DBColumns.MEASURE_URI, PROJECTION, selection, null,
				"date ASC");
		if (mCursorExport.getCount() != 0) mCursorExport.moveToFirst();
	}
	
	public void doExport(File file) 
	{
		FileWriter fw;
		try {
			getUserDataCursorForExport();
			
			fw = new FileWriter(file);
			
			Log.d("ExportCSV", "file:" + file.getAbsolutePath());

			ExportCsvThread ec = new ExportCsvThread(this, mCursorExport, fw, mHandler);
			// run() is called directly, so the CSV is written on this thread and is finished
			// before fw.close().
			ec.run();
			
			fw.close();
		} catch (IOException e) {
			// This text is matched in handleMessage to show the SD failure dialog.
			mHandler.obtainMessage(Utils.HANDLE_MSG_SHOW_TOAST, getResources().getString(R.string.export_csv_fail_sd)).sendToTarget();
		}
	}

	private void showExportFailDialog(int strID) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		final AlertDialog alert = new AlertDialog.Builder(GraphActivity.this).create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();	
		Window window = alert.getWindow();
		// The custom layout is set after show(), once the dialog has built its own window content,
		// and it replaces that content.
		window.setContentView(R.layout.my_alert_dialog);
		
		TextView tv = (TextView) window.findViewById(R.id.message);
		tv.setText(getResources().getText(strID));
		
		Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
		btnCancel.setVisibility(View.GONE);
		Button btnOK = (Button) window.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
			}
		});
	}

	private void callEmail() {
		// The path is rebuilt from EXPORT_PATH and today's file name instead of being passed in.
		String filename = EXPORT_PATH + "/" + getFileName();
		File file = new File(filename);
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra("subject", file.getName());
		intent.putExtra("body", "ExportData");
		// The file is shared as a file URI with a generic binary type. "subject" and "body" are
		// plain extra keys.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.setType("application/octet-stream");
		startActivity(intent);
	}
	
	private class ExportThread extends Thread {
		private Handler mH;

		/**
		 * The constructor runs on the caller's thread, so the progress dialog is shown from there.
		 */
		public ExportThread(Handler handler) {
			mH = handler;
			showProgressDialog();
		}

		@Override
		public void run() {
			MyApplication appState = ((MyApplication)getApplicationContext());
			Object mLock = appState.getDBLock();
			// wait() needs the monitor held. It releases the lock while waiting and continues only
			// after another holder calls notify on the same object.
			synchronized (mLock) {
			try {
					// wait for a notification on the DB lock before exporting
					mLock.wait();
					
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						EXPORT_PATH = android.os.Environment
								.getExternalStorageDirectory()
								+ "/"
								+ GraphActivity.this.getApplication().getPackageName();

						mWorkingPath = new File(EXPORT_PATH);
						if (!mWorkingPath.exists()) {
							mWorkingPath.mkdirs();
						}

						File myfileSend = new File(EXPORT_PATH + "/"
								+ getFileName());
						if (myfileSend.exists()) {
							myfileSend.delete();
						}

						myfileSend.createNewFile();

						// try to write
						doExport(myfileSend);
					} else {
						mHandler
							.obtainMessage(
									Utils.HANDLE_MSG_SHOW_TOAST,
									getResources().getString(
											R.string.export_csv_fail_sd))
							.sendToTarget();
					}
					
				} catch (InterruptedException e) {
					// An interrupted wait and a file error both report the generic export failure
					// text.
					mHandler.obtainMessage(Utils.HANDLE_MSG_SHOW_TOAST, getResources().getString(R.string.export_csv_fail)).sendToTarget();
				} catch (IOException e) {
					mHandler.obtainMessage(Utils.HANDLE_MSG_SHOW_TOAST, getResources().getString(R.string.export_csv_fail)).sendToTarget();
				} finally {
					stopProgressDialog();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both cursors are closed here, whichever of them exist.
		if (mCursor != null) mCursor.close();
		if (mCursorExport != null) mCursorExport.close();
	}
}
