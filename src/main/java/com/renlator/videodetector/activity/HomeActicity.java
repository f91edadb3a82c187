/*
 * Shows camera groups as a horizontal tab bar and plays live video from the selected group's first
 * devices in up to four tiles. Each onResume rebuilds the group list from the database in a fixed
 * order, with "all" first, the DDNS group second, the named groups next and the default group
 * last. It then reopens the group at groupPosition and starts its tiles. The tiles' views are kept
 * in currentVideoViewList, which the running and recording flags and the detect-all and record-all
 * buttons act on. Horizontal flings, tab taps and tile menus (settings, delete) change the
 * selection. Button clicks are refused until the first onResume has finished.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;
import aip.camera.setting.AipcConfig;
import aip.camera.single.AipcSingleVideoView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.util.ListUtil;
import com.renlator.videodetector.wiget.DetectorScrollView;
import com.renlator.videodetector.wiget.GroupItemLayout;
import com.renlator.videodetector.wiget.ItemRelativeLayout;
import com.renlator.videodetector.wiget.OnItemClickListener;

import java.util.ArrayList;

public class HomeActicity extends BaseActivity implements GestureDetector.OnGestureListener,
View.OnTouchListener {

    private final int REQUEST_SETTING = 0x3;
    public final int REQUEST_CODE = 0x1;
    private final int HANDLER_WHAT_DISSMIS = 0x2;
    
    private final int MIM_V = 100;
    private final int MIN_DISTANCE = 100;
    private int[] videoLayoutIds = { R.id.firstVideo, R.id.secondVideo,
            R.id.thirdVideo, R.id.forthVideo };
    private ItemRelativeLayout[] videoLayoutArray;
    private LinearLayout[] videosLinearLayoutArray;
    private ViewGroup groups;
    private String action;
    private int groupY;
    private boolean prepared = false;
    private ArrayList<AipcSingleVideoView> currentVideoViewList = new ArrayList<AipcSingleVideoView>();

    public static final String ACTIVITY_ID = "com.renlator.videodetector.activity.HomeActicity";
    static {
        // The static block runs once, when the class is initialized, so the native codec library
        // is loaded before any instance exists; if it cannot be found, class initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("h264codec");
    }
    private ImageButton addDeviceBtn;

    private DetectorScrollView videosLayout;
    private GestureDetector gestDetector;
    private LinearLayout groupsLayout;
    private HorizontalScrollView hScrollView;

    public static final int HANDLER_WHAT_INIT = -1;

    /**
     * Both message codes only close the progress dialog. The Handler is created while the activity
     * is constructed, so its messages run on that thread's looper after the current callback
     * returns.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case HANDLER_WHAT_INIT:
                dialog.close();

                break;
            case HANDLER_WHAT_DISSMIS:
                dialog.close();

                break;
            }
        }

    };


    private ProgressDialog dialog;

    private ArrayList<CameraDevice> allDevices;
    private ArrayList<CameraDevice> currentDevices;
    private ArrayList<CameraGroup> groupList;
    private int groupPosition;
    private int size;
    private LinearLayout groupLinearLayout;
    
    private View groupGridview;

    /**
     * The title feature is requested before setContentView, which Android requires. The detect
     * toggle starts out selected because showVideos(list) sets running to true when onResume opens
     * the first group.
     */
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        View view = findViewById(R.id.allDetetView);
        view.setSelected(true);
        init();

    }

    protected void onResume() {
        AipcRecord.stop();
        ((MainActivity) getParent()).setMenuSelected(R.id.groupMenu);
        // The dialog stays open until the HANDLER_WHAT_INIT message posted at the end of this
        // method is handled.
        dialog.show();
        super.onResume();

        GroupDao dao = new GroupDao(this);

        groupList = dao.queryAllGroupsWithDevicesExpectDefault();
        CameraGroup allGroup = new CameraGroup();
        allGroup.setName(getString(R.string.all));
        if (groupList == null) {
            groupList = new ArrayList<CameraGroup>();

        }

        // Inserting DDNS at 0 and then "all" at 0 leaves "all" at index 0 and DDNS at index 1.
        // With two named groups, the list becomes [all, DDNS, g1, g2, default], so its size is 5.
        groupList.add(0, dao.getDDNS());

        groupList.add(0, allGroup);

        groupList.add(dao.getDefault());
        DeviceDao devicedao = new DeviceDao(this, null);
        allDevices = devicedao.queryAllDevices();
        allGroup.setDevices(allDevices);
        // Groups deleted elsewhere shorten the list, so a stale index moves to the last entry.
        if (groupPosition >= groupList.size()) {
            groupPosition = groupList.size() - 1;
        }
        // groupPosition keeps the tab chosen before the pause. A fresh activity starts at 0, the
        // "all" group.
        CameraGroup group = groupList.get(groupPosition);
        // A null entry at the chosen index skips playback, and the tiles keep whatever they last
        // showed.
        if (group != null) {
            showVideos(group.getDevices());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // size is shared with showNext and mOnItem, which clamp groupPosition to the range 0 to
        // size-1.
        size = groupList.size();
        groupsLayout.removeAllViews();

        for (int i = 0; i < size; i++) {
            CameraGroup cameraGroup = groupList.get(i);
            // Each tab gets its list index i, which comes back as pos in mOnItem. Only the first
            // tab has its divider line hidden.
            if (i == 0) {
                groupsLayout.addView(
                        GroupItemLayout
                                .getInstance(getLayoutInflater(), null)
                                .setOnItemClick(mOnItem)
                                .set(cameraGroup.getName(), i).hideLine(),
                        params);
            } else {
                groupsLayout.addView(GroupItemLayout
                        .getInstance(getLayoutInflater(), null)
                        .setOnItemClick(mOnItem).set(cameraGroup.getName(), i),
                        params);
            }
        }
        
        // With no devices at all, the tile area is hidden and only the add-device button is shown.
        if(allDevices==null || allDevices.size()==0 ){
        	groupGridview.setVisibility(View.GONE);
        	addDeviceBtn.setVisibility(View.VISIBLE);
        }
        else{
        		groupGridview.setVisibility(View.VISIBLE);
        		addDeviceBtn.setVisibility(View.GONE);
        }

        // From here onClick accepts every button, not only backView.
        prepared = true;

        Message msg = new Message();
        msg.what = HANDLER_WHAT_INIT;

        mhandler.sendMessage(msg);
    }

    /**
     * Runs once from onCreate and collects the view references that later methods reuse. It also
     * publishes the screen size through Constanst.
     */
    private void init() {
        dialog = new ProgressDialog(this);

        dialog.show();
        videosLinearLayoutArray = new LinearLayout[2];
        videosLinearLayoutArray[0] = (LinearLayout) findViewById(R.id.line0);
        videosLinearLayoutArray[1] = (LinearLayout) findViewById(R.id.line1);

        groups = (ViewGroup) findViewById(R.id.groupLayout);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Constanst.MAX_HEIGHT = dm.heightPixels;
        Constanst.MAX_WIDTH = dm.widthPixels;
        // Each tile is 160 dp wide and scales its height from an 800 px reference. For example, on
        // a 1280 px screen with density 2.0 the tile is 320 px wide and 1280/800*292 = 467 px
        // tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (160 * dm.density), (int) (dm.heightPixels * 1.0 / 800 * 292));

        videoLayoutArray = new ItemRelativeLayout[Constanst.MAX_VIDEOS_COUNT];
        videoLayoutArray[0] = (ItemRelativeLayout) findViewById(R.id.firstVideo);
        videoLayoutArray[1] = (ItemRelativeLayout) findViewById(R.id.secondVideo);
        videoLayoutArray[2] = (ItemRelativeLayout) findViewById(R.id.thirdVideo);
        videoLayoutArray[3] = (ItemRelativeLayout) findViewById(R.id.forthVideo);

        // One detector serves the scroll view, touches on groupLinearLayout and the activity's own
        // onTouchEvent, so every swipe reaches onFling.
        gestDetector = new GestureDetector(this);
        for (int i = 0; i < videoLayoutArray.length; i++) {
            videoLayoutArray[i].setLayoutParams(params);
            videoLayoutArray[i].setOnItemClickListener(mOnItem);
        }

        videosLayout = (DetectorScrollView) findViewById(R.id.videosLayout);
        videosLayout.setGestureDetector(gestDetector);
        groupLinearLayout = (LinearLayout)findViewById(R.id.videosLayout1);
        addDeviceBtn =(ImageButton) findViewById(R.id.adddevice);
        groupLinearLayout.setOnTouchListener(this);
        // When the launching intent has no "action" extra, the value falls back to "detect".
        action = getIntent().getStringExtra("action");
        if (action == null) {
            action = "detect";
        }
        hScrollView = (HorizontalScrollView) findViewById(R.id.groupScroll);

        groupsLayout = (LinearLayout) findViewById(R.id.groupsLayout);

        groupPosition = 0;
        groupGridview = findViewById(R.id.videosLayout);
    }

    /**
     * Stops whatever the tile was playing before it applies the new device's configuration. It
     * then registers the view in currentVideoViewList so that the play-all and record-all toggles
     * reach it.
     */
    private void initVideo(View v, CameraDevice device) {

        AipcSingleVideoView videoView = (AipcSingleVideoView) v
                .findViewById(R.id.videoView);
        videoView.stopPlayingVideo();
        videoView.setAipcConfig(AipcConfig.fromDevice(device));
        videoView.setOnRecordFinishedListener(onRecordFinishedListener);
        videoView.startPlaying();
        currentVideoViewList.add(videoView);
    }

    /**
     * Playback and recording both stop whenever the activity leaves the foreground. onResume
     * starts the selected group's tiles again.
     */
    protected void onPause() {

        closeVideos();
        stopRecordingAll();
        super.onPause();
    }

    protected void onDestroy() {

        stopRecordingAll();
        super.onDestroy();
    }

    private boolean recording = false;

    /**
     * The recording flag makes repeated calls do nothing until stopRecordingAll clears it. The
     * loop only reaches views currently in currentVideoViewList.
     */
    private void recordingAll() {
        if (!recording) {

            recording = true;
            isSdEnable();
            if (currentVideoViewList != null) {
                int size = currentVideoViewList.size();
                for (int i = 0; i < size; i++) {
                    AipcSingleVideoView videoView = currentVideoViewList.get(i);
                    videoView.startRecordVideo();
                }
            }
        }
    }

    private void stopRecordingAll() {
        if (recording) {
            recording = false;
            if (currentVideoViewList != null) {
                int size = currentVideoViewList.size();
                for (int i = 0; i < size; i++) {
                    AipcSingleVideoView videoView = currentVideoViewList.get(i);
                    videoView.stopRecordVideo();
                }
            }
        }
    }

    private boolean isSdEnable() {

        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Resumes the tiles already set up, without rebuilding them, and is guarded by running. The
     * overload showVideos(list) is the one that reassigns devices to tiles.
     */
    private void showVideos() {
        if (!running) {
            running = true;
            if (currentVideoViewList != null) {
                int size = currentVideoViewList.size();
                for (int i = 0; i < size; i++) {
                    AipcSingleVideoView videoView = currentVideoViewList.get(i);
                    videoView.startPlaying();
                }
            }
        }
    }

    /**
     * True while the tiles are playing. showVideos(list) sets it, and closeVideos clears it.
     */
    private boolean running;

    private void closeVideos() {
        if (running) {
            running = false;

            if (currentVideoViewList != null) {
                int size = currentVideoViewList.size();
                for (int i = 0; i < size; i++) {
                    AipcSingleVideoView videoView = currentVideoViewList.get(i);
                    videoView.stopPlayingVideo();
                }
            }
        }
    }

    /**
     * Stops a single tile but leaves its view in currentVideoViewList. showVideos(list) clears
     * that list before it rebuilds.
     */
    private void closeVideo(View v) {

        AipcSingleVideoView videoView = (AipcSingleVideoView) v
                .findViewById(R.id.videoView);
        videoView.stopPlayingVideo();
    }

    @Override
    public void onBackPressed() {
        LayoutInit quit = new LayoutInit();
        quit.quitConfirm(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestDetector.onTouchEvent(event);
    }

    /**
     * Until prepared is set, every view except backView gets the "preparing" toast. backView
     * itself has no case here and falls through to default.
     */
    public void onClick(View view) {
        if (!prepared && view.getId() != R.id.backView) {
            LayoutInit.toast(this, R.string.onprepare);
            return;
        }
        switch (view.getId()) {
        case R.id.addView:
        case R.id.adddevice:
            Intent intent = new Intent(this, AddDeviceActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
            return;

        case R.id.allDetetView:
            if (!running) {
                view.setSelected(true);
                showVideos();
            } else {
                view.setSelected(false);
                closeVideos();
            }
            break;
        case R.id.allRecordView:
            if (!recording) {
                view.setSelected(true);
                recordingAll();
            } else {
                view.setSelected(false);
                stopRecordingAll();

            }
            break;
        case R.id.previous:
            // The previous and next arrows only scroll the tab bar. They change neither
            // groupPosition nor the tiles.
            hScrollView.scrollBy(-1 * GroupItemLayout.width, 0);
            break;
        case R.id.next:
            hScrollView.scrollBy(GroupItemLayout.width, 0);
            break;

        case R.id.firstVideo:
            startVideo(0);
            break;
        case R.id.secondVideo:
            startVideo(1);
            break;
        case R.id.thirdVideo:
            startVideo(2);
            break;
        case R.id.forthVideo:
            startVideo(3);
            break;
        default:

            break;
        }
    }

    /**
     * index is the tile slot. If the current group has fewer devices than that, the video activity
     * starts without a "device" extra.
     */
    private void startVideo(int index) {
        Intent intent = new Intent(this, SimpleVideoDetectorActivity.class);
        if (currentDevices != null && currentDevices.size() > index) {
            intent.putExtra("device", currentDevices.get(index));
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {

        } else if (requestCode == REQUEST_SETTING) {
            if (resultCode == 1
                    || resultCode == 3) {
                CameraDevice parcelableExtra = data
                        .getParcelableExtra("device");
            }
        }
    }

    /**
     * Each finished recording is stored as a video MediaInfo that holds the file path and the
     * device taken from the tile's config info.
     */
    private AipcSingleVideoView.OnRecordFinishedListener onRecordFinishedListener = new AipcSingleVideoView.OnRecordFinishedListener() {

        @Override
        public void onFinished(String recordPath, AipcConfig.Info info) {
            MediaDao mediaDao = new MediaDao(HomeActicity.this, MediaInfo.TYPE_VIDEO);
            MediaInfo m = MediaInfo.getMediaInstance(MediaInfo.TYPE_VIDEO);
            m.device = info.device;
            m.init(recordPath);
            mediaDao.addMediaInfo(m);
        }

    };
    private String recordDir = null;

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * groupY caches the group bar's top edge. A value of 0 means it was not yet measured, so it is
     * read again on the next fling.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
    	if(groupY==0){
    		groupY =groups.getTop();
    	}
    	if(e1==null || e2== null){
    		return false;
    	}
        // only flings that start inside the group bar switch groups
        if(e1.getY() >= (groupY+videosLayout.getLastScrollY()))
            return false;
        // A swipe counts when it covers more than 100 px horizontally and moves faster than 100
        // px/s. A rightward swipe advances by one tab. A leftward swipe has negative velocityX, so
        // its speed is tested through Math.abs. Returning false leaves the event unconsumed.
        if (e2.getX() - e1.getX() > MIN_DISTANCE
                && velocityX > MIM_V) {
            showNext(1);
        } else if (e1.getX() - e2.getX() > MIN_DISTANCE
                && Math.abs(velocityX) > MIM_V) {
            showNext(-1);

        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * currentDevices keeps the whole list, because settings, delete and startVideo index into it.
     * Only the first MAX_VIDEOS_COUNT devices get tiles. For example, two devices over four slots
     * leave slots 0 and 1 playing, while slots 2 and 3 are stopped and hidden.
     */
    private void showVideos(ArrayList<CameraDevice> devices) {
        currentDevices = devices;
        ArrayList<CameraDevice> deviceList = ListUtil.getTop(devices, Constanst.MAX_VIDEOS_COUNT);
        int size = 0;
        if (deviceList != null && deviceList.size() > 0) {
            size = deviceList.size();

        }
        currentVideoViewList.clear();
        running = true;
        for (int i = 0; i < Constanst.MAX_VIDEOS_COUNT; i++) {
            if (i < size) {
                videoLayoutArray[i].setVisibility(View.VISIBLE);

                View menus = videoLayoutArray[i].findViewById(R.id.itemMenus);
                menus.setVisibility(View.VISIBLE);
                initVideo(videoLayoutArray[i], deviceList.get(i));
            } else {
                closeVideo(videoLayoutArray[i]);
                videoLayoutArray[i].setVisibility(View.GONE);
                View menus = videoLayoutArray[i].findViewById(R.id.itemMenus);
                menus.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Scrolls the bar one tab width per step and moves groupPosition, clamped to the range 0 to
     * size-1. For example, with size 5 and position 4, a step of +1 stays at 4. The tiles are not
     * reloaded here.
     */
    private void showNext(int next) {
        hScrollView.scrollBy(next * GroupItemLayout.width, 0);
        groupPosition += next;
        if (groupPosition < 0) {
            groupPosition = 0;
        } else if (groupPosition >= size) {
            groupPosition = size - 1;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestDetector.onTouchEvent(event);
    }

    /**
     * The same listener serves the group tabs and the tiles. pos is a group index for groupId, and
     * a device index into currentDevices for setting and delete.
     */
    private OnItemClickListener mOnItem = new OnItemClickListener() {

        @Override
        public void onItemClick(View parent, View view, int pos) {
            switch (view.getId()) {
            case R.id.groupId:
                groupPosition = pos;

                if (groupPosition >= size) {
                    groupPosition = size - 1;

                } else if (groupPosition < 0) {
                    groupPosition = 0;
                }
                // Index 0 plays allDevices directly. This is the same list onResume attached to
                // the "all" group.
                if (groupPosition == 0) {
                    showVideos(allDevices);
                } else {
                    CameraGroup group = groupList.get(groupPosition);
                    if (group != null) {
                        showVideos(group.getDevices());

                    }
                }
                break;
            case R.id.setting:
                Intent intent = new Intent(HomeActicity.this,
                        DeviceDetailActivity.class);
                if (currentDevices != null && currentDevices.size() > pos) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("device", currentDevices.get(pos));
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, REQUEST_SETTING);
                break;
            // Removes the device by position from the shown list, the database, allDevices and its
            // group, then redraws the tiles. When the "all" group is shown, currentDevices is
            // allDevices, so the second removal finds nothing.
            case R.id.delete:
            	DeviceDao dao = new DeviceDao(HomeActicity.this, null);
            	CameraDevice d = currentDevices.remove(pos);
            	dao.deleteDevice(d);
            	allDevices.remove(d);
            	CameraGroup group = d.getGroup();
            	group.remove(d);
            	showVideos(currentDevices);
            	LayoutInit.toast(HomeActicity.this, R.string.delete_success);
            	break;
            default:
                break;
            }
        }

    };

}
