/*
 * Shows a landscape welcome screen with no title bar, whose start button opens ChooseUserActivity
 * and closes this screen. On every resume it reads the boolean "guild" flag from the private "pre"
 * preferences. While that flag is false it sends the user to GuildActivity and finishes instead.
 */
package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class WelcomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.welcome_activity);

        Button mbtnStart = (Button) findViewById(R.id.btn_start);
        mbtnStart.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(WelcomeActivity.this,ChooseUserActivity.class));//进入ChooseUserActivity
                finish();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked in onResume rather than onCreate, so the flag is read again each time the screen
        // returns to the foreground.
        if (!readPreference_Guild()) {
            startActivity(new Intent().setClass(WelcomeActivity.this, GuildActivity.class));
            finish();
        }
    }

    /**
     * @return -true: hadshown the Activity;<br>
     *         -false:never shown the Activity.
     */
    private boolean readPreference_Guild() {
        // A missing key yields false, so on a first run with no stored flag the guide screen is
        // opened.
        return getSharedPreferences("pre", Context.MODE_PRIVATE).getBoolean("guild", false);
    }
}
