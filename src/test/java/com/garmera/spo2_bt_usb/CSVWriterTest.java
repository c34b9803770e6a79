/*
 * Checks CSVWriter's separators and quoting on two rows.
 */
package com.garmera.spo2_bt_usb;

import static org.junit.Assert.assertEquals;

import com.garmera.spo2_bt_usb.export.CSVWriter;

import org.junit.Test;

import java.io.StringWriter;

public class CSVWriterTest {
	@Test
	public void separatesFieldsAndQuotesOnlyWhereNeeded() throws Exception {
		StringWriter out = new StringWriter();
		CSVWriter csv = new CSVWriter(out);
		csv.write("plain");
		csv.write("a,b");
		csv.write("say \"hi\"");
		csv.writeNewline();
		csv.write("two\nlines");
		csv.writeNewline();
		csv.close();
		// Commas go only between fields of a row; fields with a comma, quote or line break are
		// quoted, inner quotes doubled.
		assertEquals("plain,\"a,b\",\"say \"\"hi\"\"\"\n\"two\nlines\"\n", out.toString());
	}
}
