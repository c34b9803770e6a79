/*
 * Holds one process-wide object that the export code synchronizes and waits on.
 */
package com.garmera.spo2_bt_usb;

import android.app.Application;

public class MyApplication extends Application {
	public Object mDBLock = new Object();

	public Object getDBLock() {
		return mDBLock;
	}
}
