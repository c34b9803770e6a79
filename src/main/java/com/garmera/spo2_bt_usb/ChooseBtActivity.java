/*
 * Lets the user pick a Bluetooth device from a list and passes the choice on. searchDevices fills
 * the list with bonded devices and starts discovery; mFoundReceiver adds each device a discovery
 * broadcast reports. addDevice grows mDevices and mRows together, so a list position indexes both.
 * A tap hands the address and name on as a result or a choose_bt_done intent; close and Back send
 * choose_bt_cancel to DataActivity instead.
 */
package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired devices and the ones discovery finds. The chosen device goes back to
 * DataActivity as the result when started for one, else as a choose_bt_done intent.
 */
public class ChooseBtActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * FROM keys pair with TO view ids by position: each row map's "name", "mac" and "bound" values
	 * fill the matching views of bt_item.
	 */
	private static final String[] FROM = { "name", "mac", "bound" };
	private static final int[] TO = { R.id.name, R.id.mac, R.id.bound };

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept parallel to mRows, so onItemClick can take the device at the tapped row's position.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private final List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;
	private Button mBtnClose;
	private Button mBtnRestart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_bt_activity);

		mBtnClose = (Button) findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener(this);
		mBtnRestart = (Button) findViewById(R.id.btn_restart);
		mBtnRestart.setOnClickListener(this);

		ListView list = (ListView) findViewById(R.id.bt_list);
		mAdapter = new SimpleAdapter(this, mRows, R.layout.bt_item, FROM, TO);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		// Registered before discovery starts so no found broadcast is missed; onDestroy
		// unregisters it.
		registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the list stays empty, and the restart button does nothing.
		if (mBluetoothAdapter != null)
			searchDevices();
	}

	private void searchDevices() {
		// A scan already running is stopped before the lists are cleared, so restart begins a
		// fresh pass.
		mBluetoothAdapter.cancelDiscovery();
		mDevices.clear();
		mRows.clear();
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
			addDevice(device);
		mBluetoothAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		// Discovery can report a bonded device, or the same device, more than once; repeats are
		// dropped so the list shows each device once.
		if (mDevices.contains(device))
			return;
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", device.getName());
		row.put("mac", device.getAddress());
		// The bound column shows a localized string chosen by whether the device is bonded at the
		// moment it is added.
		row.put("bound", getString(device.getBondState() == BluetoothDevice.BOND_BONDED ? R.string.bind
				: R.string.no_bind));
		mDevices.add(device);
		mRows.add(row);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Discovery is stopped once a choice is made so the scan does not keep running after this
		// screen closes.
		mBluetoothAdapter.cancelDiscovery();
		BluetoothDevice device = mDevices.get(position);
		Intent data = new Intent().putExtra("device_address", device.getAddress())
				.putExtra("device_name", device.getName());
		// getCallingActivity is non-null only when this screen was started for a result; otherwise
		// DataActivity is started with the choice.
		if (getCallingActivity() != null) {
			setResult(RESULT_OK, data);
		} else {
			startActivity(data.setClass(this, DataActivity.class).setAction("choose_bt_done"));
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnClose) {
			close();
		} else if (v == mBtnRestart && mBluetoothAdapter != null) {
			searchDevices();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through close, so DataActivity still gets choose_bt_cancel instead of the
		// screen just finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void close() {
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.cancelDiscovery();
		startActivity(new Intent().setClass(this, DataActivity.class).setAction("choose_bt_cancel"));
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFoundReceiver);
		super.onDestroy();
	}

	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Broadcasts without a device extra are ignored.
			if (device != null)
				addDevice(device);
		}
	};
}
