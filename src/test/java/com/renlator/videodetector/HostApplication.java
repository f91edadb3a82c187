/*
 * Marks Robolectric's external storage as mounted and then runs the base application's startup, so
 * that startup finds a storage card present.
 */
package com.renlator.videodetector;

import android.os.Environment;

import com.renlator.videodetector.app.BaseApplication;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: a device starts the app with its storage card in, while Robolectric's external
 * storage starts removed. BaseApplication then sets app_dir, under Robolectric's temporary card.
 */
public class HostApplication extends BaseApplication {

	@Override
	public void onCreate() {
		// This is set before super.onCreate() so that the base startup sees the card as mounted
		// when it picks app_dir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
