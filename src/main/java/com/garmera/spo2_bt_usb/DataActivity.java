/*
 * Shows live SpO2, pulse rate and PI readings and a scrolling pulse-wave chart, fed either over a
 * Bluetooth link (BluetoothChatService) or a USB serial device (UsbRecvRunnable), both of which
 * are handed the same mHandler. The MESSAGE_READ case passes raw bytes to DataUnpackage, whose
 * callbacks onDataFull and onNewData push values into updateDatas, which also rate-limits rows
 * saved to the measure provider, and into addNewDataToMAChart. Incoming intents set the current
 * user, inject readings or start a connection through dealWithNewIntent, from onCreate or
 * onNewIntent. The text views, the chart list, its write index and the bPause flag are shared by
 * these paths, and onCreate must build the chat service, unpacker and chart before the first
 * intent is handled.
 */
package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmera.spo2_bt_usb.db.UserDB;
import com.garmera.spo2_bt_usb.grapy.LineEntity;
import com.garmera.spo2_bt_usb.grapy.MAChart;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DataActivity extends BaseActivity implements View.OnClickListener,
		DataUnpackage.DataFullCallback {
	/**
	 * Secure flag passed to mChatService.connect for chooser results and "choose_bt_done" intents;
	 * the reconnect in onResume passes a literal true instead.
	 */
	private static final Boolean BT_CONNECT_SECURITY = true;

	
	// bluetooth stuff
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created by connectDevice and dismissed when the handler gets MESSAGE_DEVICE_NAME or
	 * MESSAGE_CONNECT_FAIL, or when the next connectDevice call replaces it.
	 */
	private ProgressDialog progressDialog = null;
	private BluetoothChatService mChatService = null;
	/**
	 * Set by a "choose_bt_cancel" intent and cleared again on the next onResume.
	 */
	private boolean bUserCancelChooseBT = false;
	/**
	 * True from onPause until the next onResume; while set, chart samples are dropped in
	 * addNewDataToMAChart and onNewData.
	 */
	private boolean bPause = false;
	private String mConnectedDeviceName = null;
	private String mConnectedDeviceAddr = null;
	private BluetoothDevice mPairedSpo2Device = null;
	/**
	 * Bundle keys read from MESSAGE_DEVICE_NAME messages; DEVICE_NAME is also the name key
	 * connectDevice reads from chooser results.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_ADDRESS = "device_addres";
	/**
	 * Bundle key holding the text of a MESSAGE_TOAST message.
	 */
	public static final String TOAST = "toast";
		
	//check machart
	public static final int MACHART_MAX_DATA_DISP = 300;
	/**
	 * Zero means no user; only a "show_data" intent sets it, and both loading and saving
	 * measurements are skipped while it is zero.
	 */
	private long mCurrentUserID;
	/**
	 * Values of msg.what understood by mHandler; MESSAGE_WRITE has no case there and is ignored.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECT_FAIL = 6;
	public static final int MESSAGE_BT_CONNECT_LOSE = 7;

	
	// db
	private long mDBRecordTime = 0;
	private static final String[] PROJECTION = new String[] { "_id", "userid", "date", "spo2", "pr",
			"pi" };

	// UI stuff
	private ImageView mBerry;
	private ImageButton mSearchBT;
	private TextView mTVSpo2;
	private TextView mTVPrbpm;
	private TextView mTVPI;
	private RelativeLayout mPartSpo2;
	private RelativeLayout mPartPR;
	private RelativeLayout mPartPI;
	private MAChart mMAChart;
	private Timer mTimerSpo2;
	

	/**
	 * Chart write position; after the list is full it cycles 1 to 299, and setDivideIndex receives
	 * it after each sample. CHART_DATA_TO_2 flips each time it wraps.
	 */
	private int CHART_DATA = 0;
	private boolean CHART_DATA_TO_2 = false;
	/**
	 * Point list given to the chart's only line in initMAChart; addNewDataToMAChart edits it in
	 * place and then invalidates the chart.
	 */
	private List<Float> mMAChartValues1;
	/**
	 * True from STATE_CONNECTED until MESSAGE_BT_CONNECT_LOSE; decides whether the search button
	 * asks before reopening the chooser.
	 */
	private boolean bGetDataFromBT;
	/**
	 * Last SpO2 and PR values seen, so updateDatas rewrites a text view only when its value
	 * changes; resetTextViews sets both back to 0.
	 */
	private int curSpo2Value = 0;
	private int curPRValue = 0;
	private DataUnpackage mDataUnpackage;
	
	// Value Window
	private float VALUE_WINDOW;
	private boolean bValueWindowOpen = false;
	private int nValueWindowIndex = 0;
	
	/**
	 * The USB objects are cleared and rebuilt on every onResume, and the receive thread is stopped
	 * in onPause.
	 */
	private UsbManager mUsbManager;
	private UsbRecvRunnable mUsbRecvRunnable;
	private Thread mUsbRecvThread;
	private UsbSerialDriver mUsbSerialDriver;

	@Override
	protected void onPause() {
		super.onPause();		
		bPause = true;
		// The USB receive thread ends after its current read; onResume starts a new one.
		if (mUsbRecvRunnable != null)
			mUsbRecvRunnable.stop();

	}

	/**
	 * Each resume starts USB reading, the chart and the Bluetooth service; onCreate only builds
	 * the objects those steps use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_activity);
		// find view
		mTVSpo2 = (TextView) findViewById(R.id.tv_spo2);
		mTVPrbpm = (TextView) findViewById(R.id.tv_prbpm);
		mTVPI = (TextView) findViewById(R.id.tv_pl);
		mBerry = (ImageView) findViewById(R.id.berry);
		mBerry.setOnClickListener(this);
		mSearchBT = (ImageButton) findViewById(R.id.search_bt);
		mSearchBT.setOnClickListener(this);
		mPartSpo2 = (RelativeLayout) findViewById(R.id.data_spo2);
		mPartSpo2.setOnClickListener(this);
		mPartPR = (RelativeLayout) findViewById(R.id.data_pr);
		mPartPR.setOnClickListener(this);
		mPartPI = (RelativeLayout) findViewById(R.id.data_pl);
		mPartPI.setOnClickListener(this);

		// check bt status
		checkBtStatus();

		//bluetooth chat service
		mChatService=new BluetoothChatService(this, mHandler);

		// init data unpackage
		mDataUnpackage = new DataUnpackage(this);

		// init chart
		initMAChart();

		// keep screen always on
		keepScreenAlwaysOn();

		// set menu callback
		setupMenuCallback();

		createTimer();
		
		VALUE_WINDOW = this.getResources().getDimension(R.dimen.machart_value_window);
		// A dimension of 0 leaves the value window closed, so every in-range sample reaches the
		// chart.
		if(VALUE_WINDOW != 0) bValueWindowOpen = true;
		

		// Starts every reading as a white dash placeholder and sets the change-tracking values to
		// 0.
		resetTextViews(0, 0, 0, 0);

		// deal with intent once the chat service, unpacker and chart exist
		dealWithNewIntent(getIntent());

		// mCurrentUserID is non-zero here only if the launching intent was "show_data" with a
		// user_id extra.
		if(mCurrentUserID !=0)
			loadUserLastData();
	}
    
    /**
     * Called on every onResume and paired with the unregisterReceiver in onStop, so the receiver
     * is registered at most once at a time.
     */
    private void registerBTBondReceiver(){
    	IntentFilter mFilter = new IntentFilter();
    	mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    	registerReceiver(mBTBondReceiver, mFilter);
    }
    
    /**
     * ORs a raw flag bit into the window attributes; the attributes must be set again for the
     * change to apply.
     */
    private void enableHomekey(){
    	Window mWindow = getWindow();
    	WindowManager.LayoutParams params = mWindow.getAttributes();
    	params.flags |= 0x80000000;
    	mWindow.setAttributes(params);
    }


	/**
	 * Creates the Timer that startBlink schedules on; a cancelled Timer cannot be reused, so this
	 * is the way to get a fresh one.
	 */
	private void createTimer() {
		mTimerSpo2 = new Timer();
		startBlink(mTVSpo2);

	}

	/**
	 * Installs a menu listener whose onMenuClick does nothing for any id.
	 */
	private void setupMenuCallback() {
		mListener = new MenuCallback() {
			public void onMenuClick(int id) {

			}
		};
	}

	private void keepScreenAlwaysOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Sorting by "date DESC" makes the first row the user's newest measurement; the cursor is
	 * closed once that row has been read.
	 */
	private void loadUserLastData() {
		String mSelect = "userid" + "=" + mCurrentUserID;
		Cursor mCursor = managedQuery(UserDB.DBColumns.MEASURE_URI,
				PROJECTION, mSelect, null, "date DESC");
		if (mCursor.getCount() != 0) {
			mCursor.moveToFirst();

			int iSpo2 = mCursor.getColumnIndex("spo2");
			int iPr = mCursor.getColumnIndex("pr");
			int iPi = mCursor.getColumnIndex("pi");

			int dataSpo2 = mCursor.getInt(iSpo2);
			int dataPR = mCursor.getInt(iPr);
			float dataPI = mCursor.getInt(iPi);
			resetTextViews(dataSpo2, dataPR, dataPI, 0);

			// a managed cursor that is closed here must leave the managed list first
			stopManagingCursor(mCursor);
			mCursor.close();

		}

	}

	private void queryUserData() {

	}

	/**
	 * "show_data" selects the user, "update_data" injects one reading (missing extras default to
	 * 0), "choose_bt_cancel" records a cancel and "choose_bt_done" connects to the device in the
	 * extras; unknown or null actions do nothing.
	 */
	private void dealWithNewIntent(Intent intent) {
		if(intent != null){
			String action = intent.getAction();
			if(action !=null){
				if("show_data".equals(action)){
					mCurrentUserID = intent.getLongExtra("user_id", 0);
				} else if(("update_data").equals(action))	{
					int dataSpo2 = intent.getIntExtra("spo2", 0);
					int dataPR = intent.getIntExtra("pr", 0);
					int dataPI = intent.getIntExtra("pi", 0);
					long date = intent.getLongExtra("date", 0);
					updateDatas(dataSpo2, dataPR, dataPI, date);
					
					addNewDataToMAChart(dataSpo2);
				} else if("choose_bt_cancel".equals(action)){
					bUserCancelChooseBT = true;
				}
				else if ("choose_bt_done".equals(action)){
					connectDevice(intent, BT_CONNECT_SECURITY);
				}
			}
		}
		
	}

		
	

	/**
	 * Only mTVSpo2 has a timer. The task first runs after 500 ms and then every second, switching
	 * the colour on the UI thread. Only red and transparent text alternate, so white text never
	 * blinks; a SpO2 of 93 turns red in updateDatas and then flashes until a value above 94 turns
	 * it white.
	 */
	private void startBlink(TextView view) {
		Timer timer = null;
		if (view == mTVSpo2) {
			timer = mTimerSpo2;
		} 

		assert timer != null;
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						switch (view.getCurrentTextColor()) {
						case Color.RED:
							view.setTextColor(Color.TRANSPARENT);
							break;
						case Color.TRANSPARENT:
							view.setTextColor(Color.RED);
							break;
						}
					}
				});
			}
		}, 500, 1 * 1000);
	}

	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so blinking after this needs a new
	 * Timer from createTimer.
	 */
	private void stopBlink(TextView view) {

		if (view == mTVSpo2) {
			mTimerSpo2.cancel();

		} 

		// Setting white leaves the view visible even if the timer was cancelled while the text was
		// transparent.
		view.setTextColor(Color.WHITE);

	}

	/**
	 * Out-of-range SpO2 or PR values leave the text as it was but still become the current value,
	 * so a later valid value that differs is displayed. For example, 0 followed by 97 shows "97 %"
	 * in white. PI is rewritten on every call when it is in range, and every call goes on to
	 * saveToMeasureDB whatever the ranges.
	 */
	private void updateDatas(int dataSpo2, int dataPR, float dataPI, long date) {
		// save current data, if value changed display it
		if (curSpo2Value != dataSpo2) {
			// check value validate
			if (dataSpo2 <= Utils.DATA_SPO2_MAX && dataSpo2 >= Utils.DATA_SPO2_MIN) {
				mTVSpo2.setText(Integer.toString(dataSpo2) + " %");
				// SpO2 values up to 94 are shown in red, which lets the blink timer flash them.
				if(dataSpo2 <=94)
					mTVSpo2.setTextColor(Color.RED);
				else
					mTVSpo2.setTextColor(Color.WHITE);

			}

			// save current spo2 value
			curSpo2Value = dataSpo2;
		}

		if (curPRValue != dataPR) {
			// check value validate
			if (dataPR <= Utils.DATA_PR_MAX && dataPR >= Utils.DATA_PR_MIN) {
				mTVPrbpm.setText(Integer.toString(dataPR) + " bpm");
				mTVPrbpm.setTextColor(Color.WHITE);
			}

			// save current prvalue
			curPRValue = dataPR;
		}

		// check value validate
		if (dataPI <= Utils.DATA_PI_MAX && dataPI >= Utils.DATA_PI_MIN) {
			mTVPI.setText(Float.toString(dataPI) + " %");
			mTVPI.setTextColor(Color.WHITE);
		}

		// save data to measure db
		saveToMeasureDB(dataSpo2, dataPR, dataPI, date);
	}

	/**
	 * Its arguments are not read: every field goes back to a dash placeholder in white, and
	 * curSpo2Value and curPRValue go to 0 so the next real reading counts as a change.
	 */
	private void resetTextViews(int dataSpo2, int dataPR, float dataPI,
			long date) {
		mTVSpo2.setText("- - %");
		mTVPrbpm.setText("- - bpm");
		mTVPI.setText("- - %");

		mTVSpo2.setTextColor(getResources().getColor(R.color.white));
		mTVPrbpm.setTextColor(getResources().getColor(R.color.white));
		mTVPI.setTextColor(getResources().getColor(R.color.white));

		// save current data
		curSpo2Value = 0;
		curPRValue = 0;

	}
	

	/**
	 * Saves at most one row per Utils.DB_RECORD_WINDOW of measurement time, and only while a user
	 * is selected. For example, after a save at date t, later calls are skipped until date reaches
	 * t plus the window. The first call both sets the reference time and saves.
	 */
	private void saveToMeasureDB(int dataSpo2, int dataPR, float dataPI,
			long date) {
		if (mCurrentUserID != 0) {
			if (mDBRecordTime == 0) {
				mDBRecordTime = date;
			} else {
				if ((date - mDBRecordTime) < Utils.DB_RECORD_WINDOW) {
					return;
				}

				mDBRecordTime = date;
			}

			// The row is first inserted empty and then filled by an update on its returned URI;
			// the query only checks that the new row can be read back.
			Uri mUri = getContentResolver().insert(UserDB.DBColumns.MEASURE_URI, null);
			ContentValues values;
			Cursor mCursor = getContentResolver().query(mUri, PROJECTION, null, null, null);
			if (null != mCursor) {
				values = new ContentValues();
				// save user id
				values.put("userid", mCurrentUserID);

				// save date
				values.put("date", date);

				// save sp02
				values.put("spo2", dataSpo2);

				// save pr
				values.put("pr", dataPR);

				// save pi
				values.put("pi", dataPI);

				try {
					getContentResolver().update(mUri, values, null, null);
				} catch (NullPointerException e) {
					// A NullPointerException from the update drops this reading, and the finally
					// block still closes the cursor.
					return;

				} finally {
					mCursor.close();
				}

			}

		}

	}

	/**
	 * Back and Home both open the exit confirmation instead of going to super; other keys keep
	 * their default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// Exit alert dialog
			showAlertDialog_Exit(R.string.exit_info, R.string.exit);
			return false;
		} else

			return super.onKeyDown(keyCode, event);

	}

	/**
	 * show() comes before setContentView so the custom layout replaces the dialog's content;
	 * msgTitle is not read.
	 */
	public void showAlertDialog_Exit(int msgText, int msgTitle) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		Window window = alert.getWindow();
		window.setContentView(R.layout.my_alert_dialog); // 为确认框设置内容
		TextView tv = (TextView) window.findViewById(R.id.message);
		tv.setText(getResources().getText(msgText));
		Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.cancel();

			}
		});

		Button btnOK = (Button) window.findViewById(R.id.btn_ok);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Confirming exit turns off the device's Bluetooth adapter before finishing the
				// activity.
				alert.dismiss();
				closeBT();
				finish();
			}
		});

	}
	
	/**
	 * BluetoothAdapter.disable turns Bluetooth off for the whole device, not just for this app.
	 */
	private void closeBT() {
		// close enable BT
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.disable();
		}
	}

	/**
	 * Every resume probes again for a USB serial device and starts a new receive thread when one
	 * is found; without a device mUsbRecvRunnable stays null and no thread starts.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// init usb
		mUsbManager = null;
		mUsbRecvThread = null;
		mUsbSerialDriver = null;
		mUsbRecvRunnable = null;
		
			if(mUsbRecvRunnable == null){
				mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
				mUsbSerialDriver = UsbSerialProber.findFirstDevice(mUsbManager);
				if(mUsbSerialDriver != null){
					mUsbRecvRunnable=new UsbRecvRunnable(mUsbSerialDriver, mHandler);
				}
					
			}
			if(mUsbRecvRunnable != null){
				mUsbRecvThread = new Thread(mUsbRecvRunnable);	
				mUsbRecvThread.start();
			}
				
		
		

		registerBTBondReceiver();
		bPause = false;

		// The chart may have been stopped by onProbeError or the restart dialog; resuming starts
		// it again.
		mMAChart.start();

		if (mChatService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't
			// started already
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				// Start the Bluetooth services
				mChatService.start();
				
				// A reconnect is attempted only when a paired device is known and it is neither
				// bonded nor bonding.
				if(mPairedSpo2Device != null){
					if(!(BluetoothDevice.BOND_BONDED == mPairedSpo2Device.getBondState() || BluetoothDevice.BOND_BONDING == mPairedSpo2Device.getBondState())){
					    Intent data = new Intent();
						data.putExtra("device_address", mPairedSpo2Device.getAddress())
							.putExtra("device_name", mPairedSpo2Device.getName());
						connectDevice(data, true);
					}
				}

			}

		}

		if (bUserCancelChooseBT) {
			bUserCancelChooseBT = false;
		}

	
	}
	
	/**
	 * Called from onCreate before any onResume, so mUsbRecvThread is still null and the check
	 * always runs. With no adapter a notice is shown; a disabled adapter is enabled directly, with
	 * no user prompt.
	 */
	private void checkBtStatus() {
		if(mUsbRecvThread == null){
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.e("btchecking", "mBluetoothAdapter = null");
				showBTFailDialog();
			} else {
				if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}
			}
		}
	}


	/**
	 * The result comes back to onActivityResult under INTENT_RESULT_BTSETTING; RESULT_OK there
	 * opens the device chooser.
	 */
	private void openBTSetting() {
		// enable bt
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		enableBtIntent
				.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, Utils.BT_DISCOVER_TIME);
		// This request code is matched in onActivityResult and leads on to the device chooser with
		// INTENT_RESULT_BTSEARCH.
		startActivityForResult(enableBtIntent, Utils.INTENT_RESULT_BTSETTING);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The enable request's result opens the chooser; the chooser's result connects to the chosen
		// device.
		switch (requestCode) {
		case Utils.INTENT_RESULT_BTSETTING:
			Log.d("btchecking", "onActivityResult INTENT_RESULT_BT SETTING resultCode="
					+ resultCode);
			if (resultCode == Activity.RESULT_OK) {
				// bluetooth is on, choose setting
				startActivityForResult(new Intent().setClass(this,
						ChooseBtActivity.class),
						Utils.INTENT_RESULT_BTSEARCH);

			}
			

			break;
		case Utils.INTENT_RESULT_BTSEARCH:
			Log.d("btchecking", "onActivityResult INTENT_RESULT_BT SEARCH resultCode="
					+ resultCode);
			if (resultCode == Activity.RESULT_OK) {
				// device chosen, connect to it
				connectDevice(data, BT_CONNECT_SECURITY);

			}

			break;

		}

	}
	
	 @Override
	  public void onConfigurationChanged(Configuration newConfig)
	  {
	    super.onConfigurationChanged(newConfig);


	  
	  }
	 
	 /**
	  * Cannot be dismissed by touching outside, and OK only closes it; the activity carries on
	  * without Bluetooth.
	  */
	 private void showBTFailDialog() {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setCanceledOnTouchOutside(false); 
			alert.setMessage(getResources().getText(R.string.bt_must_open));
			alert.setTitle(R.string.notify);

			alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(
					R.string.ok),
			
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;

						}

					});

			alert.show();
		}
	 
	 /**
	  * Confirming stops the chart and opens the device chooser as a plain activity; its choice
	  * comes back as a "choose_bt_done" intent through onNewIntent.
	  */
	 public void showAlertDialog_ReStartBTDiscovery() {
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
			Window window = alert.getWindow();
			window.setContentView(R.layout.my_alert_dialog); // 为确认框设置内容
			TextView tv = (TextView) window.findViewById(R.id.message);
			tv.setText(getResources().getText(R.string.restart_bt_discovery));
			Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();

				}
			});

			Button btnOK = (Button) window.findViewById(R.id.btn_ok);

			btnOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.dismiss();
					mMAChart.stop();
					startActivity(new Intent().setClass(DataActivity.this,
							ChooseBtActivity.class));
				}
			});

		}

	/**
	 * The search button only shows a tip while a USB serial device is attached. Otherwise it asks
	 * first if a Bluetooth link is active, or opens the chooser directly if not. The three reading
	 * panels each open an explanation dialog.
	 */
	public void onClick(View v) {

		if (v == mBerry) {

		} else if (v == mSearchBT) {
			// search bt connection
			if (UsbSerialProber.findFirstDevice(mUsbManager) != null) {
				Toast.makeText(this, getResources().getString(R.string.search_tips), Toast.LENGTH_LONG).show();
			}
			else
				{	
				if (bGetDataFromBT) {
					showAlertDialog_ReStartBTDiscovery();

				} else {
					startActivity(new Intent().setClass(DataActivity.this,
							ChooseBtActivity.class));
				}
			}

		} else if (v == mPartSpo2) {
			String title = this.getResources().getString(R.string.about_spo2);
			String msg = this.getResources().getString(R.string.about_spo2_info);
			callDialogActivity(title, msg);
		} else if (v == mPartPR) {
			String title = this.getResources().getString(R.string.about_pr);
			String msg = this.getResources().getString(R.string.about_pr_info);
			callDialogActivity(title, msg);
		} else if (v == mPartPI) {
			String title = this.getResources().getString(R.string.about_pi);
			String msg = this.getResources().getString(R.string.about_pi_info);
			callDialogActivity(title, msg);
		}

	}

	private void callDialogActivity(String title, String msg) {
		Intent mi = new Intent();
		mi.setClass(this, DialogActivity.class);
		mi.putExtra("title", title);
		mi.putExtra("msg", msg);
		startActivity(mi);

	}
	

	/**
	 * Feeds 500 × 200 = 100,000 readings with SpO2 from 0 to 199, PR 250 and PI 10, each one
	 * second later than the last. Only SpO2 values from 0 to 100 reach the chart, and it all runs
	 * on the calling thread.
	 */
	private void sendAData() {
		int j = 0;
		int i = 0;
		Long time = System.currentTimeMillis();

		for (j = 0; j < 500; j++) {
			for (i = 0; i < 200; i++) {
				time = time + 1 * 1000L;
				updateDatas(i, 250, 10, time);

				addNewDataToMAChart(i);

			}
			Log.d("medcheck", "Add data" + j);

		}

	}
	
	

	/**
	 * Needs mPairedSpo2Device to be non-null; returns true only when both name and address match
	 * and that device is bonded or bonding.
	 */
	private boolean compareNewBTDevice(String name, String addr) {

		if(name.equals(mPairedSpo2Device.getName()) && addr.equals(mPairedSpo2Device.getAddress())){
			if(BluetoothDevice.BOND_BONDED == mPairedSpo2Device.getBondState() || BluetoothDevice.BOND_BONDING == mPairedSpo2Device.getBondState()){
				return true;
			}
		}
		
		return false;
	}

	/**
	 * The intent must carry extras with "device_address" and DEVICE_NAME, and mBluetoothAdapter
	 * must have been set by checkBtStatus. Any previous progress dialog is dismissed first so they
	 * don't stack; the new one is indeterminate and can be cancelled.
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString("device_address");
		String name = data.getExtras().getString(DEVICE_NAME);
				
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		progressDialog = ProgressDialog.show(DataActivity.this, "", getString(R.string.connect_to)+name, true, true);
		
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mChatService.connect(device, secure);
	
	}
	 


	/**
	 * Intents sent to an activity that already exists arrive here and go through the same action
	 * handling as the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		dealWithNewIntent(intent);

	}
	
	/**
	 * Used only for logging; an unknown state gives an empty string.
	 */
	private String getBTStateString(int arg1) {
		String s = "";
		switch (arg1) {
		case BluetoothChatService.STATE_NONE:
			s = "STATE_NONE";
			break;
		case BluetoothChatService.STATE_LISTEN:
			s = "STATE_LISTEN";
			break;
		case BluetoothChatService.STATE_CONNECTING:
			s = "STATE_CONNECTING";
			break;
		case BluetoothChatService.STATE_CONNECTED:
			s = "STATE_CONNECTED";
			break;
		default:
			break;

		}
		return s;
	}

	/**
	 * Called by DataUnpackage once it has a full set of values; the reading is stamped with the
	 * current wall-clock time, which drives the save interval in saveToMeasureDB.
	 */
	@Override
	public void onDataFull() {
		int dataSpo2 = mDataUnpackage.getSpo2();
		int dataPR = mDataUnpackage.getPulseRate();
		float dataPI = mDataUnpackage.getPI();
		int dataPulseWave = mDataUnpackage.getPulseWave();

		updateDatas(dataSpo2, dataPR, dataPI, System.currentTimeMillis());
		addNewDataToMAChart(dataPulseWave);

	}

	@Override
	public void onNewData() {

		// start() here restarts a chart stopped by onProbeError as soon as wave data comes in
		// again, unless the activity is paused.
		if(!bPause){
			mMAChart.start();
			
			int dataPulseWave = mDataUnpackage.getPulseWave();
			addNewDataToMAChart(dataPulseWave);
		}

	}


	@Override
	public void onSpo2Low() {

	}


	/**
	 * A probe error clears all readings to placeholders and freezes the chart until onNewData
	 * restarts it.
	 */
	@Override
	public void onProbeError() {

		// show err on text views
		resetTextViews(Utils.DATA_SPO2_NONE, Utils.DATA_PR_NONE, Utils.DATA_PI_NONE, 0);

		// stop chart
		mMAChart.stop();

	}


	@Override
	public void onSearchPulse() {

	}


	@Override
	public void onSearchTimeLong() {

	}

	
	/**
	 * The vertical range 0 to 125 leaves room above the largest accepted sample of 100. The chart
	 * keeps 300 points, with axes, borders and grid lines made transparent.
	 */
	private void initMAChart() {

		mMAChart = (MAChart) findViewById(R.id.machart);

		List<LineEntity> lines = new ArrayList<LineEntity>();

		initMAChartValue();

		LineEntity MA1 = new LineEntity();
		MA1.setTitle("MA1");
		MA1.setLineColor(Color.WHITE);
		MA1.setLineData(mMAChartValues1);
		lines.add(MA1);

		List<String> ytitle = new ArrayList<String>();
		ytitle.add("0");
		ytitle.add("50");
		ytitle.add("100");

		List<String> xtitle = new ArrayList<String>();
		xtitle.add(" ");

		mMAChart.setAxisXColor(Color.TRANSPARENT);
		mMAChart.setAxisYColor(Color.TRANSPARENT);
		mMAChart.setBorderColor(Color.TRANSPARENT);
		mMAChart.setAxisMarginTop(0);
		mMAChart.setAxisMarginLeft(0);

		mMAChart.setAxisYTitles(ytitle);
		mMAChart.setAxisXTitles(xtitle);
		mMAChart.setLongtitudeFontSize(10);
		mMAChart.setLongtitudeFontColor(Color.BLACK);
		mMAChart.setLatitudeColor(Color.TRANSPARENT);
		mMAChart.setLatitudeFontColor(Color.BLACK);
		mMAChart.setLongitudeColor(Color.TRANSPARENT);
		mMAChart.setMaxValue(125);
		mMAChart.setMinValue(0);
		mMAChart.setMaxPointNum(MACHART_MAX_DATA_DISP);
		mMAChart.setDisplayAxisXTitle(false);
		mMAChart.setDisplayAxisYTitle(false);
		mMAChart.setDisplayLatitude(true);
		mMAChart.setDisplayLongitude(true);

		mMAChart.setLineData(lines);

	}

	private void initMAChartValue() {
		
		mMAChartValues1 = new LinkedList<Float>();
	}

	/**
	 * Refills the list with MACHART_MAX_DATA_DISP zeros, so the chart starts at its full size and
	 * goes straight to overwriting.
	 */
	private void resetMAChartValue() {

		mMAChartValues1.clear();

		int m = 0;
		for (m = 0; m < MACHART_MAX_DATA_DISP; m++) {
			mMAChartValues1.add(0f);
		}
	}

	/**
	 * Samples outside 0..100 and those arriving while paused are ignored, since the range check
	 * guards the whole block. With VALUE_WINDOW 4, the counter reaches 1, 2 and 3 (kept) and then
	 * 4, which is dropped and reset. The list grows by appending up to 300 points; after that each
	 * sample is inserted at CHART_DATA-1 and the old value, now shifted to CHART_DATA, is removed,
	 * so the size stays 300. For example, CHART_DATA 5 replaces index 4.
	 */
	private void addNewDataToMAChart(int newData) {
		if (newData <= 100 && newData >= 0)
		if(!bPause){
			// value window: drop one sample out of every VALUE_WINDOW
			if(bValueWindowOpen){
				 nValueWindowIndex++;
				 if(nValueWindowIndex >= VALUE_WINDOW){
					 nValueWindowIndex = 0;
					 return;
				 }
			}
				 
			CHART_DATA++;
			// On reaching 300 the index goes back to 1, so the next write lands at position 0.
			if (CHART_DATA >= MACHART_MAX_DATA_DISP) {
					CHART_DATA_TO_2 = !CHART_DATA_TO_2;
					CHART_DATA = 0;
					CHART_DATA++;
			}

			if (mMAChartValues1.size() < MACHART_MAX_DATA_DISP) {
				mMAChartValues1.add(Float.valueOf(newData));
			} else {
				mMAChartValues1.add(CHART_DATA -1, Float
						.valueOf(newData));
				mMAChartValues1.remove(CHART_DATA);
			}

			mMAChart.setDivideIndex(CHART_DATA);
			mMAChart.invalidate();

		}

	}


		/**
		 * Unregisters the receiver registered in onResume, keeping the two calls paired across
		 * stop and restart.
		 */
		@Override
		protected void onStop() {
		
			unregisterReceiver(mBTBondReceiver);
			super.onStop();
		}
		

		/**
		 * The chat service is stopped before System.exit(0), which ends the whole app process,
		 * including any USB thread still running.
		 */
		@Override
		protected void onDestroy() {

			super.onDestroy();
			
			if (mChatService != null){
			mChatService.stop();
			}
			System.exit(0); 
		
		}

		/**
		 * Created on the main thread, so its messages run there and can touch views. Bytes from
		 * MESSAGE_READ, with arg1 as the count, go to DataUnpackage, which may call onDataFull or
		 * onNewData synchronously.
		 */
		private final Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_STATE_CHANGE:

					Log.i("btService", "MESSAGE_STATE_CHANGE: "
							+ getBTStateString(msg.arg1));
					switch (msg.arg1) {
					case BluetoothChatService.STATE_CONNECTED:
						bGetDataFromBT = true;	
				
						break;
					case BluetoothChatService.STATE_CONNECTING:
						break;
					case BluetoothChatService.STATE_LISTEN:
					case BluetoothChatService.STATE_NONE:
						break;
					}
					break;
				case MESSAGE_READ:
					byte[] readBuf = (byte[]) msg.obj;
					mDataUnpackage.getNewWork(readBuf, msg.arg1);
					break;
				case MESSAGE_DEVICE_NAME:
						
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				mConnectedDeviceAddr = msg.getData().getString(DEVICE_ADDRESS);
				Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.bt_connected)
									+ mConnectedDeviceName, Toast.LENGTH_SHORT)
							.show();
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(),
					msg.getData().getString(DataActivity.TOAST),
					Toast.LENGTH_SHORT).show();
					break;
				
				case MESSAGE_CONNECT_FAIL:
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.bt_connect_fail), Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_BT_CONNECT_LOSE:
					bGetDataFromBT = false;
					break;
				}
			}
		};
		
		/**
		 * On an adapter state change it reads the new state; the STATE_OFF case takes no action.
		 */
		public BroadcastReceiver mBTMainReceiver = new BroadcastReceiver() {
			
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {   
					int blueState= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch(blueState){
					case BluetoothAdapter.STATE_OFF:
						break;
					}
				}
			}
		};

		/**
		 * Reacts only when a device's bond drops to BOND_NONE. Reason codes 1, 2 and 4 each get
		 * their own toast, codes 5 to 8 share a general one, and any other code shows nothing.
		 */
		private BroadcastReceiver mBTBondReceiver = new BroadcastReceiver(){
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						
						if(device != null){
							if(BluetoothDevice.BOND_NONE == intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)){
								int reason = intent.getIntExtra(BluetoothDevice.EXTRA_REASON, BluetoothDevice.ERROR);
								switch(reason){
								case 1:
									showUnbondMessage(context, device.getName(), R.string.bluetooth_pairing_pin_error_message);
								break;
								case 2:
									showUnbondMessage(context, device.getName(), R.string.bluetooth_pairing_rejected_error_message);
								break;							
								case 4:
									showUnbondMessage(context,  device.getName(),R.string.bluetooth_pairing_device_down_error_message);
								break;
								case 5:
								case 6:
								case 7:
								case 8:
									showUnbondMessage(context, device.getName(), R.string.bluetooth_pairing_error_message);
								break;
								}
							}
						}
					}
				}   

				// reason is a string resource id, formatted with the device name as its argument.
				private void showUnbondMessage(Context context, String deviceName ,int reason) {
					String message = context.getString(reason, deviceName);
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}

			};	

	}
