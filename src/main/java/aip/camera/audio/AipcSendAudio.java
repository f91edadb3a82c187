/*
 * Streams recorded PCM to a camera over a native socket. Buffers wait in static lists until a
 * single worker thread has connected and obtained permission to talk. The thread started by
 * audiosend sends a text request and reads replies until one contains 200 OK; a 401 Unauthorized
 * reply is answered with a command rebuilt from the configured username and password. Once
 * permitted, it drains the short queue and then the byte queue. Each buffer is cut into chunks,
 * encoded by AipcAudioJni into audio_adpcm, framed in audio_hdata by pkgAudioHead and sent with
 * sndOOB on sockfd. The thread runs while ifsend is 1.
 */
package aip.camera.audio;

import aip.camera.codec.AipcAudioJni;
import aip.camera.codec.lcSocketJni;
import aip.camera.setting.AipcConfig;
import aip.camera.util.AipcUtil;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AipcSendAudio {
	private static final String TAG = "AipcSendAudio";
	private int first = 1;
	private byte[] audio_adpcm;
	public int FlagCurrent = 0;
	public int FlagReadly = 0;
	public int Cyclenumber = 0;
	public int ifPCM = -1;
	public static List<short[]> bufferSHORT = Collections.synchronizedList(new ArrayList<short[]>());
	/**
	 * Static queues shared across instances, synchronized as the recorder thread adds to them. The
	 * sender thread drains them and clears them when its loop ends.
	 */
	public static List<byte[]> bufferBYTE = Collections.synchronizedList(new ArrayList<byte[]>());

	public static volatile int ifsend = 0;
	/**
	 * Static, so permission obtained by one sender thread is seen by all instances; it is reset to
	 * 0 only when the send loop ends normally.
	 */
	private static int permission_ok = 0;

	private Thread track;
	public Socket streamSock = null;
	public DataOutputStream dout = null;
	public DataInputStream din = null;

	/**
	 * Reused for every outgoing packet: a 32-byte header followed by at most 164 payload bytes.
	 */
	public byte[] audio_hdata = new byte[196];
	/**
	 * Set by the sender thread after createSocket, so the sendTocamera methods write to the same
	 * socket.
	 */
	private int sockfd = -1;

	public Handler mHandler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{

			switch (msg.what) 
			{

			// what 0 queues the shared short buffer and what 1 the shared byte buffer, both by
			// reference and only while ifsend is 1; ifPCM records which kind came last.
			case 0:
				ifPCM = 1;
				if(ifsend == 1)
				{
					Log.i("AipcTrack", "-----message 0 coming");
					senddata();
				}
				break;
			case 1:
				ifPCM = 0;
				if(ifsend == 1)
				{
					Log.i("AipcTrack", "----message 1 coming");
					sendByte();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public AipcConfig.Info info;
	
	public AipcSendAudio(AipcConfig.Info info) {
		this.info = info;
	}

	public void senddata() 
	{
		bufferSHORT.add(AipcAudioBuf.raw_in_shorts);
	}

	public void sendByte() 
	{
		bufferBYTE.add(AipcAudioBuf.raw_in_byte);
	}

	public void sendRawRecord(short[] sendraw, int length)
	{
		if (ifsend == 1) {
			Log.i(TAG, "----sendRawRecord raw record: len=" + length);
			// Copies the first length samples, so the caller can reuse its buffer as soon as this
			// returns.
			bufferSHORT.add(Arrays.copyOf(sendraw, length));
		}
	}
	
	public void sendRawRecord2(byte[] sendraw, int length)
	{
		if (ifsend == 1) {
			Log.i(TAG, "---- sendRawRecord2 record: len=" + length);
			// The recorder refills the same array on every read, so the queued entry has to be a
			// copy.
			bufferBYTE.add(Arrays.copyOf(sendraw, length));
		}
	}
	
	public void audiosend() 
	{
		this.track = new Thread(new sendFile());
		this.track.start();
	}

	/**
	 * Sends len samples in chunks of 320, one packet per chunk, e.g. len 1500 gives four of 320
	 * and 220. audio_adpcm is allocated by the sender thread, so call this only after that thread has
	 * started.
	 */
	public void sendTocamera(short[] sendbuffer, int len)
	{		
		lcSocketJni tcpclientJni = new lcSocketJni();

		int index = 0, total = 0, index_sd = 0, data_len = Math.min(320, len), adpcm_len = len;

		AipcAudioJni pcmtoadpcmcompressJni   = new AipcAudioJni();	

		short[] pcm_src = new short[1024*2];
		int count = 0;

		while (adpcm_len > 0) 
		{
			try {
				System.arraycopy(sendbuffer, index, pcm_src, 0, data_len);			
				// count is the encoded length; it becomes the packet payload and must stay at or
				// below 164 bytes to fit after the header.
				count = pcmtoadpcmcompressJni.pcmToAdpcm2(pcm_src, audio_adpcm, data_len);
				Log.i(TAG, "---sendTocamera: total adpcm len=" + adpcm_len + ",send total len=" + total 
						+ ",data len" + data_len + ",data offset index=" + index + ",adpcm compress len=" + count);
				total = pkgAudioHead(audio_adpcm, 0, count);
				int sendLen = tcpclientJni.sndOOB(sockfd, audio_hdata, total);
				
				Thread.sleep(10);
				
				index_sd = index_sd +total;
				index = index + data_len;
				adpcm_len = adpcm_len -data_len;
				// Once data_len equals what is left, the next pass sends that remainder and leaves
				// adpcm_len at 0, which ends the loop; a len of 0 sends nothing.
				if (adpcm_len < data_len) {
					data_len = adpcm_len;
				}

			} catch (Exception e) 
			{
				Log.e(TAG, "------write error-------");
				e.printStackTrace();
				// Any failure, including a payload too large for audio_hdata, stops the rest of
				// this buffer from being sent; the caller still removes the buffer from its queue.
				break;
			}
		}
	}
	
	/**
	 * As sendTocamera, but len counts bytes, so each chunk is 640 bytes (320 samples).
	 */
	public void sendTocamera2(byte[] sendbuffer, int len)
	{
		
		AipcAudioJni pcmtoadpcmcompressJni   = new AipcAudioJni();	
		lcSocketJni tcpclientJni = new lcSocketJni();
		
		int index = 0, total = 0, index_sd = 0, data_len = Math.min(640, len), adpcm_len = len;
		
		
		byte[] pcm_src = new byte[1024*2];
		int count = 0;

		while (adpcm_len > 0) 
		{
			try {
				System.arraycopy(sendbuffer, index, pcm_src, 0, data_len);			
				count = pcmtoadpcmcompressJni.pcmToAdpcm22(pcm_src, audio_adpcm, data_len);
				Log.i(TAG, "---sendTocamera22: total adpcm len=" + adpcm_len + ",send total len=" + total 
						+ ",data len" + data_len + ",data offset index=" + index + ",adpcm compress len=" + count);
				total = pkgAudioHead(audio_adpcm, 0, count);
				int sendLen = tcpclientJni.sndOOB(sockfd, audio_hdata, total);
				
				Thread.sleep(10);
				
				index_sd = index_sd +total;
				index = index + data_len;
				// With len 1500, the chunks are 640, 640 and 220 bytes.
				adpcm_len = adpcm_len -data_len;
				if (adpcm_len < data_len) {
					data_len = adpcm_len;
				}

			} catch (Exception e) 
			{
				Log.e(TAG, "------write error-------");
				e.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * Builds one packet in audio_hdata: fixed bytes go at offsets 0–3, 8–11 and 20–23, and len
	 * bytes from data, starting at index, are copied in from offset 32. It returns the packet
	 * size, so a 160-byte payload gives 192; a len above 164 overruns the 196-byte array and
	 * throws.
	 */
	public int pkgAudioHead(byte[] data, int index, int len) {
		int data_index = 0;
		// Zeroing the whole array leaves the header bytes skipped below (4–7, 12–19 and 24–31) at
		// 0.
		for (int i = 0; i < audio_hdata.length; i++) {
			audio_hdata[i] = 0x00;
		}
		//0~3 同步头
		audio_hdata[data_index] = (byte) 0xAA;
		data_index++;
		audio_hdata[data_index] = (byte) 0x55;
		data_index++;
		audio_hdata[data_index] = (byte) 0xA5;
		data_index++;
		audio_hdata[data_index] = (byte) 0x5A;
		data_index++;
		//4~7
		data_index += 4;
		//8~11
		audio_hdata[data_index] = (byte)0xA4;
		data_index++;
		audio_hdata[data_index] = (byte) 0x00;
		data_index++;
		audio_hdata[data_index] = (byte) 0x00;
		data_index++;
		audio_hdata[data_index] = (byte) 0x00;
		data_index++;
		//12~15
		data_index += 4;
		//16~19
		data_index += 4;
		//20~23
		audio_hdata[data_index] = (byte) 0xAA;
		data_index++;
		audio_hdata[data_index] = (byte) 0x90;
		data_index++;
		audio_hdata[data_index] = (byte) 0x19;
		data_index++;
		audio_hdata[data_index] = (byte) 0x00;
		data_index++;
		//24~31
		data_index += 8;
		
		Log.d(TAG, "index " + index + "data len = " + len + ",offset=" + data_index);
		System.arraycopy(data, index, audio_hdata, data_index, len);
		return len + 32;
	}
	
	class sendFile implements Runnable 
	{
		@Override

		public void run() {
			lcSocketJni tcpclientJni = new lcSocketJni();
			String strSend = "";
			audio_adpcm = new byte[1024*8];
			byte[] recvBuf = new byte[1024*8];
			int sockfd = -1;

			try {
				sockfd = tcpclientJni.createSocket();
				// Stored in the field so that the packet senders use the socket opened here.
				AipcSendAudio.this.sockfd = sockfd;
				if (sockfd < 0) {
					Log.d(TAG, "creat socket failed");
					return;
				} else {
					int ret = tcpclientJni.connectSrv(
							sockfd,
							info.a_ipcIpStr,
							Integer.parseInt(info.a_ipcNetPort));
					if (ret < 0) {
						Log.d(TAG, "connect failed");
						tcpclientJni.closeSocket(sockfd);
						return;
					}
				}

				strSend += "POST /raw/talk?permition=xxxxxx \r\nConnection: Remain\r\n\r\n";
				int ret = tcpclientJni.sndStringNoBlock(sockfd, strSend, strSend.length());
				Thread.sleep(100);
				Log.d(TAG, "--------------------send data ok ----------");
				
				while (ifsend == 1) {
					//如果没取得发送权限
					if (permission_ok != 1) {
						// Reads up to 1514 bytes; when nothing is read, the loop sleeps 100 ms and
						// polls again, checking ifsend each time.
						ret = tcpclientJni.recvData(sockfd, recvBuf, 1514);
						if (ret <= 0) {
	                        Thread.sleep(100);
	                        continue;
	                    } 
					
						// Converts the whole buffer, not just the ret bytes just read, using the
						// platform default charset.
						String recvStr = new String(recvBuf);
						if (recvStr.contains("401 Unauthorized")) {
							Log.d(TAG, "get permission failed!");
							// The rebuilt command is sent next, and the loop waits 100 ms before
							// reading the reply to it.
							String sNewSend = AipcUtil.createNewSendCMD(strSend, 
									recvStr, info.a_ipcUsername, info.a_ipcPassword);
							Log.d(TAG, "old cmd: " + strSend);
							Log.d(TAG, "new cmd created");
							//发送新的cmd指令
							tcpclientJni.sndStringNoBlock(sockfd, sNewSend, sNewSend.length());
		                    
		                    Thread.sleep(100);
		                    continue;
						}
						// Only a reply containing 200 OK grants permission; any other text is
						// passed over and the loop reads again.
						if (recvStr.contains("200 OK")) {
							Log.d(TAG, "contains 200 OK!!");
							recvBuf = recvStr.split("200 OK")[1].getBytes();
		                    permission_ok = 1;
						}
					}

					// Every queued short buffer is sent before the byte queue, and each entry is
					// removed only after its send method returns.
					if (permission_ok == 1) {
						//如果取得发送权限，并底层应答了
						while (bufferSHORT.size() > 0) {
							Log.i(TAG, "permission ok,ready to send bufferSHORT size package=" + bufferSHORT.size());
							sendTocamera(bufferSHORT.get(0), bufferSHORT.get(0).length);
							bufferSHORT.remove(0);
							first = 0;
						}
						while (bufferBYTE.size() > 0) {
							Log.i(TAG, "permission ok,ready to send bufferBYTE data size package=" + bufferBYTE.size());
							sendTocamera2(bufferBYTE.get(0), bufferBYTE.get(0).length);
							bufferBYTE.remove(0);
							first = 0;
						}
					}
				}
				
				// Normal exit once ifsend is no longer 1: the socket is closed, queued audio is
				// dropped, and permission must be obtained again next time.
				tcpclientJni.closeSocket(sockfd);
				bufferSHORT.removeAll(bufferSHORT);
				bufferBYTE.removeAll(bufferBYTE);
				permission_ok = 0;
			} catch (Exception e) {
				Log.d(TAG, "Stream exception:" + e.toString());
				// The exception path closes the socket but leaves both queues and permission_ok
				// unchanged.
				tcpclientJni.closeSocket(sockfd);
				e.printStackTrace();
			}
		}

	}
}
