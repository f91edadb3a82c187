/*
 * Pulls a combined audio and video stream from a network camera over a TCP socket, decodes video
 * into the owning view's buffer and draws it, plays audio through an AudioTrack, and can copy
 * frames to a file. startStreamThread sets running and launches a MediaStreamTask. Its background
 * loop connects by refreshing the device info, sending a GET request and answering a 401 reply
 * with credentials. It then reads frames one at a time: scan for the marker, read the 32-byte
 * header, read the payload and dispatch on the type byte. The running and recording flags are set
 * from outside and polled by the worker on each frame, while connection failures and finished
 * recordings are reported through the two registered listeners.
 */
package aip.camera.single;

import aip.camera.codec.AipcAudioJni;
import aip.camera.codec.H264CodecJni;
import aip.camera.setting.AipcConfig;
import aip.camera.util.AipcUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class AipcSingleVideoStream {
	private static final String TAG = "AipcSingleVideoStream";
	/**
	 * Size of the buffer that holds one handshake reply in getConnection; a longer reply arrives
	 * over several reads.
	 */
	static final int SOCK_BUF_LEN = 4096;
	/**
	 * Largest payload accepted per frame (81920 bytes); it also sizes the audio buffer and the
	 * video frame buffer, and a header claiming more causes the frame to be skipped.
	 */
	static final int NAL_BUF_LEN = 80 * 1024;
	// Magic marker that starts every frame header in the stream
	private static final int FRAME_HEAD = 0xAA55A55A;
	/**
	 * Header length in bytes with the marker included; the payload size sits at bytes 8..11 and
	 * the frame type at byte 20.
	 */
	private static final int FRAME_HEAD_SIZE = 32;
	private static final int FRAME_TYPE_AUDIO = 170;
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	private final int TIME_OUT = 10 * 1000;
	/**
	 * Upper bound on reads while waiting for a 200 OK reply during the handshake.
	 */
	private final int TIMES_CONNECT = 10;
	Context cContext = null;
	OutputStream recOutput = null;

	AipcSingleVideoView aipcView;
	SurfaceHolder surfaceHolder;

	private String recordPath;
	private AipcConfig.Info info;

	/**
	 * Set true by startStreamThread and false by stop or by a failed connection; the worker checks
	 * it on each loop pass and each frame to decide whether to end.
	 */
	boolean running = false;
	boolean codecReady = false;
	boolean frameReady = false;

	long lastFlashTime = 0;
	int play_index = 0;
	/**
	 * Polled by the worker on every frame: true appends the frame to recordPath, false closes any
	 * open recording and fires the finished listener.
	 */
	boolean recording = false;
	MediaStreamTask streamTask = null;

	private AipcSingleVideoView.OnRecordFinishedListener onRecordFinishedListener;
	public AipcSingleVideoView.OnPlayerErrorListener playListener;

	/**
	 * Static, so the setting is shared by every stream instance; only the value 1 turns audio
	 * playback on.
	 */
	public static int localAudioPlay = 0;

	byte[] audio_buffer;
	public short[] audio_pcm;
	private AipcAudioJni playTrackJni;

	public AipcSingleVideoStream() {

	}

	public AipcSingleVideoStream(AipcSingleVideoView father) {
		aipcView = father;
		cContext = father.aipcContext;
		surfaceHolder = father.getHolder();
	}

	public void setInfo(AipcConfig.Info info) {
		this.info = info;
	}

	public void startStreamThread() {
		running = true;
		startMediaStreamTask();
	}

	public void stop() {
		running = false;
		stopStreamTask();
	}

	public void startRecordVideo() {
		// The view builds the path from the app's settings and hands it back to this stream.
		aipcView.startRecordVideo();
	}

	/**
	 * Only stores the path and raises the flag; recToFile opens the file when the next frame
	 * arrives.
	 */
	public void startRecordVideo(String strRecPath) {
		recording = true;
		this.recordPath = strRecPath;
	}

	public void stopRecordVideo() {
		recording = false;
	}

	public boolean isRunning() {
		return running;
	}

	public void registerPlayErrorListener(AipcSingleVideoView.OnPlayerErrorListener playerErrorListener) {
		playListener = playerErrorListener;
	}

	/**
	 * Appends one buffer to the recording and opens the file on first use. Callers write the
	 * 32-byte header and then the payload, so the file holds frames in the same layout as the
	 * socket stream. An IOException is dropped here and the stream keeps running.
	 */
	private void recToFile(byte[] recBuf, int recLen) {
		try {

			if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {

				// The toast is posted so it runs on the view's thread, not on the worker thread.
				aipcView.post(new Runnable() {
					public void run() {
						Toast.makeText(cContext, "Please insert SD card to save IPC record file!", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}

			// recOutput stays open across frames until stopRecordFile closes it and resets it to
			// null, so the next recording creates a new file.
			if (recOutput == null) {
				File recFile = new File(recordPath);
				File parent = recFile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				recFile.createNewFile();
				recOutput = new BufferedOutputStream(new FileOutputStream(recFile));
			}
			recOutput.write(recBuf, 0, recLen);
			recOutput.flush();
		} catch (IOException e) {
		}
	}

	AudioTrack m_out_trk;
	int m_out_buf_size;

	public void flagPlay(int flag) {
		Log.i(TAG, "---click audio play button = " + flag);
		localAudioPlay = flag;
	}

	public void setOnRecordFinishedListener(AipcSingleVideoView.OnRecordFinishedListener listener) {
		onRecordFinishedListener = listener;
	}

	/**
	 * Closes the recording and notifies the listener once. Later calls find recOutput null and do
	 * nothing, which lets the worker call this on every frame while not recording.
	 */
	private void stopRecordFile() {
		try {
			if (recOutput != null) {
				recOutput.close();

				recOutput = null;

				if (onRecordFinishedListener != null) {
					Log.d("AipcSingleVideStream", "onRecordFinishedListener!= null");
					onRecordFinishedListener.onFinished(recordPath, info);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Starts a task only while running is false, so repeated calls don't launch a second worker.
	 */
	public void startplaying() {
		if (!running)
			startStreamThread();
	}

	private void startMediaStreamTask() {
		streamTask = new MediaStreamTask();
		streamTask.execute();
	}

	/**
	 * Cancels an unfinished task, which interrupts its thread, and then always launches a new one,
	 * even when no task existed.
	 */
	void restartStreamTask() {
		if (streamTask != null && streamTask.getStatus() != AsyncTask.Status.FINISHED) {
			streamTask.cancel(true);
			streamTask = null;
		}
		startStreamThread();
	}

	void stopStreamTask() {
		if (streamTask != null && streamTask.getStatus() != AsyncTask.Status.FINISHED) {
			streamTask.cancel(true);
			streamTask = null;
		}
	}

	/**
	 * Runs the connect, read, decode and draw cycle on the AsyncTask background thread; decoder
	 * state is addressed by threadId, which stays 0.
	 */
	private class MediaStreamTask extends AsyncTask<Void, Void, Void> {

		int threadId = 0;
		H264CodecJni codecJni = null;
		Socket streamSock = null;
		DataOutputStream sockOS = null;
		DataInputStream sockIS = null;

		int sockBufLen = 0;
		byte[] sockBuf;
		int sockBufUsed = 0;
		int lastNalLen = -1;
		boolean getConnectOK = false;
		VFrame bakVFrame = null;
		ByteBuffer bakBBuf = null;
		ByteBuffer headBBuf = null;

		@Override
		protected void onPreExecute() {
			threadId = 0;
			strSend = "GET ";
			headBBuf = ByteBuffer.allocate(FRAME_HEAD_SIZE);
			sockBuf = new byte[SOCK_BUF_LEN];
			bakVFrame = new VFrame(NAL_BUF_LEN);
			initAudio();
			Log.d(TAG, "Robin, into MediaStreamTask onPreExecute");
		}

		/**
		 * Playback uses 8000 Hz mono 16-bit PCM in streaming mode, with the minimum buffer size
		 * AudioTrack reports for that format.
		 */
		private void initAudio() {
			m_out_buf_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size, AudioTrack.MODE_STREAM);
			audio_buffer = new byte[NAL_BUF_LEN];
			playTrackJni = new AipcAudioJni();
			audio_pcm = new short[1024];
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The decoder is created and initialised on the background thread and released there
			// when the loop ends.
			codecJni = new H264CodecJni();
			codecJni.InitDecoder(threadId);
			Log.d(TAG, "Robin, into stream background thread!!");
			while (true) {
				if (false == Thread.currentThread().isAlive())
					return null;

				if (!running) {
					cancel(true);
					// The task ends here: close a recording and release the decoder on this thread,
					// before the next task (run one at a time) takes the same decoder id
					stopRecordFile();
					codecJni.UninitDecoder(threadId);
					return null;
				}

				// Reached again after an IOException clears getConnectOK, so a dropped connection
				// is retried straight away while running stays true.
				if (!getConnectOK) {
					connectServer();
				}

				while (getConnectOK) {
					if (!running) {
						cancel(true);
						Log.d(TAG, "media stream thread stoped!");
						break;
					}
					try {
						// Shift bytes in until the frame head marker is found; a closed
						// stream throws EOFException here and the task reconnects
						int status = 0x0F0F0F0F;
						do {
							status = status << 8;
							status |= sockIS.readUnsignedByte();
						} while (status != FRAME_HEAD);

						// The marker bytes are put back at the front of the header so that
						// recordings carry all 32 bytes.
						byte[] head = new byte[FRAME_HEAD_SIZE];
						head[0] = (byte) (FRAME_HEAD >> 24);
						head[1] = (byte) (FRAME_HEAD >> 16);
						head[2] = (byte) (FRAME_HEAD >> 8);
						head[3] = (byte) FRAME_HEAD;
						for (int i = 4; i < FRAME_HEAD_SIZE; i++)
							head[i] = sockIS.readByte();
						// Payload size, little-endian at bytes 8..11
						int frameSize = ((head[8] & 0xFF) | ((head[9] & 0xFF) << 8)
										| ((head[10] & 0xFF) << 16) | ((head[11] & 0xFF) << 24));
						// For bytes 8..11 of 00 10 00 00 the size is 0x00001000 = 4096; a top byte
						// of 0x80 or more gives a negative size.
						bakVFrame.nalSize = frameSize;

						// A bad size skips the frame without reading its payload; the next marker
						// scan then discards those bytes.
						if ((frameSize < 0) || (frameSize > bakVFrame.nalBuf.length)) {
							Log.d(TAG, "Robin, nalSize is error, lost one frame!");
							continue;
						}

						// A frame whose type is neither audio nor one of the two video values is
						// not read further, and its payload is passed over by the next marker
						// scan.
						int frameType = head[20] & 0xFF;
						if (frameType == FRAME_TYPE_AUDIO) {
							int i = 0;
							// readByte throws EOFException when the stream ends, so this loop
							// either reads nalSize bytes or leaves through the IOException
							// handler.
							while (i < bakVFrame.nalSize) {
								audio_buffer[i] = sockIS.readByte();
								i++;
							}
							bakVFrame.nalDataLen = i;

							if (bakVFrame.nalDataLen == bakVFrame.nalSize) {
								if (recording) {
									recToFile(head, head.length);
									recToFile(audio_buffer, bakVFrame.nalSize);
								} else {
									stopRecordFile();

								}
								// The JNI call fills audio_pcm from the payload and returns the
								// sample count passed to AudioTrack.write; play follows each write
								// so the track starts once samples are queued.
								if (localAudioPlay == 1) {
									int pcm_len = playTrackJni.AdpcmTopcm2(audio_buffer, audio_pcm,
											bakVFrame.nalSize);
									m_out_trk.write(audio_pcm, 0, pcm_len);
									m_out_trk.flush();
									m_out_trk.play();
								}
							}
						} else if (frameType == 128 || frameType == 129) {
							// Video frame types
							int i = 0;
							while (i < bakVFrame.nalSize) {
								bakVFrame.nalBuf[i] = sockIS.readByte();
								i++;
							}

							bakVFrame.nalDataLen = i;

							if (bakVFrame.nalDataLen != bakVFrame.nalSize) {
								Log.d(TAG, "Robin, read nalframe size failed, continue");
								continue;
							}

							if (recording) {
								Log.d(TAG, "Robin, record to file!!");
								recToFile(head, head.length);
								recToFile(bakVFrame.nalBuf, bakVFrame.nalDataLen);
							} else {
								stopRecordFile();
							}
							Canvas cv = null;
							// Decoding waits until the view has allocated mVideoBuf.
							if (aipcView.mVideoBuf != null && bakVFrame.nalBuf != null) {
								// The decoded picture is written into the view's buffer at w by h;
								// a size of 0 or less means no picture, so nothing is drawn.
								int size = codecJni.DecoderNal(threadId, bakVFrame.nalBuf, bakVFrame.nalSize,
										aipcView.mVideoBuf, aipcView.w, aipcView.h);

								Log.d(TAG, "decode buffer, nalSize = " + bakVFrame.nalSize + " , decode size = "
										+ size);
								if (size > 0) {
									try {
										// Locking on surfaceHolder keeps this drawing apart from
										// other code that locks the same holder; the finally block
										// unlocks the canvas if doDraw throws before it is posted.
										synchronized (surfaceHolder) {
											cv = surfaceHolder.lockCanvas();
											aipcView.doDraw(cv);
											surfaceHolder.unlockCanvasAndPost(cv);
											cv = null;
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (cv != null) {
											surfaceHolder.unlockCanvasAndPost(cv);
										}
									}
								}

							}
						}
					} catch (IOException ioe) {
						// Any read failure, including the end of the stream, clears the connection
						// flag and returns to the outer loop, which reconnects.
						Log.d(TAG, "Robin, socket IO exception, retry to connect");
						getConnectOK = false;
						break;
					}

				}

			}
		}

		protected void onProgressUpdate() {

		}

		/**
		 * AsyncTask calls this on the UI thread after doInBackground returns when cancel(true) has
		 * been called, which happens on every stop and every connection failure. That makes this
		 * the place where the socket and its streams are closed.
		 */
		@Override
		protected void onCancelled() {
			getConnectOK = false;
			try {
				if (sockOS != null) {
					sockOS.close();
					sockOS = null;
				}
				if (sockIS != null) {
					sockIS.close();
					sockIS = null;
				}
				if (streamSock != null) {
					streamSock.close();
					streamSock = null;
				}
			} catch (IOException e) {
				Log.d(TAG, "Robin, into onCancelled, close stream error!");
			}
		}

		protected void onPostExecute() {
			Log.d(TAG, "Robin, into MediaStreamTask onPostExecute");
			getConnectOK = false;
			try {
				if (sockOS != null)
					sockOS.close();
				if (sockIS != null)
					sockIS.close();
				if (streamSock != null)
					streamSock.close();
				if (headBBuf != null) {
					headBBuf.clear();
					headBBuf = null;
				}
				if (bakVFrame != null) {
					bakVFrame.clear();
					bakVFrame = null;
				}
			} catch (IOException e) {
				Log.d(TAG, "Robin, into onPoseExecute, close stream error!");
			}

			codecJni.UninitDecoder(threadId);
			Log.d(TAG, "Stream thread exited. error is:\n");
		}

		/**
		 * Set when the camera answers 401; if it is still set after the handshake, connectServer
		 * reports a user error instead of a timeout.
		 */
		boolean authority = false;

		String strSend = null;

		/**
		 * Refreshes info through the DDNS lookup, picks the stream path, opens the socket and runs
		 * the handshake. On any exception it sets running false and cancels the task. The listener
		 * then receives onUserError after a rejected login and onTimeOut otherwise.
		 */
		void connectServer() {
			DownLoadDeviceFromDDNS ddns = new DownLoadDeviceFromDDNS(cContext);
			ddns.getDeviceSetting(info);
			CameraControl mCameraControl = new CameraControl(info.device);
			strSend = "GET ";
			// A null or empty vise0_2, or the literal text null, selects the av0_1 path with
			// setting 2; any other value selects av0_2 with setting 3.
			if (info.vise0_2 == null || info.vise0_2.equals("") || info.vise0_2.equalsIgnoreCase("null")) {
				strSend = strSend.concat("/raw/av0_1?permition=xxxxxx \r\nConnection: Remain\r\n\r\n");
				mCameraControl.updateSetting(cContext, 2, false);

			} else {
				strSend = strSend.concat("/raw/av0_2?permition=xxxxxx \r\nConnection: Remain\r\n\r\n");
				mCameraControl.updateSetting(cContext, 3, false);
			}

			try {
				streamSock = new Socket();
				// parseInt throws NumberFormatException on a malformed port; the catch below
				// reports it as a timeout.
				SocketAddress socAddress = new InetSocketAddress(info.a_ipcIpStr, Integer.parseInt(info.a_ipcNetPort));

				streamSock.connect(socAddress, TIME_OUT);

				sockOS = new DataOutputStream(new BufferedOutputStream(streamSock.getOutputStream()));
				sockIS = new DataInputStream(new BufferedInputStream(streamSock.getInputStream()));
				msleep(5);
				Log.d(TAG, "try to connect to server");
				getConnectOK = getConnection(sockIS, sockOS, strSend);
				// Turns a rejected login into the error path so that the user-error callback
				// fires.
				if (authority) {
					throw new Exception();
				}

			} catch (Exception e) {
				Log.d(TAG, "Network disconnected, can not connect to server, IOException = " + e.toString());

				if (playListener != null && info != null) {
					if (authority) {
						authority = false;
						playListener.onUserError(info.device);
					} else {
						playListener.onTimeOut(info.device);
					}
				}
				running = false;
				cancel(true);
			}
		}

		/**
		 * Sends the request and reads replies, up to TIMES_CONNECT times, until one contains 200
		 * OK. Each 401 reply is answered with a request built from that reply and the stored
		 * credentials. If no 200 OK arrives, running is cleared, so the worker ends after this
		 * attempt.
		 */
		private boolean getConnection(InputStream sIS, OutputStream sOS, String sGetStr) {

			boolean bConnection = false;
			Log.d(TAG, "into get connection");
			try {
				((DataOutputStream) sOS).writeBytes(sGetStr);
				sOS.flush();
				msleep(4);

				int i = 0;
				authority = false;

				while ((false == bConnection) && (i < TIMES_CONNECT)) {
					i++;
					AipcUtil.clearBuffer(sockBuf);
					sockBufLen = sIS.read(sockBuf);
					if (sockBufLen > 0) {
						// The buffer was zeroed before the read, so bytes past this reply decode
						// as zero chars and no text from an earlier reply remains.
						String strRecv = new String(sockBuf);
						if (strRecv.contains("401 Unauthorized")) {
							String sNewSend = AipcUtil.createNewSendCMD(sGetStr, strRecv, info.a_ipcUsername,
									info.a_ipcPassword);
							((DataOutputStream) sOS).writeBytes(sNewSend);
							sOS.flush();
							msleep(2);
							authority = true;
						} else if (strRecv.contains("200 OK")) {
							Log.d(TAG, "contains 200 OK!");
							bConnection = true;
							authority = false;
						}

					}

				}
				if (false == bConnection)
					running = false;
			} catch (IOException e) {
				Log.d(TAG, "get connection failed! " + e.toString());
			}
			return bConnection;
		}



		private int readDataFromSocket(DataInputStream dataIpStream, final byte[] buf, int readLen) {
			int readCount = -1;
			AipcUtil.clearBuffer(buf);
			try {
				readCount = dataIpStream.read(buf, 0, readLen);
			} catch (Exception e) {
				Log.d(TAG, "read from socket stream failed, e = " + e.toString());
			}
			return readCount;
		}

		private int readDataFromSocket(InputStream dataIpStream, final byte[] buf, int readLen) {
			int readCount = -1;
			AipcUtil.clearBuffer(buf);
			try {
				readCount = dataIpStream.read(buf, 0, readLen);
			} catch (Exception e) {
				Log.d(TAG, "read from socket stream failed, e = " + e.toString());
			}
			return readCount;
		}

	}

	/**
	 * Holds one video payload: nalSize is the length taken from the header and nalDataLen the
	 * count actually read, and the worker compares the two before using the buffer.
	 */
	class VFrame {
		boolean bufReady;
		int nalSize;
		int nalDataLen;
		byte[] nalBuf;

		public VFrame(int len) {
			nalBuf = new byte[len];
			nalSize = 0;
			nalDataLen = 0;
			bufReady = false;
			for (int i = 0; i < nalBuf.length; i++) {
				nalBuf[i] = 0;
			}
		}

		public void clear() {
			nalSize = 0;
			nalDataLen = 0;
			bufReady = false;
			for (int i = 0; i < nalBuf.length; i++) {
				nalBuf[i] = 0;
			}
		}
	}

	/**
	 * Sleeps the calling thread; an interrupt is logged and not passed on.
	 */
	private void msleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			Log.d(TAG, "thread sleep exception:" + e.toString());
		}
	}

	private void startDecodePlayThread() {
		try {
			if (!playThread.isAlive()) {
				playThread.start();
			}
		} catch (IllegalThreadStateException ex) {
			playThread.resume();
		}
	}

	Thread playThread = new Thread(new Runnable() {
		public void run() {
			lastFlashTime = System.currentTimeMillis();
			while (true) {
				if (Thread.currentThread().isInterrupted() || !running) {
					running = false;
					return;
				}
				try {
					if (!frameReady) {
						msleep(5);
						continue;
					}
					Canvas cv = null;
					try {
						synchronized (aipcView.mVideoBuf) {
							cv = surfaceHolder.lockCanvas();
							aipcView.doDraw(cv);
							surfaceHolder.unlockCanvasAndPost(cv);
							cv = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cv != null) {
							surfaceHolder.unlockCanvasAndPost(cv);
						}
					}
					frameReady = false;
				} catch (Exception e) {
				}
			}
		}
	});
}
