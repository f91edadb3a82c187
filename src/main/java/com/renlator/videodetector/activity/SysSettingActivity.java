/*
 * Edits app settings kept in the "main_constant" shared preferences: two storage folder names, two
 * toggles and the interface language. init queues a task that looks up the views and the
 * preferences; its afterTask sets prepared and posts HANDLER_WHAT_INIT, whose handler fills the
 * views from stored values or defaults. Save writes the toggles and the non-blank, valid paths in
 * one commit. Picking a language updates it through LanguageDao and re-runs onResume, so GroupDao
 * is told of the change.
 */
package com.renlator.videodetector.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.InputValidate;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.database.LanguageDao;
import com.renlator.videodetector.wiget.InputView;
import com.renlator.videodetector.wiget.ToggleView;

public class SysSettingActivity extends BaseActivity implements View.OnClickListener {
	private TextView currentLanguage;
	private SharedPreferences mSharedPreferences;
	private InputView pictureEdit;
	private InputView recordEdit;
	private ToggleView hideBox;
	private ToggleView horizontalBox;
	
	/**
	 * Set in afterTask; until then onClick refuses everything but back, since the views and
	 * preferences may still be null.
	 */
	private boolean prepared = false;
	private final int HANDLER_WHAT_INIT = -1;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				currentLanguage.setText(getResources().getString(R.string.current_language)+LanguageDao.getLanguage(SysSettingActivity.this));
				// Both labels read the same "app_dir" key, while the text fields hold the folder
				// names saved by onClick.
				pictureEdit.setText(mSharedPreferences.getString("picture_storage", "/campera"));
				recordEdit.setText(mSharedPreferences.getString("record_storage", "/record"));
				pictureEdit.setLabel(mSharedPreferences.getString("app_dir", "/sdcard/tflash/EyeInsky"));
				recordEdit.setLabel(mSharedPreferences.getString("app_dir", "/sdcard/tflash/EyeInsky"));
				hideBox.setOn(mSharedPreferences.getBoolean("auto_hide_tools", false));
				horizontalBox.setOn(mSharedPreferences.getBoolean("horizontal_when_detect", true));
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_setting);
		init();
	}
	private void init(){
		MethodTask task = new MethodTask() {
			private Message msg = new Message();
			@Override
			public void start() {
				// Views and preferences are fetched here and read by handleMessage, so the posted
				// message has to come after this step.
				currentLanguage = (TextView)findViewById(R.id.setting_language_tint);
				mSharedPreferences = getSharedPreferences("main_constant",Context.MODE_PRIVATE);
				pictureEdit = (InputView) findViewById(R.id.pictureEdit);
				recordEdit = (InputView) findViewById(R.id.recordEdit);
				hideBox = (ToggleView) findViewById(R.id.hidetoolsCheck);
				horizontalBox = (ToggleView) findViewById(R.id.horizontalCheck);
				
				msg.what = HANDLER_WHAT_INIT;
				super.start();
			}

			@Override
			public void afterTask() {
				// prepared is set before the message is posted, so a click can arrive before the
				// views are filled in, though the fields are already assigned.
				prepared = true;
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	@Override
	public void onClick(View v) {
		if(!prepared&&v.getId()!=R.id.backView){
			LayoutInit.toast(this, R.string.loading);
			return;
		}
		switch (v.getId()) {
		case R.id.backView:
			onBackPressed();
			break;
		case R.id.saveView:
			// Edits are only buffered; a break on an invalid path skips the commit, so nothing is
			// saved, the toggles included.
			SharedPreferences.Editor edit = mSharedPreferences.edit();
			edit.putBoolean("horizontal_when_detect", horizontalBox.isOn());
			edit.putBoolean("auto_hide_tools", hideBox.isOn());
			String temp = pictureEdit.getText();
			InputValidate inputValidate = new InputValidate();
			boolean visible = false;
			LayoutInit init = null;
			// A null or blank field keeps the stored value. A non-blank one must pass isFileName
			// and then gets a leading slash: "photos" is stored as "/photos", while "/photos" is
			// kept as is.
			if(temp!=null&&!temp.trim().equals("")){
				if(!inputValidate.isFileName(temp)){
					new LayoutInit().setContext(this).showConfirmDialog(R.string.path_error, R.string.input_current_path);
					break;
				}
				if(!temp.startsWith("/")){
					temp="/"+temp;
				}
				edit.putString("picture_storage", temp);
			}
			temp = recordEdit.getText();
			if(temp!=null&&!temp.trim().equals("")){
				// visible is never changed from false, so a new LayoutInit is made before the
				// dialog is shown.
				if(!inputValidate.isFileName(temp)){
					if(!visible){
						init = new LayoutInit().setContext(this);
					}
					init.showConfirmDialog(R.string.path_error, R.string.input_current_path);
					break;
				}
				if(!temp.startsWith("/")){
					temp="/"+temp;
				}
				edit.putString("record_storage", temp);
			}
			// All buffered values are written together here, then the success toast is shown.
			edit.commit();
			LayoutInit.toast(this, R.string.save_sucess);
			break;
		case R.id.select_language:
			selectLanguage();
			break;
		}
	}
	private void onSave() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void selectLanguage(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setItems(LanguageDao.LANGUAGES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// update takes the picked index and returns the text shown after the label.
				String language = LanguageDao.update(SysSettingActivity.this, which);
				currentLanguage.setText(getResources().getString(R.string.current_language)+language);
				// Calls onResume directly so GroupDao.notifyLanguageChanged runs right away, not
				// only at the next real resume.
				onResume();
				dialog.dismiss();
			}
		});
		adb.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the direct call after a language change.
		GroupDao dao = new GroupDao(this);
		dao.notifyLanguageChanged();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
