/*
 * A SurfaceView that shows one camera's video, records it, switches its audio and runs a
 * background alert poller. It allocates a pixel buffer and an RGB_565 bitmap sized to the view,
 * and hands itself to an AipcSingleVideoStream, which is built lazily when playback or audio is
 * first used. startPlaying starts the AlertLogAction poller on a new thread and then starts the
 * stream. stopPlayingVideo stops both and drops the stream, so the next start builds a new one.
 * Listeners and camConfig are kept in fields so a stream created later gets the same setup.
 * setAipcConfig should be called before startPlaying.
 */
package aip.camera.single;

import aip.camera.setting.AipcConfig;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.renlator.videodetector.action.AlertLogAction;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.util.TimeUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Date;

public class AipcSingleVideoView extends SurfaceView implements
		SurfaceHolder.Callback {

	// implement Constructor
	public AipcSingleVideoView(Context context) {
		super(context);
		init(context);
	}

	public AipcSingleVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AipcSingleVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// Video stream object
	AipcSingleVideoStream mVideoStream;

	// Attributes
	private static final String TAG = "AipcSingleVideoView";
	/**
	 * init casts this context to Activity to reach its window, so every constructor needs an
	 * Activity context.
	 */
	Context aipcContext;
	AipcConfig.Info camConfig;
	SurfaceHolder surfaceHolder;
	Window mWindow;
	String mFilePath = null;
	private String recordPath;

	/**
	 * 是否开启反警
	 */
	public static boolean alertStopped = true;
	/**
	 * Set true by startPlaying and false by stopPlayingVideo; it does not reflect whether the
	 * stream itself is running.
	 */
	boolean isPlaying = false;
	int w = 0;
	int h = 0;

	// About buffers
	public byte[] mVideoBuf = null;
	/**
	 * Wraps mVideoBuf without copying, so bytes written into mVideoBuf are what doDraw copies into
	 * aipcBitmap.
	 */
	ByteBuffer mByteBuf = null;
	public Bitmap aipcBitmap = null;

	// Listeners
	private OnRecordFinishedListener onRecordFinishedListener;
	private AlertLogAction.OnAlertListener onAlertListener;
	public OnPlayerErrorListener playListener;

	// View handler data definition
	private static final int VIEW_STREAM_RESTART = 513;
	private static final int VIEW_STASK_RESTART = 514;
	private static final int VIEW_DRAW_CANVAS = 515;
	private static final int VIEW_STREAM_MONITOR = 516;

	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	 * creates the view. VIEW_DRAW_CANVAS only logs, and VIEW_STREAM_MONITOR has no case here and
	 * falls to default.
	 */
	private Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VIEW_DRAW_CANVAS:
				Log.d(TAG, "Robin, draw pixel to video canvas!");
				break;

			// The stream is nulled so that startPlaying builds a fresh one with the stored
			// listeners. The 100 ms sleep blocks the handler's thread.
			case VIEW_STREAM_RESTART:
				Log.d(TAG, "Robin, into playing restart message!");
				stopPlayingVideo();
				mVideoStream = null;
				SystemClock.sleep(100);
				startPlaying();
				break;

			// Restarts only the stream task when a stream exists; otherwise it falls back to a
			// full start.
			case VIEW_STASK_RESTART:
				Log.d(TAG, "Robin, into streamTask restart message!");
				if (mVideoStream != null) {
					mVideoStream.restartStreamTask();
				} else {
					startPlaying();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 注册错误监听
	 * 
	 * @param playerErrorListener
	 */
	public void registerPlayErrorListener(
			OnPlayerErrorListener playerErrorListener) {
		// Stored so a stream created later by startPlaying or audioEnable also receives the
		// listener.
		this.playListener = playerErrorListener;
		if (mVideoStream != null) {
			mVideoStream.registerPlayErrorListener(playerErrorListener);
		}
	}

	/**
	 * init function
	 * 
	 * @param context
	 */
	private void init(Context context) {
		aipcContext = context;
		getHolder().addCallback(this);
		setFocusable(true);
		// Keeps the screen on for the whole activity window, not only while this view plays.
		mWindow = ((Activity) aipcContext).getWindow();
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private AlertLogAction action = null;

	private void msleep(int time) {
		try {
			// Any exception, including an interrupt, is logged and swallowed.
			Thread.sleep(time);
		} catch (Exception e) {
			Log.d(TAG, "thread sleep exception:" + e.toString());
		}
	}

	// maybe not used any more
	private void startMonitorAfter30s() {
		Log.d(TAG, "Robin, into monitor, restart all connect.");
		// Removes any pending monitor message so that only one 30-second timer is queued at a
		// time.
		if (viewHandler.hasMessages(VIEW_STREAM_MONITOR)) {
			viewHandler.removeMessages(VIEW_STREAM_MONITOR);
		}

		viewHandler.sendEmptyMessageDelayed(VIEW_STREAM_MONITOR, 30 * 1000);
	}

	/**
	 * 用户修改某些设置后，通知该view更新
	 */
	public void notifySettingChanged() {
		// Restarts the alert poller so it is rebuilt from the current camConfig.
		startAlertLog();
	}

	public void start(Context context) {
		init(context);
	}

	/**
	 * 录像，一般用于用户操作
	 */
	public void startRecordVideo() {
		// The path is the app_dir preference, then record_storage, then a separator, then
		// camConfig's IP info followed directly by a 14-digit yyyyMMddHHmmss stamp and ".h264".
		// camConfig must be set before this call.
		SharedPreferences preferences = aipcContext.getSharedPreferences(
				"main_constant", Context.MODE_PRIVATE);
		String filePath = preferences.getString("app_dir",
				"/sdcard/tflash/EyeInsky")
				+ preferences.getString("record_storage", "/record");
		filePath += File.separator + camConfig.getIpInfo()
				+ TimeUtil.format(new Date(), "yyyyMMddHHmmss") + ".h264";
		startRecordVideo(filePath);
	}

	/**
	 * 录像一般用于定时录像
	 * 
	 * @param filePath
	 */
	public void startRecordVideo(String filePath) {
		// With no stream, nothing is recorded and getPath keeps returning the previous path.
		if (mVideoStream != null) {
			this.recordPath = filePath;
			mVideoStream.startRecordVideo(filePath);
		}
	}
	
	public String getPath(){
		return this.recordPath;
	}

	/**
	 * 停止录像
	 */
	public void stopRecordVideo() {
		if (mVideoStream != null) {
			mVideoStream.stopRecordVideo();
		}
	}

	/**
	 * 注册监听
	 * 
	 * @param onRecordFinishedListener
	 */
	public void setOnRecordFinishedListener(
			OnRecordFinishedListener onRecordFinishedListener) {
		this.onRecordFinishedListener = onRecordFinishedListener;
		if (mVideoStream != null) {
			mVideoStream.setOnRecordFinishedListener(onRecordFinishedListener);
		}
	}

	/**
	 * init video buffer
	 * 
	 * @return
	 */
	public boolean initVideoBuffer() {
		// The size is the view's current layout size, so this runs after layout, from the surface
		// callbacks.
		w = this.getWidth();
		h = this.getHeight();
		Log.d(TAG, "allocate video buffer, w = " + w + "" + h);
		try {
			aipcBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			// Three bytes per pixel is more than the two an RGB_565 bitmap copies per pixel. For
			// example, 640x480 gives 921,600 bytes, while the copy uses 614,400.
			mVideoBuf = new byte[w * h * 3];

			for (int i = 0; i < mVideoBuf.length; i++) {
				mVideoBuf[i] = 0;
			}

			mByteBuf = ByteBuffer.wrap(mVideoBuf);
		} catch (OutOfMemoryError ue) {
			Log.d(TAG, "bitmap out of memory!");
			// On OutOfMemoryError each side is halved, leaving a quarter of the pixels (640x480
			// becomes 320x240). The retry is not guarded.
			w /= 2;
			h /= 2;
			aipcBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			mVideoBuf = new byte[w * h * 3];
			mByteBuf = ByteBuffer.wrap(mVideoBuf);
		}

		return true;
	}

	/**
	 * @param width
	 * @param height
	 * @return
	 */
	public boolean initVideoBuffer(int width, int height) {
		w = width;
		h = height;
		Log.d(TAG, "allocate video buffer, w = " + w + "" + h);
		// Here the buffer is exactly two bytes per pixel, matching RGB_565.
		mVideoBuf = new byte[w * h * 2];
		mByteBuf = ByteBuffer.wrap(mVideoBuf);
		aipcBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		return true;
	}

	/**
	 * destroy video buffer
	 */
	private void destroyVideoBuffer() {
		// The bitmap is kept. A later doDraw then fails inside its try block and only logs the
		// error.
		mByteBuf.clear();
		mByteBuf = null;
		mVideoBuf = null;
	}

	/**
	 * Draw bitmap to surface canvas frame by frame
	 * 
	 * @param canvas
	 */
	protected void doDraw(Canvas canvas) {
		try {
			// copyPixelsFromBuffer advances the buffer position, so each frame rewinds to byte 0
			// first. The bitmap is drawn unscaled at the top-left corner, and any failure skips
			// the frame.
			mByteBuf.rewind();
			aipcBitmap.copyPixelsFromBuffer(mByteBuf);
			canvas.drawBitmap(aipcBitmap, 0, 0, null);

		} catch (Exception io) {
			Log.e("Error", io.getLocalizedMessage() + "");

		}
	}

	/**
	 * 设置cam的配置信息，该方法的调用应在startPlaying方法之前;如果在startPlaying方法之后，则应该重新开启
	 * 
	 * @param camConfig
	 */
	public void setAipcConfig(AipcConfig.Info camConfig) {
		this.camConfig = camConfig;
	}

	/**
	 * 给当前的view设置反警追踪对象
	 * 
	 * @param action
	 */
	public void setAlertLogAction(AlertLogAction action) {
		this.action = action;
	}

	/**
	 * 开启反警操作，这个方法在startPlaying方法之前调用
	 */
	public void startAlertLog() {
		// alertStopped is static, so this flag is shared by every instance of the view.
		alertStopped = false;
		// Each start stops the previous poller and runs a new one, which has its own stop flag.
		if (action != null) {
			action.stop();
		}
		// The poller gets the camConfig and listener current at this moment; a later change needs
		// another call to apply.
		action = new AlertLogAction(camConfig);
		action.setOnAlertListener(onAlertListener);
		action.setInfo(camConfig);
		new Thread(action).start();
	}

	public void setOnAlertListener(AlertLogAction.OnAlertListener onAlertListener) {
		this.onAlertListener = onAlertListener;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * 开始播放
	 */
	public void startPlaying() {
		// The alert poller is started before the stream, on every call.
		isPlaying = true;
		// 开始反警
		startAlertLog();
		// An existing stream is reused; only its info is refreshed and playback restarted.
		if (mVideoStream == null) {
			mVideoStream = new AipcSingleVideoStream(this);
			mVideoStream.setOnRecordFinishedListener(onRecordFinishedListener);
			mVideoStream.registerPlayErrorListener(playListener);
		}
		mVideoStream.setInfo(camConfig);
		mVideoStream.startplaying();
		if (camConfig != null) {
			// When the config's audio flag is set, audioEnable(false) sets the stream's play flag
			// to 0.
			if (camConfig.a_ipcAudioWorking) {
				audioEnable(false);
			}
		}
	}

	public void playUrl(String url) {
		// Only logs; the url is not used.
		Log.d(TAG, "into play url method!!!!");
	}

	/**
	 * 播放和反警停止
	 */
	public void stopPlayingVideo() {
		// The order is: drop any pending monitor timer, clear the flags, stop the poller, set the
		// play flag to 0, stop the stream.
		if (viewHandler.hasMessages(AipcSingleVideoView.VIEW_STREAM_MONITOR)) {
			viewHandler.removeMessages(AipcSingleVideoView.VIEW_STREAM_MONITOR);
		}
		isPlaying = false;
		alertStopped = true;
		if (action != null) {
			action.stop();
		}
		if (mVideoStream != null) {
			mVideoStream.flagPlay(0);
			mVideoStream.stop();
		}
		// The stream is nulled even when it was already null, so the next start or audioEnable
		// creates a new stream.
		mVideoStream = null;
	}

	/**
	 * 音频开启
	 * 
	 * @param audio
	 */
	public void audioEnable(boolean audio) {
		if (mVideoStream == null) {
			// Can create a stream without starting playback; the stream gets camConfig and both
			// listeners, as startPlaying would give it.
			mVideoStream = new AipcSingleVideoStream(this);
			mVideoStream.setOnRecordFinishedListener(onRecordFinishedListener);
			mVideoStream.setInfo(camConfig);
			mVideoStream.registerPlayErrorListener(playListener);
		}
		// true maps to flagPlay(1) and false to flagPlay(0).
		if (audio) {
			mVideoStream.flagPlay(1);
		} else {
			mVideoStream.flagPlay(0);
		}
	}

	/**
	 * 当View被创建时执行的方法
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "");
		// Buffers are sized before the native codec library is loaded. The runtime ignores
		// repeated loads of the same library.
		initVideoBuffer();
		System.loadLibrary("h264codec");
	}

	/**
	 * 屏幕发生变化时执行的方法，sfv发生大小变化时，则执行该方法，同时videoBuffer重新分配
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder,
	 *      int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "");
		// Uses getWidth and getHeight rather than the width and height passed in, and replaces
		// both arrays and the bitmap.
		initVideoBuffer();
	}

	/**
	 * 当View被销毁时执行的方法，同时videoBuffer被销毁
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "");
		// Playback is stopped before the buffers are freed.
		stopPlayingVideo();
		destroyVideoBuffer();
	}

	/**
	 * 录像结束时回调监听
	 * 
	 */
	public interface OnRecordFinishedListener {
		/**
		 * <pre>
		 * 录像完成监听事件
		 * @param path
		 * @param camConfig
		 *            配置文件
		 * </pre>
		 */
		public void onFinished(String path, AipcConfig.Info camConfig);
	}

	/**
	 * 播放错误监听器
	 * 
	 */
	public interface OnPlayerErrorListener {
		/**
		 * <pre>
		 * 如果超时的话，这个设备可能存在问题，一般不建议播放
		 * @param player
		 * </pre>
		 */
		public void onTimeOut(CameraDevice player);

		/**
		 * <pre>
		 * 用户信息有误时回调，用户密码错误或者用户名不存在
		 * @param player
		 * </pre>
		 */
		public void onUserError(CameraDevice player);
	}
}
