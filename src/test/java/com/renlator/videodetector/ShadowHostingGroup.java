/*
 * Robolectric shadow for ActivityGroup whose getCurrentActivity answers from the shadow's own
 * field and falls back to the group's LocalActivityManager only when that field is null, so
 * callers also see the child the manager resumed.
 */
package com.renlator.videodetector;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * The host's part: Robolectric's ActivityGroup shadow answers getCurrentActivity() from its own
 * field, while the group's LocalActivityManager knows the child it resumed.
 */
@Implements(ActivityGroup.class)
public class ShadowHostingGroup extends ShadowActivityGroup {

	@RealObject
	private ActivityGroup group;

	@Implementation
	protected Activity getCurrentActivity() {
		Activity current = super.getCurrentActivity();
		return current != null ? current : group.getLocalActivityManager().getCurrentActivity();
	}
}
