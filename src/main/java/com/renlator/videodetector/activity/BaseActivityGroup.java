/*
 * Same language handling as BaseActivity, for ActivityGroup hosts: the index is read at creation
 * and refreshed through LanguageDao.restartActivity on every resume.
 */
package com.renlator.videodetector.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.renlator.videodetector.database.LanguageDao;

/**
 * @功能描述：控制多个ACTIVITY的基类
 */
public class BaseActivityGroup extends ActivityGroup {
	public int which;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		which = LanguageDao.toDefinationLanguage(this);

	}

	@Override
	protected void onResume() {
		which = LanguageDao.restartActivity(which, this);
		super.onResume();
	}
}
