/*
 * Drives the camera-management screens end to end under Robolectric: the manager menu, device
 * list, add and edit forms, detail and detection settings, group management and the group editor,
 * then checks what the DAOs stored. Screens launched as separate activities are rebuilt from the
 * Intent the previous screen started (next), and results go back by hand, with receiveResult or,
 * for a child inside an ActivityGroup, deliver. Tests that need a live camera start one through
 * AppHost.startCamera and keep it, and any live view, in fields so the @After method can shut both
 * down. Background loads are awaited through a screen's prepared field or AppHost.waitFor before
 * the UI is touched.
 */
package com.renlator.videodetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlator.videodetector.activity.AddDeviceActivity;
import com.renlator.videodetector.activity.AddStaticActivity;
import com.renlator.videodetector.activity.AdvanceSettingActivity;
import com.renlator.videodetector.activity.AlertLogActivity;
import com.renlator.videodetector.activity.DeviceDetailActivity;
import com.renlator.videodetector.activity.DeviceEditActivity;
import com.renlator.videodetector.activity.DeviceListActivity;
import com.renlator.videodetector.activity.DeviceSettingActivity;
import com.renlator.videodetector.activity.EditGroupActivity;
import com.renlator.videodetector.activity.GroupMangerActivity;
import com.renlator.videodetector.activity.PhotosGridActivity;
import com.renlator.videodetector.activity.PhotosListActivity;
import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.activity.ManagerActivity;
import com.renlator.videodetector.activity.SimpleVideoDetectorActivity;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.database.LogDao;
import com.renlator.videodetector.database.ParamsDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.wiget.InputView;
import com.renlator.videodetector.wiget.ToggleView;

import standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Cameras by address, the device list, detail, alarm settings, groups. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	private CameraStandIn camera;
	private ActivityController<SimpleVideoDetectorActivity> live;

	/**
	 * Runs after every test, failed ones included, so a server started by one test is not left
	 * listening for the next.
	 */
	@After
	public void stopCamera() {
		// Null unless openDetail ran; the controller is taken through pause, stop and destroy from
		// the resumed state that setup() left it in.
		if (live != null) {
			live.pause().stop().destroy();
		}
		if (camera != null) {
			camera.stop();
		}
	}

	/** Builds the screen the activity started last, from the Intent the app built. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity returns null when nothing was started, so a missing start fails
		// here on getComponent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Comparing class names checks which screen the app chose before anything is built.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the new screen through create, start and resume with the app's own Intent,
		// so its extras (such as the device) are what the app sent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the looper until the screen's background load has set its prepared flag. */
	private static void ready(final Object screen) {
		// The field is read by reflection by its name, so renaming it breaks every caller; the
		// 20000 ms limit turns a load that never finishes into a failed wait.
		AppHost.waitFor(() -> ReflectionHelpers.getField(screen, "prepared"), 20000);
	}

	/** Android's ActivityThread hands a child's result to its group under the child's id. */
	private static void deliver(ActivityGroup group, String who, int requestCode, Activity finished) {
		// The who string must equal the id the group gave the child (AddStaticActivity.ACTIVITY_ID
		// here) for the result to reach it; the result code and data come from the finished
		// screen's shadow, and the caller argument is null.
		ReflectionHelpers.callInstanceMethod(group, "dispatchActivityResult", from(String.class, who),
				from(int.class, requestCode), from(int.class, shadowOf(finished).getResultCode()),
				from(Intent.class, shadowOf(finished).getResultIntent()), from(ComponentCaller.class, null),
				from(String.class, "ACTIVITY_RESULT"));
	}

	/**
	 * Sets the text on the app's InputView widget directly; the id must belong to an InputView or
	 * the cast fails.
	 */
	private static void type(Activity screen, int id, String text) {
		((InputView) screen.findViewById(id)).setText(text);
	}

	private static String message() {
		// Used for form errors that the app shows as dialogs rather than toasts; the latest dialog
		// must be an AlertDialog with a message.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Manager menu, then its device list. */
	private DeviceListActivity openDeviceList(MainActivity main) {
		// The manager screen opens inside the main screen, so it is read from getCurrentActivity
		// rather than from a started Intent.
		main.findViewById(R.id.managerMenu).performClick();
		ManagerActivity manager = (ManagerActivity) main.getCurrentActivity();
		ready(manager);
		manager.findViewById(R.id.deviceLayout).performClick();
		// The device list, unlike the manager, is a separate activity started from the main
		// screen.
		DeviceListActivity list = next(main, DeviceListActivity.class);
		ready(list);
		// Lets the list lay out its rows after the load, so getChildAt returns them.
		AppHost.run(100);
		return list;
	}

	/** With none stored: the device list offers to add one; OK opens add device on its static tab. */
	private AddDeviceActivity openAddDevice(MainActivity main) {
		DeviceListActivity list = openDeviceList(main);
		// With no camera stored, the list's latest dialog is the add offer; its title is checked
		// before OK is pressed.
		assertEquals(main.getString(R.string.adddevice_confirm), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// run(0) executes the work the click posted, which starts the add screen.
		AppHost.run(0);
		final AddDeviceActivity add = next(list, AddDeviceActivity.class);
		// The add screen hosts its tabs as child activities; the wait ends once the static tab is
		// the current one.
		AppHost.waitFor(() -> add.getCurrentActivity() instanceof AddStaticActivity, 20000);
		return add;
	}

	/** The static tab stores the camera with its id from sys.asp, group and remember from advanced. */
	@Test
	public void addByAddressStoresTheCamera() throws Exception {
		// The camera answers to the password typed below; its port is picked by AppHost and read
		// back with getPort.
		camera = AppHost.startCamera("admin", "secret");
		MainActivity main = AppHost.launch();
		CameraGroup office = new CameraGroup();
		office.setName("Office");
		// Office must exist before the advanced screen opens, so that its group dialog lists it.
		new GroupDao(main).addGroup(office);
		AddDeviceActivity add = openAddDevice(main);
		AddStaticActivity form = (AddStaticActivity) add.getCurrentActivity();
		AppHost.run(100);
		type(form, R.id.deviceNameInput, "Garage");
		type(form, R.id.deviceIPInput, "127.0.0.1");
		type(form, R.id.devicePortInput, "" + camera.getPort());
		type(form, R.id.devicePwdInput, "secret");

		form.findViewById(R.id.advancedSetting).performClick();
		AdvanceSettingActivity advanced = next(form, AdvanceSettingActivity.class);
		ready(advanced);
		AppHost.run(100);
		// The advanced screen keeps dialogLayout hidden when it is opened from the add form.
		assertEquals(View.GONE, advanced.findViewById(R.id.dialogLayout).getVisibility());
		// This single click is what leaves remember false in the stored camera below.
		advanced.findViewById(R.id.remToggle).performClick();
		advanced.findViewById(R.id.saveView).performClick();
		advanced.findViewById(R.id.joinGroupLayout).performClick();
		ShadowAlertDialog groups = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		// The item is picked by its label, so Office's position among the groups does not matter.
		groups.clickOnItem(Arrays.asList(groups.getItems()).indexOf("Office"));
		advanced.findViewById(R.id.backView).performClick();
		// advanced was started by the static tab, a child of the add group, so its result goes
		// through the group with the tab's id and request code.
		deliver(add, AddStaticActivity.ACTIVITY_ID, AddStaticActivity.REQUEST_CODE, advanced);

		// Save sits on the add screen but stores what the static tab holds.
		add.findViewById(R.id.saveView).performClick();
		assertEquals(main.getString(R.string.save_sucess), ShadowToast.getTextOfLatestToast());
		ArrayList<CameraDevice> stored = new DeviceDao(main, null).queryAllDevices();
		assertEquals(1, stored.size());
		CameraDevice garage = stored.get(0);
		assertEquals("Garage", garage.getName());
		assertEquals(camera.getPort(), garage.getPort());
		// The id is read from the camera during the save; the form never holds it.
		assertEquals("STANDIN0001", garage.idStr);
		assertEquals(office.getId(), garage.getGroup().getId());
		assertFalse(garage.remember());

		// A second save of the same camera is refused with the device_exists dialog.
		add.findViewById(R.id.saveView).performClick();
		assertEquals(main.getString(R.string.device_exists), message());

		// Connect starts the live view through the main screen, which is why the Intent is taken
		// from main; it carries the typed address and password.
		form.findViewById(R.id.connectBtn).performClick();
		Intent live = shadowOf(main).getNextStartedActivity();
		assertEquals(SimpleVideoDetectorActivity.class.getName(), live.getComponent().getClassName());
		CameraDevice shown = live.getParcelableExtra("device");
		assertEquals("127.0.0.1:" + camera.getPort(), shown.getIp() + ":" + shown.getPort());
		assertEquals("secret", shown.getPwd());
	}

	/** The form's checks, each with its message, and nothing stored; with no camera answering, no id. */
	@Test
	public void addByAddressChecksTheForm() {
		MainActivity main = AppHost.launch();
		AddDeviceActivity add = openAddDevice(main);
		AddStaticActivity form = (AddStaticActivity) add.getCurrentActivity();
		AppHost.run(100);
		// Each row is name, IP, port and the name of the expected message string: a 17-character
		// name, an octet of 256, port 65536, an IP with a space paired with port 0, and an empty
		// port.
		String[][] cases = { { "", "127.0.0.1", "80", "cant_empty" },
				{ "A name of sixteen", "127.0.0.1", "80", "length_toolong" },
				{ "Cam", "127.0.0.256", "80", "input_current_ip" }, { "Cam", "127.0.0.1", "65536", "input_current_port" }, { "Cam", "127.0 .0.1", "0", "input_current_port" },
				{ "Cam", "127.0.0.1", "", "cant_empty" } };
		for (String[] c : cases) {
			type(form, R.id.deviceNameInput, c[0]);
			type(form, R.id.deviceIPInput, c[1]);
			type(form, R.id.devicePortInput, c[2]);
			add.findViewById(R.id.saveView).performClick();
			// Resolves the message name to its resource id at run time, so the table can hold
			// names.
			int id = main.getResources().getIdentifier(c[3], "string", main.getPackageName());
			// The row's inputs form the assertion message, so a failure shows which case broke.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], main.getString(id), message());
		}
		// queryAllDevices gives null, not an empty list, when nothing is stored; none of the
		// refused saves may have stored a camera.
		assertNull(new DeviceDao(main, null).queryAllDevices());
		// Port 1 makes the form valid; nothing answers there, so the save stores the camera
		// without an id read from it.
		type(form, R.id.devicePortInput, "1");
		add.findViewById(R.id.saveView).performClick();
		assertNull("no camera answers: stored without an id", new DeviceDao(main, null).queryAllDevices().get(0).idStr);
	}

	/** Two stored cameras, Attic in the default group and Yard in Office (the group's id). */
	private int storeTwoInTwoGroups(MainActivity main, int port) {
		CameraGroup office = new CameraGroup();
		office.setName("Office");
		new GroupDao(main).addGroup(office);
		// storeCamera puts both cameras in the default group; the group_id update then moves Yard
		// into Office.
		AppHost.storeCamera(main, "Attic", "ATTIC1", port);
		CameraDevice yard = AppHost.storeCamera(main, "Yard", "YARD1", port);
		ContentValues values = new ContentValues();
		values.put("group_id", office.getId());
		new DeviceDao(main, null).update(yard, values);
		// addGroup has set office's id by now; callers compare stored cameras' groups against it.
		return office.getId();
	}

	/**
	 * Looks a camera up by its idStr; the result is null when none is stored, which the delete
	 * checks rely on.
	 */
	private static CameraDevice stored(Activity context, String idStr) {
		return new DeviceDao(context, null).queryByDevice_Id(idStr);
	}

	/** The list by name; edit with its checks saves (the camera keeps its group); delete; tap opens live view. */
	@Test
	public void deviceListEditsDeletesAndOpensLiveView() {
		MainActivity main = AppHost.launch();
		// Port 8081 is only stored; no camera listens there in this test.
		int office = storeTwoInTwoGroups(main, 8081);
		int defaultGroup = new GroupDao(main).defaultGroup.getId();
		DeviceListActivity list = openDeviceList(main);
		ListView rows = list.findViewById(R.id.deviceListView);
		// Rows are in name order, each starting with the name and then the IP.
		assertEquals(Arrays.asList("Attic", "127.0.0.1"), AppHost.texts(rows.getChildAt(0)).subList(0, 2));
		assertEquals("Yard", AppHost.texts(rows.getChildAt(1)).get(0));

		rows.getChildAt(0).findViewById(R.id.editBtn).performClick();
		final DeviceEditActivity edit = next(list, DeviceEditActivity.class);
		// The edit form fills itself in the background; waiting for the name avoids typing before
		// the load overwrites it.
		AppHost.waitFor(() -> "Attic".equals(((InputView) edit.findViewById(R.id.deviceNameInput)).getText()), 20000);
		type(edit, R.id.deviceNameInput, "Attic 2");
		type(edit, R.id.deviceIPInput, "127.0.0");
		edit.findViewById(R.id.saveView).performClick();
		// Edit errors appear as toasts, while the add form shows them as dialogs.
		assertEquals(main.getString(R.string.input_current_ip), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.deviceIPInput, "127.0.0.1");
		type(edit, R.id.devicePortInput, "0");
		edit.findViewById(R.id.saveView).performClick();
		assertEquals(main.getString(R.string.input_current_port), ShadowToast.getTextOfLatestToast());
		// Neither refused save has reached the database.
		assertEquals("Attic", stored(main, "ATTIC1").getName());
		type(edit, R.id.devicePortInput, "8082");
		edit.findViewById(R.id.advancedSetting).performClick();
		AdvanceSettingActivity advanced = next(edit, AdvanceSettingActivity.class);
		ready(advanced);
		advanced.findViewById(R.id.backView).performClick();
		// Here the advanced screen is a plain started activity, so its result goes back with
		// receiveResult.
		shadowOf(edit).receiveResult(advanced.getIntent(), shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
		edit.findViewById(R.id.saveView).performClick();
		assertEquals(main.getString(R.string.save_sucess), ShadowToast.getTextOfLatestToast());
		CameraDevice attic = stored(main, "ATTIC1");
		assertEquals("Attic 2:8082", attic.getName() + ":" + attic.getPort());
		// Saving an edit keeps the camera's group: Attic stays in the default group and Yard in
		// Office.
		assertEquals(defaultGroup, attic.getGroup().getId());
		assertEquals(office, stored(main, "YARD1").getGroup().getId());
		edit.findViewById(R.id.backView).performClick();
		// The list reloads once the edit screen's result arrives.
		shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		AppHost.run(100);
		assertEquals("Attic 2", AppHost.texts(rows.getChildAt(0)).get(0));

		// Delete acts at once, with no confirmation, as the immediate assertNull shows.
		rows.getChildAt(1).findViewById(R.id.deleteBtn).performClick();
		assertNull(stored(main, "YARD1"));
		AppHost.run(100);
		assertEquals(1, rows.getAdapter().getCount());

		// A plain tap on a row opens the live view with that row's camera.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent live = shadowOf(list).getNextStartedActivity();
		assertEquals(SimpleVideoDetectorActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("ATTIC1", ((CameraDevice) live.getParcelableExtra("device")).idStr);
	}

	/** A stored camera, its live view from the device list, and the live view's detail screen. */
	private DeviceDetailActivity openDetail(MainActivity main) throws Exception {
		// The stored idStr is the id this camera reports, as addByAddressStoresTheCamera shows, so
		// stored and reported camera match.
		camera = AppHost.startCamera("admin", "admin");
		AppHost.storeCamera(main, "Porch", "STANDIN0001", camera.getPort());
		DeviceListActivity list = openDeviceList(main);
		ListView rows = list.findViewById(R.id.deviceListView);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Kept in the live field, so the @After method tears it down and detection can give
		// results to it.
		live = Robolectric.buildActivity(SimpleVideoDetectorActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		live.get().findViewById(R.id.setting).performClick();
		// The detail screen is started by the live view, not by the list.
		return next(live.get(), DeviceDetailActivity.class);
	}

	/** The detail screen names the camera, opens its screens with it, deletes it. */
	@Test
	public void deviceDetailOpensItsScreensAndDeletes() throws Exception {
		MainActivity main = AppHost.launch();
		DeviceDetailActivity detail = openDetail(main);
		assertEquals("Porch", ((TextView) detail.findViewById(R.id.record)).getText().toString());
		// Each pair is a row on the detail screen and the screen it must start with the same
		// camera.
		Object[][] links = { { R.id.editLayout, DeviceEditActivity.class }, { R.id.settingLayout, DeviceSettingActivity.class },
				{ R.id.viewPicLayout, PhotosGridActivity.class }, { R.id.viewRecordLayout, PhotosListActivity.class },
				{ R.id.checkLogLayout, AlertLogActivity.class } };
		for (Object[] link : links) {
			detail.findViewById((Integer) link[0]).performClick();
			// Taking the next started Intent after every click ties each Intent to its own row.
			Intent started = shadowOf(detail).getNextStartedActivity();
			assertEquals(((Class<?>) link[1]).getName(), started.getComponent().getClassName());
			assertEquals("STANDIN0001", ((CameraDevice) started.getParcelableExtra("device")).idStr);
		}
		// The detection row starts nothing; it finishes the detail screen with RC_CHANGED.
		detail.findViewById(R.id.detectLayout).performClick();
		assertEquals(DeviceDetailActivity.RC_CHANGED, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());

		// The live view is still running, so a new detail screen is opened from it for the delete.
		live.get().findViewById(R.id.setting).performClick();
		detail = next(live.get(), DeviceDetailActivity.class);
		detail.findViewById(R.id.deleteLayout).performClick();
		assertNull(stored(main, "STANDIN0001"));
		// The result code tells the live view that the camera was deleted.
		assertEquals(Constanst.RESULTCODE_DELELTE, shadowOf(detail).getResultCode());
	}

	/** Detection settings from detail: level by its name, time, sound, motion, recording; Save, back to the live view. */
	private DeviceSettingActivity detection(DeviceDetailActivity detail, String level, String time, boolean... on) {
		detail.findViewById(R.id.settingLayout).performClick();
		DeviceSettingActivity settings = next(detail, DeviceSettingActivity.class);
		ready(settings);
		Spinner levels = settings.findViewById(R.id.pic_levelSpinner);
		// Matches the spinner entry by its text; a level with no entry leaves the selection as it
		// was.
		for (int i = 0; i < levels.getCount(); i++) {
			if (level.equals(levels.getItemAtPosition(i))) {
				levels.setSelection(i);
			}
		}
		type(settings, R.id.alertTimeInput, time);
		// The i-th value in on sets the i-th toggle (alert, detect, record); toggles past the end
		// of on are left alone, so pictureLevelsReachTheCamera passes none.
		int[] toggles = { R.id.moveAlertToggle, R.id.moveDetectToggle, R.id.moveRecordToggle };
		for (int i = 0; i < on.length; i++) {
			ToggleView toggle = settings.findViewById(toggles[i]);
			// Clicks only when the state differs, so the call works whatever state was loaded.
			if (toggle.isOn() != on[i]) {
				toggle.performClick();
			}
		}
		// Lets the spinner selection and toggle clicks settle before Save.
		AppHost.run(100);
		settings.findViewById(R.id.saveView).performClick();
		assertEquals(settings.getString(R.string.save_sucess), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.backView).performClick();
		// Results move one level up: settings to detail, then the detection row finishes detail
		// and its result goes to the live view.
		shadowOf(detail).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		detail.findViewById(R.id.detectLayout).performClick();
		shadowOf(live.get()).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		return settings;
	}

	/** Save pressed while the alarm settings still load only says so. */
	@Test
	public void settingsSaveWaitsForTheLoad() {
		// The latch from holdPool is released only after Save is clicked, so the click lands
		// before the background load can complete.
		CountDownLatch pool = AppHost.holdPool();
		// Built without an Intent, so no camera extra is given.
		DeviceSettingActivity settings = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
		settings.findViewById(R.id.saveView).performClick();
		pool.countDown();
		assertEquals(settings.getString(R.string.loading), ShadowToast.getTextOfLatestToast());
		// Lets the held load finish before the test ends.
		ready(settings);
	}

	/** The camera's frame rate and bitrate, as its saveenv left them. */
	private String rates() {
		// Reads both values by key from the camera's settings map; 5 fps and 256 give "5/256".
		return camera.getSettings().get("vfps0_1") + "/" + camera.getSettings().get("vbitrate0_1");
	}

	/** Picture levels Low and High, picked by name, send their rates to a camera at 10 fps and 512 kbit/s. */
	@Test
	public void pictureLevelsReachTheCamera() throws Exception {
		MainActivity main = AppHost.launch();
		DeviceDetailActivity detail = openDetail(main);
		// The starting bitrate is put in the camera before the first save.
		camera.getSettings().put("vbitrate0_1", "512");
		detection(detail, "Low", "6");
		// Low turns 10 fps and 512 into 5 and 256; a wait, because the values reach the camera
		// some time after Save.
		AppHost.waitFor(() -> "5/256".equals(rates()), 20000);
		live.get().findViewById(R.id.setting).performClick();
		// A fresh detail screen, since detection finished the previous one.
		detection(next(live.get(), DeviceDetailActivity.class), "High", "6");
		// High turns the same starting values into 15 fps and 1024.
		AppHost.waitFor(() -> "15/1024".equals(rates()), 20000);
	}

	/** Alarm settings from the detail screen are stored and reach the open live view, on each save. */
	@Test
	public void alarmSettingsAreStoredForTheLiveView() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects every media player created, so the test can tell whether an alarm sound
		// started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Gives the alarm sound's resource URI a duration of 3000 ms, so the shadow player accepts
		// that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
				+ "/" + R.raw.alarm), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainActivity main = AppHost.launch();
		DeviceDetailActivity detail = openDetail(main);
		// Level Low, time "2m", alert off, detect on, record off.
		DeviceSettingActivity settings = detection(detail, "Low", "2m", false, true, false);
		assertEquals(Constanst.RESULTCODE_EDITED, shadowOf(settings).getResultCode());

		CameraDevice porch = stored(main, "STANDIN0001");
		DetectorParams params = new ParamsDao(main).queryDeviceParam(porch);
		// Low is stored as level 2, and "2m" as 120, i.e. seconds.
		assertEquals(2, params.level);
		assertEquals(120, params.moving_alert_video_time);
		assertFalse(params.isMovingAlert());
		assertTrue(params.isMovingDetect());
		assertFalse(params.isMovingVideo());
		// An alarm in the open live view: its log row, no sound, no recording.
		motionAlarm();
		assertEquals(1, new LogDao(main).queryAllLogs().size());
		// With alert off no player was created, and with record off the record button is not
		// selected.
		assertTrue(players.isEmpty());
		assertFalse(live.get().findViewById(R.id.record).isSelected());

		// Saved again (a row is stored now): an alarm sounds and records for 2 s.
		live.get().findViewById(R.id.setting).performClick();
		// Time "2" with every toggle on.
		detection(next(live.get(), DeviceDetailActivity.class), "High", "2", true, true, true);
		motionAlarm();
		// One player and a running recording; then two seconds of main-looper time pass, and the
		// recording must stop by itself.
		AppHost.waitFor(() -> players.size() == 1 && live.get().findViewById(R.id.record).isSelected(), 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHost.waitFor(() -> !live.get().findViewById(R.id.record).isSelected(), 10000);
	}

	/**
	 * Sends a motion alarm each second until the live view shows it: the poller stopped by the
	 * settings may still hold a connection, and the stand-in also sends to that one.
	 */
	private void motionAlarm() {
		// String.valueOf turns a missing toast into "null", so the loop keeps going until an alarm
		// toast appears; such a toast ends with the event text.
		for (int tries = 0; !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(",Motion detected"); tries++) {
			// Gives up after 20 tries, about 20 s of run time.
			assertTrue(tries < 20);
			// Sends the alarm code "VIMV" to the camera's connected clients.
			camera.sendAlarm("VIMV");
			AppHost.run(1000);
		}
	}

	/** Manager menu, then group management in the body. */
	private GroupMangerActivity openGroups(MainActivity main) {
		main.findViewById(R.id.managerMenu).performClick();
		ManagerActivity manager = (ManagerActivity) main.getCurrentActivity();
		ready(manager);
		manager.findViewById(R.id.groupLayout).performClick();
		// Group management also opens inside the main screen's body.
		GroupMangerActivity groups = (GroupMangerActivity) main.getCurrentActivity();
		ready(groups);
		// Lets the group rows lay out.
		AppHost.run(100);
		return groups;
	}

	/** The list's row at position after the list (re)loaded into a new adapter. */
	private static View row(final ListView list, final ListAdapter old, int position) {
		// Passing null as old accepts the first adapter; passing the current one waits for a
		// reload.
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter() != old, 20000);
		AppHost.run(100);
		// position counts laid-out children, so it reaches only rows on screen.
		return list.getChildAt(position);
	}

	/** Groups by name with their cameras; expand, collapse; add a stored camera; edit; delete. */
	@Test
	public void groupManagerAddsEditsAndDeletesCameras() {
		MainActivity main = AppHost.launch();
		int office = storeTwoInTwoGroups(main, 8081);
		GroupMangerActivity groups = openGroups(main);
		ListView list = groups.findViewById(R.id.expandable_list_view);
		// Three groups: the two built-in ones and Office.
		assertEquals(3, list.getAdapter().getCount());
		// Office is the third row.
		View officeRow = row(list, null, 2);
		// Collapsed, the row shows only the group name.
		assertEquals(Arrays.asList("Office"), AppHost.texts(officeRow));
		// headLayout toggles the row's camera list: the first click shows Yard under Office, the
		// second hides the list.
		officeRow.findViewById(R.id.headLayout).performClick();
		assertEquals("Office", AppHost.texts(officeRow).get(0));
		assertEquals("Yard", AppHost.texts(officeRow).get(1));
		officeRow.findViewById(R.id.headLayout).performClick();
		assertEquals(View.GONE, officeRow.findViewById(R.id.deviceListLayout).getVisibility());

		officeRow.findViewById(R.id.addImg).performClick();
		officeRow.findViewById(R.id.addImg).performClick();
		ShadowAlertDialog pick = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		// The pick dialog lists every stored camera by name, Yard included, though it is already
		// in Office.
		assertEquals(Arrays.asList("Attic", "Yard"), Arrays.asList(pick.getItems()));
		pick.clickOnItem(0);
		// Picking moves the camera at once.
		assertEquals(office, stored(main, "ATTIC1").getGroup().getId());

		// The move reloads the list into a new adapter, so the row is looked up again.
		officeRow = row(list, list.getAdapter(), 2);
		officeRow.findViewById(R.id.headLayout).performClick();
		ViewGroup cameras = officeRow.findViewById(R.id.deviceListLayout);
		assertEquals(2, cameras.getChildCount());
		cameras.getChildAt(1).findViewById(R.id.editView).performClick();
		// Edit from a group row starts the edit screen from the main screen.
		final DeviceEditActivity edit = next(main, DeviceEditActivity.class);
		AppHost.waitFor(() -> "Yard".equals(((InputView) edit.findViewById(R.id.deviceNameInput)).getText()), 20000);
		type(edit, R.id.deviceNameInput, "Back yard");
		edit.findViewById(R.id.saveView).performClick();
		// Stored on Save, without pressing back.
		assertEquals("Back yard", stored(main, "YARD1").getName());

		cameras.getChildAt(0).findViewById(R.id.deleteView).performClick();
		assertNull(stored(main, "ATTIC1"));
		// Delete takes the camera's view out of the open list at once.
		assertEquals(1, cameras.getChildCount());
		// Rebinding the open row for position 0 must close its camera list, so a recycled row does
		// not show another group's cameras open.
		list.getAdapter().getView(0, officeRow, list); // the open row, recycled for another group
		assertEquals(View.GONE, cameras.getVisibility());
	}

	/** Group management's setting button opens the group editor; waits for its list. */
	private EditGroupActivity openGroupEditor(MainActivity main) {
		// The setting button on group management opens the editor as a separate activity from the
		// main screen.
		openGroups(main).findViewById(R.id.settingView).performClick();
		EditGroupActivity editor = next(main, EditGroupActivity.class);
		// Waits for the editor's first adapter before any row is pressed.
		row((ListView) editor.findViewById(R.id.mlist), null, 0);
		return editor;
	}

	/** Types into the latest dialog's text field and presses OK. */
	private static void answer(String text) {
		// The dialog's view must be an EditText, as the editor's add and rename dialogs are.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that OK posted.
		AppHost.run(0);
	}

	/** Shows the row's buttons and presses one (edit or delete). */
	private static void press(ListView list, int position, int button) {
		// The item click reveals the row's buttons; run(100) lets them show before the button is
		// clicked.
		list.performItemClick(list.getChildAt(position), position, 0);
		AppHost.run(100);
		list.getChildAt(position).findViewById(button).performClick();
	}

	/** Add (blank and taken names refused), rename, delete after OK moves its cameras to the default group. */
	@Test
	public void groupEditorAddsRenamesAndDeletes() {
		MainActivity main = AppHost.launch();
		int office = storeTwoInTwoGroups(main, 8081);
		GroupDao groups = new GroupDao(main);
		EditGroupActivity editor = openGroupEditor(main);
		editor.findViewById(R.id.addView).performClick();
		// A name of only a blank is refused with a dialog.
		answer(" ");
		assertEquals(main.getString(R.string.cant_empty), message());
		editor.findViewById(R.id.addView).performClick();
		// A name already taken is refused with a toast instead.
		answer("Office");
		assertEquals(main.getString(R.string.group_existed), ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.addView).performClick();
		answer("Lab");
		assertTrue(groups.queryGroupByName("Lab") != null);

		ListView list = editor.findViewById(R.id.mlist);
		// Row 2 is Office, after the two built-in groups at rows 0 and 1.
		press(list, 2, R.id.editImg);
		// Renaming to another group's name is refused the same way.
		answer("Lab");
		assertEquals(main.getString(R.string.group_existed), ShadowToast.getTextOfLatestToast());
		press(list, 2, R.id.editImg);
		answer("Main office");
		// A rename keeps the group's id.
		assertEquals(office, groups.queryGroupByName("Main office").getId());
		AppHost.run(100);
		assertEquals("Main office", AppHost.texts(list.getChildAt(2)).get(0));

		// Delete asks first; OK removes the group and moves Yard into the default group.
		press(list, 2, R.id.deleteImg);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(0);
		assertNull(groups.queryGroupByName("Main office"));
		assertEquals(groups.defaultGroup.getId(), stored(main, "YARD1").getGroup().getId());
	}

	/** The built-in groups (DDNS, Default) refuse delete and rename; their names can't be added. */
	@Test
	public void builtInGroupsRefuseDeleteAndRename() {
		MainActivity main = AppHost.launch();
		EditGroupActivity editor = openGroupEditor(main);
		ListView list = editor.findViewById(R.id.mlist);
		// Rows 0 and 1 are the built-in groups; each must refuse delete even after OK, and must
		// refuse a rename.
		for (int position = 0; position < 2; position++) {
			press(list, position, R.id.deleteImg);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.run(0);
			assertEquals(main.getString(R.string.cannot_delete_default_group), ShadowToast.getTextOfLatestToast());
			press(list, position, R.id.editImg);
			answer("Renamed");
			assertEquals(main.getString(R.string.cannot_update_default_group), ShadowToast.getTextOfLatestToast());
		}
		editor.findViewById(R.id.addView).performClick();
		// Adding a built-in name through the editor gives a toast.
		answer("DDNS");
		assertEquals(main.getString(R.string.cannot_add_default_group), ShadowToast.getTextOfLatestToast());
		GroupDao groups = new GroupDao(main);
		assertTrue(groups.defaultGroup != null && groups.ddnsGroup != null);
		assertNull(groups.queryGroupByName("Renamed"));
		groups.notifyLanguageChanged(); // the recreated DDNS group still refuses its name
		// Through the DAO, the same refusal is an IllegalArgumentException whose message is the
		// toast's text.
		CameraGroup ddns = new CameraGroup();
		ddns.setName("DDNS");
		assertEquals(main.getString(R.string.cannot_add_default_group),
				assertThrows(IllegalArgumentException.class, () -> groups.addGroup(ddns)).getMessage());
	}

	/** Stored cameras come back with their row id and every field; each camera's alarm settings keep their camera. */
	@Test
	public void storedCamerasKeepTheirIdsFieldsAndSettings() {
		MainActivity main = AppHost.launch();
		// Port 1: nothing listens there; only stored data is checked.
		CameraDevice attic = AppHost.storeCamera(main, "Attic", "ATTIC1", 1);
		CameraDevice listed = new CameraDevice();
		listed.setName("Shed");
		listed.setIp("127.0.0.1");
		listed.idStr = "SHED1";
		// vise0_2 is set so that a field beyond the basic ones makes the round trip.
		listed.vise0_2 = "320x240";
		DeviceDao dao = new DeviceDao(main, null);
		// Stores the list without clearing the table, so Attic stays.
		dao.addDeviceWithoutDelete(new ArrayList<CameraDevice>(Arrays.asList(listed)));
		CameraDevice shed = stored(main, "SHED1");
		assertEquals("320x240", shed.vise0_2);
		// Shed is the second row of queryAllDevices, after Attic, which was stored first, and
		// carries the same row id.
		assertEquals(dao.queryAllDevices().get(1).getId(), shed.getId());
		// A lookup by row id gives the same camera back.
		assertEquals(shed.getId(), dao.queryByDeviceId(shed.getId()).getId());

		for (CameraDevice cam : new CameraDevice[] { attic, shed }) {
			DetectorParams params = new DetectorParams();
			params.setDevice(cam);
			new ParamsDao(main).addParam(params);
		}
		List<DetectorParams> all = new ParamsDao(main).queryAllParams();
		// queryAllParams keeps insertion order, and each row's device is the camera it was added
		// for.
		assertEquals("ATTIC1", all.get(0).getDevice().idStr);
		assertEquals("SHED1", all.get(1).getDevice().idStr);
	}
}
