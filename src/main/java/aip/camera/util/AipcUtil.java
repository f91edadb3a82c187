/*
 * Static helpers for the camera client: splitting a socket byte stream at start-code markers,
 * rebuilding a request with an HMAC-SHA1 digest from a 401 reply's nonce, hex conversion,
 * appending bytes to a file, a private-address check and a network check. mergeBuffer keeps its
 * rolling marker window in the static mTrans, so successive calls continue one scan.
 */
package aip.camera.util;

import aip.camera.setting.AipcConfig;
import com.renlator.videodetector.sha1.Sha1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AipcUtil {
	private static final String TAG = "";
	private static final char[] KEYS_SHA1 = {};
	/**
	 * Holds the last four bytes mergeBuffer has seen. The starting value cannot match either
	 * marker, so no match happens before four bytes are read.
	 */
	public static int mTrans = 0xF0F0F0F;
	
	/**
	 * Copies bytes from SockBuf at SockBufUsed into NalBuf at NalBufUsed, shifting each byte into
	 * mTrans. It returns how many bytes were consumed, including the byte that completed a marker,
	 * or SockRemain if no marker was found.
	 */
	public static int mergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf, int SockBufUsed, int SockRemain)
	{
	    int  i;
	    byte Temp;

	    for (i=0; i<SockRemain; i++)
	    {
	        Temp = SockBuf[i + SockBufUsed];
	        NalBuf[i + NalBufUsed] = Temp;

	        mTrans <<= 8;
	        mTrans |= Temp & 0xFF;

	        // Example: starting from 0x0F0F0F0F, the bytes 00 00 00 01 shift the window to
	        // 0x0F0F0F00, 0x0F0F0000, 0x0F000000 and then 0x00000001.
	        if (mTrans == 0x01)  
	        {            
	            i++;            
	            break;
	        }else if (mTrans == 0xAA55A55A)
	        {            
	        	Log.d(TAG, "IPC video stream header----Robin!!!!");
	            i++;            
	            break;
	        }
	    }
	    // Because mTrans persists, a marker split across two socket reads is still detected on the
	    // second call.
	    return(i);
	}
	
	public static void clearBuffer(byte[] buf){
		for(int i=0; i<buf.length; i++){
			buf[i] = 0;
		}
	}

	public static String createNewSendCMD(String sOldSend, String psz401,
			String pszName, String pszPSW) {
		String sNewSend = null;
		// Any null argument returns null.
		if (null == sOldSend || null == psz401 || null == pszName
				|| null == pszPSW)
			return null;

		sNewSend = null;
		String[] cpContent = psz401.split("<Nonce>");
		if (null == cpContent)
			return null;

		// psz401 must contain "<Nonce>" followed by at least 64 characters, or the indexing
		// throws.
		String sTemp = cpContent[1].substring(0, 64);
		sTemp += ':' + pszName + ':' + pszPSW;
		String sDigest;
		sDigest = hmacSHA1(sTemp);

		// Everything after "permition=" is replaced by the hex digest of "nonce:name:password".
		sNewSend = sOldSend.split("permition=")[0];
		sNewSend += "permition=";
		sNewSend += sDigest;
		String sRightPos;
		// The tail after the digest is kept from the Content-length header if one is present,
		// otherwise from the Connection header.
		if (sOldSend.contains("\r\nContent-length:"))
			sRightPos = "\r\nContent-length:"
					+ sOldSend.split("\r\nContent-length:")[1];
		else
			sRightPos = "\r\nConnection:" + sOldSend.split("\r\nConnection:")[1];
		sNewSend += sRightPos;
		
		return sNewSend;
	}
	
	public static String hmacSHA1(String s){
		// Hex HMAC-SHA1 of s, keyed by the characters of KEYS_SHA1 as a string.
		return Sha1.hex_hmac_sha1(new String(KEYS_SHA1), s);
	}
	
	public static boolean isLanIP(String ipStr){
		boolean lan = false;
		if(ipStr.contains("")) lan = true;
		else if(ipStr.contains("10.")) lan = true;
		else if(ipStr.contains("172.")){
			// The second dot-separated field decides the 172 range. For example, 172.20.x gives
			// 20, which lies in 16–31 and counts as a LAN address.
			int value = Integer.parseInt(ipStr.split("\\.")[1]);
			if(value >= 16 && value <= 31) lan = true;
		}
		
		return lan;
	}
	
	public static void writeBytesToFile(byte[] bytes, String fileName){
		FileOutputStream fos = null; 
		try {
			File file = new File(fileName);
			if(!file.exists())
				file.createNewFile();
			// Opens in append mode, so repeated calls add to the file. Errors are printed, not
			// thrown, and the stream is closed in finally.
			fos = new FileOutputStream(file,true);
			fos.write(bytes);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}
	public static String binb2hex(byte[] b, int len){
		String hexTab = "0123456789ABCDEF";
		String mStr = "";
		for(int i=0; i<len; i++){
			// Shifting and masking the signed byte yields its two uppercase hex digits. For
			// example, -1 (0xFF) gives "FF". len must not exceed b.length.
			char c1 = hexTab.charAt((b[i] >> 4) & 0x0000000F);
			char c2 = hexTab.charAt((b[i]) & 0x0000000F);
			mStr += new Character(c1).toString() + new Character(c2).toString();
    	}
		return mStr;
	}
	
	public static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length){
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}
	
	public static boolean isNetworkAvailable(Context context, AipcConfig.Info info){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null && ni.isAvailable()){
			return true;
		}else{
			// The toast needs a thread with a Looper, normally the UI thread.
			Toast.makeText(context, "Network is not available, Please confirm connection is OK first!", Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}
