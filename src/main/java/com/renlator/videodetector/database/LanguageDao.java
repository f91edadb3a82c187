/*
 * Keeps the chosen UI language as index 0 or 1 into the parallel arrays LANGUAGES and LOCALS,
 * saved under sys_language in the main_constant preferences. update stores a choice;
 * toDefinationLanguage and getLanguage apply a saved index to the Resources configuration or infer
 * one from the current locale; restartActivity recreates an activity whose index differs from the
 * saved one.
 */
package com.renlator.videodetector.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.renlator.videodetector.activity.AddDeviceActivity;
import com.renlator.videodetector.activity.MainActivity;

import java.util.Locale;

public class LanguageDao {
	/**
	 * Index i pairs with LOCALS[i], so both arrays must keep the same order and length.
	 */
	public static final String[] LANGUAGES = new String[]{"简体中文",
		"English(United States)"};
	
	public static final Locale[] LOCALS = new Locale[]{Locale.SIMPLIFIED_CHINESE, Locale.US};

	public static String update(final Context context, int language){
		if(language > 1){
			language = 1;
		}
		
		SharedPreferences mshared = context.getSharedPreferences("main_constant", Context.MODE_PRIVATE);
		int localLanguage = mshared.getInt("sys_language", 0);
		
		// Writes only when the value changes; the locale itself is not switched here.
		if(language != localLanguage){
			mshared.edit().putInt("sys_language", language)
			.commit();
		}
		
		return LANGUAGES[language];
	}

	/**
	 * 设置为系统默认语言
	 * 
	 * @param app
	 * @return
	 */
	public static int toDefinationLanguage(final Context app) {
		SharedPreferences mshared = app.getSharedPreferences(
				"main_constant", Context.MODE_PRIVATE);
		// -1 means nothing is saved yet: the current locale is mapped to an index and stored, but
		// the configuration is left as is. Any locale other than simplified Chinese maps to 1, and
		// saved values above 1 are clamped to 1.
		int language = mshared.getInt("sys_language", -1);
		Resources res = app.getResources();
		Configuration cfg = res.getConfiguration();
		if (language == -1) {
			if(cfg.locale.equals(LOCALS[0])){
				language = 0;
			}else{
				language = 1;
			}
			mshared.edit().putInt("sys_language", language)
					.commit();
		} else {
			if(language > 1){
				language = 1;
			}
			cfg.locale = LOCALS[language];
			res.updateConfiguration(cfg, null);
		}

		return language;
	}
	
	/**
	 * 获取当前语言的名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getLanguage(Activity context) {
		SharedPreferences mshared = context.getSharedPreferences("main_constant", Context.MODE_PRIVATE);
		int language = mshared.getInt("sys_language", -1);
		Resources res = context.getResources();
		Configuration cfg = res.getConfiguration();
		// Same mapping as toDefinationLanguage, except nothing is written when no choice is saved.
		if( language != -1){
			if(language > 1){
				language = 1;
			}
			cfg.locale = LOCALS[language];
			res.updateConfiguration(cfg, null);
		}else{
			if(cfg.locale.equals(LOCALS[0])){
				language = 0;
			}else{
				language = 1;
			}
		}
		return LANGUAGES[language];
	}
	
	/**
	 * 重启Activity.语言不等于旧语言时
	 * @param language 客户端当前使用的语言
	 * @param context
	 * @return 返回当前的语言
	 */
	public static int restartActivity(int language , Activity context){
		SharedPreferences mshared = context.getSharedPreferences("main_constant", Context.MODE_PRIVATE);
		int actualLanguage = mshared.getInt("sys_language", -1);
		// With no saved language the passed value comes back unchanged; otherwise the saved one is
		// returned, whether or not a restart was triggered.
		if( actualLanguage != -1){
			if( language != actualLanguage){
				// When the activity sits inside a MainActivity or AddDeviceActivity parent, that
				// host shows the refreshed copy, unless the host is finishing: its own restart shows
				// it. Otherwise the activity restarts itself and finishes.
				Activity parentActivity = context.getParent();
				Intent refreshIntent = new Intent(context, context.getClass());
				// Forwards the result target, so a result expected from this activity is delivered
				// by its new copy instead.
				refreshIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				if( parentActivity == null){
					context.startActivity(refreshIntent);
					context.finish();
				}else if( !parentActivity.isFinishing()){
					if( parentActivity instanceof MainActivity){
						MainActivity.showBody(refreshIntent, context.getClass().getName());
					}else if(parentActivity instanceof AddDeviceActivity){
						AddDeviceActivity.showBody(refreshIntent, context.getClass().getName());
					}
				}
			}
			language = actualLanguage;
		}
		return language;
	}
}
