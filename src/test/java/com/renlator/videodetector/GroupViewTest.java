/*
 * Drives the group view, whose AipcMultiVideoView shows one tile per camera, against one camera
 * server per stored camera. The surface is supplied by hand, with a holder that draws into a
 * bitmap, and private fields of the view (camList, frameBitmap, mCamsLayout, videoStream,
 * streamThread) are read by reflection to see decoded frames, reach the tile overlay's buttons and
 * drive a stream directly. AipcConfig.CamList tells which cameras the tiles were given, and the
 * DAOs confirm stored logs, recordings and deletions. After each test the surface is destroyed
 * before the servers stop.
 */
package com.renlator.videodetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

import com.renlator.videodetector.activity.AddDeviceActivity;
import com.renlator.videodetector.activity.DeviceDetailActivity;
import com.renlator.videodetector.activity.GroupDetectorActivity;
import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.activity.SimpleVideoDetectorActivity;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.LogDao;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.database.ParamsDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.wiget.GroupItemLayout;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.info.LogInfo;
import com.renlator.videodetector.info.MediaInfo;

import aip.camera.multi.AipcMultiVideoStream;
import aip.camera.multi.AipcMultiVideoView;
import aip.camera.setting.AipcConfig;
import standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupViewTest {
	private final List<CameraStandIn> cameras = new ArrayList<CameraStandIn>();
	private AipcMultiVideoView view;

	@After
	public void stop() {
		if (view != null) {
			// Calls surfaceDestroyed on every callback with the view's own holder, as the window
			// system does when a surface goes away.
			for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				cb.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
			}
		}
		for (CameraStandIn c : cameras) {
			c.stop();
		}
	}

	private CameraDevice camera(MainActivity main, String name) throws Exception {
		CameraStandIn c = AppHost.startCamera("admin", "admin");
		cameras.add(c);
		// The server reports the same id the camera is stored with, e.g. "IDAlpha" for Alpha.
		c.getSettings().put("deviceid", "ID" + name);
		return AppHost.storeCamera(main, name, "ID" + name, c.getPort());
	}

	/** Opens the group view from the menu; the window system creates its surface (drawn into a bitmap). */
	private GroupDetectorActivity openGroupView(MainActivity main, boolean surface) {
		main.findViewById(R.id.groupMenu).performClick();
		AppHost.run(100);
		// The group view opens inside the main screen's body.
		GroupDetectorActivity g = (GroupDetectorActivity) main.getCurrentActivity();
		if (surface) {
			view = g.findViewById(R.id.multi_camera_view);
			// Sized to the laid-out view; createBitmap needs both sides above zero.
			final Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
			SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
				// Every lockCanvas returns a canvas on the same bitmap, so whatever the view draws
				// lands there.
				public Canvas lockCanvas() {
					return new Canvas(screen);
				}
			};
			for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				// Announcing the surface to each callback is what lets the view start drawing.
				cb.surfaceCreated(holder);
			}
			// Half a second of main-looper time for the start.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		return g;
	}

	/** The tiles' frame bitmaps, or null while stopped. */
	private Bitmap[] tiles() throws Exception {
		// camList is null while playback is stopped, which the stop-all check relies on.
		Object[] cams = (Object[]) field(AipcMultiVideoView.class, "camList").get(view);
		if (cams == null) {
			return null;
		}
		Bitmap[] out = new Bitmap[cams.length];
		for (int i = 0; i < cams.length; i++) {
			// Each tile object's frameBitmap, read by reflection.
			out[i] = (Bitmap) field(cams[i].getClass(), "frameBitmap").get(cams[i]);
		}
		return out;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// setAccessible lets the test read private fields; getDeclaredField finds only fields
		// declared on c itself.
		f.setAccessible(true);
		return f;
	}

	/** Every tile shows a picture: the test stream has many colours, an empty bitmap one. */
	private boolean decoded(int count) throws Exception {
		Bitmap[] t = tiles();
		if (t == null || t.length != count) {
			return false;
		}
		for (Bitmap b : t) {
			// Compares two points on the middle row at 1/8 and 7/8 of the width (x 40 and 280 on a
			// 320-wide bitmap); equal colours count as not decoded yet.
			if (b.getPixel(b.getWidth() / 8, b.getHeight() / 2) == b.getPixel(b.getWidth() * 7 / 8, b.getHeight() / 2)) {
				return false;
			}
		}
		return true;
	}

	private static int count(List<?> list) {
		// The DAO queries return null when nothing is stored, so null counts as 0.
		return list == null ? 0 : list.size();
	}

	/** Tiles decode their cameras, play/stop all, record all, tile overlay actions. */
	@Test
	public void groupViewPlaysRecordsAndActsOnTiles() throws Exception {
		final MainActivity main = AppHost.launch();
		// Only Alpha gets alarm settings, with motion detection on and an alarm recording of 1 s;
		// Beta has none.
		DetectorParams alarms = new DetectorParams();
		alarms.setMovingDetect(true);
		alarms.moving_alert_video_time = 1;
		CameraDevice alpha = camera(main, "Alpha");
		alarms.setDevice(alpha);
		new ParamsDao(main).addParam(alarms);
		camera(main, "Beta");
		final List<MediaPlayer> sounds = new ArrayList<MediaPlayer>();
		// Every media source gets a duration of 5000 ms, so the alarm sound can play in the shadow
		// player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		GroupDetectorActivity g = openGroupView(main, true);
		// 30 s lets both streams connect and decode.
		AppHost.waitFor(() -> decoded(2), 30000);

		g.findViewById(R.id.allDetetView).performClick();
		// The first click stops all tiles, the second starts them again.
		assertNull(tiles());
		g.findViewById(R.id.allDetetView).performClick();
		AppHost.waitFor(() -> decoded(2), 30000);

		g.findViewById(R.id.allRecordView).performClick();
		// Records for 1.5 s before stopping, so each tile's file has data.
		AppHost.run(1500);
		g.findViewById(R.id.allRecordView).performClick();
		// One file per tile.
		AppHost.waitFor(() -> count(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()) == 2, 10000);
		for (MediaInfo m : new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()) {
			assertTrue(m.getData().endsWith(".h264") && new File(m.getData()).length() > 0);
		}

		// An alarm from Alpha: toast, log row, sound, and a recording of the tiles for 1 s.
		AppHost.waitFor(() -> cameras.get(0).sendAlarm("VIMV") > 0, 20000);
		// The alarm is repeated until sendAlarm returns more than zero; the single log row then
		// shows the group view received it.
		AppHost.waitFor(() -> count(new LogDao(main).queryAllLogs()) == 1, 10000);
		LogInfo log = new LogDao(main).queryAllLogs().get(0);
		assertEquals(main.getString(R.string.move_detect), log.event);
		// The toast is the alarm string followed by the camera name, the event time and the event,
		// comma-separated.
		assertEquals(main.getString(R.string.alarm) + "Alpha," + log.eventTime + "," + log.event, ShadowToast.getTextOfLatestToast());
		assertTrue(sounds.get(0).isPlaying());
		// The alarm started recording on every tile, shown by the selected record button.
		assertTrue(g.findViewById(R.id.allRecordView).isSelected());
		AppHost.run(1000);
		// 1 s of wall time, then 1 s of main-looper time for the alarm's timed stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The alarm recording adds one file per tile: 2 + 2 = 4.
		AppHost.waitFor(() -> count(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()) == 4, 10000);
		assertFalse(g.findViewById(R.id.allRecordView).isSelected());
		assertEquals(1, count(new LogDao(main).queryAllLogs()));
		// A second alarm's recording stopped by the button, then a manual one: the alarm's timed stop is cancelled.
		AppHost.waitFor(() -> cameras.get(0).sendAlarm("VIMV") > 0 && count(new LogDao(main).queryAllLogs()) == 2, 20000);
		// The second alarm records for 1.5 s before the button stops it, adding 2 files, for 6.
		AppHost.run(1500);
		g.findViewById(R.id.allRecordView).performClick();
		assertFalse(g.findViewById(R.id.allRecordView).isSelected());
		AppHost.waitFor(() -> count(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()) == 6, 10000);
		// A manual recording started next; the count still at 6 after the alarm's 1 s has passed
		// shows it was not stopped.
		g.findViewById(R.id.allRecordView).performClick();
		AppHost.run(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.run(500);
		assertEquals(6, count(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()));
		g.findViewById(R.id.allRecordView).performClick();
		// Stopping it by hand adds its 2 files: 8.
		AppHost.waitFor(() -> count(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()) == 8, 10000);

		// Tile 1 is Alpha and tile 2 Beta: the tile's view opens Alpha's live view, setting2 opens
		// Beta's detail screen, and delete1 deletes Alpha.
		layoutView(R.id.aipc_multi_cam_view_1).performClick();
		AppHost.run(0);
		Intent live = shadowOf(main).getNextStartedActivity();
		assertEquals(SimpleVideoDetectorActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("Alpha", ((CameraDevice) live.getParcelableExtra("device")).getName());
		layoutView(R.id.setting2).performClick();
		AppHost.run(0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Beta", ((CameraDevice) detail.getParcelableExtra("device")).getName());
		layoutView(R.id.delete1).performClick();
		AppHost.run(0);
		List<CameraDevice> left = new DeviceDao(main, null).queryAllDevices();
		assertEquals(1, left.size());
		assertEquals("Beta", left.get(0).getName());
		// Deleting a camera from its tile also removes its alarm settings.
		assertNull(new ParamsDao(main).queryDeviceParam(alpha));
		assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
	}

	private View layoutView(int id) throws Exception {
		// The layout field of mCamsLayout is the overlay's root view, in which the tile buttons
		// are looked up by id.
		Object layout = field(AipcMultiVideoView.class, "mCamsLayout").get(view);
		View root = (View) field(layout.getClass(), "layout").get(layout);
		return root.findViewById(id);
	}

	/** The names of the cameras the tiles are given. */
	private static List<String> shown() {
		List<String> names = new ArrayList<String>();
		// CamList holds the cameras for the group shown; every camera here listens on 127.0.0.1.
		for (AipcConfig.Info info : AipcConfig.CamList) {
			assertEquals("127.0.0.1", info.a_ipcIpStr);
			names.add(info.device.getName());
		}
		return names;
	}

	private static void fling(MainActivity main, float from, float to) {
		// One pointer at y 300, 40 ms from down to up; from < to is a swipe to the right.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 300, 0));
		main.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
		main.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, to, 300, 0));
	}

	/** Alpha in the group Yard, Beta in the default group; the group view open on All. */
	private GroupDetectorActivity openYard(MainActivity main) throws Exception {
		CameraGroup yard = new CameraGroup();
		yard.setName("Yard");
		new GroupDao(main).addGroup(yard);
		camera(main, "Alpha");
		// Moves every camera in the default group, at this point only Alpha, into Yard; Beta is
		// stored after the move, so it stays in the default group.
		new DeviceDao(main, null).updateGroup(new GroupDao(main).defaultGroup.getId(), yard.getId());
		camera(main, "Beta");
		return openGroupView(main, true);
	}

	/** The strip lists all, DDNS, own groups and default; a tap and a fling either way switch the group, previous/next only scroll the strip. */
	@Test
	public void groupStripSwitchesTheGroupShown() throws Exception {
		MainActivity main = AppHost.launch();
		GroupDetectorActivity g = openYard(main);
		ViewGroup strip = g.findViewById(R.id.groupsLayout);
		// All shows both cameras.
		assertEquals(Arrays.asList("All", "DDNS", "Yard", "Default"), AppHost.texts(strip));
		assertEquals(Arrays.asList("Alpha", "Beta"), shown());

		// The third item selects Yard.
		strip.getChildAt(2).findViewById(R.id.groupId).performClick();
		assertEquals(Arrays.asList("Alpha"), shown());
		// A swipe right moves to the next group (Yard to Default, showing Beta); a swipe left
		// moves back.
		fling(main, 50, 250);
		assertEquals(Arrays.asList("Beta"), shown());
		fling(main, 250, 50);
		assertEquals(Arrays.asList("Alpha"), shown());

		HorizontalScrollView scroll = g.findViewById(R.id.groupScroll);
		g.findViewById(R.id.next).performClick();
		// next scrolls the strip by one item width and leaves the group as it was; previous
		// scrolls back to 0.
		assertEquals(GroupItemLayout.width, scroll.getScrollX());
		assertEquals(Arrays.asList("Alpha"), shown());
		g.findViewById(R.id.previous).performClick();
		assertEquals(0, scroll.getScrollX());
		assertEquals(Arrays.asList("Alpha"), shown());
		// From Yard, a swipe left reaches DDNS, which has no cameras.
		fling(main, 250, 50);
		assertEquals(Arrays.asList(), shown());

		// Leaving the group view takes its tile overlay out of the window manager.
		WindowManager wm = (WindowManager) g.getSystemService(Context.WINDOW_SERVICE);
		// The overlay's root view is a window added to the window manager.
		View overlay = layoutView(R.id.videoView1).getRootView();
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));
		// Switching the main screen to another menu leaves the group view.
		main.findViewById(R.id.loginMenu).performClick();
		assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));
	}

	/** A camera deleted in a named group no longer shows under All. */
	@Test
	public void cameraDeletedInAGroupLeavesAll() throws Exception {
		MainActivity main = AppHost.launch();
		ViewGroup strip = openYard(main).findViewById(R.id.groupsLayout);
		// In Yard, tile 1 is Alpha.
		strip.getChildAt(2).findViewById(R.id.groupId).performClick();
		layoutView(R.id.delete1).performClick();
		AppHost.run(0);
		// Back on All, only Beta remains.
		strip.getChildAt(0).findViewById(R.id.groupId).performClick();
		assertEquals(Arrays.asList("Beta"), shown());
	}

	/** Stop all, then record all: no exception and nothing recorded. */
	@Test
	public void recordAllWhileStoppedRecordsNothing() throws Exception {
		MainActivity main = AppHost.launch();
		camera(main, "Alpha");
		GroupDetectorActivity g = openGroupView(main, true);
		AppHost.waitFor(() -> decoded(1), 30000);
		// Stop all, so camList is null when record-all is pressed.
		g.findViewById(R.id.allDetetView).performClick();
		g.findViewById(R.id.allRecordView).performClick();
		AppHost.run(1000);
		g.findViewById(R.id.allRecordView).performClick();
		AppHost.run(500);
		assertEquals(0, count(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()));
	}

	/** A camera that closes its stream ends the tile's thread; connect starts it again; a recording
	 *  with the default path, stopped with the stream before another frame, is closed and listed. */
	@Test
	public void closedStreamEndsAndConnectsAgain() throws Exception {
		MainActivity main = AppHost.launch();
		camera(main, "Alpha");
		openGroupView(main, true);
		AppHost.waitFor(() -> decoded(1), 30000);
		// The first tile's stream object, and below it the thread reading that stream.
		Object cam = ((Object[]) field(AipcMultiVideoView.class, "camList").get(view))[0];
		AipcMultiVideoStream stream = (AipcMultiVideoStream) field(cam.getClass(), "videoStream").get(cam);
		Thread first = (Thread) field(AipcMultiVideoStream.class, "streamThread").get(stream);
		int port = cameras.get(0).getPort();
		// Stopping the server closes the stream, and the tile's thread must end by itself.
		cameras.get(0).stop();
		AppHost.waitFor(() -> !first.isAlive(), 10000);
		// A new server on the same port with the same credentials and deviceid, so the stream can
		// connect to it again.
		CameraStandIn again = new CameraStandIn(port, "admin", "admin", AppHost.testStream(), null);
		cameras.add(again);
		again.getSettings().put("deviceid", "IDAlpha");
		again.start();
		// Reconnects, then records for 1.5 s.
		stream.connect(1);
		stream.startRecordVideo();
		AppHost.run(1500);
		// Recording stops, and the stream right after, before another frame; the file must still
		// be closed and listed.
		stream.stopRecordVideo();
		stream.stopStream();
		AppHost.waitFor(() -> count(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias()) == 1, 10000);
		// More than 1000 bytes shows frames were written.
		assertTrue(new File(new MediaDao(main, MediaInfo.TYPE_VIDEO).queryAllMedias().get(0).getData()).length() > 1000);
	}

	/** The add offer, a camera added, back: its tile's view opens its live view. */
	@Test
	public void tileOfACameraAddedFromTheOfferOpensLiveView() throws Exception {
		MainActivity main = AppHost.launch();
		// With no camera stored, the group view opens with the add offer.
		openGroupView(main, true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(0);
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A camera stored while the add screen is in front.
		camera(main, "Alpha");
		main.getLocalActivityManager().dispatchPause(false); // the host under the add screen, then back
		main.getLocalActivityManager().dispatchResume();
		// After the resume, the tile for the new camera opens its live view.
		layoutView(R.id.aipc_multi_cam_view_1).performClick();
		AppHost.run(0);
		assertEquals("Alpha", ((CameraDevice) shadowOf(main).getNextStartedActivity().getParcelableExtra("device")).getName());
	}

	/** With auto_hide_tools the bars and menu hide 10 s after the last touch; no cameras: the add offer. */
	@Test
	public void toolsHideAfterTenSecondsAndNoCamerasOfferToAdd() {
		MainActivity main = AppHost.launch();
		// The preference is set before the group view opens.
		main.getSharedPreferences("main_constant", Context.MODE_PRIVATE).edit().putBoolean("auto_hide_tools", true).commit();
		// No surface is needed here.
		GroupDetectorActivity g = openGroupView(main, false);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.adddevice_confirm), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(0);
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		View[] tools = { g.findViewById(R.id.titleLayout), g.findViewById(R.id.groupLayout), main.findViewById(R.id.menusLayout) };
		// At 9.9 s the tools still show; 100 ms later, at 10 s, all three are INVISIBLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
		for (View v : tools) {
			assertEquals(View.VISIBLE, v.getVisibility());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (View v : tools) {
			assertEquals(View.INVISIBLE, v.getVisibility());
		}
		// A touch on the main screen shows them again.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (View v : tools) {
			assertEquals(View.VISIBLE, v.getVisibility());
		}

		// One back press (down and up) asks once whether to quit.
		int shown = ShadowDialog.getShownDialogs().size();
		// The count taken before the key press lets the check require exactly one new dialog.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		g.dispatchKeyEvent(back);
		g.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}
}
