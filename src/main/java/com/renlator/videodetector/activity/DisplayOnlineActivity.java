/*
 * Login screen for the DDNS account: the account and password fields start from the DDnsDao
 * record, and two buttons grouped by a LayoutSelectorAction either log in or open
 * DisplayListActivity. Logging in reloads the stored record, writes the trimmed inputs back
 * through insertDDns and calls loginRegion with handler. The handler's success case shows
 * LoginActivity through MainActivity.showBody, and its error case picks an alert from msg.arg1.
 * AdvanceSettingActivity is opened for a result, and an edited result copies its ip and port into
 * the in-memory ddnsInfo. onResume casts getParent to MainActivity, so the screen must be hosted
 * by it.
 */
package com.renlator.videodetector.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ShareUtilClass;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DDnsDao;
import com.renlator.videodetector.info.DDNSInfo;
import com.renlator.videodetector.wiget.InputView;
import com.renlator.videodetector.wiget.LayoutSelectorAction;

public class DisplayOnlineActivity extends BaseActivity implements View.OnClickListener{

	public static final String    ACTIVITY_ID                  = "com.renlator.videodetector.activity.DisplayOnlineActivity";
	/**
	 * Registered as the selector's buttons in onCreate, with this activity as their click
	 * listener.
	 */
	private int[]				NEXT_IDS					= { R.id.loginBtn
																, R.id.displayBtn };
	private LayoutSelectorAction		mNextSelector			= new LayoutSelectorAction();
	private DDNSInfo					ddnsInfo;
	private InputView					ddnsAccountInput;
	private InputView					ddnsPwdInput;
	/**
	 * Must differ from Constanst.HANDLER_WHAT_ERROR, since both are case labels in the handler's
	 * switch.
	 */
	private final int	LOGIN_SUCCESS			= 0x01;
	public static final int		REQUEST_CODE			= 1;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case Constanst.HANDLER_WHAT_ERROR:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// arg1 1 shows the server time-out alert and arg1 2 the user/password
						// alert; any other value shows nothing.
						if(msg.arg1 ==1)
							loginAlert(R.string.time_out_server);
						else if(msg.arg1==2) 
							loginAlert(R.string.user_pwd_error);
					}
				});
				break;
			case LOGIN_SUCCESS:
				Intent intent =new Intent(DisplayOnlineActivity.this, LoginActivity.class);
				// Success hands LoginActivity to MainActivity.showBody instead of calling
				// startActivity.
				MainActivity.showBody(intent, LoginActivity.class.getName());
				break;
			}
		}
	};
	
	private LayoutSelectorAction.OnSelectChangedListener onSelectChangedListener = new LayoutSelectorAction.OnSelectChangedListener() {
		
		@Override
		public void onSelect(boolean isSelected, View v) {
			// v is cast to TextView, so every view in NEXT_IDS must be a TextView or a subclass
			// such as Button.
			TextView view = (TextView) v;
			if(isSelected){
				view.setBackgroundResource(R.drawable.button_0602);
				view.setTextColor(Color.WHITE);
			} else {
				view.setBackgroundResource(R.drawable.button_0601);
				view.setTextColor(Color.BLACK);
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.displaylayout);
		new ShareUtilClass(this).SaveClass(getClass());
		DDnsDao dao = new DDnsDao(DisplayOnlineActivity.this);
		ddnsInfo = dao.getDDns();
		
		ddnsPwdInput = (InputView) findViewById(R.id.ddnsPwdInput);
		// The typed password is masked.
		ddnsPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ddnsAccountInput = (InputView) findViewById(R.id.ddnsserverInput);
		View holderView = findViewById(R.id.choiceLayout);
		// Concatenation turns a null userId or pwd into the text null in the field.
		ddnsAccountInput.setText(""+ddnsInfo.userId);
		ddnsPwdInput.setText(""+ddnsInfo.pwd);
		mNextSelector.setLayouyView(holderView).setRadioButtons(NEXT_IDS, this)
					.setSelectChangedListener(onSelectChangedListener);
	}
	
	/**
	 * getParent is cast to MainActivity, so this activity must run embedded in MainActivity or
	 * onResume throws.
	 */
	@Override
	protected void onResume() {
		((MainActivity)getParent()).setMenuSelected(R.id.loginMenu);
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only an edit result for REQUEST_CODE is applied, and only to the in-memory ddnsInfo;
		// nothing is saved here.
		if(requestCode == REQUEST_CODE && resultCode==Constanst.RESULTCODE_EDITED) {
			if(data != null) {
				DDNSInfo newInfo = data.getParcelableExtra("ddns");
				if(ddnsInfo == null) {
					DDnsDao dao = new DDnsDao(DisplayOnlineActivity.this);
					ddnsInfo = dao.getDDns();
				}
				if(newInfo != null) {
					ddnsInfo.ip = newInfo.ip;
					ddnsInfo.port = newInfo.port;
				}
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	  
	public void loginAlert(int resId) {
		LayoutInit init = new LayoutInit();
		init.setContext(DisplayOnlineActivity.this).showConfirmDialog(R.string.login_tint, resId);
	}
	
	private void login() {
		DownLoadDeviceFromDDNS download = new DownLoadDeviceFromDDNS(DisplayOnlineActivity.this);
		// The success and error codes passed to loginRegion select the handler's LOGIN_SUCCESS and
		// error cases; the device id is sent as imei.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		download.loginRegion(handler, LOGIN_SUCCESS, Constanst.HANDLER_WHAT_ERROR, ddnsInfo, imei);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advancedSetting:
			Intent settingIntent = new Intent(this, AdvanceSettingActivity.class);
			settingIntent.putExtra("premition", Constanst.INTENT_VALUE_PERMITION_WRITABLE);
			settingIntent.putExtra("type", Constanst.INTENT_VALUE_SETTING_TYPE_DDNS);
			startActivityForResult(settingIntent, DisplayOnlineActivity.REQUEST_CODE);
			break;
		case R.id.loginBtn:
			mNextSelector.setSelected(v);
			ddnsInfo = null;
			DDnsDao dao = new DDnsDao(DisplayOnlineActivity.this);
			// The record is reloaded on every login, discarding any ip or port that
			// onActivityResult set only in memory.
			ddnsInfo = dao.getDDns();
			String user = ddnsAccountInput.getText().trim();
			String pwd = ddnsPwdInput.getText().trim();
			// Both trimmed fields must be non-empty; otherwise login_error_user is shown and
			// nothing is saved or sent.
			if(user != null && ! "".equals(user) && pwd != null && !"".equals(pwd)) {
				ddnsInfo.userId = user;
				ddnsInfo.pwd = pwd;
				// Credentials are saved before the request, so they stay stored even if the login
				// then fails.
				new DDnsDao(DisplayOnlineActivity.this).insertDDns(ddnsInfo);
				login();
			} else {
				loginAlert(R.string.login_error_user);
			}
			break;
		case R.id.addDeviceView:
			Intent intent = new Intent(DisplayOnlineActivity.this, AddDeviceActivity.class);
			startActivity(intent);
			break;//跳转到添加设备的UI
		case R.id.displayBtn:
			mNextSelector.setSelected(v);
			// Started with startActivity, so the devicelist result that DisplayListActivity sets
			// on back is not received here.
			Intent displayIntent = new Intent(DisplayOnlineActivity.this, DisplayListActivity.class);
			startActivity(displayIntent);
			break;//跳转到视频展示UI
		}
	}
}
