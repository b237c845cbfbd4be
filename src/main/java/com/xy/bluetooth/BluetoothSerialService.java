package com.xy.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The serial link to the barcode scanner: one RFCOMM socket to the Serial Port Profile. Its state
 * changes, the device name and every read go to the Handler given, as StateUtils' MESSAGE_* codes.
 */
public class BluetoothSerialService {
	private static final String TAG = "BluetoothSerialService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private int mState = StateUtils.STATE_NONE;
	private LinkThread mLink;

	public BluetoothSerialService(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(StateUtils.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Drops any earlier link, then connects and reads on a thread of its own. sourceRead is the
	 * caller's tag for the link; nothing reads it back.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure, String sourceRead) {
		dropLink();
		setState(StateUtils.STATE_CONNECTING);
		BluetoothSocket socket;
		try {
			socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "create() failed", e);
			setState(StateUtils.STATE_NONE);
			return;
		}
		mLink = new LinkThread(device, socket);
		mLink.start();
	}

	public void write(byte[] out, String sourceRead) {
		LinkThread link;
		synchronized (this) {
			if (mState != StateUtils.STATE_CONNECTED) {
				return;
			}
			link = mLink;
		}
		link.write(out);
	}

	public synchronized void stop() {
		dropLink();
		setState(StateUtils.STATE_NONE);
	}

	private void dropLink() {
		if (mLink != null) {
			mLink.cancel();
			mLink = null;
		}
	}

	// Only the current link reports; one that was stopped or replaced stays silent.
	private synchronized void connected(LinkThread link, BluetoothDevice device) {
		if (link != mLink) {
			return;
		}
		Message msg = mHandler.obtainMessage(StateUtils.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(StateUtils.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		msg.sendToTarget();
		setState(StateUtils.STATE_CONNECTED);
	}

	private synchronized void lost(LinkThread link) {
		if (link == mLink) {
			mLink = null;
			setState(StateUtils.STATE_NONE);
		}
	}

	private class LinkThread extends Thread {
		private final BluetoothDevice device;
		private final BluetoothSocket socket;

		LinkThread(BluetoothDevice device, BluetoothSocket socket) {
			this.device = device;
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				socket.connect();
				connected(this, device);
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[1024];
				int bytes;
				while ((bytes = in.read(buffer)) != -1) {
					mHandler.obtainMessage(StateUtils.MESSAGE_READ_RAW, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "link failed or dropped", e);
			}
			cancel();
			lost(this);
		}

		void write(byte[] out) {
			try {
				socket.getOutputStream().write(out);
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
