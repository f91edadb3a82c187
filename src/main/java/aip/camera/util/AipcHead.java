/*
 * Decodes a camera stream frame header from a ByteBuffer into typed fields. parseHead reads its
 * absolute byte offsets from the buffer's backing array: length from bytes 8–11, a packed
 * timestamp from 12–15, and type, size and fps from bytes 20, 21 and 22. The private parse helpers
 * map raw byte codes onto the class constants, and the package-private setters store the results.
 * Type constants share the 0x0100xx group, video sizes 0x0200xx and audio sizes 0x0300xx. An
 * unknown code, or a header that is never parsed, leaves the field at -1.
 */
package aip.camera.util;

import android.util.Log;
import aip.camera.setting.ATime;

import java.nio.ByteBuffer;

public class AipcHead{
	
	private static final String TAG = "";
    
	// M-JPEG 
    public static final int IPC_TYPE_JPEG       = 0x010010;
    
    // H264 Index Frame Type
    public static final int IPC_TYPE_MPEG4_I    = 0x010001;
    public static final int IPC_TYPE_MPEG4_P    = 0x010002;
    public static final int IPC_TYPE_H264_I     = 0x010004;
    public static final int IPC_TYPE_H264_P     = 0x010008;
    
    // Audio and other
    public static final int IPC_TYPE_AUDIO      = 0x010020;
    public static final int IPC_TYPE_PHONE      = 0x010040;
    public static final int IPC_TYPE_ALARM      = 0x010080;
    public static final int IPC_TYPE_END        = 0x010100;
	
	// Video frame size Value
	public static final int IPC_VSIZE_CIF       = 0x020001;   
	public static final int IPC_VSIZE_H2CIF     = 0x020002;
	public static final int IPC_VSIZE_V2CIF_N   = 0x020004;
	public static final int IPC_VSIZE_V2CIF     = 0x020008;
	public static final int IPC_VSIZE_DCIF      = 0x020010;
	public static final int IPC_VSIZE_D1_N      = 0x020020;
	public static final int IPC_VSIZE_D1        = 0x020040;
	public static final int IPC_VSIZE_VGA       = 0x000080;
	public static final int IPC_VSIZE_QVGA      = 0x000100;
	
	// Audio frame size Value
	public static final int IPC_ASIZE_8K16B_ADP = 0x030001;
	public static final int IPC_ASIZE_16K16B_ADP= 0x030002;
	public static final int IPC_ASIZE_8K16B_G711= 0x030004;
	public static final int IPC_ASIZE_32K_G722  = 0x030008;
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	
	private boolean a_isHead;
	private int a_dataLen;
	private ATime a_time;
	private int a_type; // Some IPC type like 0x010000 & 0x010080
	private int a_size;	// Some IPC size like 0x020000 & 0x020040
	private int a_fps;
    
	/**
	 * The -1 values mark fields that have not been parsed; fps is -1 only until parseHead sets it.
	 */
	public AipcHead(){
		a_isHead = false;
		a_dataLen = -1;
		a_time = new ATime();
		a_type = -1;
		a_size = -1;
		a_fps = -1;
	}
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
	
    public static AipcHead parseHead(ByteBuffer hBBuf){
    	
    	AipcHead ah = new AipcHead();
		// binb2hex reads 32 bytes, so the backing array must hold at least 32, and indices start
		// at 0 whatever the buffer's position.
		String t = AipcUtil.binb2hex(hBBuf.array(), 32);	
		
		if(!t.startsWith("")){
			ah.setIpcHead(false);
		}
		else{
			ah.setIpcHead(true);
			// setDataLen and parseTime take the raw array; the last three fields use absolute get
			// on the ByteBuffer.
			ah.setDataLen(hBBuf.array());
			ah.setTime( parseTime(hBBuf.array()) );
			ah.setType(parseType(hBBuf.get(20)));
			ah.setSize(parseSize(hBBuf.get(21)));
			ah.setFps(hBBuf.get(22));
		}
		return ah;
    }
	
	// ------------------------------------------ Private Parse Method -------------------------------------------------------------------------------------------
    
	/**
	 * <pre>
	 * Bytes [12]~[15] form a little-endian 32-bit timestamp:
	 * 6 bits year since 2000, 4 bits month, 5 bits day,
	 * 5 bits hour, 6 bits minute, 6 bits second (from high to low)
	 * </pre>
	 * 
	 * @param b
	 * @return
	 */
	static ATime parseTime(byte[] b){
		byte hByte = 0;
		byte lByte = 0;
		
		int bHex = -1;
		
		// hi collects bytes 15 and 13 and lo collects bytes 14 and 12. ORing them gives the same
		// little-endian 32-bit word as b[15]<<24 | b[14]<<16 | b[13]<<8 | b[12].
		hByte = b[15];
		lByte = b[14];
		int hi = (hByte & 0x000000FF) << 24;
		int lo = (lByte & 0x000000FF) << 16;
		hByte = b[13];
		lByte = b[12];
		hi |= (hByte & 0x000000FF) << 8;
		lo |= (lByte & 0x000000FF);
		
		
		// Worked example: if b[12] is 0x6D (0110 1101), its low six bits 101101 give 45 seconds,
		// and its top two bits become the low bits of the minute field.
		bHex = hi | lo;
		return new ATime( 2000+((bHex >> 26) & 0x0000003F),
				(bHex >> 22) & 0x0000000F,
				(bHex >> 17) & 0x0000001F,
				(bHex >> 12) & 0x0000001F,
				(bHex >> 6) & 0x0000003F,
				bHex & 0x0000003F );
	}
	
	/**
	 * <pre>
	 *  	Value	Description
	 * ---------------------------------
	 *      00		IPC_TYPE_MPEG4_I
     *      40		IPC_TYPE_MPEG4_P
     *      80		IPC_TYPE_H264_I
     *      81		IPC_TYPE_H264_P
     *      90		IPC_TYPE_JPEG
     *      AA		IPC_TYPE_AUDIO
	 *      F0		IPC_TYPE_PHONE
	 *      F1		IPC_TYPE_ALARM
	 *      FE		IPC_TYPE_END
	 * </pre>
	 * @param t
	 * @return
	 */
	static int parseType(byte t){
		// The byte is masked to 0–255 first so the high codes compare correctly. For example, byte
		// -127 becomes 0x81, which gives IPC_TYPE_H264_P.
		int v = t & 0x000000FF;
		int type = -1;

		if( v==0x00 ) type = IPC_TYPE_MPEG4_I; 
		else if( v==0x40 ) type = IPC_TYPE_MPEG4_P; 
		else if( v==0x80 ) type = IPC_TYPE_H264_I; 
		else if( v==0x81 ) type = IPC_TYPE_H264_P; 
		else if( v==0x90 ) type = IPC_TYPE_JPEG;
		else if( v==0xAA ) type = IPC_TYPE_AUDIO;
		else if( v==0xF0 ) type = IPC_TYPE_PHONE;
		else if( v==0xF1 ) type = IPC_TYPE_ALARM;
		else if( v==0xFE ) type = IPC_TYPE_END;
		
		return type;
	}
	
	/**
	 *  <pre>
	 *  b[21]
	 *  	Value	Description
	 * ---------------------------------
	 * 		0xA0	IPC_VSIZE_CIF
	 *		0xA1	IPC_VSIZE_H2CIF
	 *		0xA2	IPC_VSIZE_V2CIF_N
	 *		0xA3	IPC_VSIZE_H2CIF
	 *		0xA4	IPC_VSIZE_DCIF
	 *		0xA5	IPC_VSIZE_D1_N
	 *		0xA6	IPC_VSIZE_D1
	 *		0xA7	IPC_VSIZE_VGA
	 *		0xA8	IPC_VSIZE_QVGA
	 *		
	 *		0x90	IPC_ASIZE_8K16B_ADP
	 *		0x91	IPC_ASIZE_16K16B_ADP
	 *		0x92	IPC_ASIZE_8K16B_G711
	 *		0x93	IPC_ASIZE_32K_G722
	 *  </pre>
	 * @param s
	 * @return
	 */
	static int parseSize(byte s){
		int v = s & 0x000000FF;
		int size = -1;
		
		// Video codes 0xA0–0xA8 and audio codes 0x90–0x93 share this one byte. 0xA3 yields the
		// same constant as 0xA1, and any other value gives -1.
		if( v==0xA0 ) size = IPC_VSIZE_CIF;
		else if( v==0xA1 ) size = IPC_VSIZE_H2CIF;
		else if( v==0xA2 ) size = IPC_VSIZE_V2CIF_N;
		else if( v==0xA3 ) size = IPC_VSIZE_H2CIF;
		else if( v==0xA4 ) size = IPC_VSIZE_DCIF;
		else if( v==0xA5 ) size = IPC_VSIZE_D1_N;
		else if( v==0xA6 ) size = IPC_VSIZE_D1;
		else if( v==0xA7 ) size = IPC_VSIZE_VGA;
		else if( v==0xA8 ) size = IPC_VSIZE_QVGA;
		
		else if( v==0x90 ) size = IPC_ASIZE_8K16B_ADP;
		else if( v==0x91 ) size = IPC_ASIZE_16K16B_ADP;
		else if( v==0x92 ) size = IPC_ASIZE_8K16B_G711;
		else if( v==0x93 ) size = IPC_ASIZE_32K_G722;
		
		return size;
	}

	// ------------------------------------------ Parse Assign Method -------------------------------------------------------------------------------------------
	
	void setIpcHead(boolean isHead){
		this.a_isHead = isHead;
	}
	
	void setDataLen(byte[] b){
		// Little-endian. For example, bytes 8–11 of 00 10 00 00 give 0x1000, which is 4096. A top
		// byte of 0x80 or more makes the length negative.
		int len = (b[11] & 0x000000FF) << 24;
		len |= (b[10] & 0x000000FF) << 16;
		len |= (b[9] & 0x000000FF) << 8;
		len |= (b[8] & 0x000000FF);
		this.a_dataLen = len;
	}
	
	void setTime(ATime time){
		this.a_time = time;
	}
	
	void setType(int type){
		this.a_type = type;
	}
	
	void setSize(int size){
		this.a_size = size;
	}
	
	void setFps(byte f){
		// Masked, so the stored fps lies in 0–255.
		this.a_fps = f & 0x000000FF;
	}
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
	
    static public boolean isH264Head(byte[] buf){
    	// Reads 36 bytes, so buf must hold at least that many.
    	String s = AipcUtil.binb2hex(buf, 36);
    	boolean isH264 = false;
    	
    	if(s.contains("")){
    		Log.d("TAG","is h264 head");
    		isH264 = true;
    	}
    	
    	return isH264;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------------------------
	
    public boolean isIpcHead(){
    	return this.a_isHead;
    }
    
	public int getDataLen(){
		return this.a_dataLen;
	}
	
	public ATime getTime(){
		return this.a_time;
	}
	
	public String getTimeString(){
		// Calls toString on the stored ATime; parseTime always returns a new ATime, so a header
		// filled by parseHead has a non-null time.
		return this.a_time.toString();
	}
	
	public int getType(){
		return this.a_type;
	}
	
	public int getSize(){
		return this.a_size;
	}
	
	public int getFps(){
		return this.a_fps;
	}
    // ---------------------------------------------------------------------------------------------------------------------------------------

}
