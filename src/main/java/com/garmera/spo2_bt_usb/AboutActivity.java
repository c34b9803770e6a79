package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's name and its about text.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
	}
}
