/*
 * Polls one camera for alarm events over a plain socket, sending hand-built HTTP GETs to
 * /raw/alarm and passing each alarm to an OnAlertListener. run polls only when the device has no
 * setting or has moving detection on. pollAlarms reconnects in an outer loop until stopped. A
 * reply containing "401" is answered on the same socket with an HMAC-SHA1 of the device's nonce. A
 * reply containing "200" starts reading chunks whose 32-byte head, parsed by AipcStreamHead, marks
 * an alarm. stop() may be called from another thread: it sets the volatile flag and closes the
 * current socket.
 */
package com.renlator.videodetector.action;

import aip.camera.setting.AipcConfig;
import aip.camera.setting.AipcStreamHead;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.sha1.Sha1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class AlertLogAction implements Runnable {

	/**
	 * Starts false and run does not clear it, so a stop() made before the thread reaches run still
	 * ends it.
	 */
	private volatile boolean stop = false;
	/** The connection run reads from, which stop() closes so that a waiting read ends. */
	private volatile Socket openSocket;
	/**
	 * Supplies address, port and credentials for every request; run returns at once when it is
	 * null.
	 */
	private AipcConfig.Info info;
	private Handler handler;

	public AlertLogAction(CameraDevice device) {
		this.info = AipcConfig.fromDevice(device);
	}

	public AlertLogAction(AipcConfig.Info info) {
		this.info = info;
	}

	public void setInfo(AipcConfig.Info info) {
		this.info = info;
	}

	@Override
	public void run() {
		if (info == null)
			return;
		DetectorParams param = null;
		if (info.device != null) {
			param = info.device.getSetting();
		}
		if (param == null || param.isMovingDetect()) {
			pollAlarms();
		}
	}

	/**
	 * A read blocked in readData then throws, pollAlarms catches the IOException, and the outer
	 * loop exits on the flag; a failed close is ignored.
	 */
	public void stop() {
		stop = true;
		Socket socket = openSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean isStop() {
		return stop;
	}
	
	/**
	 * Appends reads of up to 4096 bytes and stops at the first shorter read, so a 4096-byte reply
	 * costs a second blocking read before returning. End of stream on the first read gives an
	 * empty array, not null.
	 */
	public byte[] readData(InputStream is) throws IOException{
		ByteBuffer bBuffer = new ByteBuffer();
		byte[] buf = new byte[1024*4];
		int len = is.read(buf);
		while (len > 0) {
			try {
				bBuffer.write(buf, 0, len);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (len < 1024*4) {
				break;
			}
			len = is.read(buf);
		}
		byte[] data = bBuffer.toByteArray();
		bBuffer.close();
		return data;
	}

	private void pollAlarms() {
		Socket socket = null;
		InputStream is = null;
		OutputStream ops = null;
		// Each pass opens a fresh connection; a caught exception ends the pass, and unless stopped
		// the next pass reconnects at once.
		while (!stop) {
			try {
				String permition = "permition=gy+z6Wl5c89IdZHQSN+mvX8pW/c=";
				StringBuilder builder = new StringBuilder();
				builder.append("GET ").append("/raw/alarm?").append(permition)
						.append(" HTTP/1.1\r\n").append("Connection: Remain\r\n")
						.append("Host: ").append(info.a_ipcIpStr).append(":")
						.append(info.a_ipcNetPort).append("\r\n\r\n");
				socket = new Socket();
				openSocket = socket;
				// A non-numeric port makes parseInt throw NumberFormatException, which is caught
				// below like the I/O errors.
				SocketAddress socketAddress = new InetSocketAddress(info.a_ipcIpStr, Integer.parseInt(info.a_ipcNetPort));
				socket.connect(socketAddress);
				ops = socket.getOutputStream();

				// Allows up to 100 request rounds per connection; count grows each round whatever
				// the reply was.
				int count = 0;
				do {
					ops.write(builder.toString().getBytes());
					ops.flush();

					is = socket.getInputStream();
					
					byte[] data = readData(is);
					
					if(data != null){
						String response = new String(data);
						// Any "401" in the text counts, not only the status code.
						if (response != null && response.contains("401")) {
							int startIndex = response.indexOf("<Nonce>");
							int endIndex = response.lastIndexOf("</Nonce>");
							String nonce = "";
							// The +7 skips the seven characters of "<Nonce>", so
							// "<Nonce>ab12</Nonce>" yields "ab12"; without both tags the nonce
							// stays empty and the hash is still sent.
							if (startIndex > -1 && endIndex > startIndex) {
								nonce = response.substring(startIndex + 7, endIndex);
							}
							// 用 nonce 重新计算认证后再次请求
							permition = Sha1.hex_hmac_sha1(new String(
									Constanst.KEYS_SHA1), nonce + ":"
									+ info.a_ipcUsername + ":"
									+ info.a_ipcPassword);
							permition = "permition=" + permition;
							builder = new StringBuilder();
							builder.append("GET ").append("/raw/alarm?")
									.append(permition).append(" HTTP/1.1\r\n")
									.append("Connection: Remain\r\n")
									.append("Host: ").append(info.a_ipcIpStr)
									.append(":").append(info.a_ipcNetPort)
									.append("\r\n\r\n");
							Log.d("AlertAction", "twice");
							ops.write(builder.toString().getBytes());
							ops.flush();
							
							
							data = readData(is);
							
							if(data != null && !"".equals(new String(data).trim())){
								Log.d("AlertLogActio1", "not null#" + new String(data));
							}else{
								Log.d("AlertLogAction", "No response");
							}
							
							
							if (data != null) {
								response = new String(data);
								if (response != null && response.contains("200")) {
									// Up to 100 alarm reads per authenticated round; each one
									// sleeps 15 ms before every attempt and gives up after 100
									// empty reads, about 1.5 s of sleeping alone.
									for (int cycle = 0; !stop && cycle < 100; cycle++) {
										int readCount = 0;
										byte[] frame;
										do {
											SystemClock.sleep(15);
											frame = readData(is);
											if(frame != null && !"".equals(new String(frame).trim())){
												Log.d("AlertLogActio1", "not null" + new String(frame));
												break;
											}
											Log.d("AlertLogAction", "data==null");
											readCount++;
										} while (!stop && readCount < 100);

										if (frame == null)
											continue;
										String code = "";
										int datalen = 32;
										
										// 这个确保获得head 和第一帧数据
										java.nio.ByteBuffer headBBuf = java.nio.ByteBuffer.allocate(datalen);
										// The tag is read from offsets 36 to 39, so at least 40
										// bytes are needed; shorter chunks are skipped.
										if (frame == null || frame.length < datalen) {
											continue;
										}
										if (frame.length < datalen + 8)
											continue;

										headBBuf.put(frame, 0, datalen);
										AipcStreamHead streamHead = AipcStreamHead
												.parseHead(headBBuf);
										// Only ipc heads whose type equals 65664 are reported;
										// other chunks are dropped.
										if (streamHead.isIpcHead()
												&& 65664 == streamHead
														.getType()) {
											StringBuilder codeBd = new StringBuilder();

											// Bytes 36 to 39, which lie past the 32-byte head and
											// four more bytes, become the tag at one char per
											// byte.
											codeBd.append(getStr(frame[36])).append(
													getStr(frame[37])).append(
													getStr(frame[38])).append(
													getStr(frame[39]));
											code = codeBd.toString();
											Log.d("AlertLogAction", "onalert: "
													+ streamHead.getTimeString() + "#" + code);
											// A stopped action may still be blocked in its read when an
											// alarm arrives; only a running one reports it.
											if (mOnAlertListener != null && !stop) {
												// The listener is called directly on the polling
												// thread, not on Android's main thread.
												mOnAlertListener.onAlert(info,
														streamHead.getTimeString(), code);
											}
										}
									}
								}
							}
						}

					}
					count++;
				} while (!stop && count < 100);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing everything each pass frees the connection before the next pass opens
				// another; a failed close is only printed.
				try {
					if (is != null)
						is.close();
					if (ops != null)
						ops.close();
					if (socket != null)
						socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Masks the byte to 0-255 before the cast, so 0x41 gives 'A' and -1 gives U+00FF rather than
	 * U+FFFF.
	 */
	public char getStr(byte b) {
		return (char) (0x00FF & b);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * With none set, alarms are only logged.
	 */
	private OnAlertListener mOnAlertListener;

	public void setOnAlertListener(OnAlertListener onAlertListener) {
		this.mOnAlertListener = onAlertListener;
	}

	private long time;

	public interface OnAlertListener {
		public void onAlert(AipcConfig.Info info, String time, String tag);
	}
}
