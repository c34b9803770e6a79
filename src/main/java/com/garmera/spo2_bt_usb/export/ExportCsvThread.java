/*
 * Runs on a background thread and writes every row of a database cursor to a CSV writer. The
 * cursor is read by its spo2, pr, pi and date columns. It writes a header row TIME, SPO2, PR, PI
 * first, then one line per cursor row, with the date column formatted by Utils.getYMD_HM. After
 * closing the writer it posts HANDLE_MSG_EXPORT_DONE to the handler, or HANDLE_MSG_EXPORT_FAIL if
 * closing throws. With a null cursor nothing is written, but the writer is still closed and a
 * result is still posted.
 */
package com.garmera.spo2_bt_usb.export;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.garmera.spo2_bt_usb.Utils;

import java.io.IOException;
import java.io.Writer;

public class ExportCsvThread extends Thread {
	Context mContext;
	Cursor mCursor;
	Writer mWriter;
	Handler mHandler;


	public ExportCsvThread(Context context, Cursor cursor, Writer writer, Handler handler) {
		mContext = context;
		mCursor = cursor;
		mWriter = writer;
		mHandler = handler;
	}

	public void run() {
		CSVWriter csvwriter = new CSVWriter(mWriter);
		if(mCursor != null){
			// position before the first row so the loop below exports every row
			mCursor.moveToPosition(-1);
			int iSpo2 = mCursor.getColumnIndex("spo2");
			int iPr = mCursor.getColumnIndex("pr");
			int iPi = mCursor.getColumnIndex("pi");
			int iDate = mCursor.getColumnIndex("date");

			csvwriter.write("TIME");
			csvwriter.write("SPO2");
			csvwriter.write("PR");
			csvwriter.write("PI");
			csvwriter.writeNewline();


			while (mCursor.moveToNext()) {
				int dataSpo2 = mCursor.getInt(iSpo2);
				int dataPR = mCursor.getInt(iPr);
				float dataPI = mCursor.getFloat(iPi);
				long dataDate = mCursor.getLong(iDate);

				String time = Utils.getYMD_HM(dataDate);

				csvwriter.write(time);
				csvwriter.write(Integer.toString(dataSpo2));
				csvwriter.write(Integer.toString(dataPR));
				csvwriter.write(Float.toString(dataPI));
				csvwriter.writeNewline();
	    	}
	   	}

		try {
			// Only an IOException from close selects the failure message; the writes above sit
			// outside this try.
			csvwriter.close();
			mHandler.obtainMessage(Utils.HANDLE_MSG_EXPORT_DONE, 0, -1).sendToTarget();  
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.obtainMessage(Utils.HANDLE_MSG_EXPORT_FAIL, 0, -1).sendToTarget();  
		}
	}
}
