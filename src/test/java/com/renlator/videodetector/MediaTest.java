/*
 * Drives the app's screens under Robolectric against media rows, log rows and files that each test
 * creates, then checks what the screens show and what is left in the folders and tables. A screen
 * is reached by clicking a menu item on the MainActivity from AppHost.launch and building the
 * started activity from the recorded intent, as open does. Playback is checked by drawing the
 * video view into an off-screen bitmap from surface and comparing pixel hashes. decoding scans
 * thread stacks for a running PlayMediaTask, so each playback has ended before the next one
 * starts.
 */
package com.renlator.videodetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import aip.camera.player.AipcVideoPlayer;
import aip.camera.player.AipcVideoView;

import com.renlator.videodetector.activity.AlertLogActivity;
import com.renlator.videodetector.activity.DeviceDetailActivity;
import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.activity.PhotosGridActivity;
import com.renlator.videodetector.activity.PhotosListActivity;
import com.renlator.videodetector.activity.PictureViewActivity;
import com.renlator.videodetector.activity.RecordActivity;
import com.renlator.videodetector.database.DetectorDatabaseHelper;
import com.renlator.videodetector.database.LogDao;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.LogInfo;
import com.renlator.videodetector.info.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Recordings, snapshots and the alarm log, on rows and files made here. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/** The list drops rows without a file; playback with pause and resume; snapshot; delete. */
	@Test
	public void recordingsPlayPauseSnapshotDelete() throws Exception {
		MainActivity main = AppHost.launch();
		// The picture folder is set away from the "/snaps"-less default that folder is later
		// given, so the snapshot check proves the screen reads this preference.
		main.getSharedPreferences("main_constant", Context.MODE_PRIVATE).edit().putString("picture_storage", "/snaps").commit();
		CameraDevice cam = AppHost.storeCamera(main, "Door", "CAM-A", 1);
		// Forty copies of the stream make a recording long enough for play, pause and resume to be
		// seen before it ends.
		File rec = recording(new File(folder(main, "record_storage", "/record"), "20260101120000.h264"), 40);
		// The list row shows the file's modified time, so it is pinned to a known value and
		// checked in the row's texts below.
		rec.setLastModified(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-01 15:30:00").getTime());
		addMedia(main, MediaInfo.TYPE_VIDEO, rec, cam);
		// A row is stored for a file that is then deleted: the list must leave it out and drop its
		// row.
		File gone = recording(new File(rec.getParent(), "gone.h264"), 1);
		addMedia(main, MediaInfo.TYPE_VIDEO, gone, cam);
		gone.delete();
		File yard = recording(new File(rec.getParent(), "yard.h264"), 1);
		yard.setLastModified(rec.lastModified() + 60000);
		addMedia(main, MediaInfo.TYPE_VIDEO, yard, AppHost.storeCamera(main, "Yard", "CAM-B", 2));

		main.findViewById(R.id.viewMenu).performClick();
		PhotosListActivity list = (PhotosListActivity) open(main, R.id.videoMenu).get();
		AdapterView<?> rows = list.findViewById(R.id.imgList);
		// waitFor polls until the list has set its adapter, giving up after 10 seconds.
		AppHost.waitFor(() -> rows.getAdapter() != null, 10000);
		assertEquals(2, rows.getAdapter().getCount());
		// Opening the list removed the row whose file was gone, so the table holds two of the
		// three rows added.
		assertEquals(2, count(main, "record"));
		assertTrue(AppHost.texts(rows.getAdapter().getView(0, null, rows)).containsAll(Arrays.asList(rec.getName(), "2026-01-01 15:30:00")));
		// A MediaInfo that was never stored carries no device, so no camera is found for it.
		assertNull("a recording with no row has no camera", new MediaDao(main, MediaInfo.TYPE_VIDEO).queryDevice(MediaInfo.getMediaInstance(MediaInfo.TYPE_VIDEO)));

		rows.performItemClick(null, 0, 0);
		// Robolectric records the intent instead of starting the screen, so RecordActivity is
		// built from it here.
		Intent started = shadowOf(list).getNextStartedActivity();
		ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, started).setup();
		RecordActivity record = controller.get();
		AipcVideoView view = record.findViewById(R.id.recordView);
		Bitmap screen = surface(view);
		// The hash of the still-empty surface is taken before play, so any decoded frame shows up
		// as a change.
		int blank = hash(screen);
		try {
			record.findViewById(R.id.play).performClick();
			AppHost.waitFor(() -> hash(screen) != blank, 10000);
			record.findViewById(R.id.play).performClick(); // pause
			// Half a second lets a frame already in flight land before the paused picture is
			// hashed; 1.5 seconds more must leave it unchanged.
			AppHost.run(500);
			int paused = hash(screen);
			AppHost.run(1500);
			assertEquals("the picture stands while paused", paused, hash(screen));
			record.findViewById(R.id.play).performClick(); // resume
			AppHost.waitFor(() -> hash(screen) != paused, 10000);

			record.findViewById(R.id.cameraView).performClick();
			String toast = ShadowToast.getTextOfLatestToast();
			assertTrue(toast, toast.startsWith(main.getString(R.string.save_campera_success)));
			// The toast ends with the 18-character file name; folder gets "/campera" as its
			// default, yet the preference set above must win, so the parent is "snaps".
			File jpeg = new File(folder(main, "picture_storage", "/campera"), toast.substring(toast.length() - 18));
			assertEquals("snaps", jpeg.getParentFile().getName());
			assertEquals(view.getWidth(), BitmapFactory.decodeStream(new FileInputStream(jpeg)).getWidth());
			// The snapshot is stored under the recording's camera, so it is that camera's first
			// image row.
			assertEquals(jpeg.getAbsolutePath(), new MediaDao(main, MediaInfo.TYPE_IMAGE).queryDeviceMedias(cam).get(0).getData());

			record.findViewById(R.id.deleteView).performClick();
			assertFalse(rec.exists());
			assertEquals(1, count(main, "record"));
			assertTrue(record.isFinishing());
			// Robolectric does not hand the result back by itself; passing it to the list makes
			// the list reload, leaving one row.
			shadowOf(list).receiveResult(started, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
			assertEquals(1, rows.getAdapter().getCount());
		} finally {
			// Pausing in finally stops the playback even when an assertion fails, so no decoder
			// outlives this block.
			controller.pause();
		}
		// The next playback must not overlap this one's decoding thread.
		AppHost.waitFor(() -> !decoding(), 10000);

		// The other recording, played to its end: the playback ends by itself and frees its audio track.
		rows.performItemClick(null, 0, 0);
		controller = Robolectric.buildActivity(RecordActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		AipcVideoView yardView = controller.get().findViewById(R.id.recordView);
		surface(yardView);
		click(controller.get(), R.id.play);
		AppHost.waitFor(() -> !decoding(), 10000);
		// The view's playTask and its m_out_trk are private, so they are read by reflection; a
		// released AudioTrack reports STATE_UNINITIALIZED.
		AudioTrack track = ReflectionHelpers.getField(ReflectionHelpers.getField(yardView, "playTask"), "m_out_trk");
		AppHost.waitFor(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED, 2000);
		controller.pause();

		// Its file gone after the list showed it: play does not crash the app.
		yard.delete();
		rows.performItemClick(null, 0, 0);
		controller = Robolectric.buildActivity(RecordActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// A crash on a decoding thread goes to the default handler, so it is collected here and
		// the old handler is put back in finally.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			click(controller.get(), R.id.play);
			AppHost.waitFor(() -> !decoding(), 10000);
			// Half a second more gives a late failure on a background thread time to surface.
			AppHost.run(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			controller.pause();
		}
		assertEquals(Collections.emptyList(), crashes);

		// The player screen plays a file by its path: pause holds the picture, exit ends the playback.
		File clip = recording(new File(rec.getParent(), "clip.h264"), 40);
		// The player takes the file from the "path" extra and starts playing without a click, as
		// the wait below shows.
		AipcVideoPlayer player = Robolectric.buildActivity(AipcVideoPlayer.class, new Intent().putExtra("path", clip.getPath())).setup().get();
		// vv is the player's private video view.
		AipcVideoView clipView = ReflectionHelpers.getField(player, "vv");
		Bitmap clipScreen = surface(clipView);
		int clipBlank = hash(clipScreen);
		AppHost.waitFor(() -> hash(clipScreen) != clipBlank, 10000);
		ImageButton pause = ReflectionHelpers.getField(player, "videoPauseBtn");
		pause.performClick();
		assertFalse(clipView.isPlaying());
		((ImageButton) ReflectionHelpers.getField(player, "videoExitBtn")).performClick();
		assertTrue(player.isFinishing());
		AppHost.waitFor(() -> !decoding(), 10000);
	}

	/** Opened without a recording, the player says so; delete and play leave it open. */
	@Test
	public void recordingScreenWithoutARecording() {
		// Built with no extras, the screen has no recording to show.
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		assertEquals(record.getString(R.string.record_not_exist), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		record.findViewById(R.id.deleteView).performClick();
		record.findViewById(R.id.play).performClick();
		// Neither delete nor play closes the screen when there is nothing to act on.
		assertFalse(record.isFinishing());
	}

	/** The thumbnails; the viewer's previous/next, slideshow, zoom, copy, delete and send. */
	@Test
	public void snapshotsGridAndViewer() throws Exception {
		MainActivity main = AppHost.launch();
		CameraDevice cam = AppHost.storeCamera(main, "Door", "CAM-A", 1);
		File dir = folder(main, "picture_storage", "/campera");
		// The two images are solid red and solid blue, so shown can tell which one is on screen.
		addMedia(main, MediaInfo.TYPE_IMAGE, jpeg(new File(dir, "1.jpg"), Color.RED), cam);
		File blue = jpeg(new File(dir, "2.jpg"), Color.BLUE);
		addMedia(main, MediaInfo.TYPE_IMAGE, blue, cam);

		main.findViewById(R.id.viewMenu).performClick();
		PhotosGridActivity grid = (PhotosGridActivity) open(main, R.id.cameraMenu).get();
		AdapterView<?> cells = grid.findViewById(R.id.photos_content);
		AppHost.waitFor(() -> cells.getAdapter().getCount() == 2, 10000);
		// Cell 1's thumbnail has been loaded into its ImageView.
		ImageView thumb = cells.getAdapter().getView(1, null, cells).findViewById(R.id.img);
		assertNotNull(thumb.getDrawable());

		cells.performItemClick(null, 0, 0);
		PictureViewActivity viewer = Robolectric.buildActivity(PictureViewActivity.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		ImageView image = viewer.findViewById(R.id.img);
		AppHost.waitFor(() -> image.getDrawable() != null, 10000);
		assertEquals(Color.RED, shown(image));
		click(viewer, R.id.right);
		assertEquals(Color.BLUE, shown(image));
		// Reaching the second of two images already reports it as the last one.
		assertEquals(main.getString(R.string.is_last_one), ShadowToast.getTextOfLatestToast());
		click(viewer, R.id.left);
		assertEquals(Color.RED, shown(image));
		click(viewer, R.id.photos_ppt);
		// Three seconds of main-looper time are enough for the slideshow to move one image on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(Color.BLUE, shown(image));

		// Each pair is a button and the left padding expected after it: minus adds 10, plus takes
		// 10 off, normal goes back to 0, so 10, 20, 10, 0.
		int[][] zoom = { { R.id.zoom_minus, 10 }, { R.id.zoom_minus, 20 }, { R.id.zoom_plus, 10 }, { R.id.zoom_normal, 0 } };
		for (int[] step : zoom) {
			click(viewer, step[0]);
			assertEquals(step[1], image.getPaddingLeft());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("zoom stops the slideshow", Color.BLUE, shown(image));

		click(viewer, R.id.photos_copy);
		// The copy is named after the original with "_copy" added and gets its own row, so the
		// table goes from 2 to 3.
		assertTrue(new File(dir, "2_copy.jpg").exists());
		assertEquals(3, count(main, "photo"));
		click(viewer, R.id.photos_delete);
		assertFalse(blue.exists());
		assertEquals(2, count(main, "photo"));
		assertEquals(Color.BLUE, shown(image)); // the copy took the deleted one's place

		click(viewer, R.id.photos_send);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent carries the file URI of the image now shown, the copy.
		assertEquals(Uri.fromFile(new File(dir, "2_copy.jpg").getAbsoluteFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** None gives its message; the entries with camera, event and time; delete one. */
	@Test
	public void alarmLogListsAndDeletes() throws Exception {
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.moreMenu).performClick();
		open(main, R.id.logMenu);
		// With no log rows, the screen shows no_alert_log in a dialog.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
		assertEquals(main.getString(R.string.no_alert_log),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		CameraDevice cam = AppHost.storeCamera(main, "Door", "CAM-A", 1);
		addLog(main, cam, R.string.move_detect, "2026-01-01 10:00:00");
		addLog(main, cam, R.string.input_detect, "2026-01-01 11:00:00");
		AlertLogActivity log = (AlertLogActivity) open(main, R.id.logMenu).get();
		AdapterView<?> rows = log.findViewById(R.id.alert_content);
		AppHost.waitFor(() -> rows.getAdapter() != null, 10000);
		// A row's first three texts are the camera name in brackets, the event and its time.
		assertEquals(Arrays.asList("[Door]", main.getString(R.string.move_detect), "2026-01-01 10:00:00"),
				AppHost.texts(rows.getAdapter().getView(0, null, rows)).subList(0, 3));
		// The delete icon is on a freshly built row view, yet it acts on the shared adapter data
		// and the database, so one row, the second event, stays.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete).performClick();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(main.getString(R.string.input_detect), new LogDao(main).queryAllLogs().get(0).event);
	}

	/** Device detail: one camera's snapshots (also after a resume) and one camera's alarm log. */
	@Test
	public void deviceDetailShowsOneCamera() throws Exception {
		MainActivity main = AppHost.launch();
		CameraDevice door = AppHost.storeCamera(main, "Door", "CAM-A", 1);
		CameraDevice yard = AppHost.storeCamera(main, "Yard", "CAM-B", 2);
		File dir = folder(main, "picture_storage", "/campera");
		File doorPic = jpeg(new File(dir, "door.jpg"), Color.RED);
		addMedia(main, MediaInfo.TYPE_IMAGE, doorPic, door);
		addMedia(main, MediaInfo.TYPE_IMAGE, jpeg(new File(dir, "yard.jpg"), Color.BLUE), yard);
		addLog(main, door, R.string.move_detect, "2026-01-01 10:00:00");
		addLog(main, yard, R.string.move_detect, "2026-01-01 11:00:00");

		// The device extra names the door camera; the screens started from this one show only its
		// rows.
		Activity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent(main, DeviceDetailActivity.class).putExtra("device", door)).setup().get();
		detail.findViewById(R.id.viewPicLayout).performClick();
		ActivityController<PhotosGridActivity> grid = Robolectric.buildActivity(PhotosGridActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		Adapter cells = ((AdapterView<?>) grid.get().findViewById(R.id.photos_content)).getAdapter();
		AppHost.waitFor(() -> cells.getCount() == 1, 10000);
		// Pausing and resuming, as after the viewer closes, must not bring in the other camera's
		// photo.
		grid.pause().resume(); // back from the viewer
		assertEquals(1, cells.getCount());
		assertEquals(doorPic.getAbsolutePath(), ((MediaInfo) cells.getItem(0)).getData());

		detail.findViewById(R.id.checkLogLayout).performClick();
		Activity log = Robolectric.buildActivity(AlertLogActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		AdapterView<?> rows = log.findViewById(R.id.alert_content);
		AppHost.waitFor(() -> rows.getAdapter() != null, 10000);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("[Door]", AppHost.texts(rows.getAdapter().getView(0, null, rows)).get(0));
	}

	// ---- helpers

	/** Clicks a menu item and builds the screen it starts. */
	private static ActivityController<? extends Activity> open(MainActivity main, int menuId) throws Exception {
		// The started screen's class is read from the intent, so the same helper opens any screen.
		main.findViewById(menuId).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup();
	}

	/** Emits surfaceCreated with a surface whose canvas draws into the returned bitmap (the screen). */
	private static Bitmap surface(AipcVideoView view) {
		// The view must already have a size, because a bitmap cannot be created with zero width or
		// height.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		// Each frame the view draws goes through lockCanvas, which returns a canvas on the screen
		// bitmap.
		view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		});
		return screen;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The app's picture or record folder, as the screens build it from main_constant. */
	private static File folder(Context context, String key, String def) {
		SharedPreferences sp = context.getSharedPreferences("main_constant", Context.MODE_PRIVATE);
		// The folder is app_dir plus the key's value, for example the default app_dir followed by
		// "/snaps"; mkdirs lets the files be written.
		File dir = new File(sp.getString("app_dir", "/sdcard/tflash/EyeInsky") + sp.getString(key, def));
		dir.mkdirs();
		return dir;
	}

	/** A media row for the file, as the live view adds it. */
	private static void addMedia(Context context, int type, File file, CameraDevice device) {
		MediaInfo info = MediaInfo.getMediaInstance(type);
		info.device = device;
		info.init(file.getPath());
		new MediaDao(context, type).addMediaInfo(info);
	}

	private static void addLog(Context context, CameraDevice device, int event, String time) {
		LogInfo log = new LogInfo();
		log.device = device;
		log.event = context.getString(event);
		log.eventTime = time;
		new LogDao(context).addLog(log);
	}

	private static long count(Context context, String table) {
		// The same database file the app opens, read through its own helper.
		SQLiteDatabase db = new DetectorDatabaseHelper(context, "detector_database").getReadableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	/**
	 * The test stream in the app's record format (AipcSingleVideoStream.recToFile): each access
	 * unit behind its 32-byte frame header, the stream repeated. x264 starts each SPS and P slice
	 * with 00 00 00 01, and those begin the access units here.
	 */
	private static File recording(File file, int repeats) throws Exception {
		// Each access unit runs up to the next start code, or the end of the stream.
		byte[] b = Files.readAllBytes(AppHost.testStream().toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int from = 0;
		// Starting at 1 keeps the unit at offset 0 from being cut empty.
		for (int i = 1; i <= b.length; i++) {
			// A cut needs a four-byte start code followed by a NAL unit type of 7 (SPS) or 1
			// (non-IDR slice), the type being the low five bits; i + 4 < b.length keeps b[i + 4]
			// in range.
			boolean cut = i == b.length || i + 4 < b.length && b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1
					&& ((b[i + 4] & 0x1F) == 7 || (b[i + 4] & 0x1F) == 1);
			if (cut) {
				byte[] head = new byte[32];
				// The header opens with four fixed marker bytes; all other bytes not set here stay
				// zero.
				head[0] = (byte) 0xAA;
				head[1] = 0x55;
				head[2] = (byte) 0xA5;
				head[3] = 0x5A;
				// The unit's length goes into bytes 8 to 11, low byte first: a 300-byte unit
				// (0x12C) gives 0x2C, 0x01, 0, 0.
				for (int k = 0; k < 4; k++)
					head[8 + k] = (byte) ((i - from) >> (8 * k));
				// Byte 20 tells units that open with an SPS apart from the rest; b[from + 4] is
				// the type byte after the unit's own start code.
				head[20] = (byte) ((b[from + 4] & 0x1F) == 7 ? 0x80 : 0x81);
				out.write(head);
				out.write(b, from, i - from);
				from = i;
			}
		}
		FileOutputStream f = new FileOutputStream(file);
		// writeTo leaves the buffer as it is, so the whole framed stream is written repeats times.
		for (int r = 0; r < repeats; r++)
			out.writeTo(f);
		f.close();
		return file;
	}

	private static File jpeg(File file, int color) throws Exception {
		// A 640 by 480 image filled with one colour, saved at JPEG quality 90.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The shown picture's colour, red or blue (JPEG shifts it a little). */
	private static int shown(ImageView image) {
		// One pixel is enough, since the image is a single colour; red and blue channels are
		// compared because JPEG shifts the exact value.
		int p = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10);
		return Color.red(p) > Color.blue(p) ? Color.RED : Color.BLUE;
	}

	private static int hash(Bitmap bitmap) {
		// Hashing every pixel makes almost any change in the picture change the result.
		int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return Arrays.hashCode(px);
	}

	/** Whether a playback task is still decoding. */
	private static boolean decoding() {
		// A thread is taken as decoding while any frame on its stack belongs to a class whose name
		// ends in PlayMediaTask.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().endsWith("PlayMediaTask"))
					return true;
		return false;
	}
}
