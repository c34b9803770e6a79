/*
 * Shows three setting items and sends each tap to another screen. The record item opens
 * ClearAllRecordActivity and leaves this screen open behind it. The user and about items finish
 * this screen after launching their target. The user item also starts DBMonitorService first and
 * passes "show_menu_btn" true to ChooseUserActivity.
 */
package com.garmera.spo2_bt_usb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garmera.spo2_bt_usb.db.DBMonitorService;
import com.garmera.spo2_bt_usb.widget.SettingItemWidget;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private SettingItemWidget mItemRecord;
	private SettingItemWidget mItemUser;
	private SettingItemWidget mItemAbout;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		mItemRecord = (SettingItemWidget) this.findViewById(R.id.item_record);
		mItemRecord.setOnClickListener(this);
		mItemUser = (SettingItemWidget) this.findViewById(R.id.item_user);
		mItemUser.setOnClickListener(this);

		mItemAbout = (SettingItemWidget) this.findViewById(R.id.item_about);
		mItemAbout.setOnClickListener(this);
		setupMenuCallback();
	}

	private void setupMenuCallback() {
		// Whatever menu id arrives, the callback ignores it and closes this screen.
		this.mListener = new MenuCallback(){
			@Override
			public void onMenuClick(int id) {
				SettingActivity.this.finish();
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		// Each branch matches the tapped view by reference against the stored widget, and the
		// checks are separate ifs rather than else-if.
		if(mItemRecord == v){
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, ClearAllRecordActivity.class);
			startActivity(intent);
		}

		if(mItemUser == v){
			this.startService(new Intent().setClass(SettingActivity.this, DBMonitorService.class));
			//redirect to show/choose user list activity
			Intent intent = new Intent();
			intent.setClass(this, ChooseUserActivity.class)
				.putExtra("show_menu_btn", true);
			startActivity(intent);
			// Because this screen finishes after the launch, going back from the user list skips
			// the settings screen, while going back from the record screen returns here.
			this.finish();
		}

		if(mItemAbout == v){
			startActivity(new Intent().setClass(SettingActivity.this, AboutActivity.class));
			this.finish();
		}
	}

}
