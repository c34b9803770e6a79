package com.garmera.spo2_bt_usb;

import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;

public class UsbRecvRunnable implements Runnable {
	private UsbSerialDriver driver;
	private Handler mHandler;
	private volatile boolean bStop = false;
	
	public UsbRecvRunnable(UsbSerialDriver driver, Handler mHandler) {
		this.driver = driver;
		this.mHandler = mHandler;
	}
	
	@Override
	public void run() {
		try {
			driver.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
		while(!bStop){
			int len = 0;
			// A fresh buffer on each read, because the Handler gets this array and a reused one
			// could be overwritten before it is handled.
			byte[] buf = new byte[32];
			try {
				len = driver.read(buf, 200);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Log.i("TEST", "Recv : " + len);
			if(len > 0){
				mHandler.obtainMessage(DataActivity.MESSAGE_READ, len, -1, buf).sendToTarget();
			} else {
				try {
					//Just to reset connection
					driver.close();
					driver.open();
				} catch (IOException e) {
					// the device is gone, so this thread ends
					e.printStackTrace();
					break;
				}
			}
		}
		try {
			driver.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the receive loop after its current read; the thread then closes the driver.
	 */
	public void stop() {
		bStop = true;
	}

	
}
