/*
 * Stand-in for the USB serial library's prober, which no package registry serves: written for
 * this app from its callers, with only the member they use.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbSerialProber {
	private UsbSerialProber() {
	}

	/**
	 * Returns a driver for the first attached USB device, or null when none is attached.
	 */
	public static UsbSerialDriver findFirstDevice(UsbManager usbManager) {
		if (usbManager == null)
			return null;
		for (UsbDevice device : usbManager.getDeviceList().values())
			return new UsbSerialDriver(usbManager, device);
		return null;
	}
}
