/*
 * Shows the guide screen. Both the start button and Back set "guild" to true in the "pre"
 * preferences, then leave: the button opens ChooseUserActivity, and Back opens WelcomeActivity.
 */
package com.garmera.spo2_bt_usb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class GuildActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guild_activity);
		
		Button mbtn = (Button) findViewById(R.id.guild_start);
		mbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				writePreference_ShowGuild();
				finish();
				Intent intentGuild = new Intent().setClass(GuildActivity.this, ChooseUserActivity.class);
				GuildActivity.this.startActivity(intentGuild);
			}
			
		});
	}
	
	private void writePreference_ShowGuild() {
		SharedPreferences sp = GuildActivity.this.getSharedPreferences(
				"pre", MODE_PRIVATE);
		SharedPreferences.Editor me = sp.edit();
		me.putBoolean("guild", true);
		// commit() writes synchronously, so the flag is stored before the screen finishes.
		me.commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back is handled here without calling super and returns false. Other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.writePreference_ShowGuild();
			startActivity(new Intent().setClass(this, WelcomeActivity.class));
			this.finish();
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}
