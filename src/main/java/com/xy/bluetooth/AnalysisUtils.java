/*
 * Turns hex-text payloads from the scanner into values: barcode text, scaled voltage and current
 * readings, raw integers, and a battery level clamped to 0..100.
 */
package com.xy.bluetooth;

public class AnalysisUtils {
	//解析条形码
	static String barCode(String sj) {
		if(sj.endsWith("0D0A") || sj.endsWith("0d0a")) {
			sj=sj.substring(0, sj.length()-4);
		}
		return BluetoothUtils.convertHexToStringAscii(sj);
	}
	//解析电池电压
	 static double T_DCDY(String sj) {
		 // The first two hex pairs combine as high*16+low; pair values 10 and 4 give 164, scaled
		 // to 0.1804.
		 int value=BluetoothUtils.HexToInt(sj.substring(0, 2))*16+BluetoothUtils.HexToInt(sj.substring(2,4));
		 return value*1.1/1000;
	 }
	//解析发电电流
	 static double T_FDDL(String sj) {
		 // Here high is weighted by 32: pairs 3 and 20 give 116, then 0.058.
		 int value=BluetoothUtils.HexToInt(sj.substring(0, 2))*32+BluetoothUtils.HexToInt(sj.substring(2,4));
		 return value*0.5/1000;
	 }
	 //解析充电电流
	 static double T_CDDL(String sj) {
		 int value=BluetoothUtils.HexToInt(sj.substring(0, 2))*32+BluetoothUtils.HexToInt(sj.substring(2,4));
		 return value*0.5/1000;
	 }
	 //解析扫描间隔
	 static int T_SSGH(String sj) {
		 return BluetoothUtils.HexToInt(sj);
	 }
	 //解析扫描状态
	 public static int T_BARSTATE(String sj) {
		 return BluetoothUtils.HexToInt(sj);
	 }
	 //解析设备当前电量
	 public static int T_DCDL(String sj) {
		 int value=BluetoothUtils.HexToInt(sj);
		 value=value>100?100:value;
		 value=value<0 ? 0 :value;
		 return value;
	 }
	 //设备当前状态
	 public static String T_DEVICESTATE(String sj) {
		return sj;
	 }

}
