/*
 * Decodes the fixed binary header that comes before each frame in the camera stream into a value
 * object. parseHead turns the first 32 bytes into hex and checks them for a magic prefix. Only
 * when the prefix matches does it decode a little-endian data length, a packed timestamp, and
 * one-byte type, size and frame-rate codes. Type and size codes map to the IPC_* constants, and
 * unknown codes give -1. isH264Head separately searches a buffer's hex form for a start-code
 * pattern.
 */
package aip.camera.setting;

import aip.camera.util.AipcUtil;

import android.util.Log;

import java.nio.ByteBuffer;

public class AipcStreamHead {
	
	private static final String TAG = "AipcHead";
	
	private String sHead;
	
	private boolean a_isHead = false;
	private int a_dataLen = -1;
	/**
	 * Keeps the default 2000/0/0 0:0:0 when the header is not recognized.
	 */
	private ATime a_time = new ATime();
	private int a_type = -1;
	private int a_size = -1;
	private int a_fps = -1;
	
	public final static int IPC_TYPE_MPEG4_I = 0x00010001;
	public final static int IPC_TYPE_MPEG4_P = 0x00010002;
	public final static int IPC_TYPE_H264_I = 0x00010004;
	public final static int IPC_TYPE_H264_P = 0x00010008;
	public final static int IPC_TYPE_JPEG = 0x00010010;
	public final static int IPC_TYPE_AUDIO = 0x00010020;
	public final static int IPC_TYPE_PHONE = 0x00010040;
	public final static int IPC_TYPE_ALARM = 0x00010080;
	public final static int IPC_TYPE_END = 0x00010100;
	
	public final static int IPC_VSIZE_CIF = 0x00020001;
	public final static int IPC_VSIZE_H2CIF = 0x00020002;
	public final static int IPC_VSIZE_V2CIF = 0x00020008;
	public final static int IPC_VSIZE_V2CIF_N = 0x00020004;
	public final static int IPC_VSIZE_DCIF = 0x00020010;
	public final static int IPC_VSIZE_D1_N = 0x00020020;
	public final static int IPC_VSIZE_D1 = 0x00020040;
	public final static int IPC_VSIZE_VGA = 0x00000080;
	public final static int IPC_VSIZE_QVGA = 0x00000100;

	public final static int IPC_ASIZE_8K16B_ADP = 0x00030001;
	public final static int IPC_ASIZE_16K16B_ADP = 0x00030002;
	public final static int IPC_ASIZE_8K16B_G711 = 0x00030004;
	public final static int IPC_ASIZE_32K_G722 = 0x00030008;
	
	public String getHeadStr () {
		return sHead;
	}
	
	public static AipcStreamHead parseHead (ByteBuffer hBBuf) {
		AipcStreamHead ah = new AipcStreamHead();
		// Reads from the backing array, so the ByteBuffer must be array-backed, hold the header at
		// index 0 and have at least 32 bytes; its position is ignored.
		ah.sHead = AipcUtil.binb2hex(hBBuf.array(), 32);
		
		// The prefix is matched as text, so it matches only if binb2hex emits uppercase hex
		// digits.
		if (!ah.sHead.startsWith("AA55A55A")) {
			ah.setIpcHead(false);
		}
		else {
			ah.setIpcHead(true);
			ah.setDataLen(hBBuf.array());
			ah.setTime(parseTime(hBBuf.array()));
			// Bytes 20, 21 and 22 hold the type, size and fps codes; absolute get ignores the
			// buffer's position.
			ah.setType(parseType(hBBuf.get(20)));
			ah.setSize(parseSize(hBBuf.get(21)));
			ah.setFps(hBBuf.get(22));
		}
		
		return ah;
	}
	
	static public boolean isH264Head (byte[] buf) {
		// A string search over the hex of 36 bytes can also match across byte boundaries. For
		// example, bytes 10 00 00 00 1F give "100000001F", which contains "00000001" at an odd
		// offset.
		String strhex = AipcUtil.binb2hex(buf, 36);
		boolean result = false;
		
		if (strhex.contains("00000001")) {
			Log.d("TAG", "is h264 head");
			result = true;
		}
		
		return result;
	}

	static ATime parseTime (byte[] b) {
		// Bytes 12 to 15 form a little-endian 32-bit word, with byte 12 as the lowest.
		int t = ((b[15] & 0xFF)<<24 |
			(b[14] & 0xFF)<<16 |
			(b[13] & 0xFF)<<8 | 
			(b[12] & 0xFF));
		
		// From high bits to low, the fields are a 6-bit year offset, 4-bit month, 5-bit day, 5-bit
		// hour, 6-bit minute and 6-bit second. For example, bytes 85 87 DE 28 give t = 0x28DE8785,
		// which decodes to 2010/3/15 8:30:5. The 0x3F mask removes sign extension when bit 31 is
		// set.
		int y = 2000+(t>>26 & 0x3F);
		int mo = t>>22 & 0x0F;
		int d = t>>17 & 0x1F;
		int h = t>>12 & 0x1F;
		int mi = t>>6 & 0x3F;
		int s = t & 0x3F;
		return new ATime(y, mo, d, h, mi, s);
	}
	
	/**
	 * Any byte value not listed, such as 0x41, yields -1.
	 */
	static int parseType (byte t) {
		int v = t & 0xFF;
		int type = -1;
		
		if (v == 0)
			type = IPC_TYPE_MPEG4_I;
		else if (v == 0x40)
			type = IPC_TYPE_MPEG4_P;
		else if (v == 0x80)
			type = IPC_TYPE_H264_I;
		else if (v == 0x81)
			type = IPC_TYPE_H264_P;
		else if (v == 0x90)
			type = IPC_TYPE_JPEG;
		else if (v == 0xAA)
			type = IPC_TYPE_AUDIO;
		else if (v == 0xF0)
			type = IPC_TYPE_PHONE;
		else if (v == 0xF1)
			type = IPC_TYPE_ALARM;
		else if (v == 0xFE)
			type = IPC_TYPE_END;
		return type;
	}
	
	static int parseSize (byte s) {
		int size = -1;
		int k = 0xFF & s;

		// Codes 0xA0 to 0xA8 are video sizes and 0x90 to 0x93 are audio formats; 0xA1 and 0xA3
		// both yield IPC_VSIZE_H2CIF.
		if (k == 0xA0)
			size = IPC_VSIZE_CIF;
		else if (k == 0xA1)
			size = IPC_VSIZE_H2CIF;
		else if (k == 0xA2)
			size = IPC_VSIZE_V2CIF_N;
		else if (k == 0xA3)
			size = IPC_VSIZE_H2CIF;
		else if (k == 0xA4)
			size = IPC_VSIZE_DCIF;
		else if (k == 0xA5)
			size = IPC_VSIZE_D1_N;
		else if (k == 0xA6)
			size = IPC_VSIZE_D1;
		else if (k == 0xA7)
			size = IPC_VSIZE_VGA;
		else if (k == 0xA8)
			size = IPC_VSIZE_QVGA;
		else if (k == 0x90)
			size = IPC_ASIZE_8K16B_ADP;
		else if (k == 0x91)
			size = IPC_ASIZE_16K16B_ADP;
		else if (k == 0x92)
			size = IPC_ASIZE_8K16B_G711;
		else if (k == 0x93)
			size = IPC_ASIZE_32K_G722;
		return size;
	}
	
	void setIpcHead (boolean isHead) {
		a_isHead = isHead;
	}
	
	void setDataLen (byte[] b) {
		// Bytes 8 to 11 hold the length little-endian, so 00 10 00 00 gives 4096; a value with bit
		// 31 set comes out negative.
		int len = ((b[11] & 0xFF)<<24 |
			(b[10] & 0xFF)<<16 |
			(b[9] & 0xFF)<<8 | 
			(b[8] & 0xFF));
		a_dataLen = len;
	}
	
	void setTime (ATime time) {
		this.a_time = time;
	}
	
	void setType (int type) {
		this.a_type = type;
	}
	
	void setSize (int size) {
		this.a_size = size; 
	}
	
	void setFps (byte f) {
		// Masking reads the byte as unsigned, so 0x96 gives 150 rather than -106.
		this.a_fps = 0xFF & f;
	}
	
	/**
	 * False when the magic prefix is missing, in which case the other getters return -1 or the
	 * default time.
	 */
	public boolean isIpcHead() {
		return a_isHead;
	}
	
	public int getDataLen() {
		return a_dataLen;
	}
	
	public ATime getTime() {
		return a_time;
	}
	
	public String getTimeString () {
		return a_time.getTimeStr();
	}
	
	public int getType() {
		return a_type;
	}
	
	public int getSize() {
		return a_size;
	}
	
	public int getFps() {
		return a_fps;
	}
}
