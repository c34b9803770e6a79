/*
 * Content provider backing the UserDB uris with an SQLite database of two tables, users ("dataz")
 * and measurements ("measure"). A static UriMatcher turns each uri into one of four codes, a table
 * code or a single-row code for each table. Every operation picks its table from that code, and
 * row uris add an _ID condition taken from the second path segment. Writes notify the resolver of
 * the changed uri, and queries register their cursor on the queried uri, so open list cursors
 * learn of row changes.
 */
package com.garmera.spo2_bt_usb.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garmera.spo2_bt_usb.db.UserDB.DBColumns;

import java.util.HashMap;

public class UserDBProvider extends ContentProvider {
	private static final String TAG = "LocationProvider";
	private static final String DATABASE_NAME = "locations.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String TABLE_NAME = "dataz";
	private static final String TABLE_MEASURE = "measure";

	private static final UriMatcher sUriMatcher;
	private DatabaseHelper mOpenHelper;
	/**
	 * One map for both tables, mapping each column name to itself; it covers the columns of both
	 * tables.
	 */
	private static HashMap<String, String> sProjectionMap;

	/**
	 * Uri codes: 1 and 2 for the user list and one user, 11 and 12 for the measurement list and
	 * one measurement.
	 */
	private static final int USERS = 1;
	private static final int USER_ID = 2;
	private static final int MEASURE = 11;
	private static final int MEASURE_ID = 12;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// User table: _ID as integer primary key plus name, creation time in milliseconds, and
			// numeric sex, age, height and weight.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ DBColumns._ID + " INTEGER PRIMARY KEY," + DBColumns.USERNAME
					+ " TEXT," + DBColumns.CREATED_DATE + " INTEGER," + DBColumns.SEX
					+ " NUMERIC," + DBColumns.AGE + " NUMERIC," + DBColumns.HEIGHT
					+ " NUMERIC," + DBColumns.WEIGHT + " NUMERIC" + ");");

			// Measurement table: each row records the owning user's id, a date in milliseconds and
			// numeric SpO2, PR and PI values.
			db.execSQL("CREATE TABLE " + TABLE_MEASURE + " ("
					+ DBColumns._ID + " INTEGER PRIMARY KEY," + DBColumns.USERID
					+ " INTEGER," + DBColumns.DATE + " INTEGER," + DBColumns.SPO2
					+ " NUMERIC," + DBColumns.PR + " NUMERIC," + DBColumns.PI
					+ " NUMERIC" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs on any version change; the users table is dropped and the creation statements
			// run again.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	static {
		// Uris not registered below match as NO_MATCH, which every method sends to its unknown-uri
		// branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(UserDB.AUTHORITY, "dataz", USERS);
		// "#" matches only a numeric segment, so a uri like the user list uri followed by "/abc"
		// is unknown.
		sUriMatcher.addURI(UserDB.AUTHORITY, "dataz/#", USER_ID);
		sUriMatcher.addURI(UserDB.AUTHORITY, "measure", MEASURE);
		sUriMatcher.addURI(UserDB.AUTHORITY, "measure/#", MEASURE_ID);

		sProjectionMap = new HashMap<String, String>();
		sProjectionMap.put(DBColumns._ID, DBColumns._ID);
		sProjectionMap.put(DBColumns.USERNAME, DBColumns.USERNAME);
		sProjectionMap.put(DBColumns.CREATED_DATE, DBColumns.CREATED_DATE);
		sProjectionMap.put(DBColumns.SEX, DBColumns.SEX);
		sProjectionMap.put(DBColumns.AGE, DBColumns.AGE);
		sProjectionMap.put(DBColumns.HEIGHT, DBColumns.HEIGHT);
		sProjectionMap.put(DBColumns.WEIGHT, DBColumns.WEIGHT);

		sProjectionMap.put(DBColumns.USERID, DBColumns.USERID);
		sProjectionMap.put(DBColumns.DATE, DBColumns.DATE);
		sProjectionMap.put(DBColumns.SPO2, DBColumns.SPO2);
		sProjectionMap.put(DBColumns.PR, DBColumns.PR);
		sProjectionMap.put(DBColumns.PI, DBColumns.PI);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String sTable = null;
		// If the uri matches neither table, sTable stays null and the switch below throws before
		// any query runs.
		String orderBy = DBColumns.DEFAULT_SORT_ORDER;
		if (sUriMatcher.match(uri) == USERS
				|| sUriMatcher.match(uri) == USER_ID) {
			sTable = TABLE_NAME;
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DBColumns.DEFAULT_SORT_ORDER;
			} else {
				orderBy = sortOrder;
			}
		} else if (sUriMatcher.match(uri) == MEASURE
				|| sUriMatcher.match(uri) == MEASURE_ID) {
			sTable = TABLE_MEASURE;
			if (TextUtils.isEmpty(sortOrder)) {
				// Same ordering as DEFAULT_MEASURE_SORT_ORDER.
				orderBy = DBColumns.DATE + " DESC";
			} else {
				orderBy = sortOrder;
			}
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(sTable);

		// For row uris the builder ANDs the appended _ID condition with any caller selection.
		switch (sUriMatcher.match(uri)) {
		case USERS:
			qb.setProjectionMap(sProjectionMap);
			break;

		case USER_ID:
			qb.setProjectionMap(sProjectionMap);
			qb.appendWhere(DBColumns._ID + "=" + uri.getPathSegments().get(1)); // restricts the query to the row id in the uri
			break;

		case MEASURE:
			qb.setProjectionMap(sProjectionMap);
			break;

		case MEASURE_ID:
			qb.setProjectionMap(sProjectionMap);
			qb.appendWhere(DBColumns._ID + "=" + uri.getPathSegments().get(1)); // restricts the query to the row id in the uri
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Group-by and having are always null; only selection, arguments and ordering come from
		// the caller.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Registers the cursor on the queried uri; a notifyChange on that uri or a uri below it,
		// such as a single new row, marks the cursor as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Both tables share the same list and item types, so the type tells only list versus
		// single row.
		switch (sUriMatcher.match(uri)) {
		case USERS:
			return DBColumns.CONTENT_TYPE;
		case USER_ID:
			return DBColumns.CONTENT_ITEM_TYPE;
		case MEASURE:
			return DBColumns.CONTENT_TYPE;
		case MEASURE_ID:
			return DBColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) == USERS) {

			ContentValues values;
			if (initialValues != null) {
				// Works on a copy, so the defaults added below do not change the caller's values.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			Long now = System.currentTimeMillis();

			// Make sure that the fields are all set
			if (values.containsKey(DBColumns.CREATED_DATE) == false) {
				values.put(DBColumns.CREATED_DATE, now);
			}

			if (values.containsKey(DBColumns.USERNAME) == false) {
				// The default name is the system "untitled" string, taken from system resources
				// rather than this app's.
				Resources r = Resources.getSystem();
				values.put(DBColumns.USERNAME,
						r.getString(android.R.string.untitled));
			}

			if (values.containsKey(DBColumns.SEX) == false) {
				values.put(DBColumns.SEX, 0);
			}

			if (values.containsKey(DBColumns.AGE) == false) {
				values.put(DBColumns.AGE, 0);
			}

			if (values.containsKey(DBColumns.HEIGHT) == false) {
				values.put(DBColumns.HEIGHT, 0);
			}

			if (values.containsKey(DBColumns.WEIGHT) == false) {
				values.put(DBColumns.WEIGHT, 0);
			}

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// db.insert returns -1 on failure; the values always carry the defaults set above.
			long rowId = db.insert(TABLE_NAME, DBColumns.USERNAME, values);
			// On failure control falls to the measure check, which cannot match a user uri, and so
			// reaches the exception at the end.
			if (rowId > 0) {
				Uri noteUri = ContentUris.withAppendedId(
						DBColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(noteUri, null);
				// Example: a new row with id 7 returns the user list uri followed by "/7".
				return noteUri;
			}
		}
		// Measure inserts add no defaults; the caller's values are stored as given.
		if (sUriMatcher.match(uri) == MEASURE) {
			ContentValues values;
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			Long now = System.currentTimeMillis();
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// DATE is the null-column hack: with empty values SQLite still gets a column to insert
			// NULL into, so an empty row is created.
			long rowId = db.insert(TABLE_MEASURE, DBColumns.DATE, values);
			if (rowId > 0) {
				Uri noteUri = ContentUris.withAppendedId(
						DBColumns.MEASURE_URI, rowId);
				getContext().getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}
		}
		// Reached for unknown uris, for single-row uris (insert accepts only table uris), and when
		// the insert fails.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		
		// Unknown uris leave sTable null and fail in the switch's default branch.
		String sTable = null;
		if (sUriMatcher.match(uri) == USERS
				|| sUriMatcher.match(uri) == USER_ID) {
			sTable = TABLE_NAME;
		} else if (sUriMatcher.match(uri) == MEASURE
				|| sUriMatcher.match(uri) == MEASURE_ID) {
			sTable = TABLE_MEASURE;
		}
		
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case USERS:
			count = db.delete(sTable, where, whereArgs);
			break;
		case USER_ID:
			// The row id is spliced into the clause and the caller's where, if any, is ANDed in
			// parentheses: measure/12 with "userid=1" gives "_id=12 AND (userid=1)".
			String noteId = uri.getPathSegments().get(1);
			count = db.delete(sTable, DBColumns._ID
					+ "="
					+ noteId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case MEASURE:
			count = db.delete(sTable, where, whereArgs);
			break;
		case MEASURE_ID:
			String Id = uri.getPathSegments().get(1);
			count = db.delete(sTable, DBColumns._ID
					+ "="
					+ Id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the given uri are notified after every delete, even when no row was
		// removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Picks its table from the uri code directly and builds row clauses the same way delete
		// does.
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case USERS:
			count = db.update(TABLE_NAME, values, where, whereArgs);
			break;
		case USER_ID:
			String noteId = uri.getPathSegments().get(1);
			count = db.update(
					TABLE_NAME,
					values,
					DBColumns._ID
							+ "="
							+ noteId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case MEASURE:
			count = db.update(TABLE_MEASURE, values, where, whereArgs);
			break;
		case MEASURE_ID:
			String Id = uri.getPathSegments().get(1);
			count = db.update(TABLE_MEASURE, values,
					DBColumns._ID
							+ "="
							+ Id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the given uri whether or not any row changed; count reports how many did.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
