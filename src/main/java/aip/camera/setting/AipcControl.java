/*
 * Sends pan, tilt and zoom commands to the camera as HTTP POST requests, using one short-lived
 * socket per command. Each public move or zoom call builds a "name=value" body, and pushCmd wraps
 * it in a request with a Content-length header. sendAndGetSocket then delivers the request using
 * the address and credentials from AipcInfo.getInfo(), and retries after a 401 challenge. The
 * static aipcInfo field is shared and overwritten on every send, so each send replaces the value
 * given to the constructor with the latest AipcInfo.getInfo() result.
 */
package aip.camera.setting;

import aip.camera.single.AipcSingleVideoView;
import aip.camera.util.AipcInfo;
import aip.camera.util.AipcUtil;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class AipcControl
{
	private static final String TAG = "Aipc Control";
	private static AipcInfo aipcInfo = null;
	Thread streamThread = null;
	AipcSingleVideoView cameraView = null;
	public static boolean streamBufisFull = false;
	
	public AipcControl(AipcInfo info) 
	{
		aipcInfo = info;
	}
	
	/**
	 * Opens a new socket for each command, sends sendStr, and reads until a reply contains "200
	 * OK". On "401 Unauthorized" it resends the request with credentials that
	 * AipcUtil.createNewSendCMD builds from that reply. The end of the stream or any IOException
	 * returns false. The socket is closed before returning.
	 */
	static boolean sendAndGetSocket (String sendStr)
	{
		Socket streamSock = null;
		boolean b_connect = false;
		Log.d(TAG,"connect to server");
		byte[] recvBuf = new byte[1024*32];
		
		try {
			// Refreshed on every call, so each command uses the current connection details.
			aipcInfo = AipcInfo.getInfo();
			// Integer.parseInt throws NumberFormatException for a non-numeric port; that exception
			// is not an IOException, so it passes to the caller.
			streamSock = new Socket(aipcInfo.a_ipcIpStr, Integer.parseInt(aipcInfo.a_ipcNetPort));
			DataOutputStream sOS = new DataOutputStream(streamSock.getOutputStream());
			InputStream sIS = new DataInputStream(streamSock.getInputStream());
			sleep(10);
			Log.d(TAG,"try to connect to server");
			
			sOS.writeBytes(sendStr);
			sOS.flush();
			sleep(4);
			
			while (!b_connect)
			{
				Log.d(TAG,"into get connection, get data from ipc server");
				// The whole 32 KB buffer, not just the bytes read, becomes recvStr below, so it is
				// cleared before each read.
				AipcUtil.clearBuffer(recvBuf);
				int size=sIS.read(recvBuf);
				if (size <= 0)
					break;
				
				String recvStr = new String(recvBuf);
				// A reply that matches neither marker loops back and reads again from the same
				// socket.
				if(recvStr.contains("401 Unauthorized"))
				{
					String sNewSend = 
							AipcUtil.createNewSendCMD(sendStr, recvStr, aipcInfo.a_ipcUsername, aipcInfo.a_ipcPassword);

					sOS.writeBytes(sNewSend);
					sOS.flush();
					sleep(1);
				}
				else if (recvStr.contains("200 OK"))
				{
					Log.d(TAG,"control ok, contains 200 OK!");
					b_connect = true;
					break;
				}
			}
		}
		catch (IOException e) 
		{
			Log.d(TAG,"Network disconnected, can not connect to server, IOException = "+e.toString());
			// Sets the calling thread's interrupt flag, so that thread's next blocking sleep or
			// wait may throw InterruptedException at once.
			Thread.currentThread().interrupt();
			return false;
		}
		finally
		{
			try { if (streamSock != null) streamSock.close(); } catch (IOException e) {}
		}
		return b_connect;
	}
	
	static int  pushCmd (String cmd) {
		String strSend = "";
		
		// Content-length counts the characters of cmd, which equal its bytes for ASCII bodies. For
		// example, "zoom0=3" gives 7; the CRLF after the body is not counted.
		strSend = strSend + "POST /rom/private/control?permition=gy+z6Wl5c89IdZHQSN+mvX8pW/c=" + " HTTP/1.1\r\n";
		strSend = strSend + "Content-length: " + cmd.length() + "\r\n";
		strSend = strSend + "Connection: Remain\r\n\r\n";
		strSend = strSend + cmd + "\r\n";
		
		boolean bRet = sendAndGetSocket(strSend);
		// Maps success to 0 and failure to -1; the public callers below ignore the result.
		return bRet?0:(-1);
	}
	
	public static void moveHorizontally (int hmove) {
		pushCmd("hmove0=" + hmove);
	}
	
	public static void moveVertically (int vmove) {
		pushCmd("vmove0=" + vmove);
	}
	
	public static void zoom (int zoom) {
		pushCmd("zoom0=" + zoom);
	}
	
	/**
	 * Thread.sleep clears the interrupt flag when it throws, and this helper only logs the
	 * exception, so the pause ends early.
	 */
	private static void sleep (int time) {
		try {
			Thread.sleep(time);
		}
		catch(Exception e) {
			Log.d(TAG,"thread sleep exception:" + e.toString());
		}
	}
}
