/*
 * Stand-in for the USB serial library's driver, which no package registry serves: written for
 * this app from its callers, with only the members they use. It reads what the device sends on
 * the bulk IN endpoint of its first interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialDriver {
	private final UsbManager mManager;
	private final UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbRequest mRequest;

	UsbSerialDriver(UsbManager manager, UsbDevice device) {
		mManager = manager;
		mDevice = device;
	}

	public void open() throws IOException {
		mConnection = mManager.openDevice(mDevice);
		if (mConnection == null || mDevice.getInterfaceCount() == 0)
			throw new IOException("Cannot open " + mDevice.getDeviceName());
		mInterface = mDevice.getInterface(0);
		if (!mConnection.claimInterface(mInterface, true))
			throw new IOException("Cannot claim interface of " + mDevice.getDeviceName());
		for (int i = 0; i < mInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = mInterface.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN
					&& endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				mRequest = new UsbRequest();
				if (mRequest.initialize(mConnection, endpoint))
					return;
			}
		}
		throw new IOException("No bulk IN endpoint on " + mDevice.getDeviceName());
	}

	/**
	 * Fills dest with what the device sends and returns the byte count, or 0 when nothing came
	 * within timeoutMillis.
	 */
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		if (mRequest == null)
			throw new IOException("Not open");
		ByteBuffer buffer = ByteBuffer.wrap(dest);
		if (!mRequest.queue(buffer, dest.length))
			throw new IOException("Read failed");
		try {
			if (mConnection.requestWait(timeoutMillis) != mRequest)
				return 0;
		} catch (TimeoutException e) {
			mRequest.cancel();
			return 0;
		}
		return buffer.position();
	}

	public void close() throws IOException {
		if (mRequest != null) {
			mRequest.close();
			mRequest = null;
		}
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
		}
	}
}
