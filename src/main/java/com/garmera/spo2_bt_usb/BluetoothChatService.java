/*
 * Runs one RFCOMM connection at a time on a worker thread and reports its progress to the Handler
 * given at construction. connect cancels any earlier ConnectThread, starts a new one and posts
 * STATE_CONNECTING. The thread opens the socket, posts the device's name and address and then
 * STATE_CONNECTED, and posts each chunk it reads as MESSAGE_READ until the stream ends or fails.
 * Every state change goes through setState, which posts MESSAGE_STATE_CHANGE. mConnectThread marks
 * the current attempt: a thread replaced or cancelled by start, stop or connect no longer matches
 * it and reports nothing.
 */
package com.garmera.spo2_bt_usb;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Connects to an oximeter over RFCOMM (serial port profile) and hands what it reads to the
 * DataActivity handler, with DataActivity's message codes.
 */
public class BluetoothChatService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	/**
	 * Read and written only under this object's lock, so getState sees the value the last setState
	 * stored.
	 */
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// The new state travels as arg1, so the handler learns of every change in the order
		// setState was called.
		mHandler.obtainMessage(DataActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Drops any connection and waits for the next connect.
	 */
	public synchronized void start() {
		cancelThread();
		setState(STATE_LISTEN);
	}

	public synchronized void stop() {
		cancelThread();
		setState(STATE_NONE);
	}

	/**
	 * Being synchronized, this posts CONNECTING before the new thread can enter its own
	 * synchronized block, so CONNECTED or a failure always arrives after CONNECTING.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThread();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Closing the old socket makes its blocking connect or read throw; that thread's later fail
	 * call is then ignored because mConnectThread has already been cleared or replaced. Called
	 * only from synchronized methods.
	 */
	private void cancelThread() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	/**
	 * Sends the failure message only while this thread is still the current one, so a cancelled
	 * connection stays silent.
	 */
	private synchronized void fail(ConnectThread thread, int what) {
		if (mConnectThread == thread) {
			mConnectThread = null;
			setState(STATE_NONE);
			mHandler.obtainMessage(what).sendToTarget();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean bSecure;
		/**
		 * Volatile because cancel can run on the caller's thread while run assigns the socket on
		 * this one.
		 */
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			bSecure = secure;
		}

		@Override
		public void run() {
			InputStream in;
			try {
				mSocket = bSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				in = mSocket.getInputStream();
			} catch (IOException e) {
				// Closes a half-opened socket before reporting, so a failed attempt holds no
				// socket.
				cancel();
				fail(this, DataActivity.MESSAGE_CONNECT_FAIL);
				return;
			}

			// If stop, start or another connect ran while connect() was blocking, this thread is
			// stale: it closes its socket and exits without posting a device name or state.
			synchronized (BluetoothChatService.this) {
				if (mConnectThread != this) {
					cancel();
					return;
				}
				Message msg = mHandler.obtainMessage(DataActivity.MESSAGE_DEVICE_NAME);
				Bundle bundle = new Bundle();
				bundle.putString(DataActivity.DEVICE_NAME, mDevice.getName());
				bundle.putString(DataActivity.DEVICE_ADDRESS, mDevice.getAddress());
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				setState(STATE_CONNECTED);
			}

			try {
				while (true) {
					// A fresh buffer for each read, because the handler gets this array as the
					// message object and may handle it after the next read has started; reusing
					// one array would let new bytes overwrite a chunk not yet handled.
					byte[] buffer = new byte[1024];
					int bytes = in.read(buffer);
					// A negative count means the remote side closed the stream, which ends the
					// loop like an IOException does.
					if (bytes < 0)
						break;
					mHandler.obtainMessage(DataActivity.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				// the link dropped
			}
			// Reached on either kind of link loss; the socket is closed first, and the loss
			// message is sent only if this thread is still current.
			cancel();
			fail(this, DataActivity.MESSAGE_BT_CONNECT_LOSE);
		}

		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
