/*
 * Base for the app's activities that reads a language index from LanguageDao at creation. On every
 * resume it passes that index to LanguageDao.restartActivity and keeps the value returned.
 */
package com.renlator.videodetector.activity;

import android.app.Activity;
import android.os.Bundle;

import com.renlator.videodetector.database.LanguageDao;

/**
 * @功能描述：统一处理语言切换的Activity基类
 */
public class BaseActivity extends Activity {
	public int which;// 当前语言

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

	public String getActivityId() {
		// Returns the runtime class name, e.g.
		// "com.renlator.videodetector.activity.AlertLogActivity" for that subclass.
		return getClass().getName();
	}
}
