/*
 * Drives the activities with Robolectric from first launch to choosing or adding a user. Each test
 * reads the app's SharedPreferences file "pre", the provider's rows and each activity shadow's
 * queue of started intents to see what happened.
 */
package com.garmera.spo2_bt_usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.db.DBMonitorService;
import com.garmera.spo2_bt_usb.db.UserDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDrawable;

/** First run, the user list, adding and choosing a user, the slide menu. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunAndUsersTest {

	/**
	 * The same preferences file the app writes current_id, current_name and the guide flag into.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pre", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the next started intent off the activity's queue, so each call consumes one start.
	 */
	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The app's dialogs use their own layout, so views are found by id in the latest AlertDialog's
	 * window.
	 */
	static TextView dialogView(int id) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return (TextView) dialog.getWindow().findViewById(id);
	}

	/**
	 * Inserts through the content provider and returns the new row id from the last path segment
	 * of the returned URI.
	 */
	static long addUser(String name, long created) {
		ContentValues v = new ContentValues();
		v.put("username", name);
		v.put("created", created);
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(UserDB.DBColumns.CONTENT_URI, v).getLastPathSegment());
	}

	@Test
	public void firstRunOpensGuideWhoseStartRecordsItAndOpensUserList() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(GuildActivity.class.getName(), next(welcome));
		assertTrue(welcome.isFinishing());

		Activity guide = Robolectric.buildActivity(GuildActivity.class).setup().get();
		guide.findViewById(R.id.guild_start).performClick();
		// The guide's start button records the guide as seen before moving on to the user list.
		assertTrue(prefs().getBoolean("guild", false));
		assertEquals(ChooseUserActivity.class.getName(), next(guide));

		Activity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Once the flag is set, Welcome no longer finishes right away to open the guide.
		assertFalse(again.isFinishing());
	}

	@Test
	public void guideBackRecordsItAndReturnsToWelcome() {
		Activity guide = Robolectric.buildActivity(GuildActivity.class).setup().get();
		// Back is sent as a key event, so the activity's own key handling records the flag.
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(prefs().getBoolean("guild", false));
		assertEquals(WelcomeActivity.class.getName(), next(guide));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void listShowsUsersNewestFirstAndTapChoosesOne() {
		addUser("Ann", 1000);
		// Bob is inserted second and with the later created value, so he must head a newest-first
		// list.
		long bob = addUser("Bob", 2000);
		Activity list = Robolectric.buildActivity(ChooseUserActivity.class).setup().get();
		// Without the show_menu_btn extra the menu button stays hidden.
		assertEquals(View.GONE, list.findViewById(R.id.show_menu).getVisibility());
		ListView users = list.findViewById(R.id.userlist);
		// Makes the ListView create its child views, which getChildAt needs.
		shadowOf(users).populateItems();
		assertEquals(2, users.getCount());
		assertEquals("Bob", ((TextView) users.getChildAt(0).findViewById(R.id.name)).getText().toString());

		// Choosing a user stores its id and name, starts DBMonitorService and opens DataActivity
		// with show_data and the user id.
		shadowOf(users).performItemClick(0);
		assertEquals(bob, prefs().getLong("current_id", -1));
		assertEquals("Bob", prefs().getString("current_name", null));
		assertEquals(DBMonitorService.class.getName(),
				shadowOf(list).getNextStartedService().getComponent().getClassName());
		Intent data = shadowOf(list).getNextStartedActivity();
		assertEquals(DataActivity.class.getName(), data.getComponent().getClassName());
		assertEquals("show_data", data.getAction());
		assertEquals(bob, data.getLongExtra("user_id", 0));
		assertTrue(list.isFinishing());
	}

	@Test
	public void addNewUserChecksNameThenDetailsAndSavesThroughProvider() {
		Activity list = Robolectric.buildActivity(ChooseUserActivity.class).setup().get();
		list.findViewById(R.id.btn_add_new).performClick();
		assertEquals(AddNewUserActivity.class.getName(), next(list));

		Activity add = Robolectric.buildActivity(AddNewUserActivity.class).setup().get();
		View detailPart = add.findViewById(R.id.detail_part);
		// The detail fields stay hidden until the details button is pressed.
		assertEquals(View.GONE, detailPart.getVisibility());
		add.findViewById(R.id.details).performClick();
		assertEquals(View.VISIBLE, detailPart.getVisibility());

		add.findViewById(R.id.save).performClick();
		// Saving with no name is refused with user_name_empty.
		assertEquals(add.getText(R.string.user_name_empty), dialogView(R.id.message).getText());
		dialogView(R.id.btn_ok).performClick();

		((EditText) add.findViewById(R.id.et_name)).setText("Cleo");
		// a leading zero is still a decimal number
		((EditText) add.findViewById(R.id.et_age)).setText("08");
		add.findViewById(R.id.check_male).performClick();
		// Ticking female unticks male, so at most one sex is set.
		add.findViewById(R.id.check_female).performClick();
		assertFalse(((android.widget.CheckBox) add.findViewById(R.id.check_male)).isChecked());
		add.findViewById(R.id.save).performClick();
		// With a name but no height or weight, the user_info_empty warning appears.
		assertEquals(add.getText(R.string.user_info_empty), dialogView(R.id.message).getText());
		dialogView(R.id.btn_ok).performClick();

		// Dismissing the warning still saves, and a save_done dialog follows; its OK closes the
		// screen.
		assertEquals(add.getText(R.string.save_done), dialogView(R.id.message).getText());
		dialogView(R.id.btn_ok).performClick();
		assertTrue(add.isFinishing());

		try (Cursor c = add.getContentResolver().query(UserDB.DBColumns.CONTENT_URI,
				new String[] { "username", "sex", "age", "height", "weight" }, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Cleo", c.getString(0));
			// Female is stored as 1, and the leading-zero age as 8.
			assertEquals(1, c.getInt(1));
			assertEquals(8, c.getInt(2));
			// Empty height and weight are stored as 0.
			assertEquals(0, c.getInt(3));
			assertEquals(0, c.getInt(4));
		}
	}

	@Test
	public void slideMenuTogglesPanelAndEntryRunsCallback() {
		// This extra is what makes the menu button visible.
		Intent shown = new Intent().putExtra("show_menu_btn", true);
		ChooseUserActivity list = Robolectric.buildActivity(ChooseUserActivity.class, shown).setup().get();
		View menuButton = list.findViewById(R.id.show_menu);
		View panel = list.findViewById(R.id.part_menu);
		View main = list.findViewById(R.id.part_main);
		assertEquals(View.VISIBLE, menuButton.getVisibility());
		assertEquals(View.GONE, panel.getVisibility());

		menuButton.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Opening the panel swaps the main part's background to the shadowed drawable.
		ShadowDrawable bg = shadowOf(main.getBackground());
		assertEquals(R.drawable.main_bg_shandow, bg.getCreatedFromResId());

		// The menu key closes an open panel and restores the plain background.
		list.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(R.drawable.main_bg, shadowOf(main.getBackground()).getCreatedFromResId());

		// A menu entry opens its screen and finishes the list.
		list.findViewById(R.id.menu_graph).performClick();
		assertEquals(GraphActivity.class.getName(), next(list));
		assertTrue(list.isFinishing());
	}
}
