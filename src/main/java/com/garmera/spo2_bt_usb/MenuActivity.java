/*
 * Three-button menu. Each button opens its screen and finishes the menu, so Back from that screen
 * does not return here.
 */
package com.garmera.spo2_bt_usb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class MenuActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton mBtnSpo2;
	private ImageButton mBtnGraph;
	private ImageButton mBtnSetting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_activity);
		
		mBtnSpo2 = (ImageButton) findViewById(R.id.menu_spo2);
		mBtnSpo2.setOnClickListener(this);
		mBtnGraph = (ImageButton) findViewById(R.id.menu_graph);
		mBtnGraph.setOnClickListener(this);
		mBtnSetting = (ImageButton) findViewById(R.id.menu_setting);
		mBtnSetting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnSpo2) {
			startActivity(new Intent().setClass(this, DataActivity.class));
			finish();
		}
		else if (v == mBtnGraph) {
			startActivity(new Intent().setClass(this, GraphActivity.class));
			finish();
		}
		else if (v == mBtnSetting) {
			startActivity(new Intent().setClass(this, SettingActivity.class));
			finish();
		}
	}
}
