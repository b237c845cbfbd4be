package com.xy.bluetooth;

import android.os.Build;

/**
 * How TBlueReader's SocketThread creates the card reader's socket on this device.
 */
public class DeviceDependency {
	// Below API 10 there is no public createInsecureRfcommSocketToServiceRecord, so the socket is
	// made on fixed channel 6 instead.
	public static boolean shouldUseFixChannel() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
	}
	// The reader is connected secure, as initData connects the scanner.
	public static boolean shouldUseSecure() {
		return true;
	}
}
