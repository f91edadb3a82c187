/*
 * Shows a live stream from one network camera full-screen and lets the user pan, tilt and zoom it
 * with buttons, flings and pinches, record video, take snapshots, switch camera audio and talk
 * back. The device comes from the launching intent and its detector parameters from ParamsDao;
 * init then wires the video view's alert, record-finished and play-error listeners and starts
 * playback. Each alert reported by the view is logged and, depending on the parameters, sounds an
 * alarm and starts a timed alert recording that later alerts extend. User and alert recordings
 * share currentRecordPath and the record button. One Handler receives CameraControl replies and
 * schedules both the delayed stop of alert recordings and the hiding of the toolbars. The
 * lifecycle methods silence the alarm and end recordings, and playback restarts on resume and on
 * return from the settings screen.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;
import aip.camera.setting.AipcConfig;
import aip.camera.single.AipcSingleVideoView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AlertLogAction;
import com.renlator.videodetector.action.CameraControl;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ScreenPrinter;
import com.renlator.videodetector.action.VolumnRecord;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.LogDao;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.database.ParamsDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.info.LogInfo;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.util.TimeUtil;
import com.renlator.videodetector.wiget.InputView;

import java.io.File;
import java.util.Date;

public class SimpleVideoDetectorActivity extends BaseActivity implements View.OnClickListener{
	static{
		// Runs once when the class is initialised, so the native h264codec library is loaded
		// before any instance of the activity is created.
		System.loadLibrary("h264codec");
	}
	public static boolean cameraIsRunning = false;
	public static final String INTENT_DEVICE = "device";

	private final int HIDE_TOOLS = 3 * 1000;
	private final float MIN_S = 0.0001f;
	private String uri = "/mnt/sdcard/video/handoujuchang.3gp";

	/**监听数据*/
	private DetectorParams param;

	private CameraControl controller;

	private Bitmap savePic;

	private VolumnRecord record;
	/**选择的设备*/
	private CameraDevice device;

	/**对话框*/
	private AlertDialog dialog;

	private View recordView;

	/**录音*/
	private AipcRecord audioRecord;
	/**判断开始与停止*/
	private boolean recording = false;
	/**用户是否在录像*/
	private boolean userRecordingVideo = false;
	/**告警录像是否在录像*/
	private boolean alertRecordingVideo = false;
	private final int MIN_V = 200;
	private final int MIN_D = 90;
	private float oldDist;
	private float newDist;
	private String volumnPath = "/mnt/sdcard/com.renlator.videodetector/volumnrecord";
	/**截屏名称*/
	private String fileName;

	private String recordPath = null;
	private String camperaPath;

	private final int HANDLER_WHAT_INIT = -1;
	/**
	 * Message code passed to every CameraControl call; handleMessage has a case only for
	 * HANDLER_WHAT_INIT, so messages with this code match no case.
	 */
	private final int HANDLER_WHAT_CONTROL_OK = 101;

	/**
	 * Step for pan and tilt whose sign picks the direction: topView sends +30 and bottomView sends
	 * -30.
	 */
	private final int rotation = 30;
	/**
	 * Zoom step: +20 from the focus button or a widening pinch, -20 from a narrowing pinch.
	 */
	private final int focus = 20;
	/**
	 * Request code for DeviceDetailActivity, matched again in onActivityResult.
	 */
	private final int DETAIL = 2;

	private AipcSingleVideoView cameraView;

	private InputView userInput,pwdInput;

	/**
	 * Toolbars shown and hidden together: index 0 is the control layout, 1 the title bar, 2 the
	 * bottom bar. init fills all three before showHideTools touches them.
	 */
	private View[] hideLayout = new View[3];
	/**
	 * Set by showHideTools while the toolbars are visible and a hide is pending; hideTool hides
	 * them only while this is true.
	 */
	private boolean hideControl;
	private AipcConfig.Info mInfo;

	private TextView titleText;
	private GestureDetector mGesture;

	private boolean canDelete = true;

	private MediaPlayer mPlayer;

	/**返回按钮事件*/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**设置布局*/
	@Override
	protected void  onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		mGesture = new GestureDetector(mGestureListener);
		// canDelete is only forwarded to the settings screen.
		device = getIntent().getParcelableExtra(INTENT_DEVICE);
		canDelete = getIntent().getBooleanExtra("canDelete", true);

		// Without a device extra, a default device with built-in connection details is created, so
		// the rest of the screen always has a device.
		if(device == null){
			device = new CameraDevice();
			device.setIp("203.0.113.227");
			device.setPort(3174);
			device.setUserId("admin");
			device.setPwd("admin");

		}else {
			param = device.getSetting();
		}

		// Stored parameters replace any taken from device.getSetting() above. When none are
		// stored, defaults with connectMethod 1 are attached to the device, so param is non-null
		// from here on.
		ParamsDao paramsDao = new ParamsDao(this);
		param = paramsDao.queryDeviceParam(device);
		if(param == null){
			param = new DetectorParams();
			param.connectMethod = 1;
			device.setSetting(param);
		}

		// The layout must be set before init looks up its views.
		setContentView(R.layout.simple_detect);

		recordView = findViewById(R.id.record);
		init();
	}

	private boolean isSdEnable(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Path of the clip being written, shared by user and alert recordings: recordPath followed
	 * directly by a yyyyMMddHHmmss stamp and ".h264".
	 */
	private String currentRecordPath = null;
	/**
	 * 如果在录像就延长时间，如果没在录像就启动录像
	 */
	public void startAlertRecording(){
		// While a clip is already running, the pending stop is cancelled and reposted below. With
		// moving_alert_video_time 10, an alert 4 s after the first moves the stop from 10 s to 14
		// s.
		if(alertRecordingVideo){
			handler.removeCallbacks(stopAlertRecording);
		}else {
			alertRecordingVideo = true;
			currentRecordPath = recordPath + TimeUtil.format(new Date(), "yyyyMMddHHmmss") + ".h264";
			// runOnUiThread runs the selection at once on the UI thread and posts it from any
			// other thread.
			if(recordView != null)
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						recordView.setSelected(true);	
					}
				});
			cameraView.startRecordVideo(currentRecordPath);
		}
		handler.postDelayed(stopAlertRecording, param.moving_alert_video_time * 1000);
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity. Runnables
	 * posted by postDelayed run there.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLER_WHAT_INIT:
				break;

			}
		}
	};
	/**是否在告警*/
	private boolean alertFinish = true;
	/**设备是否消失(
	 * 1.界面Pause()
	 * 2.界面destory)*/
	private boolean disappear = false;

	/**
	 * synchronized, so two alerts cannot both create a player. A new player is created only when
	 * none exists, so alerts during playback do not restart the sound. alertFinish goes false
	 * first so close knows there is something to release.
	 */
	private synchronized void alert(){
		alertFinish = false;
		if(mPlayer == null){
			mPlayer = MediaPlayer.create(this, R.raw.alarm);
			try {
				mPlayer.start();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						close();
					}
				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only after alert has set alertFinish false. It stops and releases the player and clears
	 * it, so the next alert creates a fresh one. It is called on sound completion and from
	 * onPause.
	 */
	public void close(){
		if(!alertFinish){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			alertFinish = true;
		}	
	}


	/**
	 * Run by the handler when the alert time expires, or directly from onDestroy. It stops the
	 * view's recording, deselects the record button and clears the flag, so the next alert opens a
	 * new file.
	 */
	public Runnable stopAlertRecording = new Runnable() {

		@Override
		public void run() {
			cameraView.stopRecordVideo();
			if(recordView != null){
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						recordView.setSelected(false);	
					}
				});
			}
			alertRecordingVideo = false;
		}
	};
	/**
	 * Read from the auto_hide_tools preference. While false, showHideTools does nothing and the
	 * toolbars keep their layout visibility.
	 */
	private boolean needTools = false;
	private Runnable hideTool = new Runnable() {

		@Override
		public void run() {
			if(hideControl){
				int length = hideLayout.length;
				for (int i = 0; i < length; i++) {
					hideLayout[i].setVisibility(View.GONE);
				}
				hideControl = false;
			}
		}
	};
	private void init(){
		record = new VolumnRecord(volumnPath);
		cameraView = (AipcSingleVideoView) findViewById(R.id.camera_view);
		// Listeners are registered before startPlaying, so no error or alert event from the stream
		// goes unhandled.
		cameraView.setOnRecordFinishedListener(onRecordFinishedListener);
		cameraView.registerPlayErrorListener(playErrorListener);
		cameraView.setOnAlertListener(new AlertLogAction.OnAlertListener() {

			@Override
			public void onAlert(AipcConfig.Info info, String time, String eventKey) {
// While the view's static alertStopped flag is set, alerts are dropped entirely: no log, sound or
// recording.
if(!AipcSingleVideoView.alertStopped){
				LogDao logDao = new LogDao(SimpleVideoDetectorActivity.this);
				LogInfo log = new LogInfo();
				log.device = device;
				log.eventTime = time;
				if(param.isMovingAlert()){
					alert();
				}
				if(param.isMovingVideo()){
					// A running user recording is ended through recordVideo's toggle first. The
					// alert clip then starts a new file under the shared path and button.
					if(userRecordingVideo){
						recordVideo(recordView);
					}
					startAlertRecording();
				}
				// Only the keys VIMV and ALMI are mapped; any other non-null key leaves log.event
				// unset.
				if(eventKey == null){
					log.event = "";
				}else if(eventKey.trim().equalsIgnoreCase("VIMV")){	//移动
					log.event = getString(R.string.move_detect);
				}else if(eventKey.trim().equalsIgnoreCase("ALMI")){	//输入
					log.event = getString(R.string.input_detect);
				}
				logDao.addLog(log);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String message = getString(R.string.alarm) + device.getName() + "," + time + "," + log.event;
						LayoutInit.toast(SimpleVideoDetectorActivity.this, message);
					}
				});
			}
			}
		});
		// mInfo is shared by the video view, talk-back and the credentials dialog, and is rebuilt
		// after the settings screen returns changes.
		mInfo = AipcConfig.fromDevice(device);
		cameraView.setAipcConfig(mInfo);
		audioRecord = new AipcRecord(mInfo);
		cameraView.startPlaying();
		cameraView.setOnTouchListener(onTouchListener);


		View temp = findViewById(R.id.controlLayout);
		hideLayout[0] = temp;

		//设置标题
		temp = findViewById(R.id.titleLayout);
		titleText = (TextView) temp.findViewById(R.id.titleText);
		titleText.setText("" + device.getTitle());
		hideLayout[1] = temp;

		temp = findViewById(R.id.bottomLayout);
		hideLayout[2] = temp;

		SharedPreferences sp = getSharedPreferences("main_constant", MODE_PRIVATE);
		// With no preferences stored the defaults apply. recordPath gains a per-device folder
		// below, while camperaPath stays app_dir plus picture_storage.
		recordPath = sp.getString("app_dir", "/sdcard/tflash/EyeInsky")
				+ sp.getString("record_storage", "/record");
		camperaPath = sp.getString("app_dir", "/sdcard/tflash/EyeInsky")
				+ sp.getString("picture_storage", "/campera");

		controller = new CameraControl(device);
		recordPath = recordPath + File.separator + device.getIpInfo();

		// Landscape unless horizontal_when_detect is stored as false.
		setRequestedOrientation(sp.getBoolean("horizontal_when_detect", true) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		needTools = sp.getBoolean("auto_hide_tools", false);
		// Both branches call showHideTools, which itself checks needTools.
		if(needTools){
			showHideTools();
		}else {
			showHideTools();
		}
	}


	@Override
	protected void onResume() {
		// Clearing disappear lets the error listeners show their UI again. Playback restarts when
		// it was stopped, for example by opening settings.
		disappear = false;
		cameraView.notifySettingChanged();
		if(!cameraView.isPlaying()){
			cameraView.setAipcConfig(mInfo);
			cameraView.startPlaying();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops talk-back, silences the alarm and ends a user recording with no button to update;
		// an alert clip still ends through its scheduled stop.
		AipcRecord.stop();
		disappear = true;
		close();
		if(userRecordingVideo){
			recordVideo(null);
		}

		super.onPause();
	}


	@Override
	protected void onDestroy() {
		try {
			disappear = true;
			cameraView.stopPlayingVideo();
			// A user recording ends through recordVideo, an alert clip through its pending stop.
			// The try block makes sure super.onDestroy is still reached.
			if(userRecordingVideo)
				recordVideo(null);
			else if(alertRecordingVideo){
				// Removed before running, so the scheduled stop cannot fire a second time after
				// destruction.
				handler.removeCallbacks(stopAlertRecording);
				stopAlertRecording.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void showHideTools() {
		if(needTools){
			// Each call shows all three bars and restarts a 10-second timer: touches at 0 s and 6
			// s hide them at 16 s.
			hideControl = true;
			handler.removeCallbacks(hideTool);
			int length = hideLayout.length;
			for (int i = 0; i < length; i++) {
				hideLayout[i].setVisibility(View.VISIBLE);
			}
			handler.postDelayed(hideTool, 10 * 1000);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes bring the toolbars back.
		showHideTools();
		return super.onTouchEvent(event);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backView:
			onBackPressed();
			break;
		case R.id.confirmView:
			dialog.dismiss();
			break;
		case R.id.cancellView:
			dialog.dismiss();
			break;
		case R.id.setting:
			// Playback stays stopped while the settings screen is open; onActivityResult restarts
			// it for DETAIL.
			cameraView.stopPlayingVideo();
			Intent intent = new Intent(this, DeviceDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable(INTENT_DEVICE, device);
			bundle.putBoolean("canDelete", canDelete);
			intent.putExtras(bundle);
			startActivityForResult(intent, DETAIL);
			break;
		case R.id.topView:
			controller.moveVertically(rotation, handler, HANDLER_WHAT_CONTROL_OK);
			break;
		case R.id.bottomView:
			controller.moveVertically(-rotation, handler, HANDLER_WHAT_CONTROL_OK);
			break;
		case R.id.leftView:
			controller.moveHorizontally(rotation, handler, HANDLER_WHAT_CONTROL_OK);
			break;
		case R.id.rightView:
			controller.moveHorizontally(-rotation, handler, HANDLER_WHAT_CONTROL_OK);
			break;
		case R.id.focusView:
			controller.zoom(focus, handler, HANDLER_WHAT_CONTROL_OK);
			break;
		case R.id.record:
			recordVideo(v);
			break;
		case R.id.campera:
			// Takes the view's latest frame; savePic reports a null frame as a failed capture.
			savePic = cameraView.aipcBitmap;
			savePic();
			break;
		case R.id.mic:
			// The flag is flipped before record reads it to choose start or stop.
			recording = !recording;
			record(v);
			break;
		case R.id.audio:
			// Toggles camera audio, then falls through to default, which only breaks.
			mInfo.changeAudioState();
			v.setSelected(mInfo.a_ipcAudioWorking);
			cameraView.audioEnable(mInfo.a_ipcAudioWorking);
		default:
			break;
		}
	}
	private void recordVideo(View v){
		// recordVideo toggles a user recording. Without mounted storage it shows a dialog and
		// leaves the state unchanged. v is null when it is called from onPause or onDestroy, so
		// selection is skipped.
		if(!isSdEnable()){
			LayoutInit init = new LayoutInit();
			init.setContext(this).showConfirmDialog(R.string.tint_title, R.string.tint_sd_prepared);
		}else if(!userRecordingVideo){
			currentRecordPath = recordPath + TimeUtil.format(new Date(), "yyyyMMddHHmmss") + ".h264";
			cameraView.startRecordVideo(currentRecordPath);
			userRecordingVideo = true;
			if(v != null)
				v.setSelected(true);	
		}else {
			cameraView.stopRecordVideo();
			userRecordingVideo = false;
			if(v != null)
				v.setSelected(false);	
			currentRecordPath = null;
		}
	}
	/**对讲开关*/
	private void record(View v){
		if(recording){
			// audioRecord.flagsend is passed 1 after talk-back starts and 0 after AipcRecord.stop.
			audioRecord.record();	
			audioRecord.flagsend(1);
			v.setSelected(true);
		}else {
			v.setSelected(false);
			AipcRecord.stop();
			audioRecord.flagsend(0);
		}
	}


	/**截屏工具*/
	private void savePic(){
		// fileName is a field, so the finish callback's toast can name the file.
		fileName = TimeUtil.format(new Date(), "yyyyMMddHHmmss")  + ".jpg";
		if(savePic == null){
			LayoutInit.toast(this, R.string.campera_fail);
		}else {
			ScreenPrinter prin = new ScreenPrinter();

			prin.setOnShootFinishListener(new ScreenPrinter.OnShootFinishListener() {

				@Override
				public void onShootFinish(int resultCode, final String filePath, Bitmap bit) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
						// Only result code 1 stores a media entry and shows a message; any other
						// code passes silently.
						if(resultCode == 1){
							MediaDao dao = new MediaDao(SimpleVideoDetectorActivity.this, MediaInfo.TYPE_IMAGE);
							MediaInfo media = MediaInfo.getMediaInstance(MediaInfo.TYPE_IMAGE);
							media.device = device;
							media.init(filePath);
							dao.addMediaInfo(media);
							String message = getResources().getString(R.string.save_campera_success) + fileName;
							LayoutInit.toast(SimpleVideoDetectorActivity.this, message);
						}
							
						}
					});
				}
			});
			
			prin.savePicture(savePic, camperaPath + File.separator + fileName);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1 restarts playback. Result 1 also submits to the shared pool a MethodTask whose
		// overrides only call the base methods.
		if(requestCode == 1){
			//开始播放
			cameraView.startPlaying();
			if(resultCode == 1){
				MethodTask task = new MethodTask(){

					@Override
					public void start() {
						super.start();
					}

					@Override
					public void afterTask() {
						super.afterTask();
					}
				};
				task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
			}
			//设备设置返回值
		}else if(requestCode == DETAIL){

			// When the device was deleted, the screen closes and the return skips restarting
			// playback and super.onActivityResult.
			if(resultCode == Constanst.RESULTCODE_DELELTE){
				onBackPressed();
				return;
			}

			if(resultCode == 1 || resultCode == 3){
				// Results 1 and 3 merge the edited device into the current one through clone.
				// mInfo and param are rebuilt from it, so later alerts use the new settings.
				CameraDevice updated = data.getParcelableExtra(INTENT_DEVICE);
				if(updated != null){
					device = updated.clone(device);
					mInfo = AipcConfig.fromDevice(device);
					param = device.getSetting();
					cameraView.setAipcConfig(mInfo);
				}
			}
			
			cameraView.startPlaying();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// With two or more pointers, the pinch is judged on the finger distances at pointer
			// down and pointer up; a single pointer goes to the gesture detector.
			if (event.getPointerCount()>1) {
				switch (event.getAction()&MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_UP:
					newDist = spacing(event);
					// spacing is squared, so the 10 margin is in squared pixels: 100 px shrinking
					// to 99.9 px gives 10000 to 9980, a drop of 20, and zooms by -20.
					if(newDist+10<oldDist){
						LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.zoom_in);
						controller.zoom(-focus, handler, HANDLER_WHAT_CONTROL_OK);
					}else if(newDist>oldDist+10){
						LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.zoom_out);
						controller.zoom(focus, handler, HANDLER_WHAT_CONTROL_OK);
					}
					// Resetting oldDist to 0 marks that no pinch is in progress, which onFling
					// requires before it pans.
					oldDist = 0;
					newDist = 0;
					return false;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					return false;
				default:
					return true;
				}
			}else {
				return mGesture.onTouchEvent(event);  
			}
		}

	};
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {

		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {

		}

		private float getDistance(float px1, float px2){
			return px2-px1;
		}
		// Pans only when no pinch is active. dis = |dx| - |dy| picks the axis: dx -120, dy 30
		// gives dis 90, so a pan of -30. dx 10, dy 80 gives dis -70, and dy > 0 tilts by +30.
		// Equal magnitudes give dis 0 and no move.
		public boolean onFling(MotionEvent p1, MotionEvent p2,
				float velocityX, float velocityY) {
			if (oldDist == 0) {
				float dx = getDistance(p1.getX(), p2.getX());
				float dy = getDistance(p1.getY(), p2.getY());
				float dis = Math.abs(dx)-Math.abs(dy);
				if (dis > 0 && dis > Math.abs(dy)*MIN_S) {
					if(dx<0){
						LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.move_left);
						controller.moveHorizontally(-rotation, handler, HANDLER_WHAT_CONTROL_OK);
					}else if (dx>0) {
						LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.move_right);
						controller.moveHorizontally(rotation, handler, HANDLER_WHAT_CONTROL_OK);
					}
				}else if (dis < 0 && Math.abs(dis) > Math.abs(dy)*MIN_S) {
					if(dy<0){
						LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.move_up);
						controller.moveVertically(-rotation, handler, HANDLER_WHAT_CONTROL_OK);
					}else if (dy>0) {
						LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.move_down);
						controller.moveVertically(rotation, handler, HANDLER_WHAT_CONTROL_OK);
					}
				}
			}
			return false;
		}

		// Returning true makes onTouch report the down as handled, so the view keeps getting the
		// gesture and a fling can be detected.
		public boolean onDown(MotionEvent e) {
			return true;
		}
	};

	/**两指距离的平方*/
	private float spacing(MotionEvent event) {
		// Squared distance between pointers 0 and 1, with no square root; callers run it only
		// while at least two pointers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (x * x) + (y * y) ;
	}	

	private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {


		@Override
		public void onClick(DialogInterface dialog, int which) {
			/**
			 * 点击保存
			 */
			if(which == DialogInterface.BUTTON1){
				String userId = userInput.getText();
				String pwd = pwdInput.getText();
				if(userId != null && pwd != null && !"".equals(pwd) && !"".equals(userId)){
					//更新设备的用户名和密码
					mInfo.a_ipcUsername = userId;
					mInfo.a_ipcPassword = pwd;
					cameraView.setAipcConfig(mInfo);
					cameraView.startPlaying();
					DeviceDao dao = new DeviceDao(SimpleVideoDetectorActivity.this,null);
					dao.queryByDevice_Id(device.idStr);
					// A device without idStr first gets the credentials and a DDNS settings fetch.
					// If that fills idStr, the stored row is updated and the method returns
					// without reaching dialog.dismiss.
					if(device.idStr == null || device.idStr.equals("")){
						device.setUserId(userId);
						device.setPwd(pwd);
						DownLoadDeviceFromDDNS ddns = new DownLoadDeviceFromDDNS(SimpleVideoDetectorActivity.this);
						ddns.getDeviceSetting(device, "sys");
						if(device.idStr != null && !device.idStr.equals("")){
							dao.updateIDStr(device);
							device.setUserId(userId);
							device.setPwd(pwd);
							dao.update(device);
							return;
						}
					}
					// Otherwise the credentials are saved only when a stored device with this
					// idStr exists.
					if(dao.queryByDevice_Id(device.idStr) != null){//更新用户名和密码到数据库
						device.setUserId(userId);
						device.setPwd(pwd);
						dao.update(device);
					}
					dialog.dismiss();
				}else {
					// Empty fields only show a toast.
					LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.cant_empty);
				}
			}else if(which == DialogInterface.BUTTON2){
				dialog.dismiss();
			}
		}
	};

	private AipcSingleVideoView.OnRecordFinishedListener onRecordFinishedListener = new AipcSingleVideoView.OnRecordFinishedListener() {

		@Override
		public void onFinished(final String filePath, AipcConfig.Info info) {
			MediaDao dao = new MediaDao(SimpleVideoDetectorActivity.this, MediaInfo.TYPE_VIDEO);
			MediaInfo media = MediaInfo.getMediaInstance(MediaInfo.TYPE_VIDEO);
			media.device = device;
			media.init(filePath);
			dao.addMediaInfo(media);
		}
	};

	private AipcSingleVideoView.OnPlayerErrorListener playErrorListener = new AipcSingleVideoView.OnPlayerErrorListener() {

		@Override
		public void onUserError(CameraDevice cameraDevice) {
			SimpleVideoDetectorActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Skipped after onPause or onDestroy have set disappear, so no dialog opens
					// for a screen that is not shown.
					if(!disappear){
						View view = getLayoutInflater().inflate(R.layout.user_layout, null);

						/**初始化输入框*/
						userInput = (InputView)view.findViewById(R.id.userInput);
						pwdInput = (InputView)view.findViewById(R.id.pwdInput);
						pwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
						// The inputs are filled with the credentials currently in mInfo;
						// mClickListener handles save and cancel.
						userInput.setText(mInfo.a_ipcUsername);
						pwdInput.setText(mInfo.a_ipcPassword);
						LayoutInit init = new LayoutInit();
						init.setContext(SimpleVideoDetectorActivity.this).showViewTwoButtonDialog(R.string.tint_error_user, view, R.string.save, R.string.cancel,
								mClickListener, false);

					}
				}
			});
		}

		@Override
		public void onTimeOut(CameraDevice cameraDevice) {

			// Timeouts only show a toast, and only while the screen is visible.
			if(!disappear){
				SimpleVideoDetectorActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LayoutInit.toast(SimpleVideoDetectorActivity.this, R.string.tint_error_timeout);
					}
				});
			}
		}
	};
}
