/*
 * Runs MainActivity under Robolectric as a test host, pumping the main looper in a loop with short
 * sleeps so that results posted by the app's pool threads get handled. It also offers helpers that
 * read visible texts, save the window as a PNG, and block the app's thread pool with a latch.
 * Others build an H.264 file with ffmpeg, start a CameraStandIn on it, and store a camera row in
 * the app's database.
 */
package com.renlator.videodetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraDevice;

import standin.CameraStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part of a run: starts the app as Android would and runs its main looper while the
 * app's pool threads work.
 */
public class AppHost {

	/**
	 * The host's part for LocalActivityManager's children: Robolectric's Activity shadow answers
	 * getParent() from its own field, so it is given the parent that the child was attached to.
	 */
	private static final Application.ActivityLifecycleCallbacks CHILDREN_KNOW_THEIR_PARENT = new Application.ActivityLifecycleCallbacks() {
		// Runs before the child's onCreate, so code there or later that calls getParent sees the
		// activity the LocalActivityManager attached it to.
		public void onActivityPreCreated(Activity activity, Bundle state) {
			shadowOf(activity).setParent(ReflectionHelpers.getField(activity, "mParent"));
		}
		public void onActivityCreated(Activity activity, Bundle state) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityResumed(Activity activity) {}
		public void onActivityPaused(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		public void onActivityDestroyed(Activity activity) {}
	};

	/** Builds MainActivity (the application first) and waits until its first body shows. */
	public static MainActivity launch() {
		return launch(Robolectric.buildActivity(MainActivity.class));
	}

	/** Sets up the MainActivity that the controller holds and waits until its first body shows. */
	public static MainActivity launch(ActivityController<MainActivity> controller) {
		// Unregistering first keeps repeated launches in one application from registering the
		// callback twice.
		RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(CHILDREN_KNOW_THEIR_PARENT);
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(CHILDREN_KNOW_THEIR_PARENT);
		// setup creates, starts and resumes the activity, but its first body arrives later through
		// posted work, hence the wait.
		final MainActivity main = controller.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {

				return main.getCurrentActivity() != null;
			}
		}, 10000);
		return main;
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				// Each round runs all pending main-thread messages and then tests the condition. A
				// condition that turns true in the last round still passes, because the timeout is
				// checked only after it.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				// The pause gives background threads time to post their results before the next
				// idle.
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// The timeout error passes through as it is, while exceptions from the condition and
			// interrupts are wrapped as RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper for the given time. */
	public static void run(long ms) {
		final long end = System.currentTimeMillis() + ms;
		// The extra second of timeout keeps waitFor from failing before the time has passed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		}, ms + 1000);
	}

	/** The texts of the shown TextViews under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden or gone view drops its whole subtree, and empty TextViews add nothing.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Keeps all 8 pool threads waiting until the latch is counted down, so tasks queued meanwhile wait too. */
	public static CountDownLatch holdPool() {
		final CountDownLatch hold = new CountDownLatch(1);
		// Each task blocks one pool thread on the latch until the caller calls countDown, so the
		// caller must always release it, or later work on the shared pool never runs.
		for (int i = 0; i < 8; i++) {
			new MethodTask() {
				public void start() {
					try {
						hold.await();
					} catch (InterruptedException e) {
					}
				}
			}.addToPool(ThreadPoolImpl.getThreadPoolInstance());
		}
		return hold;
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window not yet laid out measures 0, which createBitmap refuses, so each side is at
		// least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates target and any other missing parent folders before writing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** An H.264 test stream (160x120, 10 fps, 3 s), made once by ffmpeg. */
	public static synchronized File testStream() throws Exception {
		// Resolved against the working directory; synchronized with the exists check so concurrent
		// callers make the file only once, and later runs reuse it.
		File file = new File("target/cam.h264");
		if (!file.exists()) {
			// ffmpeg must be on the PATH; 3 s at 10 fps gives 30 frames with a key frame every 10,
			// and inheritIO shows ffmpeg's own errors.
			Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
					"testsrc=size=160x120:rate=10", "-t", "3", "-pix_fmt", "yuv420p", "-c:v", "libx264",
					"-profile:v", "baseline", "-g", "10", "-f", "h264", file.getPath()).inheritIO().start();
			// A nonzero exit fails the caller.
			if (p.waitFor() != 0) {
				throw new IllegalStateException("ffmpeg failed");
			}
		}
		return file;
	}

	/** A camera stand-in on a free port of this machine. */
	public static CameraStandIn startCamera(String user, String password) throws Exception {
		// Port 0 lets the camera take a free port, read back later through getPort.
		CameraStandIn camera = new CameraStandIn(0, user, password, testStream(), null);
		camera.start();
		return camera;
	}

	/** Stores a camera at 127.0.0.1:port in the default group, as the add screens do. */
	public static CameraDevice storeCamera(Context context, String name, String idStr, int port) {
		CameraDevice device = new CameraDevice();
		device.setName(name);
		device.idStr = idStr;
		device.setIp("127.0.0.1");
		device.setPort(port);
		device.setUserId("admin");
		device.setPwd("admin");
		// The row goes into the default group with user and password admin, the same ones DdnsTest
		// gives startCamera.
		new DeviceDao(context, new GroupDao(context).defaultGroup).addDevice(device);
		return device;
	}
}
