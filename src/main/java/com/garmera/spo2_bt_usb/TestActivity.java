/*
 * A test screen with three buttons. Two of them open the database test activities. The third
 * builds a fake measurement and sends it straight to DataActivity, so the data screen can be
 * exercised without a sensor.
 */
package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garmera.spo2_bt_usb.db.DBOperatorTest;
import com.garmera.spo2_bt_usb.db.MeasureDBTest;

public class TestActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_activity);
		Button mBtn = (Button) this.findViewById(R.id.test_user_db);
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TestActivity.this.startActivity(new Intent().setClass(TestActivity.this, DBOperatorTest.class));
			}
		});
		
		Button mBtn1 = (Button) this.findViewById(R.id.test_measure_db);
		mBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TestActivity.this.startActivity(new Intent().setClass(TestActivity.this, MeasureDBTest.class));
			}
		});
		Button mBtn2 = (Button) this.findViewById(R.id.test_get_data);
		mBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TestActivity.this.sendAData();
			}
		});
	}
	
	
	/**
	 * The intent uses the INTENT_ACK_UPDATE_DATA action and names DataActivity explicitly, with
	 * the user id fixed at 1 and the date set to the current epoch milliseconds.
	 */
	private void sendAData(){
		Intent mi = new Intent();
		mi.putExtra(Utils.INTENT_PARA_USER_ID, 1);
		mi.putExtra(Utils.INTENT_PARA_DATE, System.currentTimeMillis());
		// DataActivity reads these as ints.
		mi.putExtra(Utils.INTENT_PARA_SPO2, (int) (Math.random() * 100));
		// Math.random() lies in [0,1), so each cast value is 0 to 99, for example 0.537 becomes
		// 53. These values ignore the MIN/MAX bounds in Utils, so PI can exceed 20 or SpO2 can
		// fall below 35.
		mi.putExtra(Utils.INTENT_PARA_PR, (int) (Math.random() * 100));
		mi.putExtra(Utils.INTENT_PARA_PI, (int) (Math.random() * 100));
		mi.setAction(Utils.INTENT_ACK_UPDATE_DATA);
		mi.setClass(this, DataActivity.class);
		this.startActivity(mi);
	}
}
