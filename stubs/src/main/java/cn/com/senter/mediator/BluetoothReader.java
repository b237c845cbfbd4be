/*
 * Stand-in for the ID card reader library's BluetoothReader, which no package registry serves. The
 * real library drives the card reader and its maker's decoding server; neither is rebuilt here.
 * This keeps the registered socket and the server settings, and reads what the reader sends.
 */
package cn.com.senter.mediator;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BluetoothReader {
	private BluetoothSocket socket;
	private String serverAddress;
	private int serverPort;

	public BluetoothReader(Handler handler, Context context) {
	}

	public boolean registerBlueCard(BluetoothSocket socket) {
		this.socket = socket;
		return socket != null;
	}

	// What the reader sent on the registered socket, as text; null with no socket or a failed read.
	public String readCard_Sync() {
		if (socket == null) {
			return null;
		}
		try {
			byte[] buffer = new byte[1024];
			int bytes = socket.getInputStream().read(buffer);
			return bytes < 0 ? null : new String(buffer, 0, bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public void setServerAddress(String address) {
		serverAddress = address;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerPort(int port) {
		serverPort = port;
	}

	public int getServerPort() {
		return serverPort;
	}
}
