package com.garmera.spo2_bt_usb.export;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes comma-separated rows: write adds one field to the current row, writeNewline ends it. A
 * field holding a comma, a quote or a line break is quoted, with its quotes doubled.
 */
public class CSVWriter {
	private final PrintWriter mWriter;
	private boolean bRowStarted = false;

	public CSVWriter(Writer writer) {
		mWriter = new PrintWriter(writer);
	}

	public void write(String field) {
		if (bRowStarted)
			mWriter.write(',');
		if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0
				|| field.indexOf('\r') >= 0)
			field = '"' + field.replace("\"", "\"\"") + '"';
		mWriter.write(field);
		bRowStarted = true;
	}

	public void writeNewline() {
		mWriter.write('\n');
		bRowStarted = false;
	}

	public void close() throws IOException {
		mWriter.flush();
		if (mWriter.checkError())
			throw new IOException("CSV write failed");
		mWriter.close();
	}
}
