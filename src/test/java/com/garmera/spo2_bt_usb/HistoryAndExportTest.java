/*
 * Tests GraphActivity's paging and touch readout, its CSV export, DBMonitorService's pruning and
 * Utils' date formats with Robolectric. Readings are bulk-inserted straight into the provider's
 * SQLite database, one per second from BASE, and the current user is chosen through the same
 * preferences the app reads. Rows for USER + 1 are added beside USER's to show that each feature
 * reads only the current user's rows. Touch tests tap the newest plotted column and draw a frame,
 * after which the activity's text views show that point.
 */
package com.garmera.spo2_bt_usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.db.DBMonitorService;
import com.garmera.spo2_bt_usb.db.UserDB;
import com.garmera.spo2_bt_usb.widget.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** The history chart, CSV export and the DB monitor service. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndExportTest {
	private static final long USER = 3;
	private static final long BASE = 1_700_000_000_000L;

	/** Stores count readings for the user in one transaction: row i at BASE + i seconds. */
	private static void readings(long user, int count) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		SQLiteDatabase db;
		// The provider's open helper is reached by reflection through its mOpenHelper field, so
		// thousands of rows go in one transaction instead of one provider insert each.
		try (ContentProviderClient client = resolver.acquireContentProviderClient(UserDB.AUTHORITY)) {
			db = ((SQLiteOpenHelper) ReflectionHelpers.getField(client.getLocalContentProvider(), "mOpenHelper"))
					.getWritableDatabase();
		}
		db.beginTransaction();
		ContentValues v = new ContentValues();
		for (int i = 0; i < count; i++) {
			v.put("userid", user);
			v.put("date", BASE + i * 1000L);
			// SpO2 cycles 90 to 99 and pulse rate 60 to 109. Example: row 140 gets 90 + 140 % 10 =
			// 90 and 60 + 140 % 50 = 100, the values the chart test reads back.
			v.put("spo2", 90 + i % 10);
			v.put("pr", 60 + i % 50);
			v.put("pi", 1.5f);
			db.insert("measure", null, v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private static void currentUser(String name) {
		FirstRunAndUsersTest.prefs().edit().putLong("current_id", USER).putString("current_name", name).commit();
	}

	/** Taps the chart's newest plotted point, column 90, and draws a frame, which shows its values. */
	private static void tapNewest(GraphActivity graph) {
		LineChart chart = graph.findViewById(R.id.chart);
		// The integer division truncates the column width before it is multiplied: a width of 510
		// gives 10 + 5 * 100 = 510.
		float x = 10 + (chart.getWidth() - 10) / 100 * 100;
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 50, 0));
		// Drawing onto a throwaway bitmap the size of the chart runs the draw pass that updates
		// the readout.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void chartShowsTheUsersNewestReadingsAndDragLoadsOlderOnes() {
		readings(USER + 1, 30);
		readings(USER, 150);
		currentUser("Ann");
		GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
		// The newest page holds rows 50 to 149, and the tapped column is the page's 91st row, row
		// 140 at BASE + 140 s.
		tapNewest(graph);
		assertEquals("90", LiveReadingsTest.text(graph, R.id.tv_spo2));
		assertEquals("100", LiveReadingsTest.text(graph, R.id.tv_pr));
		assertEquals(Utils.getFullDate(BASE + 140_000L), LiveReadingsTest.text(graph, R.id.tv_month));

		LineChart chart = graph.findViewById(R.id.chart);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
		// Dragging right by 120 px shifts the page one reading older, so the same tap lands on row
		// 139.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 140, 50, 0));
		tapNewest(graph);
		assertEquals(Utils.getFullDate(BASE + 139_000L), LiveReadingsTest.text(graph, R.id.tv_month));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartMadeInCodeDrawsALineSetAfterLayout() {
		LineChart chart = new LineChart(RuntimeEnvironment.getApplication());
		chart.measure(View.MeasureSpec.makeMeasureSpec(1010, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(520, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 1010, 520);
		// The data is set after layout, when the chart already has its size.
		chart.setData1List(new ArrayList<Integer>(Collections.nCopies(100, 100)));
		Bitmap frame = Bitmap.createBitmap(1010, 520, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(frame));
		// The expected colour at this pixel shows the line was drawn from data set after layout.
		assertEquals(0xFF5F8BC5, frame.getPixel(500, 325));
	}

	@Test
	public void buttonsPageByAHundredWithNoDataAtTheEnds() {
		readings(USER, 150);
		currentUser("Ann");
		GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
		// Already at the newest page, so there is no newer one to show.
		graph.findViewById(R.id.next_hour).performClick();
		assertEquals(graph.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

		// with 150 rows the older page is the oldest full one, rows 0 to 99
		graph.findViewById(R.id.pri_hour).performClick();
		tapNewest(graph);
		// The same column on page 0 to 99 is row 90.
		assertEquals(Utils.getFullDate(BASE + 90_000L), LiveReadingsTest.text(graph, R.id.tv_month));
		// Cleared so the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		graph.findViewById(R.id.pri_hour).performClick();
		assertEquals(graph.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

		// Going forward from the oldest page returns to the newest page, rows 50 to 149.
		graph.findViewById(R.id.next_hour).performClick();
		tapNewest(graph);
		assertEquals(Utils.getFullDate(BASE + 140_000L), LiveReadingsTest.text(graph, R.id.tv_month));
	}

	/** Clicks export, then runs the DB monitor pass the click starts once the export waits on it. */
	private static GraphActivity export() throws Exception {
		GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
		graph.findViewById(R.id.btn_export).performClick();
		Intent service = shadowOf(graph).getNextStartedService();
		assertEquals(DBMonitorService.class.getName(), service.getComponent().getClassName());
		// Waits until the export thread is parked before running the service, so the service's
		// pass happens while the export is waiting and the order of the two is fixed.
		LiveReadingsTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
				t -> t.getClass().getName().endsWith("ExportThread") && t.getState() == Thread.State.WAITING));
		// Robolectric does not run started services by itself, so the test runs the one the click
		// asked for.
		Robolectric.buildService(DBMonitorService.class, service).create().startCommand(0, 1);
		return graph;
	}

	@Test
	public void exportWritesTheUsersCsvOldestFirstAndOffersIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		readings(USER + 1, 5);
		readings(USER, 3);
		currentUser("Ann");
		GraphActivity graph = export();
		LiveReadingsTest.waitFor(() -> shadowOf(graph).peekNextStartedActivity() != null);
		Intent send = shadowOf(graph).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The file goes in a folder named after the package on external storage, named from the
		// user name and today's date.
		assertEquals(new File(Environment.getExternalStorageDirectory(), graph.getPackageName() + "/Ann_"
				+ Utils.getYMD(System.currentTimeMillis()) + ".csv"), csv);
		// A header and then only USER's rows, oldest first, with times as year, month, day, hour
		// and minute; the other user's five rows are absent.
		assertEquals(List.of("TIME,SPO2,PR,PI", Utils.getYMD_HM(BASE) + ",90,60,1.5",
				Utils.getYMD_HM(BASE + 1000) + ",91,61,1.5", Utils.getYMD_HM(BASE + 2000) + ",92,62,1.5"),
				Files.readAllLines(csv.toPath()));
		// The progress dialog is closed once the share intent is sent.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exportWithoutStorageShowsTheFailure() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		readings(USER, 3);
		currentUser("Ann");
		GraphActivity graph = export();
		String fail = graph.getString(R.string.export_csv_fail_sd);
		LiveReadingsTest.waitFor(() -> {
			TextView message = FirstRunAndUsersTest.dialogView(R.id.message);
			return message != null && fail.contentEquals(message.getText());
		});
		// A failed export offers no file to share.
		assertNull(shadowOf(graph).getNextStartedActivity());
	}

	@Test
	public void monitorKeepsTheNewest43200ReadingsOfTheUser() throws Exception {
		readings(USER + 1, 10);
		// Two more than the limit, so the monitor must delete exactly USER's two oldest rows.
		readings(USER, 43202);
		currentUser("Ann");
		ServiceController<DBMonitorService> service = Robolectric.buildService(DBMonitorService.class).create()
				.startCommand(0, 1);
		// The service works off the main thread, so the test waits for it to stop itself.
		LiveReadingsTest.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(43200, LiveReadingsTest.rows("userid=3"));
		// The two deleted rows are those at BASE and BASE + 1000, leaving BASE + 2000 as the
		// oldest.
		assertEquals(BASE + 2000, first("userid=3", "date ASC"));
		assertEquals(10, LiveReadingsTest.rows("userid=4"));
	}

	@Test
	public void monitorWithoutCurrentUserJustStops() throws Exception {
		// No current user is stored here, so the service has no user to prune and leaves the rows
		// alone.
		readings(USER, 5);
		ServiceController<DBMonitorService> service = Robolectric.buildService(DBMonitorService.class).create()
				.startCommand(0, 1);
		LiveReadingsTest.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(5, LiveReadingsTest.rows("userid=3"));
	}

	/**
	 * Returns the date of the first row in the given order; it expects at least one matching row.
	 */
	private static long first(String where, String order) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(UserDB.DBColumns.MEASURE_URI, new String[] { "date" }, where, null, order)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	@Test
	public void dateFormats() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is forced to UTC so the formatted strings are fixed, and the finally
		// restores it for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			long t = 1_700_000_000_000L;
			assertEquals("22:13:20", Utils.getTime(t));
			assertEquals("2023-11-14 22:13:20", Utils.getFullDate(t));
			assertEquals("20231114", Utils.getYMD(t));
			assertEquals("2023-11-14 22:13", Utils.getYMD_HM(t));
			// A zero timestamp formats as a single space rather than as a date.
			assertEquals(" ", Utils.getYMD(0L));
			assertEquals(" ", Utils.getFullDate(0L));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
