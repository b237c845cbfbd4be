package com.xy.bluetooth;

/**
 * Hex helpers for the scanner's frames: TBlueReader and AnalysisUtils parse them as upper-case hex
 * text.
 */
public class BluetoothUtils {
	//字节数组转HEX字符串，每字节两位大写
	public static String bytesToHexString(byte[] src) {
		StringBuilder hex = new StringBuilder();
		for (byte b : src) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}
	//HEX字符串转整数
	public static int HexToInt(String hex) {
		return Integer.parseInt(hex, 16);
	}
	//HEX字符串按两位一组转ASCII
	public static String convertHexToStringAscii(String hex) {
		StringBuilder ascii = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			ascii.append((char) HexToInt(hex.substring(i, i + 2)));
		}
		return ascii.toString();
	}
	//设置扫描间隔指令，间隔字节在第6位
	public static byte[] settingDate(int times) {
		byte[] frame = StateUtils.settingDate.clone();
		frame[6] = (byte) times;
		return frame;
	}
}
