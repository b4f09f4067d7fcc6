/*
 * Runs a login handshake as a state machine on its own thread. run() loops on the shared static
 * Next_Action, and each step method sends a request, reads the answer and sets the next state
 * itself. The order is INIT (read phone identity), CONNECT (open a socket to FspServer),
 * GET_BIND_INFO, BIND_CONFIRM, then REQUEST_CERT, which stores the certificate file and reaches
 * CONNECTED. Each request goes out as an 8-byte transport block followed by a packet that starts
 * with a copy of the header built in the constructor. Next_Action starts at STATE_START, which
 * only sleeps, so other code must set STATE_INIT to begin.
 */
package com.zenvinor.net;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvinor.cipher.Md5Cipher;
import com.zenvinor.utils.DataOp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class LogIn implements Runnable {

	private static final String TAG = "RTLogin";
	
	/**
	 * In answers the 4-byte status is the int at offset 107. In requests the data type fills
	 * 111–114, so every request body starts at 115.
	 */
	private static final int PACKET_HEAD_LEN = 111; 			//报文头长度	
	private static final int PACKET_TRSPORT_LAYER_LEN = 8;		//传输层长度
	public final static int PACKET_DATA_TYPE = 0x444D432E;		//报文数据类型
	private static final int KEY_SID_MD5_LEN = 16;				//MD5值长度
	private static final int PACKET_GET_BIND_INFO_LEN = 540;	//获取绑定信息发送的包体长度
	private static final int PACKET_CONFIRM_BIND_LEN = 36;		//确认绑定信息发送的包体长度
	private static final int PACKET_REQUEST_CERT_LEN = 20;		//请求证书信息发送包的包体长度
	private static final int PACKET_RCV_LEN = 1024;				//报文接收缓存长度
	private static final int PACKET_CERT_RCV_LEN = 1400;		//证书应答包长度
	private static final int RSA_KEY_LEN = 16;					//RSA密钥长度
	
	public final static int SG_SS_DONE = 0;
	public final static int SG_CMD_ANSWER_AUTH_FINISH = 0x00020003;
	public final static int SG_CMD_REQUEST_BINDED_INFO = 0x00010000;
	public final static int SG_CMD_ANSWER_BINDED_INFO = 0x00010001;
	public final static int SG_CMD_REQUEST_CERT_FILE = 0x00010002; 
	public final static int SG_CMD_ANSWER_CERT_FILE = 0x00010003;
	public final static int SG_CMD_REQUEST_BIND_CONFIRM = 0x00010004;
	public final static int SG_CMD_ANSWER_BIND_CONFIRM = 0x00010005;
	public final static int SG_CMD_REQUEST_CREATE_USERBIND = 0x00010006;
	public final static int SG_CMD_ANSWER_CREATE_USERBIND = 0x00010007;
	public final static int SG_CMD_REQUEST_AUTH_LANGUAGE_INF = 0x00010008;
	public final static int SG_CMD_ANSWER_AUTH_LANGUAGE_INFO = 0x00010009;
	public final static int SG_CMD_REQUEST_AUTH_INFO = 0x00020000;
	public final static int SG_CMD_ANSWER_AUTH_INFO = 0x00020001;
	public final static int SG_CMD_REQUEST_AUTH_FINISH = 0x00020002;
	public final static int SG_CMD_REQUEST_SESSION_INFO = 0x00020004;
	public final static int SG_CMD_ANSWER_SESSION_INFO = 0x00020005;
	public final static int SG_CMD_FATALERROR = 0x00000001;
	public final static int SG_CMD_ERROR = 0x00000002;
	public final static int SG_CMD_HEARTBEAT = 0x00000000;
	
	/**
	 * Read by run() on each pass and written by the step methods and by outside code. It is
	 * volatile so a change made from another thread is seen on the next pass.
	 */
	public static volatile int Next_Action = 0;
	
	public final static int STATE_START = 0;
	public final static int STATE_INIT = 2;
	public final static int STATE_IDLE = 1;
	public final static int STATE_GET_BIND_INFO = 4;
	public final static int STATE_CONNECT = 3;
	public final static int STATE_CONNECTED = 7;
	public final static int STATE_BIND_CONFIRM = 5;
	public final static int STATE_REQUEST_CERT = 6;
	public final static int STATE_RETURN = 21;
	public final static int STATE_LOGOUT = 8;
	
    public static String FspServer;
    /**
     * Filled by RequestCert from the certificate answer. cipherKeyLen tells how many of the 128
     * bytes are valid and stays 16 until then.
     */
    public static byte[] cipherKey = new byte[128];
    public static int cipherKeyLen = RSA_KEY_LEN;
	/**
	 * PhoneId is MD5-hashed into every request body, and PhoneIMSI and PhoneNumber go into the
	 * bind-info request, so GetPhoneInfo must run first.
	 */
	private static byte[] PhoneId = new byte[KEY_SID_MD5_LEN]; //Phone Id
    private static byte[] PhoneIMSI;	//Phone IMSI
    private static byte[] PhoneNumber; //Phone Number
    private Context context;
    
    private Socket socket = null;
    private InputStream iStream = null;
    private OutputStream oStream = null;
    private byte[] RtPacketHead = new byte[PACKET_HEAD_LEN];
    /**
     * Reused by every request: ".DAT" in bytes 0–3 and the length of the packet that follows at 4.
     */
    private byte[] Data = new byte[PACKET_TRSPORT_LAYER_LEN];
    private byte[] RsaKey = new byte[RSA_KEY_LEN];
    /**
     * Opened in the constructor and kept open until STATE_RETURN closes it. RequestCert writes the
     * certificate bytes here.
     */
    private FileOutputStream OfCert = null;

    private static TelephonyManager telephonemanager;
    
	public LogIn(Context Ctx, String NameCert) {
		context = Ctx;
		try {
			OfCert = Ctx.openFileOutput(NameCert, Context.MODE_PRIVATE);
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		// Template copied into every request: fixed bytes 0–6, 0xFFFFFFFF at offsets 7, 28 and 99,
		// and zero elsewhere, including the command slot at 32 that SetPacketType fills per copy.
		Arrays.fill(RtPacketHead, (byte)0);
		RtPacketHead[0] = 0x04;
		RtPacketHead[1] = 0x02;
		RtPacketHead[2] = 0x2e;
		RtPacketHead[3] = 0x48;
		RtPacketHead[4] = 0x44;
		RtPacketHead[5] = 0x52;
		RtPacketHead[6] = 0x6f;
		DataOp.intToByte(0xFFFFFFFF, RtPacketHead, 7);
		DataOp.intToByte(0xFFFFFFFF, RtPacketHead, 28);
		DataOp.intToByte(0xffffffff, RtPacketHead, 99);
	} 

	private boolean SendBuf(byte[] Buf) {
		try {
			// An IOException becomes false, so callers can chain the two sends with && and skip
			// the second.
			oStream.write(Buf);
			Log.e(TAG,"发送成功");
			
		} catch (IOException e) {
			Log.e(TAG, "发送失败");
			return false;
		}
		return true;
	}
	// Reads until at least Need bytes of the answer are in Buf
	private boolean ReceiveBuf(byte[] Buf, int Need) {
		// Each read may fill up to the buffer's end, so more than Need bytes can arrive. It blocks
		// until Need is reached. End of stream (-1) or any IOException gives false.
		boolean Ret = true;
		try {
			int Len = 0;
			while (Len < Need) {
				int Got = iStream.read(Buf, Len, Buf.length - Len);
				if (Got < 0) {
					throw new IOException("连接已关闭");
				}
				Len += Got;
			}
			
			Log.e(TAG, "接收成功");
		}
		catch (IOException e) {
			Log.e(TAG, "接收失败");
			Ret = false;
		} 

		return Ret;
	}
	private boolean SetPacketType(int PacketType, int DataType, byte[] Packet) {
		// The command goes at offset 32 and the data type at 111, right after the header and
		// before the body at 115.
		DataOp.intToByte(PacketType, Packet, 32);
		DataOp.intToByte(DataType, Packet, RtPacketHead.length);

		return true;
	}
	
	public static void MySleep(int HalfSeconds) {
		try {
			// Counts half-second steps, e.g. 3 gives 1500 ms. An interrupt is logged and the sleep
			// ends early.
			Thread.sleep(HalfSeconds*500);
		}
		catch (InterruptedException e) {
			Log.e(TAG, "延迟失败");
		}
	}
	
	private boolean RequestBindInfo() throws NoSuchAlgorithmException {
		boolean Ret = false;
		
		// 651 bytes: the header plus a 540-byte body with the MD5 of PhoneId at 115, the IMSI at
		// 131 and the phone number at 391.
		byte[] BufGetBindInfo = new byte[PACKET_HEAD_LEN+PACKET_GET_BIND_INFO_LEN];
		byte[] BufRet = new byte[PACKET_RCV_LEN];
		
		// Packet Head
		Arrays.fill(BufGetBindInfo, (byte)0);
		System.arraycopy(RtPacketHead, 0, BufGetBindInfo, 0, RtPacketHead.length);
		
		// Packet Body
		System.arraycopy(Md5Cipher.getMD5Byte(PhoneId), 0, BufGetBindInfo, 115, KEY_SID_MD5_LEN);
		System.arraycopy(PhoneIMSI, 0, BufGetBindInfo, 131, PhoneIMSI.length);
		System.arraycopy(PhoneNumber, 0, BufGetBindInfo, 391, PhoneNumber.length);

		// DATA TRANSPORT LAYER
	    Arrays.fill(Data, (byte)0);
	    System.arraycopy(".DAT".getBytes(), 0, Data, 0, 4);
	    DataOp.intToByte(BufGetBindInfo.length, Data, 4);

		// PACKET TYPE
		SetPacketType(SG_CMD_REQUEST_BINDED_INFO, PACKET_DATA_TYPE, BufGetBindInfo);
		
		// The transport block goes first, carrying the length 651 of the packet that follows.
		boolean Sent = SendBuf(Data) && SendBuf(BufGetBindInfo);

		// Receive Packet from server
		Arrays.fill(BufRet, (byte)0);
		// Waits for at least 127 bytes, the header plus the 16-byte key.
		if (Sent && ReceiveBuf(BufRet, PACKET_HEAD_LEN + RSA_KEY_LEN)) {
			int Status  = DataOp.byteToInt(BufRet, RtPacketHead.length-4);
			
			// A non-done status is not a failure. After 1.5 s the state stays GET_BIND_INFO, so
			// run() resends, and true keeps run() from switching to IDLE.
			if (Status != SG_SS_DONE) {
			
				MySleep(3);										// Sleep 1.5 Seconds
				Next_Action = STATE_GET_BIND_INFO;
			}
			else {												// Get RSA Key
				System.arraycopy(BufRet, RtPacketHead.length, RsaKey, 0, RSA_KEY_LEN);
				Next_Action = STATE_BIND_CONFIRM;
			}
			
			Ret = true;
		}
		
		return Ret;
	}
	private boolean BindConfirm() throws NoSuchAlgorithmException {
		boolean Ret = false;
		
		// 147 bytes: the header plus a 36-byte body with the MD5 of PhoneId at 115 and the key
		// from RequestBindInfo at 131.
		byte[] BufBindConfirm = new byte[PACKET_HEAD_LEN+PACKET_CONFIRM_BIND_LEN];
		byte[] BufRet = new byte[PACKET_RCV_LEN];
		
		// Packet Head
		Arrays.fill(BufBindConfirm, (byte)0);
		System.arraycopy(RtPacketHead, 0, BufBindConfirm, 0, RtPacketHead.length);

		// Packet Body
		System.arraycopy(Md5Cipher.getMD5Byte(PhoneId), 0, BufBindConfirm, 115, KEY_SID_MD5_LEN);
		System.arraycopy(RsaKey, 0, BufBindConfirm, 131, RSA_KEY_LEN);

	    // DATA TRANSPORT LAYER
	    Arrays.fill(Data, (byte)0);
	    System.arraycopy(".DAT".getBytes(), 0, Data, 0, 4);
	    DataOp.intToByte(BufBindConfirm.length, Data, 4);
	    
		// PACKET TYPE
		SetPacketType(SG_CMD_REQUEST_BIND_CONFIRM, PACKET_DATA_TYPE, BufBindConfirm);
		boolean Sent = SendBuf(Data) && SendBuf(BufBindConfirm);

		// Receive Packet from server
		try {
			Thread.sleep(500);
		}
		catch (InterruptedException e) {
			Log.e(TAG, "延迟失败");
		}
		Arrays.fill(BufRet, (byte)0);
		if (Sent && ReceiveBuf(BufRet, PACKET_HEAD_LEN)) {
			// Unlike the bind-info step, a non-done status is not retried here: false sends run()
			// to STATE_IDLE.
			if (DataOp.byteToInt(BufRet, RtPacketHead.length-4) != SG_SS_DONE) {
				Log.e(TAG, "绑定确认失败");
				return false;
			}
			Next_Action = STATE_REQUEST_CERT;
			Ret = true;
		}
		
		return Ret;
	}
	private boolean RequestCert() throws Exception {
		boolean Ret = false;
		
		// 131 bytes: the header plus a 20-byte body holding only the MD5 of PhoneId at 115. The
		// answer buffer is 4096 bytes, and at least 1400 are awaited.
		byte[] Packet = new byte[PACKET_HEAD_LEN+PACKET_REQUEST_CERT_LEN];
		byte[] PackRet = new byte[4096];

		// Packet Head
		Arrays.fill(Packet, (byte)0);
		System.arraycopy(RtPacketHead, 0, Packet, 0, RtPacketHead.length);

		// Packet Body
		System.arraycopy(Md5Cipher.getMD5Byte(PhoneId), 0, Packet, 115, KEY_SID_MD5_LEN);

		// DATA TRANSPORT LAYER
		Arrays.fill(Data, (byte)0);
	    System.arraycopy(".DAT".getBytes(), 0, Data, 0, 4);
	    DataOp.intToByte(Packet.length, Data, 4);

	    // PACKET TYPE
		SetPacketType(SG_CMD_REQUEST_CERT_FILE, PACKET_DATA_TYPE, Packet);
		boolean Sent = SendBuf(Data) && SendBuf(Packet);
	
		// Receive Packet from server
		Arrays.fill(PackRet, (byte)0);
		if (Sent && ReceiveBuf(PackRet, PACKET_CERT_RCV_LEN)) {	
			if (DataOp.byteToInt(PackRet, RtPacketHead.length-4) != SG_SS_DONE) {
				Log.e(TAG, "请求证书失败");
				return false;
			}
		
			// The key length is a short at 1398 and the key starts at 1270. A length outside 0–128
			// throws, which run() turns into STATE_RETURN.
			int KeyLen = DataOp.byteToShort(PackRet, 1398);
			if (KeyLen < 0 || KeyLen > cipherKey.length) {
				throw new IOException("无效的密钥长度");
			}
			cipherKeyLen = KeyLen;
			System.arraycopy(PackRet, 1270, cipherKey, 0, cipherKeyLen);
			// The certificate length is the int at 44, and the certificate starts at 119, after
			// the header and transport block, so at most 4096 - 119 = 3977 bytes are accepted.
			int Len = DataOp.byteToInt(PackRet, 44);
			if (Len < 0 || Len > PackRet.length - (PACKET_HEAD_LEN+PACKET_TRSPORT_LAYER_LEN)) {
				throw new IOException("无效的证书长度");
			}
			try {
				OfCert.write(PackRet, PACKET_HEAD_LEN+PACKET_TRSPORT_LAYER_LEN, Len);
				Log.e(TAG, "写文件成功");
			}
			catch (IOException e) {
				Log.e(TAG, "写文件错误");
				return false;
			}
							
			// Sent only after the certificate write succeeded.
			Intent intent = new Intent("SettingsActivity.handler.login.success"); //this is filter of receiver
	    	context.sendBroadcast(intent);
			
			Next_Action = STATE_CONNECTED;
			Ret = true;
		}
		
		return Ret;
	}
	private boolean GetPhoneInfo() {
		telephonemanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	
    	// Both the device ID and the IMSI are required. getLine1Number may be null, and then the
    	// IMSI bytes are used as the phone number.
    	String DeviceId = telephonemanager.getDeviceId();
    	String Imsi = telephonemanager.getSubscriberId();
    	if (null == DeviceId || null == Imsi) {
    		Log.e(TAG, "读取手机信息失败");
    		return false;
    	}
    	byte[] Id = DeviceId.getBytes();
    	// Copied into the start of the 16-byte PhoneId, which every request later hashes.
    	System.arraycopy(Id, 0, PhoneId, 0, Id.length);
    	PhoneIMSI = Imsi.getBytes();
    	
    	String Num = telephonemanager.getLine1Number();
    	if (null != Num) {
    		PhoneNumber = Num.getBytes();
    	}
    	else {
    		PhoneNumber = PhoneIMSI;
    	}
    	
		Next_Action = STATE_CONNECT;

		return true;
	}

	public void run() {
		boolean RunFlag = true;
		
		while(RunFlag) {
	        try {
	    		// Each step returns true after a completed exchange and has already set the next
	    		// state. false sends the machine to STATE_IDLE, where it sleeps until outside code
	    		// sets a new state.
	    		switch(Next_Action) {
	    		case STATE_START:
	    		case STATE_IDLE:
	    		case STATE_LOGOUT:
	    		case STATE_CONNECTED:
	    			
					Thread.sleep(1000);
					break;

	    		case STATE_INIT:
	    			if (!GetPhoneInfo()) {
	    				Next_Action = STATE_IDLE;
	    			}
	    			break;
	    			
	    		case STATE_CONNECT:
	    			
	    			try {
	    				// A failed connect goes to IDLE rather than retrying.
	    				socket = new Socket(FspServer, 23457);
	    				iStream = socket.getInputStream();
	    				oStream = socket.getOutputStream();

	    				Log.i(TAG, "连接服务器成功");
	    			}
	    			catch (Exception e) {
						Log.e(TAG, "连接服务器失败");
						Next_Action = STATE_IDLE;
						break;
	    			}
					Next_Action = STATE_GET_BIND_INFO;
	    			break;    				
	    				
	    		case STATE_GET_BIND_INFO:
	    			if (!RequestBindInfo()) {
	    				Next_Action = STATE_IDLE;
	    			}
	    			break;	    			
    				
	    		case STATE_BIND_CONFIRM:
	    			if (!BindConfirm()) {
	    				Next_Action = STATE_IDLE;
	    			}
	    			break;
	    			
	    		case STATE_REQUEST_CERT:
	    			if (!RequestCert()) {
	    				Next_Action = STATE_IDLE;
	    			}
	    			break;
	    			
	    		case STATE_RETURN:
	    			// The only normal exit from the loop. It releases the socket and the
	    			// certificate file.
	    			RunFlag = false;
	    			if (null != socket) {
	    				socket.close();
	    			}
	    			OfCert.close();
	    		    break;
	    		    
	    		default:
	    			Log.i(TAG, "无效的状态码");
	    			Next_Action = STATE_IDLE;
	    			break;
	    		}
	        }
    	    catch (Exception e) {
    	    	// Any exception from a step, including the length checks in RequestCert, leads to
    	    	// STATE_RETURN on the next pass, which closes the connection and ends the thread.
    	    	e.printStackTrace();
    	    	Next_Action = STATE_RETURN;
    	    }
		}
	}
}
