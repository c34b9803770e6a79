/*
 * Contract shared by the provider and its callers: the authority, the uris of the user ("dataz")
 * and measurement ("measure") tables, column names, sort orders and MIME types. Neither class can
 * be instantiated. DBColumns inherits _ID from BaseColumns, and that is the primary key of both
 * tables.
 */
package com.garmera.spo2_bt_usb.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class UserDB {

	private UserDB() {

	}

	/**
	 * Must match the authority the provider is registered under, or resolver calls on these uris
	 * find no provider.
	 */
	public static final String AUTHORITY = "com.garmera.spo2_bt_usb.export_provider";

	public static final class DBColumns implements BaseColumns {
		private DBColumns() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/dataz");

		public static final Uri MEASURE_URI = Uri.parse("content://"
				+ AUTHORITY + "/measure");

		public static final String CREATED_DATE = "created";
		/**
		 * Resolves to "created DESC", the user table's default ordering.
		 */
		public static final String DEFAULT_SORT_ORDER = CREATED_DATE + " DESC";
		/**
		 * Resolves to "date DESC", newest measurement first.
		 */
		public static final String DEFAULT_MEASURE_SORT_ORDER = DBColumns.DATE + " DESC";

		/**
		 * getType returns these same two types for both tables, one for list uris and one for
		 * single-row uris.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

		public static final String USERNAME = "username";
		public static final String SEX = "sex";
		public static final String AGE = "age";
		public static final String HEIGHT = "height";
		public static final String WEIGHT = "weight";
		public static final String USERID = "userid";

		public static final String DATE = "date";
		public static final String SPO2 = "spo2";
		public static final String PR = "pr";
		public static final String PI = "pi";

		public static final String NOTE = "note";
		public static final String TITLE = "title";
	}
}
