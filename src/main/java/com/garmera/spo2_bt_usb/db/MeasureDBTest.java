/*
 * Test screen for the measure table, built like the user-table test. It lists measurement rows
 * newest date first and has buttons to add one sample measurement or delete all measurements. The
 * list reuses the user item layout, so the measure columns are shown in view slots named for user
 * fields, matched by position. save inserts an empty measure row, then fills it through an update
 * on the returned row uri with user id 1, the current time and fixed SpO2, PR and PI values.
 */
package com.garmera.spo2_bt_usb.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.garmera.spo2_bt_usb.R;
import com.garmera.spo2_bt_usb.db.UserDB.DBColumns;

public class MeasureDBTest extends Activity implements View.OnClickListener {

    private Button btnAdd, btnDelAll;
    private ListView mList;
    private Uri mUri;
    private SimpleCursorAdapter mAdapter;

    private Cursor mCursor;

    private static final String[] PROJECTION = {DBColumns._ID, DBColumns.USERID,
            DBColumns.DATE, DBColumns.SPO2, DBColumns.PR, DBColumns.PI,};

    /**
     * Paired by position with PROJECTION: USERID shows in name, DATE in sex, SPO2 in age, PR in
     * height and PI in weight.
     */
    private static final int[] viewIDs = {R.id.dbid, R.id.name, R.id.sex,
            R.id.age, R.id.height, R.id.weight,};

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.dbtest_activity);

        btnAdd = (Button) findViewById(R.id.btnDBAdd);
        btnAdd.setOnClickListener(this);
        btnDelAll = (Button) findViewById(R.id.btnDBDelAll);
        btnDelAll.setOnClickListener(this);

        mList = (ListView) findViewById(R.id.list);
        final Intent intent = getIntent();
        if (intent.getData() == null) {
            // The fallback goes into the intent so the query below reads it back through
            // getIntent().getData().
            intent.setData(DBColumns.MEASURE_URI);
        }

        // managedQuery closes and requeries this cursor along with the activity's lifecycle.
        mCursor = managedQuery(getIntent().getData(), PROJECTION, null, null,
				DBColumns.DEFAULT_MEASURE_SORT_ORDER);

        mAdapter = new SimpleCursorAdapter(this, R.layout.user_full_info_item,
                mCursor, PROJECTION, viewIDs);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDBAdd:
                save();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.btnDBDelAll:
                deleteAll();
                break;
        }
    }

    private final void save() {
        // The provider inserts measure rows without defaults, so this creates a row whose columns
        // stay NULL until the update below.
        mUri = getContentResolver().insert(DBColumns.MEASURE_URI, null);
        // Replaces mCursor with a one-row cursor only to check the insert; the list adapter still
        // holds the original cursor.
        mCursor = managedQuery(mUri, PROJECTION, null, null, null);
        if (mCursor != null) {
            ContentValues values = new ContentValues();
            // Epoch milliseconds; this is the value the date-descending sort order orders by.
            Long mDate = System.currentTimeMillis();
            // Fixed user id 1, so these sample rows belong to whichever user has id 1.
            values.put(DBColumns.USERID, 1);
            values.put(DBColumns.DATE, mDate);
            values.put(DBColumns.SPO2, 10);
            values.put(DBColumns.PR, 150);
            values.put(DBColumns.PI, 60);
            try {
                getContentResolver().update(mUri, values, null, null);
            } catch (NullPointerException e) {
            }
        }
    }

    private final void deleteAll() {
        // No selection, so measurements of every user are removed.
        getContentResolver().delete(DBColumns.MEASURE_URI, null, null);
    }

}
