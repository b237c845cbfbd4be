/*
 * Drives a Bluetooth barcode scanner and an ID card reader over two separate connections. For the
 * scanner, initData() creates and connects BluetoothSerialService, the command helpers send fixed
 * frames, and mHandler buffers the hex replies, cuts them into frames and relays decoded values
 * through AnalysisUtils to handler. For the card reader, open() builds and connects its own RFCOMM
 * socket to mDevice, reports to idHandler, and BluetoothReader then uses that socket. device
 * serves the scanner path and mDevice the card path.
 */
package com.xy.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.senter.mediator.BluetoothReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

public class TBlueReader {
  
    public TBlueReader(Handler handler, BluetoothDevice device)
    {
    	this.handler=handler;
    	this.device=device;
    }
    /**
     * Also builds the BluetoothReader that read(), registerBlueCard() and the server getters and
     * setters call; the first constructor leaves it null.
     */
    public TBlueReader(Context context, Handler idHandler, Handler handler, BluetoothDevice device)
    {
    	this.handler=handler;
    	this.device=device;
    	this.idHandler=idHandler;
    	 bluecardreader =new BluetoothReader(idHandler,context);
    }
    /**
     * With connect true this connects at once. mHandler is already set here because field
     * initializers run before the constructor body.
     */
    public TBlueReader(Context context, Handler idHandler, Handler handler, BluetoothDevice device,boolean connect)
    {
    	this.handler=handler;
    	this.device=device;
    	this.idHandler=idHandler;
    	bluecardreader =new BluetoothReader(idHandler,context);
			if( connect){
				initData();
    	}
    }
    /**
     * Leaves handler and device null; the card path (open, registerBlueCard, read) uses neither,
     * while the scanner path relays to handler and connects device.
     */
    public TBlueReader(Context context, Handler idHandler) {
    	this.idHandler=idHandler;
    	bluecardreader =new BluetoothReader(idHandler,context);
	}
	 private BluetoothDevice device;
	 private Handler handler;
	 private BluetoothSerialService bluetoothSerialService;
		 /**
		  * Keeps received bytes as hex text across messages until a whole frame is present; a
		  * parsed frame is removed from the front.
		  */
		 private StringBuffer buffer=new StringBuffer();
	    /**
	     * The first call creates the service with mHandler as its callback and connects; later
	     * calls reconnect only when not STATE_CONNECTED. write() and both connect() overloads need
	     * the service made here.
	     */
	    public void initData()
	    {
			// Initialize the BluetoothSerialService to perform bluetooth connections
	        if (bluetoothSerialService == null) {
	        	bluetoothSerialService = new BluetoothSerialService(mHandler);
	         bluetoothSerialService.connect(device, true,StateUtils.TK_TYPE_READ);
			}else {
				if(bluetoothSerialService.getState()!=StateUtils.STATE_CONNECTED)
				bluetoothSerialService.connect(device, true,StateUtils.TK_TYPE_READ);
				
			}
	    	
	    }
        //获取连接状态
	    public int barCodeConnectState()
	    {
	    	if(bluetoothSerialService==null)
	    	{
	    		return StateUtils.STATE_NONE;
	    	}
	    	return bluetoothSerialService.getState();
	    }
	    // The Handler that gets information back from the BluetoothSerialService
	    private final Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {

	            switch (msg.what) {
	            case StateUtils.MESSAGE_STATE_CHANGE:
	                // The state from arg1 is boxed into obj, so the receiver reads it from obj,
	                // not arg1.
	                handler.obtainMessage(StateUtils.MESSAGE_STATE_CHANGE, msg.arg1).sendToTarget();
	                Log.e("bs- ", "MESSAGE_STATE_CHANGE: " + msg.arg1);
	                break;
	                
	            case StateUtils.MESSAGE_DEVICE_NAME:
	                // relay the connected device's name
	                handler.obtainMessage(StateUtils.MESSAGE_DEVICE_NAME, msg.getData().getString(StateUtils.DEVICE_NAME)).sendToTarget();
	                break;
	            case StateUtils.MESSAGE_READ_RAW:
	            	if(msg.obj==null)
	            	{
	            		return;
	            	}
	            	String command, state;
	            	int length;
	            	byte[] data = (byte[]) msg.obj;
	            	String end_hex,data_hex;
	            	//没有传回来任何值，直接退出
	            	if(data.length==0)
	            	{
	            		return;
	            	}
	            	//数据转HEX
	                data_hex=BluetoothUtils.bytesToHexString(data);
	                //数据可能分多次到达，先拼接到buffer
	                buffer.append(data_hex);
	                //把buffer中的数据逐包解析
	                // The loop needs more than 14 hex chars (7 bytes) so that the length field at
	                // chars 8..12 can be read.
	                while(buffer.length()>14)
	                {
	                	//不以69开头，丢弃缓冲数据
	                	if(!buffer.toString().startsWith(StateUtils.TK_TITLE_STR))
	                	{
	                		// A frame must start at the buffer's front; leading noise empties the
	                		// whole buffer instead of searching for the next header.
	                		buffer=new StringBuffer();
	                		break;
	                	}
	                	//取类型和状态
		                command=buffer.substring(2,4);
		                // Hex pairs map to bytes: chars 2..4 are byte 1, taken as command, chars
		                // 6..8 are byte 3, taken as state; byte 2 is not read.
		                state=buffer.substring(6,8);
		                //包长度减去固定的8字节即为数据长度
		                length=Integer.parseInt(buffer.substring(8,12),16)-8; 
		                //包长度小于固定长度，该包数据作废
		                if(length<0)
		                {
		                	// A length field below 8 cannot cover the fixed header and trailer, so
		                	// the buffer is dropped.
		                	buffer=new StringBuffer();
		                	break;
		                }
		                //buffer长度不够，进入下一次数组拼接
	                	if(buffer.length()<(StateUtils.TK_TITLE+StateUtils.TK_TYPE+StateUtils.TK_COMMAND+StateUtils.TK_STATE+StateUtils.TK_LENGTH+length+StateUtils.TK_SUM+StateUtils.TK_END)*2)
	                	{
	                		// The partial frame stays in buffer, so the next message appends to it
	                		// and parsing restarts at the same header.
	                		break;
	                	}
		                // Layout is header, type, command, state, two length bytes, payload,
		                // checksum, end byte, so the length counts the whole frame. Example: 69 01
		                // AA 05 0009 3C BB 96 gives length 9, a one-byte payload 3C at chars
		                // 12..14, end byte at chars 16..18, 18 chars in all, and command 01 with
		                // state 05 sends 3C to T_DCDL.
		                data_hex=buffer.substring((StateUtils.TK_TITLE+StateUtils.TK_TYPE+StateUtils.TK_COMMAND+StateUtils.TK_STATE+StateUtils.TK_LENGTH)*2,(StateUtils.TK_TITLE+StateUtils.TK_TYPE+StateUtils.TK_COMMAND+StateUtils.TK_STATE+StateUtils.TK_LENGTH+length)*2);
		            //最后控制终止符，可以作为是否为本包数据的校验，如果为本包数据，则将本包数据取出，继续循环
		                end_hex=buffer.substring((StateUtils.TK_TITLE+StateUtils.TK_TYPE+StateUtils.TK_COMMAND+StateUtils.TK_STATE+StateUtils.TK_LENGTH+length+StateUtils.TK_SUM)*2,(StateUtils.TK_TITLE+StateUtils.TK_TYPE+StateUtils.TK_COMMAND+StateUtils.TK_STATE+StateUtils.TK_LENGTH+length+StateUtils.TK_SUM+StateUtils.TK_END)*2);
		                // Only the end byte confirms the frame boundary; the checksum byte before
		                // it is stepped over.
		                if(end_hex.equals(StateUtils.TK_END_STR))
		                {
		                	buffer.delete(0,(StateUtils.TK_TITLE+StateUtils.TK_TYPE+StateUtils.TK_COMMAND+StateUtils.TK_STATE+StateUtils.TK_LENGTH+length+StateUtils.TK_SUM+StateUtils.TK_END)*2);
		                }else //末尾校验不一致，该包数据作废
		                {
		                	buffer=new StringBuffer();
		                	break;
		                }
		            //根据类型分发数据
		            switch (command) {
					// Commands 00 and 01 share calculation01, 03 goes to calculation03, and every
					// other value is consumed with no message.
					case "00":
						 calculation01(state,data_hex);
						break;
					case "01":
						 calculation01(state,data_hex);
						break;
					case "02":
						break;
					case "03":
						calculation03(state,data_hex);
						break;
					case "04":
						break;
					case "05":
						break;
						
					default:
						break;
					}
	                }
	                // Leaves the outer switch; the breaks inside the while only leave the loop.
	                break;
	            default:
	                break;
	            }
	        }
	    };
	    /**指令1的单独计算规则，
	     *  0-条码
	     * 	1-
	     * 	2-电源电压mv 
	     * 	3-发电电流Ma 
	     * 	4-扫描状态 
	     * 	5-电池电量
	     * 	6-设备当前状态
	     * @param sta
	     * @param sj
	     */
   	    private void  calculation01(String sta,String sj){
   	    	
	    	// The state byte picks the decoder; the value goes out in obj with the StateUtils T_*
	    	// code as what, and state 01 or unknown states send nothing.
	    	switch (sta) {
			case "00":
				handler.obtainMessage(StateUtils.T_BARCODE, AnalysisUtils.barCode(sj)).sendToTarget();
				break;
			case "01":
				break;
			case "02"://电池电压
				handler.obtainMessage(StateUtils.T_DCDY, AnalysisUtils.T_DCDY(sj)).sendToTarget();
				break;
			case "03"://发电电流
				handler.obtainMessage(StateUtils.T_FDDL, AnalysisUtils.T_FDDL(sj)).sendToTarget();
				break;
			case "04"://扫描状态
				handler.obtainMessage(StateUtils.T_BARSTATE, AnalysisUtils.T_BARSTATE(sj)).sendToTarget();
				break;
			case "05"://电池电量
				handler.obtainMessage(StateUtils.T_DCDL, AnalysisUtils.T_DCDL(sj)).sendToTarget();
				break;
			case"06":
				handler.obtainMessage(StateUtils. T_DEVICE, AnalysisUtils.T_DEVICESTATE(sj)).sendToTarget();
				break;
			default:
				break;
			}
    	       	    	
    }
	    /**
	     * command 为3 时 相关特殊的命令
	     * @param sta
	     * @param sj
	     */
	   private void  calculation03(String sta,String sj){
	    	// States 04, 05 and 06 produce the same messages as in calculation01; 00 and all
	    	// others send nothing.
	    	switch (sta) {
			case "00":
				break;
			case "04"://扫描状态
				handler.obtainMessage(StateUtils.T_BARSTATE, AnalysisUtils.T_BARSTATE(sj)).sendToTarget();
				break;
			case "05"://电池电量
				handler.obtainMessage(StateUtils.T_DCDL, AnalysisUtils.T_DCDL(sj)).sendToTarget();
				break;
			case"06":
				handler.obtainMessage(StateUtils. T_DEVICE, AnalysisUtils.T_DEVICESTATE(sj)).sendToTarget();
				break;
			default:
				break;
			}
   	    	
   }
   	 
   	    /**
   	     * 结束
   	     */
	  public void stop()
	  {
		  // Stops a service that is connected or still connecting.
		  if(bluetoothSerialService!=null&&bluetoothSerialService.getState()!=StateUtils.STATE_NONE)
		  bluetoothSerialService.stop();
	  }
	 //发送指令
	  public void write(byte[] out,String sourceRead){
		  bluetoothSerialService.write(out,sourceRead);
	  }
	  public void connect(BluetoothDevice device, boolean secure,String sourceRead)
	  {
		  bluetoothSerialService.connect(device, secure,sourceRead);
	  }
	  public void connect(boolean secure,String sourceRead)
	  {
		  if(device!=null)
		  bluetoothSerialService.connect(device, secure,sourceRead);
		  else
			  Log.e("bs- ", "MESSAGE_STATE_CHANGE: 请传入设备!");
	  }
    private BluetoothDevice mDevice;
    private UUID CUSTOM_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Card-path socket, null when none was created or after a successful close().
     */
    private BluetoothSocket mSocket = null;

	public String read()
	{
		return bluecardreader.readCard_Sync();
	}
	public boolean registerBlueCard()
	{
		return bluecardreader.registerBlueCard(mSocket);
	}
	public void setServerAddress(String Url)
	{
		bluecardreader.setServerAddress(Url);
	}
	public String getServerAddress()
	{
		return bluecardreader.getServerAddress();
	}
	public void setServerPort(int port)
	{
		bluecardreader.setServerPort(port);
	}
	public int getServerPort()
	{
		return bluecardreader.getServerPort();
	}
	private Handler idHandler;
	private BluetoothReader bluecardreader;
	
    /**
     * Construction reads mDevice, so open() sets it first, and closes any earlier socket. Any
     * creation failure leaves mSocket null and call() returns false.
     */
    public class SocketThread implements Callable<Boolean> {
		public SocketThread() {
			BluetoothSocket tmp = null;
			try {
				// DeviceDependency picks the socket kind: channel 6 through reflection, or a
				// secure or insecure socket for CUSTOM_UUID; reflection failures only print,
				// leaving tmp null.
				if (DeviceDependency.shouldUseFixChannel()) {
					try {
						Method m = mDevice.getClass().getMethod(
								"createInsecureRfcommSocket", int.class);
						// 通过反射在固定通道6上创建socket
						tmp = (BluetoothSocket) m.invoke(mDevice, 6);
						Log.e("SENTER.NFC_CARD_LOG",
								"getMethod() createInsecureRfcommSocket ok");
					} catch (SecurityException e1) {
						e1.printStackTrace();
					} catch (NoSuchMethodException e1) {
						e1.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				} else {
					if (DeviceDependency.shouldUseSecure()) {
						tmp = mDevice
								.createRfcommSocketToServiceRecord(CUSTOM_UUID);
					} else {
						tmp = mDevice
								.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
					}
				}
				Log.e("SENTER.NFC_CARD_LOG", "create() ok");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("SENTER.NFC_CARD_LOG",
						"create() failed" + e);
			}
			// close() runs first so a socket from an earlier open() is released, not overwritten,
			// even when creation failed.
			close();
			mSocket = tmp;
		}

		@Override
		public Boolean call() throws Exception {
			synchronized (TBlueReader.this) {
				if (mSocket != null) {
					Log.e("SENTER.NFC_CARD_LOG", "open blue ok1");
					try {
						// connect() blocks; open() calls call() directly, so the wait falls on
						// open()'s caller.
						mSocket.connect();
					} catch (Exception e) {
						// 113: 连接失败
						idHandler.obtainMessage(113,mDevice.getName()).sendToTarget();
						e.printStackTrace();
						Log.e("SENTER.NFC_CARD_LOG",
								"socket connect err: " + e.getMessage());
						close();
						return false;
					   }
					// 112: 连接成功
					idHandler.obtainMessage(112,mDevice.getName()).sendToTarget();
					Log.e("SENTER.NFC_CARD_LOG", "open blue ok");
					return true;
					}
				return false;
				}
		}
	}
	public boolean open(String blueAddress) 
	{
		// blueAddress must be well formed: getRemoteDevice() throws IllegalArgumentException
		// otherwise, outside this method's try.
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
				blueAddress);
		if (mDevice == null) {
			return false;
		}
		boolean done = false;
		try {
			// The SocketThread constructor sets mSocket, then call() connects it on this thread;
			// any exception leaves done false.
			done = new SocketThread().call();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SENTER.NFC_CARD_LOG", "open err");
		}
		Log.e("SENTER.NFC_CARD_LOG", "open success");
		return done;
	}


	public boolean close() {
		Log.e("SENTER.DEVICE_LOG", "d11");
		// True only when a socket existed and closed without error; with no socket it returns
		// false, and on error mSocket keeps its value.
		boolean issuccess = false;
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
				issuccess = true;
				Log.e("SENTER.DEVICE_LOG", "mSocket.close");
			}
		} catch (Exception e) {
			Log.e("SENTER.DEVICE_LOG", "d12");
			issuccess = false;
			e.printStackTrace();
			Log.e("SENTER.NFC_CARD_LOG", "socket close: error"+e.toString());
		}
		Log.e("SENTER.DEVICE_LOG", "d13");
		return issuccess;
	}
	
	/**
	 * Each helper sends a frame from StateUtils, or from BluetoothUtils.settingDate for the
	 * interval, tagged "BT_" through write(), so initData() must have run.
	 */
	public void scanSingle() {
		 write(StateUtils.scan,"BT_");
	}
	public void scanDouble() {
		 write(StateUtils.scanDouble,"BT_");
	}
	public void idCard() {
		 write(StateUtils.scanCard,"BT_");
				
	}
	public void settingScan(int times)
	{
		write(BluetoothUtils.settingDate(times),"BT_");
	}
	public void scanStandby()
	{
		write(StateUtils.scanStandby,"BT_");
	}
	//查询扫描状态
	public void queryScanState()
	{
		write(StateUtils.scanState,"BT_");
	}
	//查询设备状态
	public void queryDeviceState()
	{
		write(StateUtils.deviceState,"BT_");
	}
	//查询设备电量
	public void queryElectricity() {
		// The reply arrives through mHandler; state 05 under command 01 or 03 is relayed as
		// T_DCDL.
		write(StateUtils.scanElectricity,"BT_");
		
	}
}
