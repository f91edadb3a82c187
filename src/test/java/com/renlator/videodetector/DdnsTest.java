/*
 * Tests the DDNS features end to end on this machine: a DdnsStandIn answers for two accounts and a
 * CameraStandIn streams the test file. Each test stores the DDNS server in DDnsDao, drives screens
 * by typing into InputViews and clicking, and waits with AppHost.waitFor for a dialog, toast or
 * list size. Robolectric only records the intents that screens start, so each started screen is
 * built from its intent by hand.
 */
package com.renlator.videodetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.renlator.videodetector.activity.AddDeviceActivity;
import com.renlator.videodetector.activity.AdvanceSettingActivity;
import com.renlator.videodetector.activity.DisplayListActivity;
import com.renlator.videodetector.activity.LoginActivity;
import com.renlator.videodetector.activity.SearchDeviceListActivity;
import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.activity.SimpleVideoDetectorActivity;
import com.renlator.videodetector.back.udp.SocketUDPClient;
import com.renlator.videodetector.database.DDnsDao;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DDNSInfo;
import com.renlator.videodetector.wiget.InputView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.CameraStandIn;
import standin.DdnsStandIn;

/** DDNS accounts, against the DDNS and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DdnsTest {
	/**
	 * Set only by startStandIns; a test that never calls it leaves both null, which stop skips.
	 */
	private CameraStandIn camera;
	private DdnsStandIn ddns;

	@After
	public void stop() throws Exception {
		if (ddns != null) {
			ddns.stop();
		}
		if (camera != null) {
			camera.stop();
		}
	}

	/** Starts a camera and a DDNS stand-in; only the online cameras of its accounts are that camera. */
	private int startStandIns() throws Exception {
		camera = AppHost.startCamera("admin", "admin");
		// Binding port 0 and closing the socket leaves a port with no listener, so cameras listed
		// there cannot be reached.
		ServerSocket closed = new ServerSocket(0);
		String dead = " 127.0.0.1 " + closed.getLocalPort() + " 0 ";
		closed.close();
		// The same address is used for the live demo camera Gate and for STANDIN0001.
		String live = " 127.0.0.1 " + camera.getPort() + " 1 ";
		StringBuilder text = new StringBuilder("account demouser DEMO_PASSWORD\ncamera DEMO2 Hall" + dead
				+ "-\ncamera DEMO1 Gate" + live + "-\naccount me secret\n");
		// Seven cameras take two batches; the last, online one has the id the camera's sys.asp gives.
		for (int i = 1; i <= 6; i++) {
			text.append("camera CAM" + i + " Cam" + i + dead + "-\n");
		}
		// The domain cam7 is what the UDP client and domain tab tests look up.
		text.append("camera STANDIN0001 Cam7" + live + "cam7\n");
		ddns = new DdnsStandIn(0, text.toString());
		ddns.start();
		// Returns only once both local UDP ports can be bound, so the app's requests do not fail
		// on a port still held.
		waitForPort(1111);
		waitForPort(1112);
		return ddns.getPort();
	}

	/** The app sends from fixed local UDP ports; another run may still hold one for its 3 s timeout. */
	private static void waitForPort(final int port) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					// Binding and closing at once proves the port free; the 15 s wait covers a 3 s
					// timeout with room to spare.
					new DatagramSocket(port).close();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}, 15000);
	}

	/**
	 * Each call inserts another record; tests that call it twice expect the screens to use the
	 * latest one.
	 */
	private static void storeServer(Activity context, int port) {
		DDNSInfo info = new DDNSInfo();
		info.hostAddress = "127.0.0.1";
		info.port = port;
		new DDnsDao(context).insertDDns(info);
	}

	/** Runs the looper until the latest dialog is an alert with the given message. */
	private static void awaitDialog(final Activity a, int resId) {
		// Only the latest dialog counts, so an older matching alert still on screen does not
		// satisfy the wait. String.valueOf turns a null message into text that never matches,
		// instead of throwing.
		final String text = a.getString(resId);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		}, 15000);
	}

	private static void awaitToast(final Activity a, int resId) {
		final String text = a.getString(resId);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so the wait holds until that exact message is
				// the newest.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 15000);
	}

	/**
	 * Waits for the adapter count only; the 50 ms run afterwards lets the ListView lay out its
	 * rows, since callers use getChildAt right away.
	 */
	private static ListView awaitList(final Activity a, final int count) {
		final ListView list = a.findViewById(R.id.deviceListView);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == count;
			}
		}, 20000);
		AppHost.run(50);
		return list;
	}

	private static void type(Activity a, int id, String text) {
		((InputView) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills the fields of whatever body is current, so it must be called while the login form is
	 * shown.
	 */
	private static void login(MainActivity main, String user, String pwd) {
		Activity form = main.getCurrentActivity();
		type(form, R.id.ddnsserverInput, user);
		type(form, R.id.ddnsPwdInput, pwd);
		form.findViewById(R.id.loginBtn).performClick();
	}

	private static ListView awaitLoginList(final MainActivity main) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getCurrentActivity() instanceof LoginActivity;
			}
		}, 15000);
		// Seven rows are the seven cameras of the me account.
		return awaitList(main.getCurrentActivity(), 7);
	}

	private void assertLiveView(Activity from, String name) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
		// next screen started.
		Intent live = shadowOf(from).getNextStartedActivity();
		assertEquals(SimpleVideoDetectorActivity.class.getName(), live.getComponent().getClassName());
		CameraDevice device = live.getParcelableExtra("device");
		assertEquals(name, device.getName());
		assertEquals("127.0.0.1", device.getIp());
		assertEquals(camera.getPort(), device.getPort());
	}

	/** Opens add device from the login form and waits for its first tab. */
	private static AddDeviceActivity openAddDevice(MainActivity main) {
		// The click only records an intent; the screen is then built from it and set up here.
		main.getCurrentActivity().findViewById(R.id.addDeviceView).performClick();
		final AddDeviceActivity add = Robolectric
				.buildActivity(AddDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return add.getCurrentActivity() != null;
			}
		}, 10000);
		return add;
	}

	/** Switches to a tab and waits until its page has set itself up (registered for save). */
	private static Activity openTab(final AddDeviceActivity add, int tab) {
		add.findViewById(tab).performClick();
		final Activity page = add.getCurrentActivity();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The page counts as ready once AddDeviceActivity's private onSaveListener field
				// is that page, read by reflection.
				return ReflectionHelpers.getField(add, "onSaveListener") == page;
			}
		}, 10000);
		// The extra 50 ms lets work posted during the page's setup finish.
		AppHost.run(50);
		return page;
	}

	/** Login shows the account's cameras, online first, as ip:port; a tap opens the live view. */
	@Test
	public void loginListsTheAccountsCameras() throws Exception {
		MainActivity main = AppHost.launch();
		storeServer(main, startStandIns());
		login(main, "me", "secret");
		ListView list = awaitLoginList(main);
		List<String> texts = AppHost.texts(list);
		// Online Cam7 comes first, with its address line, before the offline Cam1 even though Cam1
		// was listed earlier.
		assertEquals(Arrays.asList("Cam7", "127.0.0.1:" + camera.getPort(), "Cam1"), texts.subList(0, 3));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertLiveView(main, "Cam7");
	}

	/** Empty fields, a wrong password and a silent server each give their message. */
	@Test
	public void loginRefusals() throws Exception {
		MainActivity main = AppHost.launch();
		storeServer(main, startStandIns());
		// A password of one space is refused as empty before any request is sent.
		login(main, "me", " ");
		awaitDialog(main, R.string.login_error_user);
		login(main, "me", "wrong");
		awaitDialog(main, R.string.user_pwd_error);
		// A bound socket that never reads gives the app a port where requests go unanswered, so
		// the login ends in the timeout message.
		DatagramSocket silent = new DatagramSocket(0);
		try {
			storeServer(main, silent.getLocalPort());
			login(main, "me", "secret");
			awaitDialog(main, R.string.time_out_server);
		} finally {
			silent.close();
		}
	}

	/** The UDP client hands the whole reply to its listener once; a reply that never comes ends in null. */
	@Test
	public void udpClientReportsTheReplyOnce() throws Exception {
		startStandIns();
		List<Object> replies = new ArrayList<Object>();
		// Asks the DDNS server for the address of domain cam7.
		SocketUDPClient client = new SocketUDPClient("127.0.0.1", ddns.getPort(), "GET /ipandport DDNS/1.0\r\n\r\ndomainname=cam7", 0);
		client.setOnTaskFinishedListener(replies::add);
		// start runs on this thread and returns after calling the listener, so the reply is
		// already recorded on the next line.
		client.start();
		assertEquals(1, replies.size());
		assertTrue(new String((byte[]) replies.get(0)).endsWith("tcp_port=" + camera.getPort()));
		client.setMsg("127.0.0.1", ddns.getPort(), "GET /ipandport DDNS/1.0\r\n\r\ndomainname=nowhere", 0);
		// The unknown domain is asked on another thread with a 10 s join, so a client that hangs
		// cannot hang the test.
		Thread lost = new Thread(client::start);
		lost.start();
		lost.join(10000);
		// Exactly two calls: the first reply, then null for the lookup that got no answer.
		assertEquals(Arrays.asList(replies.get(0), null), replies);
	}

	/** The demo list shows the demo account's cameras, online first; a tap opens the live view. */
	@Test
	public void demoListShowsTheDemoAccount() throws Exception {
		MainActivity main = AppHost.launch();
		storeServer(main, startStandIns());
		main.getCurrentActivity().findViewById(R.id.displayBtn).performClick();
		DisplayListActivity demo = Robolectric
				.buildActivity(DisplayListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = awaitList(demo, 2);
		// Gate, online, comes before Hall although the demo account lists Hall first.
		assertEquals(Arrays.asList("Gate", "Hall"), AppHost.texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertLiveView(demo, "Gate");

		// Storing the silent port makes the next screen's download go to it.
		DatagramSocket silent = new DatagramSocket(0); // a server that does not answer: the download fails
		try {
			storeServer(main, silent.getLocalPort());
			main.getCurrentActivity().findViewById(R.id.displayBtn).performClick();
			final DisplayListActivity none = Robolectric
					.buildActivity(DisplayListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			// Here the error is the alert's title, not its message, so awaitDialog cannot be used.
			AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && none.getString(R.string.down_load_error)
					.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 15000);
		} finally {
			silent.close();
		}
	}

	/** The screen's loading dialog shows. */
	private static boolean loading(Activity a) {
		// Reads the screen's private dialog field and then the Dialog inside that ProgressDialog.
		return ((Dialog) ReflectionHelpers.getField(ReflectionHelpers.getField(a, "dialog"), "dialog")).isShowing();
	}

	/** A phone that keeps its device id from the app gets the download error, and loading ends. */
	@Test
	public void refusedDeviceIdEndsLoadingWithTheError() throws Exception {
		MainActivity main = AppHost.launch();
		storeServer(main, startStandIns());
		AddDeviceActivity add = openAddDevice(main);
		Activity dynamic = openTab(add, R.id.add_dynamic);
		// Removes the phone state permission only after the dynamic tab is set up, so just the
		// later downloads run without it.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		main.getCurrentActivity().findViewById(R.id.displayBtn).performClick();
		DisplayListActivity demo = Robolectric
				.buildActivity(DisplayListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String error = demo.getString(R.string.down_load_error);
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& error.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 15000);
		// Loading must end even though the download failed.
		assertFalse(loading(demo));
		// The dynamic tab built before the permission change now gets the same error from its
		// search list.
		type(dynamic, R.id.ddnsIDInput, "me");
		type(dynamic, R.id.ddnsPwdInput, "secret");
		dynamic.findViewById(R.id.getDevicesBtn).performClick();
		Activity found = Robolectric.buildActivity(SearchDeviceListActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		awaitToast(found, R.string.down_load_error);
		assertFalse(loading(found));
	}

	/** The DDNS server setting checks address and port, stores them, and the next login uses them. */
	@Test
	public void ddnsSettingIsCheckedStoredAndUsed() throws Exception {
		MainActivity main = AppHost.launch();
		int port = startStandIns();
		main.getCurrentActivity().findViewById(R.id.advancedSetting).performClick();
		final AdvanceSettingActivity setting = Robolectric
				.buildActivity(AdvanceSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the setting screen shows the port 7701.
				return AppHost.texts(setting.getWindow().getDecorView()).contains("7701");
			}
		}, 10000);
		// Each refused input pairs with the message at the same index: an empty address, a
		// .invalid name that never resolves, and a port above 65535.
		String[][] refused = { { "", "7701" }, { "no.such.host.invalid", "7701" }, { "127.0.0.1", "70000" } };
		int[] messages = { R.string.cant_empty, R.string.input_current_ip, R.string.input_current_port };
		for (int i = 0; i < refused.length; i++) {
			type(setting, R.id.ddnsIpInput, refused[i][0]);
			type(setting, R.id.ddnsPortInput, refused[i][1]);
			setting.findViewById(R.id.saveView).performClick();
			awaitDialog(setting, messages[i]);
		}
		type(setting, R.id.ddnsPortInput, "" + port);
		setting.findViewById(R.id.saveView).performClick();
		awaitToast(setting, R.string.save_sucess);
		// The saved port is read back from DDnsDao.
		assertEquals(port, new DDnsDao(main).getDDns().port);
		setting.findViewById(R.id.backView).performClick();
		assertTrue(setting.isFinishing());

		login(main, "me", "secret");
		awaitLoginList(main);
	}

	/** The dynamic tab lists the account's cameras; one added lands in the DDNS group, once. */
	@Test
	public void dynamicTabAddsAnAccountCameraOnce() throws Exception {
		MainActivity main = AppHost.launch();
		storeServer(main, startStandIns());
		AddDeviceActivity add = openAddDevice(main);
		Activity dynamic = openTab(add, R.id.add_dynamic);
		type(dynamic, R.id.ddnsIDInput, "me");
		type(dynamic, R.id.ddnsPwdInput, "secret");
		dynamic.findViewById(R.id.getDevicesBtn).performClick();
		Intent search = shadowOf(add).getNextStartedActivity();
		// Builds two search screens from the same intent: the first add of Cam7 is saved, the
		// second is refused as existing.
		for (int message : new int[] { R.string.save_sucess, R.string.device_exists }) {
			Activity found = Robolectric.buildActivity(SearchDeviceListActivity.class, search).setup().get();
			ListView list = awaitList(found, 7);
			assertEquals("Cam7", AppHost.texts(list).get(0));
			list.getChildAt(0).findViewById(R.id.addView).performClick();
			// The toast is checked right after the click, so the add runs on the main thread.
			assertEquals(found.getString(message), ShadowToast.getTextOfLatestToast());
		}
		// One stored device proves the second add left no duplicate.
		List<CameraDevice> inDdns = new GroupDao(main).getDDNS().getDevices();
		assertEquals(1, inDdns.size());
		assertEquals("Cam7", inDdns.get(0).getName());
		assertEquals(camera.getPort(), inDdns.get(0).getPort());
	}

	/** The domain tab looks the camera up, connect previews it and save stores it. */
	@Test
	public void domainTabPreviewsAndSavesTheCamera() throws Exception {
		MainActivity main = AppHost.launch();
		AddDeviceActivity add = connectOnDomainTab(main);
		assertLiveView(add, "Porch");
		add.findViewById(R.id.saveView).performClick();
		awaitToast(add, R.string.save_sucess);
		// STANDIN0001 is the id the connected camera gives, so the saved row is found by it.
		CameraDevice stored = new DeviceDao(main, null).queryByDevice_Id("STANDIN0001");
		assertEquals("Porch", stored.getName());
		assertEquals(camera.getPort(), stored.getPort());
	}

	/** Connect then save of a camera already stored shows device_exists and keeps the stored one. */
	@Test
	public void domainTabConnectedSaveOfAStoredCamera() throws Exception {
		MainActivity main = AppHost.launch();
		AddDeviceActivity add = connectOnDomainTab(main);
		// Stores the same camera under another name after connect and before save.
		AppHost.storeCamera(main, "Barn", "STANDIN0001", camera.getPort());
		add.findViewById(R.id.saveView).performClick();
		awaitDialog(add, R.string.device_exists);
		// The refused save leaves the earlier row's name Barn.
		assertEquals("Barn", new DeviceDao(main, null).queryByDevice_Id("STANDIN0001").getName());
	}

	/** Connect pressed while the domain tab is still loading (the pool's 8 threads busy) says so. */
	@Test
	public void domainTabConnectWhileLoading() {
		MainActivity main = AppHost.launch();
		AddDeviceActivity add = openAddDevice(main);
		// With the pool blocked, the domain tab's setup work stays queued, so the page is still
		// loading when connect is clicked.
		CountDownLatch busy = AppHost.holdPool();
		try {
			add.findViewById(R.id.add_domain).performClick();
			add.getCurrentActivity().findViewById(R.id.connectBtn).performClick();
			assertEquals(main.getString(R.string.loading), ShadowToast.getTextOfLatestToast());
		} finally {
			// Releases the shared pool threads even if the test fails, so later tests can use
			// them.
			busy.countDown();
		}
	}

	/** Stand-ins started; "Porch" (domain cam7) connected on the domain tab. */
	private AddDeviceActivity connectOnDomainTab(MainActivity main) throws Exception {
		storeServer(main, startStandIns());
		AddDeviceActivity add = openAddDevice(main);
		Activity domain = openTab(add, R.id.add_domain);
		type(domain, R.id.deviceNameInput, "Porch");
		// The domain is typed as a full host name; the test expects the lookup to succeed for this
		// camera.
		type(domain, R.id.deviceDomainInput, "cam7.example.com");
		domain.findViewById(R.id.connectBtn).performClick();
		awaitToast(domain, R.string.success_get_device_info);
		return add;
	}

	/** No DDNS address, an empty field and an unknown domain give their messages. */
	@Test
	public void domainTabRefusals() throws Exception {
		MainActivity main = AppHost.launch();
		int port = startStandIns();
		// Writes an unresolvable DDNS address into the app's preferences before the tab opens, so
		// connect has no usable server.
		main.getSharedPreferences("main_constant", Context.MODE_PRIVATE).edit().putString("ddns_ip", "no.such.host.invalid").commit();
		AddDeviceActivity add = openAddDevice(main);
		Activity domain = openTab(add, R.id.add_domain);
		type(domain, R.id.deviceNameInput, "Porch");
		type(domain, R.id.deviceDomainInput, "cam7");
		domain.findViewById(R.id.connectBtn).performClick();
		awaitDialog(domain, R.string.ddnsinfo_need);

		storeServer(main, port);
		// After the server is stored, switches to the tab again and waits until the page has
		// registered for save.
		domain = openTab(add, R.id.add_domain);
		type(domain, R.id.deviceDomainInput, "cam7");
		// Save is clicked with the name empty and must be refused.
		add.findViewById(R.id.saveView).performClick();
		awaitDialog(domain, R.string.cant_empty);
		// The refused save must not turn the next connect into a save.
		type(domain, R.id.deviceNameInput, "Porch");
		domain.findViewById(R.id.connectBtn).performClick();
		awaitToast(domain, R.string.success_get_device_info);
		assertLiveView(add, "Porch");
		// Connect after that refused save only previews: nothing is stored for STANDIN0001.
		assertNull(new DeviceDao(main, null).queryByDevice_Id("STANDIN0001"));

		// A domain the DDNS server does not know ends in the device info error.
		type(domain, R.id.deviceDomainInput, "nowhere");
		domain.findViewById(R.id.connectBtn).performClick();
		awaitDialog(domain, R.string.getdeviceinfo_error);
	}
}
