package com.xy.bluetooth;

/**
 * Holds the shared message codes, connection states, frame sizes and fixed command frames. Frame
 * sizes are in bytes, and TBlueReader doubles them because it parses hex text. A 6-byte header
 * plus the sum and end bytes make the 8 fixed bytes it subtracts from the length field. Command
 * frames start with 0x69 and end with 0x96, matching TK_TITLE_STR and TK_END_STR.
 */
public class StateUtils {
	 // Message types sent from the BluetoothSerialService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    //扩展出来的新状态
    /**
     * MESSAGE_READ_RAW is the only read type TBlueReader parses, and its obj must be a byte array.
     */
    public static final int MESSAGE_READ_RAW=6;
    public static final int MESSAGE_READ_RAW_2=7;
    //ID读卡扫描模式,不能与MESSAGE_*重名
    /**
     * These what-codes go to the same handler as MESSAGE_STATE_CHANGE and MESSAGE_DEVICE_NAME, so
     * 21..28 must stay clear of 1..7.
     */
    public static final int T_CDDL=22;
    public static final int T_FDDL=23;
    public static final int T_SSGH=24;
    public static final int T_DCDY=25;
    public static final int T_BARCODE=21;
    public static final int T_DCDL=26;
    public static final int T_BARSTATE=27;
    public static final int T_DEVICE=28;
    // Key names received from the BluetoothSerialService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Constants that indicate the current connection state
    /**
     * barCodeConnectState also reports STATE_NONE when no serial service exists yet. Only
     * STATE_CONNECTED stops initData from reconnecting.
     */
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    //传入类型标识-条码
    public static final String TK_TYPE_READ="TK_BARCODE";
  //存储地址key
    public static final String BLUE_ADDRESSKEY="CN.COM.SENTER.BLUEADDRESS";
    //包头总长度
    public static final int TK_TITLE=1;
    //包头总字符串
  	public static final String TK_TITLE_STR="69";
  	//类型总长度
  	public static final int TK_TYPE=1;
  	//操作命令
  	public static final int TK_COMMAND=1;
  	//操作状态
  	public static final int TK_STATE=1;
  	//包的总长度
  	public static final int TK_LENGTH=2;
  	//校验和
  	public static final int TK_SUM=1;
  	//包结束标致，作校验
  	public static final int TK_END=1;
  	//END字符串
  	public static final String TK_END_STR="96";

    // Command names
    public static final String LIST = "list";
    public static final String CONNECT = "connect";
    public static final String CONNECT_INSECURE = "connectInsecure";
    public static final String DISCONNECT = "disconnect";
    public static final String WRITE = "write";
    public static final String AVAILABLE = "available";
    public static final String READ = "read";
    public static final String READ_UNTIL = "readUntil";
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNSUBSCRIBE = "unsubscribe";
    public static final String SUBSCRIBE_RAW = "subscribeRaw";
    public static final String UNSUBSCRIBE_RAW = "unsubscribeRaw";
    public static final String IS_ENABLED = "isEnabled";
    public static final String IS_CONNECTED = "isConnected";
    public static final String CLEAR = "clear";
    public static final String SETTINGS = "showBluetoothSettings";
    public static final String ENABLE = "enable";
    public static final String DISCOVER_UNPAIRED = "discoverUnpaired";
    public static final String SET_DEVICE_DISCOVERED_LISTENER = "setDeviceDiscoveredListener";
    public static final String CLEAR_DEVICE_DISCOVERED_LISTENER = "clearDeviceDiscoveredListener";
  //常用指令
    //单次读卡
  	public static final byte[] scan={0x69,0x01,-128,0x01,0x00,0x00,0x08,(byte)0x96};
  	//连扫
  	public static final byte[] scanCard={0x69,0x03,-128,0x11,0x00,0x00,0x08,(byte)0x96};
  	//待机状态
  	public static final byte[] scanStandby={0x69,0x01,-128,0x00,0x00,0x00,0x08,(byte)0x96};
  	//双次读卡
  	public static final byte[] scanDouble={0x69,0x01,-128,0x02,0x00,0x00,0x08,(byte)0x96};
  	//设置扫描间隔
  	public static final byte[] settingDate={0x69,0x01,-128,0x03,0x00,0x01,0x0A,0x09,(byte)0x96};
  	//查看扫描状态  
  	public static final byte[] scanState={0x69,0x01,-128,0x04,0x00,0x00,0x08,(byte)0x96};
  	//查询当前设备电量
  	public static final byte[] scanElectricity={0x69,0x01,-128,0x05,0x00,0x00,0x08,(byte)0x96};
  	//查询设备当前状态
  	public static final byte[] deviceState={0x69,0x01,-128,0x06,0x00,0x00,0x08,(byte)0x96};
}
