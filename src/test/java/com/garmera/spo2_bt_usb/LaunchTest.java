package com.garmera.spo2_bt_usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher intent, as Android does, and writes the first screen to
 * target/launch.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class LaunchTest {

	@Test
	public void launcherShowsWelcomeAndStartOpensUserList() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("pre", Context.MODE_PRIVATE).edit().putBoolean("guild", true).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(cls, launch).setup().get();
		assertEquals(WelcomeActivity.class, welcome.getClass());

		View root = welcome.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		welcome.findViewById(R.id.btn_start).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ChooseUserActivity.class.getName(), next.getComponent().getClassName());
	}
}
