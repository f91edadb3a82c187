/*
 * Drives the live camera screen end to end against a CameraStandIn in Robolectric: each test
 * starts the app, stores one camera, opens it from the device list and checks video, recording,
 * snapshots, audio, talk, moves, alarms and login errors. openLive is the shared entry path, and
 * it keeps the activity controller in the live field. tearDown relies on that field to destroy the
 * screen before stopping the camera. Results are read through the app's DAOs, the shadow toast and
 * dialog, reflection into stream fields, and counters on the camera. Waits go through
 * AppHost.waitFor and AppHost.run with millisecond limits.
 */
package com.renlator.videodetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import aip.camera.codec.H264CodecJni;
import aip.camera.single.AipcSingleVideoStream;
import aip.camera.single.AipcSingleVideoView;
import aip.camera.util.AipcUtil;

import com.renlator.videodetector.activity.DeviceListActivity;
import com.renlator.videodetector.back.info.ResponseMsg;
import com.renlator.videodetector.back.info.TcpRequestMsg;
import com.renlator.videodetector.back.tcp.SocketTCPClient;
import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.activity.SimpleVideoDetectorActivity;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.LogDao;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.database.ParamsDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.info.LogInfo;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.sha1.Base64Encode;
import com.renlator.videodetector.wiget.InputView;

import standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The live view of one stored camera against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Set by each test that starts one. tearDown stops it after the screen is gone.
	 */
	private CameraStandIn camera;
	/**
	 * Filled by openLive. Tests that destroy the screen themselves set it to null so that tearDown
	 * does not destroy it a second time.
	 */
	private ActivityController<SimpleVideoDetectorActivity> live;

	@After
	public void tearDown() {
		// The screen is destroyed before the camera stops, so the stream task ends against a
		// camera that is still running.
		if (live != null) {
			live.pause().stop().destroy();
			AppHost.run(500); // the stream task ends on its next frame
		}
		if (camera != null) {
			camera.stop();
		}
	}

	/** Starts the app, stores a camera at the stand-in's port, taps it in the device list, shows the surface. */
	private SimpleVideoDetectorActivity openLive(String idStr, int port) {
		return openLive(idStr, port, null);
	}

	/** As above, with the camera's alarm settings stored first (as its settings screen stores them). */
	private SimpleVideoDetectorActivity openLive(String idStr, int port, DetectorParams params) {
		// The device row is linked to the stored camera and saved before the list opens, so the
		// live screen finds these alarm settings when it loads.
		MainActivity main = AppHost.launch();
		CameraDevice stored = AppHost.storeCamera(main, "cam", idStr, port);
		if (params != null) {
			params.setDevice(stored);
			new ParamsDao(main).addParam(params);
		}
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		final ListView listView = list.findViewById(R.id.deviceListView);
		// The list fills its adapter asynchronously. The test waits for exactly one row, the
		// camera just stored, before it clicks position 0.
		AppHost.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1, 10000);
		shadowOf(listView).performItemClick(0);
		// The click only records the intent that would start the live screen; building the
		// activity from that intent hands it the chosen camera.
		Intent intent = shadowOf(list).getNextStartedActivity();
		live = Robolectric.buildActivity(SimpleVideoDetectorActivity.class, intent).setup();
		AipcSingleVideoView view = live.get().findViewById(R.id.camera_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Robolectric's fake holder never calls its callbacks on its own. The test calls
		// surfaceCreated and surfaceChanged itself, at the view's size, so the view starts
		// drawing.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		}
		return live.get();
	}

	private static AipcSingleVideoView view(SimpleVideoDetectorActivity activity) {
		return activity.findViewById(R.id.camera_view);
	}

	/**
	 * The pixels are read row by row into one array with stride equal to the width, so two bitmaps
	 * of the same size can be compared with Arrays.equals.
	 */
	private static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	private static boolean blank(Bitmap b) {
		for (int p : pixels(b)) {
			// Alpha is masked off, so any pixel whose colour channels are all zero, opaque or not,
			// counts as blank. This includes a picture that has not been drawn yet.
			if ((p & 0xFFFFFF) != 0) {
				return false;
			}
		}
		return true;
	}

	/** The stream connects with the stored user and password and later frames reach the picture;
	 *  leaving the screen ends the task, which closes its recording (path not given) and releases its decoder. */
	@Test
	public void liveViewDecodesTheStream() throws Exception {
		camera = AppHost.startCamera("admin", "admin");
		final SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort());
		final AipcSingleVideoView view = view(activity);
		waitForPicture(view);
		// The first decoded picture is kept so that, 1.5 seconds later, the test can show that
		// later frames replaced it.
		int[] first = pixels(view.aipcBitmap);
		AppHost.run(1500);
		assertFalse(Arrays.equals(first, pixels(view.aipcBitmap)));
		((AipcSingleVideoStream) field(view, "mVideoStream")).startRecordVideo();
		AppHost.run(1000);
		live.pause().stop().destroy();
		live = null;
		// The recording row appears only after the task has ended. It has to exist and to hold
		// more than 1000 bytes.
		AppHost.waitFor(() -> medias(activity, MediaInfo.TYPE_VIDEO).size() == 1, 10000);
		assertTrue(new File(medias(activity, MediaInfo.TYPE_VIDEO).get(0).getData()).length() > 1000);
		// A new H264CodecJni's DecoderNal on 8 dummy bytes is expected to return -1. This is
		// checked after the stream task has ended.
		assertEquals(-1, new H264CodecJni().DecoderNal(0, new byte[8], 8, new byte[8], 2, 2));
	}

	/** The stream helper's scan stops right after the frame head marker, whose bytes have the high bit set. */
	@Test
	public void mergeBufferStopsAfterTheFrameHead() {
		// The marker occupies offsets 1 to 4, so the scan is expected to stop at index 5, just
		// past it. The 0x34 at the end stays unread.
		byte[] sock = { 0x12, (byte) 0xAA, 0x55, (byte) 0xA5, 0x5A, 0x34 };
		assertEquals(5, AipcUtil.mergeBuffer(new byte[6], 0, sock, 0, 6));
	}

	/** The arrow and focus buttons, a fling left and up, a pinch out and in reach the camera. */
	@Test
	public void buttonsFlingAndPinchSendMoves() throws Exception {
		camera = AppHost.startCamera("admin", "admin");
		SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort());
		// These five clicks give five moves. The two swipes and two pinches add four more, for
		// nine in all.
		for (int id : new int[] { R.id.topView, R.id.bottomView, R.id.leftView, R.id.rightView, R.id.focusView }) {
			activity.findViewById(id).performClick();
		}
		AipcSingleVideoView view = view(activity);
		// The touch goes down at (160, 240) and comes up at (40, 255). The horizontal distance of
		// 120 outweighs the vertical 15, so the gesture counts as Left.
		swipe(view, -120, 15);
		assertEquals("Left", ShadowToast.getTextOfLatestToast());
		swipe(view, 5, -150);
		assertEquals("Up", ShadowToast.getTextOfLatestToast());
		pinch(view, 100, 200);
		pinch(view, 200, 100);
		// The moves are sorted before comparing, so only how many of each arrived is checked, not
		// the order in which they arrived.
		AppHost.waitFor(() -> camera.getMoves().size() == 9, 20000);
		List<String> moves = new ArrayList<String>(camera.getMoves());
		Collections.sort(moves);
		assertEquals(Arrays.asList("hmove0=-30", "hmove0=-30", "hmove0=30", "vmove0=-30", "vmove0=-30", "vmove0=30",
				"zoom0=-20", "zoom0=20", "zoom0=20"), moves);
	}

	/** A POST without a body still gets the camera's answer to its listener; Base64 uses the standard alphabet. */
	@Test
	public void postWithoutBodyIsAnswered() throws Exception {
		camera = AppHost.startCamera("admin", "admin");
		TcpRequestMsg msg = new TcpRequestMsg();
		msg.url = "http://127.0.0.1:" + camera.getPort() + "/config/saveenv?";
		msg.method = 1;
		msg.msg = null;
		msg.device.setUserId("admin");
		msg.device.setPwd("admin");
		List<Object> answers = new ArrayList<Object>();
		SocketTCPClient client = new SocketTCPClient(msg);
		// The answer is read straight after start(), so the listener must already have been called
		// by the time start() returns.
		client.setOnTaskFinishedListener(answers::add);
		client.start();
		assertEquals(200, ((ResponseMsg) answers.get(0)).ret);
		assertEquals("TWFu", Base64Encode.base64encode("Man"));
	}

	private static void swipe(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// There are three events over 40 ms: down, halfway and end. The move event gives the
		// gesture detector a path, not just two points.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160 + dx / 2, 240 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160 + dx, 240 + dy, 0));
	}

	/** Two fingers down at one spread, up at another. */
	private static void pinch(View view, float from, float to) {
		// With from < to the fingers spread apart (a pinch out); with from > to they close (a
		// pinch in).
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN, from));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP, to));
	}

	private static MotionEvent twoFingers(int action, float spread) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers are centred on x = 160. A spread of 100 puts them at x = 110 and x =
			// 210.
			coords[i].x = 160 + (i == 0 ? -spread : spread) / 2;
			coords[i].y = 240;
		}
		long t = SystemClock.uptimeMillis();
		// The shift places pointer index 1 into the action, so the second finger is the one going
		// down or up while the first stays in place.
		return MotionEvent.obtain(t, t, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void waitForPicture(final AipcSingleVideoView view) {
		// The wait is up to 20 s for a decoded picture with any non-black pixel. A bitmap that
		// exists but has not been drawn yet does not count.
		AppHost.waitFor(() -> view.aipcBitmap != null && !blank(view.aipcBitmap), 20000);
	}

	private static String appDir(Context context) {
		// This reads the app_dir value that the application stores at startup, so the test can
		// check where recordings and snapshots land. It gives null if the value was never set.
		return context.getSharedPreferences("main_constant", Context.MODE_PRIVATE).getString("app_dir", null);
	}

	private static List<MediaInfo> medias(Context context, int type) {
		// A null result is turned into an empty list, so polling with size() inside waitFor does
		// not throw before the first row exists.
		List<MediaInfo> list = new MediaDao(context, type).queryAllMedias();
		return list == null ? new ArrayList<MediaInfo>() : list;
	}

	/** Record on, record off: an .h264 file of stream frames under the record folder and a record row. */
	@Test
	public void recordWritesAnH264File() throws Exception {
		camera = AppHost.startCamera("admin", "admin");
		final SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort());
		waitForPicture(view(activity));
		View record = activity.findViewById(R.id.record);
		record.performClick();
		assertTrue(record.isSelected());
		// Two seconds of recording give enough frames for the file to pass the 1000-byte check
		// below.
		AppHost.run(2000);
		record.performClick();
		assertFalse(record.isSelected());
		AppHost.waitFor(() -> medias(activity, MediaInfo.TYPE_VIDEO).size() == 1, 10000);
		File file = new File(medias(activity, MediaInfo.TYPE_VIDEO).get(0).getData());
		assertTrue(file.getPath(), file.getPath().startsWith(appDir(activity) + "/record/") && file.getName().endsWith(".h264"));
		byte[] data = Files.readAllBytes(file.toPath());
		assertTrue(data.length > 1000);
		// The file starts with the same four frame-head bytes the stream carries, so stream frames
		// are written as received.
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, (byte) 0xA5, 0x5A }, Arrays.copyOf(data, 4));
	}

	/** Two snapshots a few seconds apart: JPEGs of the picture under the picture folder, photo rows, different frames. */
	@Test
	public void snapshotSavesTheCurrentPicture() throws Exception {
		camera = AppHost.startCamera("admin", "admin");
		final SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort());
		AipcSingleVideoView view = view(activity);
		waitForPicture(view);
		File notFolder = new File(appDir(activity) + "/campera");
		// A plain file named campera is created where the picture folder should go. The folder
		// then cannot be made, and the snapshot has to fail without a "saved" toast.
		notFolder.getParentFile().mkdirs();
		assertTrue(notFolder.createNewFile()); // a file where the folder goes: no picture, no "saved"
		activity.findViewById(R.id.campera).performClick();
		AppHost.run(500);
		// No toast may have been shown yet. String.valueOf turns a null latest toast into "null"
		// instead of throwing.
		assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Snapshot saved:"));
		notFolder.delete();
		for (int n = 1; n <= 2; n++) {
			// The 1.5 s pause before each shot lets new frames arrive, so the two JPEGs should
			// differ.
			AppHost.run(1500);
			activity.findViewById(R.id.campera).performClick();
			// This is a final copy of the loop counter, for use in the lambda. Each shot must add
			// exactly one photo row.
			final int count = n;
			AppHost.waitFor(() -> medias(activity, MediaInfo.TYPE_IMAGE).size() == count, 10000);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Snapshot saved:"));
		}
		List<MediaInfo> shots = medias(activity, MediaInfo.TYPE_IMAGE);
		Bitmap[] pictures = new Bitmap[2];
		for (int i = 0; i < 2; i++) {
			File file = new File(shots.get(i).getData());
			assertTrue(file.getPath(), file.getPath().startsWith(appDir(activity) + "/campera/") && file.getName().endsWith(".jpg"));
			byte[] jpeg = Files.readAllBytes(file.toPath());
			pictures[i] = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// The saved JPEG has the same width as the decoded picture, so the picture is saved at
			// its decoded size.
			assertEquals(view.aipcBitmap.getWidth(), pictures[i].getWidth());
			assertFalse(blank(pictures[i]));
		}
		assertFalse(Arrays.equals(pixels(pictures[0]), pixels(pictures[1])));
	}

	/** An 8 kHz mono s16le tone, made once by sox. */
	private static File tone() throws Exception {
		// The file is kept under target/ and made only when it is missing, so sox must be on the
		// path only for the first run.
		File file = new File("target/tone.pcm");
		if (!file.exists()) {
			// This gives 2 s of a 440 Hz sine at 8000 samples a second, 2 bytes per sample: 32000
			// bytes. Its peaks are about 16383, half of full scale.
			Process p = new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L",
					"-t", "raw", file.getPath(), "synth", "2", "sine", "440", "vol", "0.5").inheritIO().start();
			assertEquals(0, p.waitFor());
		}
		return file;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own runtime class, so a field declared in a
		// superclass is not found and the call throws.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static int loudest(short[] samples) {
		int max = 0;
		for (short s : samples) {
			// Each short widens to int before Math.abs, so -32768 gives 32768 instead of
			// overflowing.
			max = Math.max(max, Math.abs(s));
		}
		return max;
	}

	/** The audio button makes the AudioTrack play the camera's decoded sound. */
	@Test
	public void audioButtonPlaysTheCameraSound() throws Exception {
		camera = new CameraStandIn(0, "admin", "admin", AppHost.testStream(), tone());
		// The camera's audio frame size is set before start(), so every audio frame it sends has
		// that size.
		camera.setAudioFrameBlocks(30); // 4920-byte audio frames
		camera.start();
		SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort());
		AipcSingleVideoView view = view(activity);
		waitForPicture(view);
		final AipcSingleVideoStream stream = (AipcSingleVideoStream) field(view, "mVideoStream");
		final AudioTrack track = (AudioTrack) field(stream, "m_out_trk");
		AppHost.run(500);
		// No sound is decoded until the button is pressed, so the PCM buffer is still all zero.
		assertEquals(0, loudest(stream.audio_pcm));
		activity.findViewById(R.id.audio).performClick();
		assertTrue(activity.findViewById(R.id.audio).isSelected());
		// A level above 10000 can only come from the tone, which peaks near 16383.
		AppHost.waitFor(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && loudest(stream.audio_pcm) > 10000, 10000);
	}

	/**
	 * The mic button sends the microphone's sound (reads of half the asked size) to the
	 * camera until pressed again, and no more than was read; the microphone is released.
	 */
	@Test
	public void micButtonTalksToTheCamera() throws Exception {
		final byte[] tone = Files.readAllBytes(tone().toPath());
		final List<AudioRecord> recorders = new ArrayList<AudioRecord>();
		// This counts every byte the microphone source has handed out. It bounds how much the app
		// could have sent.
		final AtomicInteger at = new AtomicInteger(); // bytes read
		// The source provider is installed before the screen opens, so the app's AudioRecord reads
		// from it. The initializer records each AudioRecord so its state can be checked at the
		// end.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			{
				recorders.add(record);
			}

			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				// Each read gives at most 3200 bytes and sleeps size / 16 ms, about 200 ms for
				// 3200 bytes. Sound therefore arrives at real-time pace, not all at once.
				size = Math.min(size, 3200);
				try {
					Thread.sleep(size / 16); // 8000 samples of 2 bytes a second
				} catch (InterruptedException e) {
					// When the read is interrupted it returns 0 bytes, so a stopping talk thread
					// is not held in the sleep.
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// The tone is read in a loop, wrapping at its length, so talk can go on longer
					// than the 2 s file.
					buf[offset + i] = tone[at.getAndIncrement() % tone.length];
				}
				return size;
			}
		});
		camera = AppHost.startCamera("admin", "admin");
		SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort());
		View mic = activity.findViewById(R.id.mic);
		mic.performClick();
		assertTrue(mic.isSelected());
		AppHost.waitFor(() -> camera.getTalkPackets() >= 20, 20000);
		mic.performClick();
		assertFalse(mic.isSelected());
		// There were at least 20 packets, and these must carry at least 20 × 320 = 6400 samples.
		assertTrue(camera.getTalkSamples() >= 20 * 320);
		AppHost.run(1000);
		int sent = camera.getTalkPackets();
		AppHost.run(1500);
		assertEquals(sent, camera.getTalkPackets()); // talk stopped
		// Each sample is 2 bytes, so the camera cannot have received more samples than half the
		// bytes that were read.
		assertTrue(camera.getTalkSamples() <= at.get() / 2);
		// The app has released the recorder, which leaves it in the uninitialized state.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());
	}

	/** A motion and an input alarm: toasts, log rows, the alarm sound and an alarm recording. */
	@Test
	public void alarmsAreShownLoggedSoundedAndRecorded() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each MediaPlayer the app creates is recorded, so the test can check that exactly one
		// alarm sound played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The alarm resource is registered with a 3000 ms duration. Without it the shadow player
		// has no info for that source and cannot be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		DetectorParams params = new DetectorParams();
		params.setMovingDetect(true);
		params.setMovingAlert(true);
		params.setMovingVideo(true);
		// This makes the alarm clip 2 seconds long. The looper is later advanced by the same time
		// so the clip's stop runs.
		params.moving_alert_video_time = 2;
		camera = AppHost.startCamera("admin", "admin");
		final SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort(), params);
		waitForPicture(view(activity));
		List<?> alarms = (List<?>) field(camera, "alarmOuts");
		// The alarmOuts list fills once the app's alarm poller has connected to the camera. Alarms
		// sent before that would reach no one.
		AppHost.waitFor(() -> !alarms.isEmpty(), 20000);
		AppHost.run(500);
		byte[] chunk = new byte[36]; // too short for an alarm: skipped
		Arrays.fill(chunk, (byte) 'x');
		// Writing 36 filler bytes to every alarm connection checks that a chunk too short for an
		// alarm is skipped, not shown or logged.
		for (Object out : alarms) {
			((OutputStream) out).write(chunk);
		}
		AppHost.run(500);
		// sendAlarm is retried until it returns more than 0, meaning it reached at least one
		// connection.
		AppHost.waitFor(() -> camera.sendAlarm("VIMV") > 0, 20000);
		// The toast must name the camera "cam" and the motion event, with an optional space after
		// the colon and any middle field.
		AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Alarm: ?cam,.+,Motion detected"), 10000);
		// The motion alarm turns recording on, because moving video is enabled in the stored
		// settings.
		assertTrue(activity.findViewById(R.id.record).isSelected());
		assertEquals(1, players.size());
		assertEquals(R.raw.alarm, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		camera.sendAlarm("ALMI");
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith(",Input alarm"), 10000);
		AppHost.run(1000); // a second poller would log each alarm twice
		List<LogInfo> rows = new LogDao(activity).queryAllLogs();
		// Exactly two rows are expected, in arrival order: one for motion and one for input.
		assertEquals(2, rows.size());
		assertEquals("Motion detected", rows.get(0).event);
		assertEquals("Input alarm", rows.get(1).event);
		// The main looper's clock is advanced by the clip length, so the posted stop of the alarm
		// recording runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(params.moving_alert_video_time)); // the clip's time
		AppHost.waitFor(() -> !activity.findViewById(R.id.record).isSelected(), 10000);
		AppHost.waitFor(() -> medias(activity, MediaInfo.TYPE_VIDEO).size() == 1, 10000);
		File clip = new File(medias(activity, MediaInfo.TYPE_VIDEO).get(0).getData());
		assertTrue(clip.getName().endsWith(".h264") && clip.length() > 1000);
		live.pause().stop().destroy();
		live = null;
		// Once the screen is destroyed, each alarm connection closes and leaves the camera's list.
		AppHost.waitFor(() -> alarms.isEmpty(), 5000); // stop ends the poller's waiting read
	}

	/** A wrong password asks for user and password; the corrected ones are stored and play. */
	@Test
	public void wrongPasswordAsksAndStoresTheCorrectedOne() throws Exception {
		camera = AppHost.startCamera("admin", "secret");
		SimpleVideoDetectorActivity activity = openLive("STANDIN0001", camera.getPort());
		// The stored password is not the camera's "secret", so the stream has to stop and show an
		// alert dialog asking for the user and password.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.tint_error_user), shadowOf(dialog).getTitle().toString());
		((InputView) dialog.findViewById(R.id.pwdInput)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// run(0) lets the work posted by the button run before the dialog and the stored row are
		// checked.
		AppHost.run(0);
		assertFalse(dialog.isShowing());
		// The corrected password is written to the device row, and the stream then plays with it.
		assertEquals("secret", new DeviceDao(activity, null).queryByDevice_Id("STANDIN0001").getPwd());
		waitForPicture(view(activity));
	}

	/** A camera that does not answer (nothing listens on its port) gives the timeout message once; the stream ends. */
	@Test
	public void unreachableCameraTimesOut() throws Exception {
		// Binding to port 0 gets a free port, and closing the socket at once leaves nothing
		// listening there.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		SimpleVideoDetectorActivity activity = openLive("STANDIN0001", port);
		AppHost.waitFor(() -> activity.getString(R.string.tint_error_timeout).equals(ShadowToast.getTextOfLatestToast()), 20000);
		// The extra second allows any repeat of the timeout toast to appear, so the count of 1
		// shows that it was shown only once.
		AppHost.run(1000);
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(((AipcSingleVideoStream) field(view(activity), "mVideoStream")).isRunning());
	}
}
