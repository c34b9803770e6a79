package com.garmera.spo2_bt_usb;

import static com.garmera.spo2_bt_usb.FirstRunAndUsersTest.dialogView;
import static com.garmera.spo2_bt_usb.FirstRunAndUsersTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.db.DBMonitorService;
import com.garmera.spo2_bt_usb.db.DBOperatorTest;
import com.garmera.spo2_bt_usb.db.MeasureDBTest;
import com.garmera.spo2_bt_usb.db.UserDB;
import com.garmera.spo2_bt_usb.widget.LabelEditText;
import com.garmera.spo2_bt_usb.widget.LabelText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, clear records, about, entry menu, test screens, provider, widgets. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndProviderTest {
	private static final Uri USERS = UserDB.DBColumns.CONTENT_URI;
	private static final Uri MEASURE = UserDB.DBColumns.MEASURE_URI;
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri reading(long user) {
		ContentValues v = new ContentValues();
		v.put("userid", user);
		v.put("date", 1000L);
		return resolver.insert(MEASURE, v);
	}

	private int count(Uri uri, String where) {
		try (Cursor c = resolver.query(uri, new String[] { "_id" }, where, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void settingRowsOpenRecordsUserListAndAbout() {
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(setting.getString(R.string.about),
				((TextView) setting.findViewById(R.id.item_about).findViewById(R.id.label)).getText().toString());
		setting.findViewById(R.id.item_record).performClick();
		assertEquals(ClearAllRecordActivity.class.getName(), next(setting));
		assertFalse(setting.isFinishing());

		setting.findViewById(R.id.item_user).performClick();
		assertEquals(DBMonitorService.class.getName(),
				shadowOf(setting).getNextStartedService().getComponent().getClassName());
		Intent users = shadowOf(setting).getNextStartedActivity();
		assertTrue(setting.isFinishing());
		Activity list = Robolectric.buildActivity(ChooseUserActivity.class, users).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.show_menu).getVisibility());

		Activity other = Robolectric.buildActivity(SettingActivity.class).setup().get();
		other.findViewById(R.id.item_about).performClick();
		assertEquals(AboutActivity.class.getName(), next(other));
		assertTrue(other.isFinishing());
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ViewGroup screen = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_content), ((TextView) screen.getChildAt(1)).getText().toString());
	}

	@Test
	public void clearRecordsDeletesOnlyTheCurrentUsersReadings() {
		FirstRunAndUsersTest.prefs().edit().putLong("current_id", 7).commit();
		reading(7);
		reading(7);
		reading(8);
		Activity clear = Robolectric.buildActivity(ClearAllRecordActivity.class).setup().get();
		clear.findViewById(R.id.btn_all).performClick();
		assertEquals(0, count(MEASURE, "userid=7"));
		assertEquals(1, count(MEASURE, "userid=8"));
		assertEquals(clear.getText(R.string.done), dialogView(R.id.message).getText());
		dialogView(R.id.btn_ok).performClick();
		assertTrue(clear.isFinishing());

		Activity cancel = Robolectric.buildActivity(ClearAllRecordActivity.class).setup().get();
		cancel.findViewById(R.id.btn_cancel).performClick();
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void entryMenuOpensTheThreeScreens() {
		Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_spo2).performClick();
		assertEquals(DataActivity.class.getName(), next(menu));
		menu.findViewById(R.id.menu_graph).performClick();
		assertEquals(GraphActivity.class.getName(), next(menu));
		menu.findViewById(R.id.menu_setting).performClick();
		assertEquals(SettingActivity.class.getName(), next(menu));
	}

	@Test
	public void testScreensOpenDbScreensAndPushAReading() {
		Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		test.findViewById(R.id.test_user_db).performClick();
		assertEquals(DBOperatorTest.class.getName(), next(test));
		test.findViewById(R.id.test_measure_db).performClick();
		assertEquals(MeasureDBTest.class.getName(), next(test));
		test.findViewById(R.id.test_get_data).performClick();
		Intent push = shadowOf(test).getNextStartedActivity();
		assertEquals("update_data", push.getAction());
		assertEquals(DataActivity.class.getName(), push.getComponent().getClassName());
		assertTrue(push.getIntExtra("spo2", -1) >= 0);

		for (Class<? extends Activity> screen : java.util.List.of(DBOperatorTest.class, MeasureDBTest.class)) {
			Activity db = Robolectric.buildActivity(screen).setup().get();
			ListView list = db.findViewById(R.id.list);
			db.findViewById(R.id.btnDBAdd).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, list.getAdapter().getCount());
			db.findViewById(R.id.btnDBDelAll).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, list.getAdapter().getCount());
		}
	}

	@Test
	public void providerInsertsWithDefaultsAndSortsUsers() {
		ContentValues named = new ContentValues();
		named.put("username", "Zed");
		named.put("created", 5L);
		resolver.insert(USERS, named);
		Uri blank = resolver.insert(USERS, null);
		try (Cursor c = resolver.query(USERS, new String[] { "username", "sex", "age", "height", "weight" },
				null, null, "created ASC")) {
			c.moveToLast();
			assertEquals(Resources.getSystem().getString(android.R.string.untitled), c.getString(0));
			assertEquals(0, c.getInt(1) + c.getInt(2) + c.getInt(3) + c.getInt(4));
			c.moveToFirst();
			assertEquals("Zed", c.getString(0));
		}
		try (Cursor c = resolver.query(blank, new String[] { "_id" }, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void providerUpdatesAndDeletesTablesAndRows() {
		Uri a = reading(1);
		Uri b = reading(2);
		ContentValues v = new ContentValues();
		v.put("spo2", 97);
		assertEquals(1, resolver.update(a, v, null, null));
		assertEquals(0, resolver.update(b, v, "userid=?", new String[] { "9" }));
		assertEquals(1, resolver.update(b, v, "userid=?", new String[] { "2" }));
		assertEquals(2, resolver.update(MEASURE, v, "spo2=97", null));

		assertEquals(0, resolver.delete(a, "userid=2", null));
		assertEquals(1, resolver.delete(a, null, null));
		assertEquals(1, resolver.delete(MEASURE, null, null));

		Uri user = resolver.insert(USERS, null);
		ContentValues name = new ContentValues();
		name.put("username", "Ann");
		assertEquals(1, resolver.update(user, name, null, null));
		assertEquals(1, resolver.update(USERS, name, "username='Ann'", null));
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(USERS, ContentUris.parseId(user)), null, null));
		assertEquals(0, resolver.delete(USERS, null, null));
	}

	@Test
	public void providerRefusesUnknownUris() {
		Uri unknown = Uri.parse("content://" + UserDB.AUTHORITY + "/other");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
		assertThrows(android.database.SQLException.class, () -> resolver.insert(unknown, null));
	}

	@Test
	public void widgetsTakeLabelTextColoursAndSizesFromAttributes() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.label, "Name")
				.addAttribute(R.attr.text, "Ann").addAttribute(R.attr.labelColor, "#ff00ff00")
				.addAttribute(R.attr.textColor, "#ff0000ff").addAttribute(R.attr.labelSize, "20")
				.addAttribute(R.attr.textSize, "14").build();
		for (View widget : new View[] { new LabelText(RuntimeEnvironment.getApplication(), attrs),
				new LabelEditText(RuntimeEnvironment.getApplication(), attrs) }) {
			TextView label = widget.findViewById(R.id.label);
			TextView text = widget.findViewById(R.id.text);
			TextView comma = widget.findViewById(R.id.commar);
			assertEquals("Name", label.getText().toString());
			assertEquals("Ann", text.getText().toString());
			assertEquals(Color.GREEN, comma.getCurrentTextColor());
			assertEquals(Color.BLUE, text.getCurrentTextColor());
			assertEquals(20f, label.getTextSize(), 0f);
			assertEquals(14f, text.getTextSize(), 0f);
		}
	}
}
