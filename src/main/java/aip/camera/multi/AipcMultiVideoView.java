/*
 * A SurfaceView that shows up to four camera streams at once, each drawn at the screen spot of its
 * cell in an AipcMultiVideoLayout. surfaceCreated loads the codec library and builds the layout,
 * then posts run() 500 ms later. run() builds one SCamera per camera, connects the streams, starts
 * the play loop and starts one alert thread per configured camera. The play loop redraws every
 * camera's bitmap when any camera's frameReady flag is set. stopVideo clears running, which ends
 * the loop, and stops the alerts and streams; notifyDataChanged tears everything down and restarts
 * it.
 */
package aip.camera.multi;

import aip.camera.setting.AipcConfig;
import aip.camera.setting.AipcConfig.Info;
import aip.camera.single.AipcSingleVideoView;
import aip.camera.util.AipcUtil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.renlator.videodetector.action.AlertLogAction;
import com.renlator.videodetector.action.CameraControl;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.database.ParamsDao;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.util.TimeUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class AipcMultiVideoView extends SurfaceView implements Runnable, SurfaceHolder.Callback {

	/**
	 * Capacity of each SCamera's NAL byte buffer, passed as bufLen in initCamList.
	 */
	static final int NAL_BUF_LEN = 81960;
	static final int SOCK_BUF_LEN = 4096;
	private ArrayList<Info> infoList;
	
	/**
	 * Upper bound on cameras shown at once; initCamList takes the smaller of this and the
	 * configured camera count.
	 */
	private final static int CAMERA_MAX = 4;

	private static final String TAG = "AipcMultiVideoView";

	private Handler handler;
	
	/**
	 * Per-camera state: the NAL input buffer, the raw frame buffer, the bitmap drawn for it and
	 * its place on the surface. frameReady is read by the play loop and cleared by doDraw once the
	 * frame has been drawn. The stream object receives this SCamera in its constructor.
	 */
	public static class SCamera {
		AipcConfig.Info camInfo;
		String recordPath;
		int frameWidth;
		int frameHeight;
		int maxBufLen;
		int xPos;
		int yPos;
		byte[] nalBuf;
		ByteBuffer nalBBuf;
		byte[] frameBuf;
		ByteBuffer frameBBuf;
		int nalDataLen;
		int nalSize;
		boolean frameReady;
		Bitmap frameBitmap = null;
		Bitmap empty = null;

		AipcMultiVideoStream videoStream = null;
		public Context context;
		Handler handler;
		
		public Bitmap getEmptyBitmap() {
			return empty;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Size and place come from the anchor cell. Position is the anchor's screen location minus
		 * the layout origin stored by initCamsLayout, so that method must run first: an anchor at
		 * (300,500) on a view at (0,200) gives xPos 300, yPos 300. A 320x240 cell gets a
		 * 230400-byte frameBuf, while an RGB_565 bitmap takes 2 bytes per pixel.
		 */
		public SCamera(final AipcConfig.Info info, View anchor, int bufLen) {
			super();

			camInfo = info;
			frameWidth = anchor.getWidth();
			frameHeight = anchor.getHeight();
			maxBufLen = bufLen;

			int[] anchorpos = new int[2];
			anchor.getLocationOnScreen(anchorpos);
			xPos = anchorpos[0] - xPosLayout;
			yPos = anchorpos[1] - yPosLayout;

			nalBuf = new byte[bufLen];
			nalBBuf = ByteBuffer.wrap(nalBuf);
			frameBuf = new byte[frameWidth * frameHeight * 3];
			frameBBuf = ByteBuffer.wrap(frameBuf);
			nalBBuf.clear();
			frameBBuf.clear();
			// Both counters start at -1 before any data has arrived.
			nalDataLen = -1;
			nalSize = -1;
			frameReady = false;
			frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
			empty = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);

		}

		/**
		 * Uses the static getRecordPath(Info), which builds a fresh timestamped path; unlike
		 * startRecordVideo(SCamera, String) it leaves recordPath unchanged.
		 */
		public void startRecordVideo() {
			if (videoStream != null) {
				videoStream.startRecordVideo(getRecordPath(camInfo));
			}
		}

		public void stopRecordVideo() {
			if (videoStream != null) {
				videoStream.stopRecordVideo();
			}
		}

		/**
		 * Each call makes a new stream object, registers the record listener on it and passes
		 * threadId, which startCamsStream sets to index + 1.
		 */
		public void connect(int threadId) {
			videoStream = new AipcMultiVideoStream(this);
			videoStream.setOnRecordFinishedListener(onRecordFinishedListener);
			videoStream.connect(threadId);
		}

		public void stopPlay() {
			if (videoStream != null) {
				videoStream.stopStream();
			}
		}

		/**
		 * Rewinding matters because copyPixelsFromBuffer reads from the buffer's current position
		 * and advances it, so a second copy would otherwise start at the end.
		 */
		public Bitmap updateFrame() {
			frameBBuf.rewind();
			frameBitmap.copyPixelsFromBuffer(frameBBuf);
			return frameBitmap;

		}

		/**
		 * The Toast is built on the UI thread of the static mContext, which must be an Activity
		 * for the cast to work.
		 */
		public void showToast(final String content) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * Completed recordings are passed to recordFinish with this camera's handler, which
		 * initCamList copies from the view.
		 */
		private AipcSingleVideoView.OnRecordFinishedListener onRecordFinishedListener = new AipcSingleVideoView.OnRecordFinishedListener() {
			
			@Override
			public void onFinished(String path, Info info) {
				recordFinish(handler, info, path);
			}
		};

	}

	/**
	 * Keeps the array that stopCamsStream has just stopped after camList is cleared.
	 */
	private SCamera[] oldCamList;
	SCamera[] camList = null;

	SurfaceHolder surfaceHolder;
	Handler viewHandler = null;
	/**
	 * Static, so SCamera and the static helpers can use it; each init overwrites it with the
	 * latest context.
	 */
	static Context mContext;
	String mFilePath = null;
	AipcMultiVideoLayout mCamsLayout;

	/**
	 * Screen origin of this view, set in initCamsLayout and subtracted from each cell's screen
	 * position.
	 */
	static int xPosLayout;
	static int yPosLayout;
	public static boolean stopped = false;

	public AipcMultiVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AipcMultiVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AipcMultiVideoView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The context is cast to Activity to keep the screen on. viewHandler is bound to the calling
	 * thread and later delays run() by 500 ms.
	 */
	private void init(Context context) {
		mContext = context;
		getHolder().addCallback(this);

		setFocusable(true);

		// Keep screen on always.
		Window w = ((Activity) mContext).getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		viewHandler = new Handler();
	}

	public void start(Context context) {
		init(context);
	}

	/**
	 * Path is app_dir plus record_storage, then a separator, the camera's IP info and a
	 * yyyyMMddHHmmss stamp with ".h264". No separator sits between the IP part and the stamp.
	 */
	public void startRecordVideo(SCamera cam) {
		SharedPreferences mSPRead = mContext.getSharedPreferences("main_constant", Activity.MODE_PRIVATE);
		String path = mSPRead.getString("app_dir", "/sdcard/tflash/EyeInsky") +
				mSPRead.getString("record_storage", "/record");
		path += File.separator + cam.camInfo.getIpInfo() + TimeUtil.format(new Date(), "yyyyMMddHHmmss") + ".h264";
		startRecordVideo(cam, path);
	}
	/**
	 * Does nothing when the camera has no stream yet; otherwise it stores the path so
	 * getRecordPath(SCamera) can return it.
	 */
	public void startRecordVideo(SCamera cam, String path) {
		if (cam.videoStream != null) {
			cam.recordPath = path;
			cam.videoStream.startRecordVideo(path);
		}
	}

	public String getRecordPath(SCamera cam) {
		return cam.recordPath;
	}

	/**
	 * The running check keeps repeated calls from starting the cameras twice. With no layout,
	 * running is set but no camera is started.
	 */
	public void play() {
		Log.d(TAG, "Dana, into play function to start threads");
		if (!running) {
			running = true;

			if (mCamsLayout != null) {
				initCamList();
				startCamsStream();
				startPlayThread();
			}
		}


	}

	/**
	 * A vise0_2 that is null, empty or the text "null" triggers a settings download, and the same
	 * test is then repeated. The result is 2 if the value is still missing and 3 once it is
	 * present.
	 */
	public int detectMethod(AipcConfig.Info info) {
		if (info.vise0_2 == null || info.vise0_2.equals("") || info.vise0_2.equalsIgnoreCase("null")) {
			DownLoadDeviceFromDDNS ddns = new DownLoadDeviceFromDDNS(mContext);
			ddns.getDeviceSetting(info);
		}

		if (info.vise0_2 == null || info.vise0_2.equals("") || info.vise0_2.equalsIgnoreCase("null")) {
			return 2;
		} else {
			return 3;
		}
	}
	/**
	 * Uses the same test as detectMethod but without the download, then pushes the chosen method
	 * (2 or 3) through CameraControl.
	 */
	public void writeSetting(AipcConfig.Info info) {
		CameraControl control = new CameraControl(info.device);
		int method = 2;
		if (!(info.vise0_2 == null || info.vise0_2.equals("") || info.vise0_2.equalsIgnoreCase("null"))) {
			method = 3;
		}
		control.updateSetting(mContext, method, true);
	}

	public void setDevicesList(ArrayList<Info> devicesList) {
		AipcConfig.CamList = devicesList;
	}

	public void post() {
		if (mCamsLayout != null) {
			mCamsLayout.layout.postInvalidate();
		}
	}

	/**
	 * Runs under the holder lock from the play loop. A camera with a new frame has its buffer
	 * copied into the bitmap, then its flag is cleared after a 5 ms pause. Any other camera has
	 * its last bitmap drawn again, so the whole surface is repainted on every lock.
	 */
	protected void doDraw(Canvas canvas) {
		for (int i = 0; i < camList.length; i++) {
			if (camList[i].frameReady) {
				canvas.drawBitmap(camList[i].updateFrame(), camList[i].xPos,
						camList[i].yPos, null);
				sleepms(5);
				camList[i].frameReady = false;
			} else {
				canvas.drawBitmap(camList[i].frameBitmap, camList[i].xPos,
						camList[i].yPos, null);
			}
		}

	}

	/**
	 * Runs the playThread runnable on a new Thread when playThread reports it is not alive. The
	 * loop inside stops on its own once running is false.
	 */
	private void startPlayThread() {
		try {
			if(!playThread.isAlive()){
				new Thread(playThread).start();
			}
		} catch (IllegalThreadStateException e) {
			playThread.resume();
		} 
	}

	/**
	 * sleep several milliseconds
	 * 
	 * @param time milliseconds to sleep
	 */
	private void sleepms(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			Log.d(TAG, "thread sleep exception:" + e.toString());
		}
	}

	/**
	 * Cameras copy the handler only in initCamList, so a handler set later reaches existing
	 * cameras only after they are rebuilt.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
		if (mCamsLayout != null) {
			mCamsLayout.setHandler(handler);
		}
	}
	
	private void initCamsLayout() {
		if (mCamsLayout == null) {
			Log.d(TAG, "init cams layout!");
			mCamsLayout = new AipcMultiVideoLayout(mContext, this);
		}

		mCamsLayout.setHandler(handler);
		int[] anchorpos = new int[2];
		getLocationOnScreen(anchorpos);
		xPosLayout = anchorpos[0];
		yPosLayout = anchorpos[1];
	}

	public void removeCamsLayout() {
		if (mCamsLayout != null) {
			mCamsLayout.removeLayout();
			mCamsLayout = null;
		}
	}

	/**
	 * passRun lets a single call be skipped: run() and surfaceDestroyed set it, so the next call
	 * only clears it. Otherwise it runs a full restart: stop, restart alerts, wait 100 ms, reset
	 * the layout size, then play(), which can proceed because stopVideo has cleared running.
	 */
	public void notifyDataChanged() {
		stopped = false;

		if (!passRun) {
			stopVideo();
			stopRecordVideo();
			startAlert();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mCamsLayout != null) {
				mCamsLayout.resetSize();
				play();
			}
		}else{
			passRun = false;
		}

	}

	/**
	 * The recordVideo flag makes start and stop act only on a real change of state.
	 */
	public void stopRecordVideo() {
		if (recordVideo) {
			recordVideo = false;
			if (camList != null) {
				for (int i = 0; i < camList.length; i++) {
					camList[i].stopRecordVideo();
				}
			}
		}
	}

	private boolean recordVideo = false;

	/**
	 * Loops over the smaller of the configured count and the built cameras, since camList holds at
	 * most CAMERA_MAX entries.
	 */
	public void startRecordVideo() {
		if (!recordVideo && camList != null) {
			recordVideo = true;
			int size = Math.min(AipcConfig.getCamCount(), camList.length);
			for (int i = 0; i < size; i++) {
				camList[i].startRecordVideo();
			}
		}
	}
	/**
	 * Sends message 5 with the camera Info as obj and the file path under "path".
	 */
	public static synchronized void recordFinish(Handler handler, Info info, String path) {
		Message msg = new Message();
		msg.obj = info;
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		msg.setData(bundle);
		msg.what = 5;
		handler.sendMessage(msg);
	}

	public static synchronized String getRecordPath(Info info) {
		SharedPreferences mSPRead = mContext.getSharedPreferences("main_constant", Activity.MODE_PRIVATE);
		String path = mSPRead.getString("app_dir", "/sdcard/tflash/EyeInsky") +
				mSPRead.getString("record_storage", "/record");
		path += File.separator + info.getIpInfo();
		path += TimeUtil.format(new Date(), "yyyyMMddHHmmss") + ".h264";
		return path;
	}
	
	private ArrayList<AlertLogAction> alertActionList = new ArrayList<AlertLogAction>();

	/**
	 * Reports an alert as message 4, with the camera Info as obj and "time" and "type" in the
	 * data; nothing is sent while no handler is set.
	 */
	private AlertLogAction.OnAlertListener alertListener = new AlertLogAction.OnAlertListener() {
		
		@Override
		public void onAlert(Info info, String time, String alertType) {
			if (handler != null) {
				Message msg = new Message();
				Bundle bundler = new Bundle();
				bundler.putString("time", time);
				bundler.putString("type", alertType);
				msg.setData(bundler);
				msg.obj = info;
				msg.what = 4;
				AipcMultiVideoView.this.handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Old actions are stopped and dropped first. One action is then started on its own thread for
	 * every configured camera, with no CAMERA_MAX cap. A device with no stored parameters gets
	 * connectMethod 1 before its thread starts.
	 */
	public void startAlert() {
		if (alertActionList != null) {
			int size = alertActionList.size();
			for (int i = 0; i < size; i++) {
				alertActionList.get(i).stop();
			}
			alertActionList.clear();
		} else {
			alertActionList = new ArrayList<AlertLogAction>();
		}
		int size = AipcConfig.getCamCount();
		ParamsDao dao = new ParamsDao(mContext);
		for (int i = 0; i < size; i++) {
			AlertLogAction action = new AlertLogAction(AipcConfig.getCamInfo(i));
			// no stored parameters for this device: use connect method 1
			if (dao.queryDeviceParam(AipcConfig.getCamInfo(i).device) == null) {
				DetectorParams params = new DetectorParams();
				params.connectMethod = 1;
				AipcConfig.getCamInfo(i).device.setSetting(params);
			}
			action.setOnAlertListener(alertListener);
			alertActionList.add(action);
			new Thread(action).start();
		}
	}

	public void stopAlert() {
		if (alertActionList != null) {
			int size = alertActionList.size();
			for (int i = 0; i < size; i++) {
				alertActionList.get(i).stop();
			}
			alertActionList.clear();
		}
	}

	/**
	 * With six configured cameras, count becomes 4. The array is allocated only when camList is
	 * null, which stopCamsStream ensures before each restart.
	 */
	private void initCamList() {
		int count;
		if (AipcConfig.getCamCount() < CAMERA_MAX) {
			count = AipcConfig.getCamCount();
		} else {
			count = CAMERA_MAX;
		}
		if (camList == null) {
			camList = new SCamera[count];
		}
		for (int i = 0; i < count; i++) {
			camList[i] = new SCamera(AipcConfig.getCamInfo(i), 
								mCamsLayout.getCamVideoView(i),
								NAL_BUF_LEN);
			camList[i].setHandler(handler);
			camList[i].setContext(mContext);
			mCamsLayout.getCamNameView(i).setText(
					AipcConfig.getCamInfo(i).a_ipcIpStr);
		}
	}

	private void removeCamList() {
		if (camList != null) {
			camList = null;
		}
	}

	/**
	 * j counts network checks that failed for the current camera and resets after a success. An
	 * unreachable camera is checked four times with three 100 ms pauses between them, then marked
	 * "Connect failed!" and skipped.
	 */
	private void startCamsStream() {
		int j = 0;
		int i = 0;
		while (i < camList.length) {
			if (AipcUtil.isNetworkAvailable(mContext, camList[i].camInfo)) {
				camList[i].connect(i + 1);
				mCamsLayout.getCamVideoView(i).setText(
						"");
				i++;
				j = 0;
			} else {
				if (j < 3) {
					// cann't connect to cams, retry the same camera
					mCamsLayout.getCamVideoView(i).setText("network is unavailable!");
					Log.d(TAG, "network is not available, try again, i = " + i + " , j="+ j);
					sleepms(100);
					j++;
				}else{
					Log.d(TAG, "can not connect to server!");
					mCamsLayout.getCamVideoView(i).setText("Connect failed!");
					i++;
				}
			}
		}
	}

	/**
	 * Clearing camList after stopping each stream makes the play loop's next snapshot see null.
	 */
	private void stopCamsStream() {
		if (camList != null) {
			for (int i = 0; i < camList.length; i++) {
				camList[i].stopPlay();
			}
			oldCamList = camList;
			camList = null;
		}
	}

	/**
	 * Redraws at most every 100 ms, polling every 20 ms in between. camList is copied to a local
	 * array first, so a concurrent reset to null ends the scan cleanly. The canvas is drawn only
	 * when some camera has a new frame and is posted only if the lock succeeded.
	 */
	Thread playThread = new Thread(new Runnable() {
		long lastTime = 0;

		@Override
		public void run() {
			// play thread to display videos
			Log.d(TAG, "start playThread!! Dana");
			boolean updateCanvas = false;
			for (;;) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				if (running) {
					long curTime = System.currentTimeMillis();
					if (curTime - lastTime < 100) {
						sleepms(20);
						continue;
					}
					lastTime = curTime;
					SCamera[] cams = camList;
					for (int i = 0; cams != null && i < cams.length; i++) {
						if (cams[i].frameReady) {
							updateCanvas = true;
						}
					}

					if (updateCanvas) {
						Canvas canvas = null;
						try {
							canvas = surfaceHolder.lockCanvas();
							synchronized (surfaceHolder) {
								doDraw(canvas);
								updateCanvas = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (canvas != null) {
								surfaceHolder.unlockCanvasAndPost(canvas);
								updateCanvas = false;
							}
						}
					}
				} else {
					Thread.currentThread().interrupt();
					Log.d(TAG, "play and decode thread stoped!");
					break;
				}
			}
		}
	});

	/**
	 * Setting passRun before notifyDataChanged makes that call only clear the flag, so the cameras
	 * started here are not restarted at once.
	 */
	@Override
	public void run() {
		Log.d(TAG, "Dana, into surface delay run to start threads");
		running = true;
		initCamList();
		startCamsStream();
		startPlayThread();
		
		passRun = true;
		startAlert();
		notifyDataChanged();
	}

	boolean running = false;
	int vv_width = 0;
	int vv_height = 0;

	private boolean passRun = false;
	/**
	 * running is cleared first, so the play loop leaves at its next pass.
	 */
	public void stopVideo() {
		running = false;
		stopAlert();
		stopCamsStream();
		try {
			playThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * surface changed event
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "Aipc view Surface changed!Dana");
	}

	/**
	 * surface created event
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Called on every surface creation; the JVM ignores later loads of a library it has
		// already loaded.
		System.loadLibrary("h264codec");

		Log.d(TAG, "Aipc view Surface created!Dana");
		surfaceHolder = holder;


		initCamsLayout();
		viewHandler.postDelayed(this, 500);
	}

	/**
	 * when the surface goes away, stop the play thread, the streams and the recording
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// passRun is set so the next notifyDataChanged does not restart playback on a surface that
		// is gone.
		Log.d(TAG, "Aipc view Surface destroyed!Dana");
		stopped = true;
		passRun = true;
		stopVideo();
		stopRecordVideo();
		removeCamList();
	}

}
