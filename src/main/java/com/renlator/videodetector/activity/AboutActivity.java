/*
 * Shows the app's version name from the package manager under the about layout. The back view and
 * back presses go to the parent activity when there is one.
 */
package com.renlator.videodetector.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlator.videodetector.R;

/**
 * 关于: the version page, shown in MainActivity's body like HelpActivity.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which comes two lines later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TextView version = (TextView) findViewById(R.id.version);
		// If the package lookup fails, the version view keeps whatever text the layout gave it.
		try {
			version.setText(getString(R.string.version) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Casts the parent to MainActivity, so this screen must run as MainActivity's child, or the
	 * cast or a null parent fails. The more menu is marked before resuming.
	 */
	@Override
	protected void onResume() {
		((MainActivity) getParent()).setMenuSelected(R.id.moreMenu);
		super.onResume();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backView:
			onBackPressed();
			break;
		}
	}

	/**
	 * With no parent, the activity finishes as usual.
	 */
	public void onBackPressed() {
		Activity activity = getParent();
		if (activity != null) {
			activity.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
