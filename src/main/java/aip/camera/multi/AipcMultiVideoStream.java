/*
 * Streams H.264 video for one camera over a TCP request, finds each frame by a four-byte marker,
 * decodes it into the shared SCamera buffers and can append raw frames to a record file. connect
 * starts an SVStreamThread, which sends a GET for the av0_2 or av0_1 stream. On a 401 it resends
 * the request with the camera's credentials, then waits for 200 OK and reads one frame per loop
 * pass. The thread decodes only while frameReady is false and sets it after a successful decode,
 * so frameBuf is not overwritten until the flag is cleared. startRecordVideo and stopRecordVideo
 * only flip a flag: the file is opened on the next frame and closed on the first frame after
 * recording stops, or when the thread ends.
 */
package aip.camera.multi;

import aip.camera.codec.H264CodecJni;
import aip.camera.setting.AipcStreamHead;
import aip.camera.single.AipcSingleVideoView;
import aip.camera.util.AipcUtil;

import android.os.Environment;
import android.util.Log;

import com.renlator.videodetector.action.CameraControl;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class AipcMultiVideoStream {
	
	//--------------------------------------------------------------------------------------
	private static final String TAG = "AipcMultiVideoStream";
	/**
	 * Size of the buffer that receives handshake replies; a longer reply is read across several
	 * loop passes.
	 */
	static final int SOCK_BUF_LEN = 4096;
	AipcMultiVideoView.SCamera mSCam = null;
	SVStreamThread streamThread = null;	
	OutputStream recOutput = null;
	boolean recording = false;
	
	//--------------------------------------------------------------------------------------
	public AipcMultiVideoStream(AipcMultiVideoView.SCamera cam)
	{
		mSCam = cam;
	}
	
	/**
	 * A Thread can be started only once, so a new one is created when none exists or the previous
	 * one has finished.
	 */
	public void connect(int threadId)
	{
		if(streamThread == null || !streamThread.isAlive())
			streamThread = new SVStreamThread();
		streamThread.startStream(threadId);
		
		
	}
	
	/**
	 * connect must have run first, since streamThread is null until then.
	 */
	public void stopStream()
	{
		streamThread.stopStream();
	}
	
	public void startRecordVideo()
	{
		startRecordVideo(AipcMultiVideoView.getRecordPath(mSCam.camInfo));

	}
	
	String recordPath;
	/**
	 * Only records the path; recToFile opens the file at this path on the next frame. A path set
	 * while a file is open is only used after that file is closed.
	 */
	public void startRecordVideo(String path) {
		recording = true;
		this.recordPath = path;
	}
	
	public void stopRecordVideo()
	{
		recording = false;
	
	}
	
	/**
	 * Opens the file on first use, creating parent directories, then writes and flushes each chunk
	 * so the file holds every frame written so far. An unmounted card only shows a toast. A
	 * swallowed IOException during opening leaves recOutput null, so the next frame tries again.
	 */
	private void recToFile(byte [] buf, int len) 
	{
		try
			{
				
				if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) 
				{
					mSCam.showToast("Please insert SD card to save IPC record file!");
				}
				
				if (null == recOutput) 
				{
					File file = new File(recordPath);
					File parentFile = file.getParentFile();
					if (!parentFile.exists()) 
					{
						parentFile.mkdirs();
					}
					file.createNewFile();
					recOutput = new BufferedOutputStream(new FileOutputStream(file));
				}
				recOutput.write(buf, 0, len);
				recOutput.flush();
			} catch (IOException e) {
			}
	}
	
	
	//--------------------------------------------------------------------------------------
	/**
	 * @param onRecordFinishedListener notified when a record file is closed
	 */
	
	public void setOnRecordFinishedListener(AipcSingleVideoView.OnRecordFinishedListener onRecordFinishedListener) {
		this.onRecordFinishedListener = onRecordFinishedListener;
	}
	private AipcSingleVideoView.OnRecordFinishedListener onRecordFinishedListener;
	/**
	 * Does nothing when no file is open, which keeps the per-frame call on the non-recording path
	 * cheap; otherwise it closes the file and reports the path and camera info to the listener.
	 */
	private void stopRecordFile() 
	{
		try 
		{
			if (null != recOutput) 
			{	
				recOutput.close();
				recOutput = null;
				if (onRecordFinishedListener != null) {
					Log.d("AipcSingleVideStream", "onRecordFinishedListener!= null");
					onRecordFinishedListener.onFinished(recordPath,mSCam.camInfo);
				}
			}
		
		} catch (IOException e) {
		}
	}
	
	//--------------------------------------------------------------------------------------
	class SVStreamThread extends Thread 
	{
		/**
		 * Selects the native decoder instance; it is -1 until startStream sets it.
		 */
		private int mThreadId = -1;
		/**
		 * Checked at the top of each pass; stopStream and a failed handshake clear it.
		 */
		private boolean running = false;
		private Socket streamSock = null;
		DataOutputStream sockOS = null;
		DataInputStream sockIS = null;
		AipcStreamHead head = null;
		boolean getConnectOK = false;
		byte[] sockBuf = new byte[SOCK_BUF_LEN];
		ByteBuffer nalBBuf = null;
		int sockBufLen = 0;
		int sockBufUsed = 0;
		String strSend = "GET ";
		
		
		public SVStreamThread() 
		{
		}
		
		@Override
		public void run() 
		{
			Log.d(TAG, "start media stream thread!");
			
			H264CodecJni codecJni = new  H264CodecJni();
			
			 // The decoder is set up once per thread and released with the same id after the loop
			 // ends.
			 codecJni.InitDecoder(mThreadId);

			while(!Thread.currentThread().isInterrupted())
			{	
				if ( !running)
				{
					Log.d(TAG, "Robin, media stream thread stoped!"); 
					break;
				}
				
				if ( !getConnectOK )
				{
					DownLoadDeviceFromDDNS ddns=new DownLoadDeviceFromDDNS(mSCam.context);
					// Camera info is passed to getDeviceSetting before each connect attempt, and
					// only then are vise0_2 and the address fields read.
					ddns.getDeviceSetting(mSCam.camInfo);
					CameraControl cc=new CameraControl(mSCam.camInfo.device);
					strSend = "GET ";
					// A vise0_2 that is non-null, non-empty and not the text "null" selects the
					// av0_2 path with setting 3; otherwise av0_1 with setting 2. The request ends
					// with a blank line to close the header block.
					if(mSCam.camInfo.vise0_2 != null 
						&& !mSCam.camInfo.vise0_2.equals("") 
						&& !mSCam.camInfo.vise0_2.equalsIgnoreCase("null"))
					{
						strSend +=  "/raw/av0_2?permition=xxxxxx "+
								 "\r\nConnection: Remain\r\n\r\n"; 
						
						cc.updateSetting(mSCam.context,3,true);
					}
					else
					{
						strSend +=  "/raw/av0_1?permition=xxxxxx "+
										 "\r\nConnection: Remain\r\n\r\n"; 
						
						cc.updateSetting(mSCam.context,2,true);
					}
					
					
							
					try 
					{
						Log.d(TAG, "connect to server");
						// A non-numeric port throws NumberFormatException, which the IOException
						// catch below does not handle.
						streamSock = new Socket(mSCam.camInfo.a_ipcIpStr, Integer.parseInt(mSCam.camInfo.a_ipcNetPort));
						sockOS  = new DataOutputStream(streamSock.getOutputStream());
						sockIS = new DataInputStream(new BufferedInputStream(streamSock.getInputStream()));
						
						
						sleepms(10);	
						Log.d(TAG, "try to connect to server");
						// A failed handshake leaves getConnectOK false and running cleared, so the
						// next pass ends the loop.
						getConnectOK = getConnection(sockIS, sockOS, strSend);
						
					} 
					catch (IOException e) 
					{
						Log.d(TAG, "Network disconnected, can not connect to server, IOException = " + e.toString());
						// A failed socket open ends the thread instead of retrying.
						running = false;
						getConnectOK = false;
						this.interrupt();
						break;
					}
					
				}
			
				// read data from the socket stream
				// If get the connection from server, then read and decode the nal
				if (getConnectOK && running)
				{
					try
					{
						// state is a rolling window of the last four bytes read. Its start value
						// is not the marker, so nothing matches until four real bytes have
						// arrived.
						int state = 0xf0f0f0f;
						while(true)
						{
				        	if (state == 0xaa55a55a)  	// the frame header is 32 bytes
				            {  
				                // The marker bytes already consumed by the scan are written back
				                // so the header holds all 32 bytes, with the other 28 read from
				                // the stream.
				                byte[] h = new byte[32];
				                h[0] = (byte)0xAA;              
				        	    h[1] = 0x55;               	
				        	   	h[2] = (byte)0xA5;               
				        	  	h[3] = 0x5A;            
				                
				                int i;
				                for (i = 4; i < 32; i++) 
				                	h[i] = sockIS.readByte();
				                
				                // Little-endian size from header bytes 8 to 11; for example bytes
				                // 00 10 00 00 give 0x1000, which is 4096.
				                mSCam.nalSize = (0x000000ff & h[11]) << 24 |  
				                	(0x000000ff & h[10]) << 16 |  
				                	(0x000000ff & h[9]) << 8 |  
				                	(0x000000ff & h[8]);
				                // A size with the top bit set reads as negative; like a size
				                // larger than nalBuf, it drops the frame. break leaves the scan,
				                // and the next pass looks for a new marker.
				                if (mSCam.nalSize > mSCam.nalBuf.length || mSCam.nalSize < 0)  
				                {  
				                	// Error happen, lost one frame
				                	Log.d(TAG, "Robin, nalSize is error, lost one frame!");
				                	break;
				                }  
				                
				                // Only types 0x80 and 0x81 have their payload read. Any other type
				                // breaks without reading, so its payload bytes are consumed by the
				                // next marker scan.
				                int type = h[20] & 0xff;
	
				                if ( (type == 0x80) || (type == 0x81) )
				                {
				                	for (i = 0; i < mSCam.nalSize; i++) 
				                		mSCam.nalBuf[i] = sockIS.readByte();  
				                	mSCam.nalDataLen = i;
				                	
				                	// Read the nal frame data failed, skip this frame
				                	if( (mSCam.nalDataLen) != mSCam.nalSize)
				                	{
				                		Log.d(TAG, "Robin, read nalframe size failed, continue");
				                		break;
				                	}
				                }
				                else
				                	break;
				                
								// Header and payload are both written, so the file keeps the
								// stream's framing.
								if (recording)
								{
									recToFile(h, 32);
									recToFile(mSCam.nalBuf, mSCam.nalDataLen);
								}
								else
								{
									stopRecordFile();
								}
				                
				                // Decoding is skipped while the previous frame is still flagged
				                // ready, and that frame is lost.
				                if( (!mSCam.frameReady) && (null != mSCam.frameBuf) && (null != mSCam.nalBuf))
				                {
				                	int decodeSize = codecJni.DecoderNal(mThreadId, mSCam.nalBuf, mSCam.nalDataLen, mSCam.frameBuf, mSCam.frameWidth, mSCam.frameHeight); 
				                	Log.d(TAG, "decode buffer decode size = "+decodeSize );
				                	// Only a positive decoded size marks the frame as ready.
				                	if ( decodeSize > 0)
				                	{
				                		sleepms(5);
				                		mSCam.frameReady = true;
				                	}
				                }
				                else
				                {
				                	Log.d(TAG, "buf conflite, lost one frame buf..., threadId = "+ mThreadId);
				                }
				                					                
				                // One frame per outer pass, so running and the interrupt flag are
				                // checked again between frames.
				                break;
				            }
				            else
				            {
				            	// readUnsignedByte gives 0 to 255, for example 0xAA as 170 rather
				            	// than -86; a sign-extended value would set the upper bits and the
				            	// marker could never match.
				            	state = (state << 8) | sockIS.readUnsignedByte(); 
				            }
						}
					}
					catch (IOException e)
					{
						Log.d(TAG, "Robin, socket IO exception, retry to connect");
						// A closed stream throws EOFException; the next pass connects again.
						getConnectOK = false;
						continue;
					}
					
				}
				
				
			}// while  !this.interrupt
			
			// On exit the record file is closed and the listener notified, then the socket is
			// closed, then the decoder is released.
			stopRecordFile();
			try
			{
				if( streamSock != null )
				{
					streamSock.close();
					streamSock = null;
				}
			}
			catch (IOException e) 
			{
				Log.d(TAG, "Stop medis stream thread!");
			}
			
			Log.d(TAG, "Robin, streamThread is stopped!");
			codecJni.UninitDecoder(mThreadId);
			
		}
		
		/**
		 * Sends the request, then reads replies for at most 10 cycles, and a 401 resend uses one
		 * of them. A reply containing "200 OK" succeeds, and a 401 triggers a resend built by
		 * createNewSendCMD with the username and password. Running out of cycles clears running,
		 * but an IOException returns false with running still set, so the run loop opens a new
		 * socket and tries again.
		 */
		private boolean getConnection(InputStream inStream, OutputStream outStream, String getStr)
		{
			int cycle = 0;
			boolean bConnection = false;
			Log.d(TAG, "into get connection");
			try 
			{
				((DataOutputStream) (outStream)).writeBytes(getStr);
				outStream.flush();
				
				sleepms(4);

				while(!bConnection && cycle < 10)
				{
					cycle++;
					Log.d(TAG, "into get connection, get data from ipc server");
					AipcUtil.clearBuffer(sockBuf);
					sockBufLen = inStream.read(sockBuf);
					if(sockBufLen > 0)
					{
						String recvStr = new String(sockBuf);
						if(recvStr.contains("401 Unauthorized"))
						{
							String sNewSend = AipcUtil.createNewSendCMD(
								getStr, recvStr, mSCam.camInfo.a_ipcUsername, mSCam.camInfo.a_ipcPassword);
		
							((DataOutputStream) (outStream)).writeBytes(sNewSend);
							outStream.flush();
	
							sleepms(1);
							continue;
						}
						else if(recvStr.contains("200 OK"))
						{
							Log.d(TAG, "Robin, contains 200 OK!, threadId = " + mThreadId);
							bConnection = true;
							break;
						}
	
					}
				}
				
				if(bConnection == false)
				{
					running = false;
				}
				
				return bConnection;
			} 
			catch (IOException e) 
			{
				Log.d(TAG, "get connection failed! " + e.toString());
				return false;
				
			}
	
		}
		
		/**
		 * Returns the byte count read, or -1 at end of stream or when the read throws.
		 */
		private int readDataFromSocket(DataInputStream stream, byte[] buf, int len)
		{
			int retLen = -1;
			AipcUtil.clearBuffer(buf);
			try
			{
				retLen = stream.read(buf, 0, len);
				
			}
			catch(Exception e)
			{	
				Log.d(TAG, "read from socket stream failed, e = " + e.toString());
				
			}
			
			return retLen;
		}
		
		/**
		 * id and running are set before start() so run sees them from its first pass.
		 */
		public void startStream(int id)
		{
			Log.d(TAG, "Robin, startStream, id = " + id);
			running = true;
			mThreadId = id;
			this.start();
				
		}
		
		/**
		 * Closing the socket makes a read blocked in run throw; the loop then sees the interrupt
		 * or the cleared running flag and exits.
		 */
		public void stopStream()
		{
			running = false;
			if (this.isInterrupted() == false)
				this.interrupt();
			
			getConnectOK = false;

			if( streamSock != null )
			{
				try
				{
					streamSock.close();
					streamSock = null;
				}
				catch (IOException e) 
				{
					
				}
			}
			
			Log.d(TAG, "Robin, streamThread stoped!!, id = " + mThreadId);
		}
		
	}
	
	//-----------------------------------------------------------------------------------
	private void sleepms(int time)
	{
		try
		{
			Thread.sleep(time);

		}
		catch(Exception exc)
		{
			Log.d(TAG, "thread sleep exception:"+ exc.toString());
		}

	}
	
}
