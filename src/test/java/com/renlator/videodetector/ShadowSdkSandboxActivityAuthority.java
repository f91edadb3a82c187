/*
 * Robolectric shadow, matched by class name because the class is outside the public SDK, whose
 * static check always answers false, so no intent counts as an SDK sandbox activity and the real
 * check never runs.
 */
package com.renlator.videodetector;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: under SDK 35 LocalActivityManager's children start through
 * ActivityThread.performLaunchActivity, which asks this class whether the intent is an SDK
 * sandbox activity with a system context Robolectric doesn't have. No intent of this app is one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	public static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
		return false;
	}
}
