/*
 * Shows live camera feeds for one device group at a time. The user switches groups by tapping a
 * strip of group labels or by flinging sideways, and the screen reacts to alarms raised by the
 * video view. The video view posts messages to handler: codes 1 to 3 open, delete or configure the
 * device at a grid position, code 4 handles an alarm and code 5 stores a finished recording as
 * media. onResume rebuilds groupList as the "all" group, the DDNS group, the groups from
 * queryAllGroupsWithDevicesExpectDefault, then the default group, and groupPosition indexes into
 * that list. One record button is shared by two flags: userRecordingVideo for manual recording and
 * alertRecordingVideo for timed alarm recording.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;
import aip.camera.multi.AipcMultiVideoView;
import aip.camera.setting.AipcConfig;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ShareUtilClass;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.database.LogDao;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.info.LogInfo;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.util.ListUtil;
import com.renlator.videodetector.wiget.GroupItemLayout;
import com.renlator.videodetector.wiget.OnItemClickListener;

import java.util.ArrayList;

/**
 * 显示某个分组的摄像头，可以进行详细设置、删除等
 * 
 */
public class GroupDetectorActivity extends BaseActivity implements
		GestureDetector.OnGestureListener {
	AipcMultiVideoView cameraView = null;
	private View recordView;
	private HorizontalScrollView hScrollView;
	private LinearLayout groupsLayout;

	/**
	 * Created while the activity is constructed, so it runs on the main thread. For codes 1 to 3,
	 * msg.arg1 is the grid position. Codes 4 and 5 carry an AipcConfig.Info in msg.obj and read
	 * strings from the data bundle: "time" and "type" for code 4, "path" for code 5.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startVideo(msg.arg1);

				break;
			case 2:
				deleteVideo(msg.arg1);
				break;
			case 3:
				settingVideo(msg.arg1);
				break;
			case 4:
				AipcConfig.Info device = (AipcConfig.Info) msg.obj;
				Bundle data = msg.getData();
				onAlert(device.device, data.getString("time"), data.getString("type"));
				break;
			case 5:
				device = (AipcConfig.Info) msg.obj;
				data = msg.getData();
				saveRecord(data.getString("path"), device);
			default:
				break;
			}
		};
	};
	
	public void postInvalidate(){
		
		cameraView.post();
	}

	/**
	 * Links a finished video file to the alarm's device: a video MediaInfo is initialised from the
	 * path and inserted through MediaDao.
	 */
	public void saveRecord(String path, AipcConfig.Info device) {
		MediaDao mDao = new MediaDao(this, MediaInfo.TYPE_VIDEO);
		MediaInfo mInfo = MediaInfo.getMediaInstance(MediaInfo.TYPE_VIDEO);
		mInfo.device = device.device;
		mInfo.init(path);
		mDao.addMediaInfo(mInfo);
	}

	/**
	 * alertFinish makes this run once per alarm sound, so a call from onPause after the completion
	 * listener has already released the player does nothing.
	 */
	public void close() {
		if (!alertFinish) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			alertFinish = true;
		}
	}

	/**
	 * Leaving the screen silences the alarm sound, restores the parent's menus, and ends a manual
	 * recording together with the streams; an alarm recording is left to its scheduled stop.
	 */
	protected void onPause() {
		super.onPause();
		close();
		hideParent(true);
		if (userRecordingVideo){
			cameraView.stopRecordVideo();
			cameraView.stopVideo();
			userRecordingVideo = false;
		}
	};
	
	public void removeSurfaceView(){
		cameraView.removeCamsLayout();
	}

	protected void onDestroy() {
		cameraView.removeCamsLayout();
		super.onDestroy();
	};
	/**
	 * True while no alarm sound is in progress; alert sets it false and close sets it back.
	 */
	private boolean alertFinish = true;

	private MediaPlayer mPlayer;

	/**
	 * Plays the alarm sound once. While mPlayer exists, a new alarm neither restarts nor overlaps
	 * it; the completion listener calls close, so the next alarm creates a fresh player.
	 */
	private synchronized void alert() {
		alertFinish = false;
		if (mPlayer == null) {
			mPlayer = MediaPlayer.create(this, R.raw.alarm);
			try {
				mPlayer.start();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
	private boolean userRecordingVideo = false;
	private boolean alertRecordingVideo = false;
	
	 /**
	  * Does nothing while AipcMultiVideoView.stopped is set. Otherwise the device's DetectorParams
	  * decide whether to sound the alarm and whether to record; a manual recording is stopped
	  * first so the alarm recording takes over the recorder. Type VIMV maps to the motion text,
	  * ALMI to the input text and null to empty; any other type leaves log.event as LogInfo
	  * initialises it. The log row is written and a toast is shown.
	  */
	 private void onAlert(final CameraDevice device, final String time, String type){
		
		if (!AipcMultiVideoView.stopped){
			LogDao logDao = new LogDao(this);
			final LogInfo log = new LogInfo();
			log.device = device;
			log.eventTime = time;
			DetectorParams setting = device.getSetting();
			if (setting.isMovingAlert()){
				alert();
			}
			if (setting.isMovingVideo()){
				if (userRecordingVideo){
					userRecordingVideo = false;
					cameraView.stopRecordVideo();
				}
				startAlertRecording(setting);
			}
			if (type == null)
				log.event = "";
			else if (type.trim().equalsIgnoreCase("VIMV")){
				log.event = getString(R.string.move_detect);
			} else if(type.trim().equalsIgnoreCase("ALMI")){
				log.event = getString(R.string.input_detect);
			}
			logDao.addLog(log);
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					LayoutInit.toast(GroupDetectorActivity.this, getString(R.string.alarm) + device.getName()
							+ "," + time + "," + log.event);
				}});
			
		}
	
	}
	
	/**
	 * Posted by startAlertRecording. It ends the alarm recording, deselects the record button on
	 * the UI thread and clears alertRecordingVideo, so the next alarm starts a new recording.
	 */
	public Runnable stopAlertRecording = new Runnable(){

		@Override
		public void run() {
			cameraView.stopRecordVideo();
			if (recordView != null){
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						recordView.setSelected(false);
					}});
			}
			alertRecordingVideo = false;
		}};
		

	
	/**
	 * An alarm during an alarm recording pushes the stop time back instead of starting a second
	 * recording, because the pending stop is removed and posted again. moving_alert_video_time is
	 * in seconds, so a value of 30 stops recording 30000 ms after the latest alarm.
	 */
	public void startAlertRecording(DetectorParams setting){
		if (alertRecordingVideo){
			handler.removeCallbacks(stopAlertRecording);
		} else{
			alertRecordingVideo = true;
			if (recordView != null){
				recordView.setSelected(true);
			}
			
			cameraView.startRecordVideo();
		}
		handler.postDelayed(stopAlertRecording, setting.moving_alert_video_time * 1000);
	}

	/**
	 * 设置是否暂时隐藏上面和下面的部分
	 */
	View titleLayout;
	private View hideLayout;
	private boolean hideControl;

	/**
	 * Hides the top and bottom bars and the parent's menus only if showHideTools has set
	 * hideControl since the last hide.
	 */
	private Runnable hideTool = new Runnable() {

		@Override
		public void run() {
			if (hideControl) {
				hideLayout.setVisibility(View.INVISIBLE);
				titleLayout.setVisibility(View.INVISIBLE);
				hideParent(false);
				hideControl = false;
			}
		}
	};

	/**
	 * The cast requires this activity to be hosted inside a MainActivity; show is passed unchanged
	 * to hideMenus.
	 */
	void hideParent(boolean show) {
		((MainActivity) getParent()).hideMenus(show);
	}

	public boolean onTouchEvent(MotionEvent event) {
		showHideTools();
		System.out.println("ontouch...g");
		gestDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	public void onBackPressed() {
		LayoutInit qc = new LayoutInit();
		qc.quitConfirm(this);
	}

	/**
	 * Removes the device at the grid position from currentDevices and from the database, reloads
	 * allDevices from the database, removes the device from the selected group, then redraws the
	 * grid.
	 */
	public void deleteVideo(int position) {
		DeviceDao dDao = new DeviceDao(this, null);
		CameraDevice device = currentDevices.remove(position);
		dDao.deleteDevice(device);
		allDevices.clear();
		ArrayList<CameraDevice> left = dDao.queryAllDevices();
		if (left != null)
			allDevices.addAll(left);
		CameraGroup group;
		group = groupList.get(groupPosition);
		group.remove(device);
		showVideos(currentDevices);
		LayoutInit.toast(this, R.string.delete_success);
	}

	/**
	 * If position is out of range, DeviceDetailActivity still starts, but without a device extra.
	 */
	public void settingVideo(int position) {
		Intent intent = new Intent(this, DeviceDetailActivity.class);
		if (currentDevices != null) {
			if (currentDevices.size() > position) {
				CameraDevice device = currentDevices.get(position);
				CameraGroup group = device.getGroup();
				if (group.getDevices() != null)
					group.setDevices(null);
				Bundle values = new Bundle();
				values.putParcelable("device", device);
				intent.putExtras(values);
			}
		}
		startActivity(intent);
	}

	/**
	 * As in settingVideo, an out-of-range position still opens SimpleVideoDetectorActivity, just
	 * without the device extra.
	 */
	private void startVideo(int position) {
		Intent intent = new Intent(this, SimpleVideoDetectorActivity.class);
		if (currentDevices != null) {
			if (currentDevices.size() > position) {
				CameraDevice device = currentDevices.get(position);
				CameraGroup group = device.getGroup();
				if (group.getDevices() != null)
					group.setDevices(null);
				intent.putExtra("device", currentDevices.get(position));
			}
		}
		startActivity(intent);
	}
	
	/**
	 * Loaded from the auto_hide_tools preference in onResume; while it is false, showHideTools
	 * does nothing and the bars keep their visibility.
	 */
	boolean needTools;

	/**
	 * Records this class through ShareUtilClass, wires the video view to handler, and gives the
	 * view MAX_VIDEOS_COUNT default configurations with identical connection settings.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detector);
		new ShareUtilClass(this).SaveClass(getClass());
		hideLayout = findViewById(R.id.groupLayout);
		titleLayout = findViewById(R.id.titleLayout);
		cameraView = (AipcMultiVideoView) findViewById(R.id.multi_camera_view);
		cameraView.setHandler(handler);
		groupsLayout = (LinearLayout) findViewById(R.id.groupsLayout);
		recordView = findViewById(R.id.allRecordView);
		hScrollView = (HorizontalScrollView) findViewById(R.id.groupScroll);

		ArrayList<AipcConfig.Info> aip = new ArrayList<AipcConfig.Info>();
		// 四个相同配置的默认摄像头
		for (int i = 0; i < Constanst.MAX_VIDEOS_COUNT; i++) {
			AipcConfig.Info a_info = new AipcConfig.Info();
			a_info.a_ipcNetPort = "36247";
			a_info.a_ipcIpStr = "203.0.113.63";
			a_info.a_ipcUsername = "admin";
			a_info.a_ipcPassword = "admin";
			aip.add(a_info);
		}
		cameraView.setDevicesList(aip);
		 // onTouchEvent forwards every touch here, which is how onFling receives swipes for
		 // switching groups.
		 gestDetector = new GestureDetector(this);

	}
	private GestureDetector gestDetector;

	/**
	 * Each touch shows the bars and starts a 10000 ms countdown; the pending hideTool is removed
	 * first, so only the last touch's timer fires.
	 */
	private void showHideTools() {

		if (needTools) {
			hideControl = true;
			handler.removeCallbacks(hideTool);
			hideLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
			hideParent(true);
			
			handler.postDelayed(hideTool, 10000);
		}
	}
	private ArrayList<CameraDevice> currentDevices;
	/**
	 * Rebuilds the group list on every resume, so groups and devices added elsewhere appear. The
	 * orientation is landscape unless horizontal_when_detect is false, and AipcRecord.stop runs
	 * before the grid is refreshed. For example, with named groups A and B the list is [all, DDNS,
	 * A, B, default], size is 5, and the strip gets five labels; the first label has no divider
	 * line. If there are no devices, a dialog offers to add one.
	 */
	protected void onResume() {
		
		super.onResume();
		SharedPreferences preferences = getSharedPreferences("main_constant", MODE_PRIVATE);
		setRequestedOrientation(preferences.getBoolean("horizontal_when_detect", true) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		needTools = preferences.getBoolean("auto_hide_tools", false);
		if (needTools){
			showHideTools();
		} else{
			showHideTools();
			
		}
		System.out.println("onresume...");
		AipcRecord.stop();
		GroupDao dao = new GroupDao(this);
		groupList = dao.queryAllGroupsWithDevicesExpectDefault();
		CameraGroup allGroup = new CameraGroup();
		allGroup.setName(getString(R.string.all));
		if (groupList == null)
			groupList = new ArrayList<CameraGroup>();
		groupList.add(0, dao.getDDNS());
		groupList.add(0, allGroup);
		groupList.add(dao.getDefault());
		DeviceDao devicedao = new DeviceDao(this, null);
		allDevices = devicedao.queryAllDevices();
		allGroup.setDevices(allDevices);
		CameraGroup group;
		group = groupList.get(groupPosition);
		showVideos(group.getDevices());
		currentDevices = group.getDevices();
		ListUtil.getTop(currentDevices,Constanst.MAX_VIDEOS_COUNT);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		size = groupList.size();
		groupsLayout.removeAllViews();
		for(int i = 0; i < size; i++){
			CameraGroup g = groupList.get(i);
			if (i == 0){
				groupsLayout.addView(GroupItemLayout.getInstance(getLayoutInflater(), null).setOnItemClick(mOnItem).set(g.getName(), i).hideLine(), params);
			} else
				groupsLayout.addView(GroupItemLayout.getInstance(getLayoutInflater(), null).setOnItemClick(mOnItem).set(g.getName(), i), params);
		}
		if (allDevices == null || allDevices.size() == 0){
			LayoutInit lInit = new LayoutInit();
			lInit.setContext(this).showAlertDialog(R.string.adddevice_confirm, 0,onDialogClick);
		}
	}
	private ArrayList<CameraDevice> allDevices;
	private ArrayList<CameraGroup> groupList;
	private int groupPosition;
	private int size;
	

	/**
	 * currentDevices keeps the full list, so positions sent by the handler index into it. Only the
	 * first MAX_VIDEOS_COUNT entries returned by ListUtil.getTop go to AipcConfig before the view
	 * reloads.
	 */
	private void showVideos(ArrayList<CameraDevice> devices) {
		currentDevices = devices;
		devices = ListUtil.getTop(devices,Constanst.MAX_VIDEOS_COUNT);
		AipcConfig.fromDeviceList(devices);
		cameraView.notifyDataChanged();
	}
	/**
	 * The positive button opens AddDeviceActivity; every button dismisses the dialog.
	 */
	private DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE){
				Intent intent = new Intent(GroupDetectorActivity.this, AddDeviceActivity.class);
				startActivity(intent);
			}
			dialog.dismiss();
		}
	};

	/**
	 * 检测键
	 */
	public boolean running = true;

	/**
	 * allDetetView toggles running: switching off stops all streams, switching on reloads the
	 * grid, and the icon shows the state. previous and next scroll the strip by one label width
	 * without changing the selected group.
	 */
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.addView:
			Intent intent = new Intent(this, AddDeviceActivity.class);
			startActivity(intent);
			break;
		case R.id.allDetetView:
			if (!running) {
				running = true;
				v.setBackgroundResource(R.drawable.icon_0202);
				cameraView.notifyDataChanged();
			} else {
				running = false;
				v.setBackgroundResource(R.drawable.icon_0201);
				cameraView.stopVideo();
			}
			break;
		case R.id.allRecordView:
			// A press while either a manual or an alarm recording is active stops it and clears
			// both flags, and cancels a pending stopAlertRecording.
			if (!userRecordingVideo && !alertRecordingVideo){
				v.setBackgroundResource(R.drawable.icon_0302);
				userRecordingVideo = true;
				cameraView.startRecordVideo();
			} else {
				handler.removeCallbacks(stopAlertRecording);
				v.setSelected(false);
				userRecordingVideo = false;
				alertRecordingVideo = false;
				v.setBackgroundResource(R.drawable.icon_0301);
				cameraView.stopRecordVideo();
			}
			break;
		case R.id.previous:
			hScrollView.scrollBy(GroupItemLayout.width * -1, 0);
			break;
		case R.id.next:
			hScrollView.scrollBy(GroupItemLayout.width, 0);
		default:
			break;
		}
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		// Back never reaches the default handling; its release goes to the quit confirmation.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				onBackPressed();
			res = true;
		} else {
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	private final int MIN_DISTANCE = 100;
	/**
	 * Scrolls the strip one item width per step and keeps groupPosition within 0 to size-1, then
	 * shows that group. For example, with size 5 at position 4, showNext(1) leaves 4.
	 */
	private void showNext(int i){
		hScrollView.scrollBy(i * GroupItemLayout.width, 0);
		groupPosition += i;
		if (groupPosition < 0) 
			groupPosition = 0;
		else if (groupPosition >= size)
			groupPosition = size - 1;
		showVideos(groupList.get(groupPosition).getDevices());
	}
	private final int MIM_V = 100;
	/**
	 * A fling counts only if it covers more than MIN_DISTANCE pixels horizontally faster than
	 * MIM_V pixels per second. A left-to-right fling of 150 px at 300 px/s moves to the next
	 * group; a right-to-left fling moves to the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		if (e1 != null && e2!= null){
			if ((e2.getX() - e1.getX() > MIN_DISTANCE) && velocityX > MIM_V) {
	            showNext(1);
	        } else if((e1.getX() - e2.getX() > MIN_DISTANCE) 
	                &&  Math.abs(velocityX) > MIM_V){  
	            showNext(-1);
	        }
		
		}
		return false;
	}
	
	/**
	 * Tapping a label selects that group, clamped into 0 to size-1. Position 0 shows allDevices
	 * directly; any other position shows that group's devices if the group is not null.
	 */
	private OnItemClickListener mOnItem = new OnItemClickListener(){

		@Override
		public void onItemClick(View parent, View view, int position) {
			switch (view.getId()) {
			case R.id.groupId:// 切换到其他分组
				groupPosition = position;
				if (groupPosition >= size)
					groupPosition = size - 1;
				else if (groupPosition < 0)
					groupPosition = 0;
				if (groupPosition == 0){
					showVideos(allDevices);
				} else{
					CameraGroup group = groupList.get(groupPosition);
					if (group != null){
						showVideos(group.getDevices());
					}
					break;
				}
			default:
				break;
			}
		}
	};
	
}
