/*
 * Robolectric tests that start MainActivity, mostly through AppHost.launch, and check which body
 * activity it hosts, which dialogs it raises and which intents it fires. Bodies are read through
 * getCurrentActivity, and screens opened outside the host are read through the shadow's next
 * started intent. Dialogs are read with ShadowDialog.getLatestDialog, so each check must come
 * right after the action that raised its dialog.
 */
package com.renlator.videodetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.renlator.videodetector.activity.AboutActivity;
import com.renlator.videodetector.activity.AlertLogActivity;
import com.renlator.videodetector.activity.DisplayListActivity;
import com.renlator.videodetector.activity.DisplayOnlineActivity;
import com.renlator.videodetector.activity.GroupDetectorActivity;
import com.renlator.videodetector.activity.HelpActivity;
import com.renlator.videodetector.activity.MainActivity;
import com.renlator.videodetector.activity.ManagerActivity;
import com.renlator.videodetector.activity.PhotosGridActivity;
import com.renlator.videodetector.activity.PhotosListActivity;
import com.renlator.videodetector.activity.SysSettingActivity;
import com.renlator.videodetector.database.GroupDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Built-in groups, the login form as first body, the last body reopened, back asks. */
	@Test
	public void launchShowsLoginFormThenTheLastBody() {
		MainActivity main = AppHost.launch();
		// A GroupDao opened on the launched activity must find both built-in groups, so launching
		// alone has to create them.
		GroupDao groups = new GroupDao(main);
		assertNotNull(groups.defaultGroup);
		assertNotNull(groups.ddnsGroup);
		assertTrue(main.getCurrentActivity() instanceof DisplayOnlineActivity);
		List<String> texts = AppHost.texts(main.getWindow().getDecorView());
		assertTrue(texts.contains("DDNS login"));
		assertTrue(texts.contains("Monitor"));
		// The menu item of the body being shown must be marked selected.
		assertTrue(main.findViewById(R.id.loginMenu).isSelected());

		main.findViewById(R.id.helpMenu).performClick();
		assertTrue(main.getCurrentActivity() instanceof HelpActivity);
		// A second launch makes a new MainActivity that must show Help again, so the body chosen
		// last outlives the first activity.
		MainActivity again = AppHost.launch();
		assertTrue(again.getCurrentActivity() instanceof HelpActivity);

		again.onBackPressed();
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		// The quit_confirm string is expected as the dialog's title, not its message; the positive
		// click must then finish the activity.
		assertEquals(again.getString(R.string.quit_confirm), shadowOf(quit).getTitle().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(0);
		assertTrue(again.isFinishing());
	}

	/** A touch before the first body shows is passed to no body. */
	@Test
	public void touchBeforeTheFirstBody() {
		// The latch is counted down only after the touch, so the touch is made while holdPool's
		// hold is on; the countDown at the end releases it.
		CountDownLatch pool = AppHost.holdPool();
		// Built directly with Robolectric's setup, which runs create, start and resume, rather
		// than through AppHost.launch.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A down event at x 10, y 10 with times 0; false means the activity did not consume it,
		// since no body is there to take it.
		assertFalse(main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		pool.countDown();
	}

	/** With no network a dialog offers the wireless settings. */
	@Test
	public void noNetworkOffersWirelessSettings() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network, set before launch, is how the Robolectric connectivity shadow
		// reports no connection, so the launch check finds none.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = AppHost.launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.select_net), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(0);
		// Only the started intent's action is compared; it must be the wireless-settings action.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	/** Each menu item opens its screen, in the body or as an activity of its own. */
	@Test
	public void menuItemsOpenTheirScreens() {
		MainActivity main = AppHost.launch();
		// Each row pairs a menu view id with the body class that must be current after that item
		// is clicked.
		Object[][] bodies = { { R.id.groupMenu, GroupDetectorActivity.class },
				{ R.id.managerMenu, ManagerActivity.class }, { R.id.loginMenu, DisplayOnlineActivity.class },
				{ R.id.helpMenu, HelpActivity.class }, { R.id.aboutMenu, AboutActivity.class } };
		for (Object[] body : bodies) {
			main.findViewById((Integer) body[0]).performClick();
			AppHost.run(100);
			assertEquals(body[1], main.getCurrentActivity().getClass());
		}
		// More must show its submenu layout; View then shows its own submenu and must hide More's.
		main.findViewById(R.id.moreMenu).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.submenLayout).getVisibility());
		main.findViewById(R.id.viewMenu).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.viewSubmenu).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.submenLayout).getVisibility());
		// These items open separate activities, so they are checked by the intent MainActivity
		// starts, not by getCurrentActivity.
		Object[][] screens = { { R.id.videoMenu, PhotosListActivity.class }, { R.id.cameraMenu, PhotosGridActivity.class },
				{ R.id.displayMenu, DisplayListActivity.class }, { R.id.logMenu, AlertLogActivity.class },
				{ R.id.settingMenu, SysSettingActivity.class } };
		for (Object[] screen : screens) {
			main.findViewById((Integer) screen[0]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			// The component's class name is compared, since the intent carries a name and not a
			// Class object.
			assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
			// Each started intent is passed to its target activity through setup, so every screen
			// must get through create and resume with the very intent the menu gave it.
			assertNotNull(Robolectric.buildActivity((Class<? extends android.app.Activity>) screen[1], started).setup().get());
		}
	}
}
