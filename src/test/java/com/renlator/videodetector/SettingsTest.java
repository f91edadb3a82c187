/*
 * Drives the help, about and system settings screens from MainActivity and checks the texts they
 * show and the values stored in the "main_constant" preferences and the group tables. Help and
 * about open inside MainActivity and are read through getCurrentActivity, while the settings
 * screen is built from the intent MainActivity records, as openSettings does. A language choice
 * makes the settings screen finish and start again, and backToMain then resumes the paused
 * MainActivity, which finishes and starts again too. MainActivity must be paused before
 * chooseLanguage, so that backToMain's resume follows a real pause.
 */
package com.renlator.videodetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.activity.SysSettingActivity;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.database.LanguageDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.sax.SaxHanlderz;
import com.renlator.videodetector.wiget.InputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The help file's sections, each opening to its entries, one open at a time. */
	@Test
	public void helpSectionsOpenOneAtATime() throws Exception {
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.helpMenu).performClick();
		// Help shows inside MainActivity; its rows appear only after layout, hence the wait for
		// two children.
		final ListView list = main.getCurrentActivity().findViewById(R.id.helpListView);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() >= 2;
			}
		}, 10000);
		// The help file has six sections.
		assertEquals(6, list.getAdapter().getCount());
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals("Login and cameras", ((TextView) first.findViewById(R.id.titleName)).getText().toString());

		// Clicking a section's header opens its entries: the first section's six texts begin with
		// its "Login" title.
		first.findViewById(R.id.itemId).performClick();
		List<String> entries = AppHost.texts(first.findViewById(R.id.childLayout));
		assertEquals("Login", entries.get(0));
		assertTrue(entries.get(1).startsWith("\tEnter the account and password"));
		assertEquals(6, entries.size());

		// Opening the second section closes the first, and clicking it again closes it.
		second.findViewById(R.id.itemId).performClick();
		assertEquals(View.GONE, first.findViewById(R.id.childLayout).getVisibility());
		assertEquals("Watch", AppHost.texts(second.findViewById(R.id.childLayout)).get(0));
		second.findViewById(R.id.itemId).performClick();
		assertEquals(View.GONE, second.findViewById(R.id.childLayout).getVisibility());
		// An entry's value is its own text, without the indent before it.
		SaxHanlderz.XmlzNode help = SaxHanlderz.excute(main.getResources().openRawResource(R.raw.help_info));
		assertTrue(help.getChild(0).getChild(0).value.startsWith("Enter the account"));

		// On a small screen the open section's row, scrolled off and reused for another section,
		// shows that one closed.
		first.findViewById(R.id.itemId).performClick();
		// The list is shrunk to a quarter of its height and scrolled twenty half-heights, so the
		// open first row leaves the screen and its view is reused.
		int w = list.getWidth(), h = list.getHeight() / 4;
		list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, w, h);
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(h / 2);
		}
		assertTrue(list.getFirstVisiblePosition() > 0);
		// No visible row may still show the first section's entries.
		assertFalse(AppHost.texts(list).contains("Login"));
	}

	/** The about page shows the package's version. */
	@Test
	public void aboutShowsTheVersion() {
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.aboutMenu).performClick();
		TextView version = main.getCurrentActivity().findViewById(R.id.version);
		assertEquals("Version 1.0", version.getText().toString());
	}

	/**
	 * Each language shows its texts (screens, menu, help), and the cameras of the built-in
	 * groups stay in them across a switch, a restart and a switch back. Back from the settings
	 * resumes MainActivity, which restarts itself with its body in the new language.
	 */
	@Test
	public void languageSwitchShowsItsTextsAndKeepsBuiltInGroups() {
		// The controller is kept so the test can pause and resume MainActivity itself.
		ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class);
		MainActivity main = AppHost.launch(shown);
		AppHost.storeCamera(main, "own", "id-own", 1);
		GroupDao groups = new GroupDao(main);
		// One camera goes into each built-in group, so both groups can be checked to keep their
		// cameras.
		CameraDevice fromDdns = new CameraDevice();
		fromDdns.setName("dyn");
		fromDdns.idStr = "id-dyn";
		fromDdns.setGroup(groups.ddnsGroup);
		new DeviceDao(main, groups.defaultGroup).addDevice(fromDdns);
		// Help is left open so that, after the restart, its list can be checked in the new
		// language.
		main.findViewById(R.id.helpMenu).performClick();

		// Paused as when the settings screen comes to the front.
		shown.pause();
		SysSettingActivity zh = chooseLanguage(main, 0);
		List<String> texts = AppHost.texts(zh.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("系统设置", "保存", "当前语言：简体中文", "图片文件夹")));
		// The chosen index is stored under sys_language.
		assertEquals(0, prefs().getInt("sys_language", -1));
		assertBuiltInGroupsKeep(main, "默认群组", "DDNS群组");

		shown = backToMain(shown);
		main = shown.get();
		assertTrue(AppHost.texts(main.findViewById(R.id.menusLayout)).containsAll(Arrays.asList("登录", "监控", "管理", "更多")));
		AppHost.run(300);
		assertTrue(AppHost.texts(main.getCurrentActivity().findViewById(R.id.helpListView)).contains("登录与摄像头"));
		// Running the application's onCreate again stands for a restart; the group names must
		// follow the language and the cameras stay in them.
		RuntimeEnvironment.getApplication().onCreate();
		assertBuiltInGroupsKeep(main, "默认群组", "DDNS群组");

		shown.pause();
		SysSettingActivity en = chooseLanguage(main, 1);
		assertTrue(AppHost.texts(en.getWindow().getDecorView()).contains("System settings"));
		assertBuiltInGroupsKeep(main, "Default", "DDNS");
		main = backToMain(shown).get();
		assertTrue(AppHost.texts(main.findViewById(R.id.menusLayout)).containsAll(Arrays.asList("Login", "Monitor", "Manage", "More")));
		AppHost.run(300);
		assertTrue(AppHost.texts(main.getCurrentActivity().findViewById(R.id.helpListView)).contains("Login and cameras"));
	}

	/**
	 * Folder names are checked (a bad one saves nothing), the good ones are stored, and the
	 * landscape switch turns the group view.
	 */
	@Test
	public void foldersAndSwitchesAreStoredAndUsed() {
		MainActivity main = AppHost.launch();
		// With horizontal_when_detect not yet stored, the group view asks for landscape.
		main.findViewById(R.id.groupMenu).performClick();
		AppHost.run(100);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

		SysSettingActivity settings = openSettings(main);
		InputView picture = settings.findViewById(R.id.pictureEdit);
		InputView record = settings.findViewById(R.id.recordEdit);
		// Both switches are toggled first, so a refused save can be seen to store neither of them.
		settings.findViewById(R.id.hidetoolsCheck).performClick();
		settings.findViewById(R.id.horizontalCheck).performClick();
		// A folder name with a space and one with ".." are both refused with input_current_path.
		String[][] refused = { { "my pics", "clips" }, { "snaps", "../clips" } };
		for (String[] folders : refused) {
			picture.setText(folders[0]);
			record.setText(folders[1]);
			settings.findViewById(R.id.saveView).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(settings.getString(R.string.input_current_path), shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
			assertFalse(prefs().contains("picture_storage") || prefs().contains("auto_hide_tools"));
		}
		// The picture field still holds "snaps" from the last refused attempt; "clips/day" is
		// accepted and stored with a leading slash.
		record.setText("clips/day");
		settings.findViewById(R.id.saveView).performClick();
		assertEquals(settings.getString(R.string.save_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals("/snaps", prefs().getString("picture_storage", null));
		assertEquals("/clips/day", prefs().getString("record_storage", null));
		assertTrue(prefs().getBoolean("auto_hide_tools", false));
		assertFalse(prefs().getBoolean("horizontal_when_detect", true));

		main.findViewById(R.id.helpMenu).performClick();
		// Leaving for help and coming back makes the group view apply the stored switch again.
		main.findViewById(R.id.groupMenu).performClick();
		AppHost.run(100);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
	}

	private static SharedPreferences prefs() {
		// The same preferences file the app reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("main_constant", Context.MODE_PRIVATE);
	}

	/** The built-in groups stand under the given names and still hold their cameras. */
	private static void assertBuiltInGroupsKeep(Context context, String defaultName, String ddnsName) {
		GroupDao groups = new GroupDao(context);
		// getDefault and getDDNS reload the groups, while the ddnsGroup field is checked for its
		// name.
		CameraGroup own = groups.getDefault();
		CameraGroup ddns = groups.getDDNS();
		assertEquals(defaultName, own.getName());
		assertEquals("own", own.getDevices().get(0).getName());
		assertEquals(ddnsName, groups.ddnsGroup.getName());
		assertEquals("dyn", ddns.getDevices().get(0).getName());
	}

	/** Opens the settings screen from the menu and waits until it shows the stored values. */
	private static SysSettingActivity openSettings(MainActivity main) {
		main.findViewById(R.id.settingMenu).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		final SysSettingActivity settings = Robolectric.buildActivity(SysSettingActivity.class, started).setup().get();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The picture field is filled only once the stored values have been loaded.
				return ((InputView) settings.findViewById(R.id.pictureEdit)).getText().length() > 0;
			}
		}, 10000);
		return settings;
	}

	/** Resumes the paused MainActivity as Android does when the settings close; sets up its restart. */
	private static ActivityController<MainActivity> backToMain(ActivityController<MainActivity> paused) {
		// Resuming makes MainActivity finish and start itself again; the new one is built from
		// that recorded intent.
		paused.resume();
		AppHost.run(0);
		assertTrue(paused.get().isFinishing());
		ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class,
				shadowOf(paused.get()).getNextStartedActivity());
		AppHost.launch(restarted);
		return restarted;
	}

	/** Picks a language in the settings' list and returns the settings screen it restarts. */
	private static SysSettingActivity chooseLanguage(MainActivity main, int which) {
		SysSettingActivity settings = openSettings(main);
		settings.findViewById(R.id.select_language).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists LanguageDao.LANGUAGES in order, so which is an index into it.
		assertArrayEquals(LanguageDao.LANGUAGES, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(which);
		// run(0) lets posted work run, after which the settings screen has finished and asked to
		// start itself again.
		AppHost.run(0);
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		SysSettingActivity again = Robolectric.buildActivity(SysSettingActivity.class, restart).setup().get();
		AppHost.run(300);
		return again;
	}
}
