/*
 * Shows a title and message taken from the intent extras "title" and "msg", with one button that
 * closes it. It also finishes whenever paused, so it never stays behind after the user leaves it.
 */
package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

public class DialogActivity extends Activity implements OnClickListener {
	
	private TextView mTitle;
	private TextView mMsg;
	private TextView mButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);

		mTitle = (TextView) findViewById(R.id.dialog_title);
		mMsg = (TextView) findViewById(R.id.dialog_message);
		mButton = (TextView) findViewById(R.id.dialog_btn);

		mButton.setOnClickListener(this);

		dealWithIntent(getIntent());

	}

	private void dealWithIntent(Intent intent) {
		// A null intent shows a short toast and closes the screen before any text is set.
		if (intent == null) {
			Toast.makeText(this, "Need String intent",
					Toast.LENGTH_SHORT).show();
			finish();
		} else {

			String sMsg = intent.getStringExtra("msg");
			String sTitle = intent.getStringExtra("title");
			mTitle.setText(sTitle);
			mMsg.setText(sMsg);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mButton) {
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
}
