/*
 * Collects a DDNS account and password, lets the user choose server options in advanced settings,
 * and opens a search screen that returns the devices found for that account. The account fields
 * are filled from the stored DDNS record on the UI thread. A thread-pool task then registers this
 * screen as the parent's save listener, reloads the record and marks the screen prepared. The
 * get-devices button validates the inputs, merges them with the stored server address, writes the
 * record back and starts the search. Returned devices get the remember flag and group id from
 * advanced settings and are collected in parentDevices.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DDnsDao;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DDNSInfo;
import com.renlator.videodetector.wiget.InputView;

import java.util.ArrayList;

/**
 * 
 * @注意：动态获取ip连接界面
 */
public class AddDynamicActivity extends BaseActivity implements
		android.view.View.OnClickListener, AddDeviceActivity.OnSaveListener {

	/**
	 * Key for the parent's local activity manager when this screen is shown.
	 */
	public static final String ACTIVITY_ID = "com.renlator.videodetector.activity.AddDynamicActivity";

	private boolean remember;

	private int groupId;

	public static final int REQUEST_CODE = 1;

	/**
	 * Request code for the search screen, kept apart from REQUEST_CODE so onActivityResult can
	 * tell the two answers apart.
	 */
	public static final int REQUEST_CODE_DEVICE_LIST = 2;

	private InputView ddnsAccountInput;
	private InputView ddnsPwdInput;

	private DDNSInfo ddnsInfo;

	private boolean prepared = false;

	/**
	 * Collects the devices from every search result; the setup task recreates it, and each later
	 * search appends to it rather than replacing it.
	 */
	private ArrayList<CameraDevice> parentDevices;

	public static final int HANDLER_WHAT_INIT = -1;
	public static final int HANDLER_WHAT_ERROR = -2;

	/**
	 * Messages reach this handler, but none of its cases does anything.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				break;
			case HANDLER_WHAT_ERROR:
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dynamic_add_ui);
		init();
	}

	private void init() {
		DDnsDao dDnsDao = new DDnsDao(this);
		// Read here on the UI thread so the inputs can be filled at once; the setup task reads the
		// record again and replaces this object.
		ddnsInfo = dDnsDao.getDDns();
		ddnsAccountInput = (InputView) findViewById(R.id.ddnsIDInput);
		ddnsPwdInput = (InputView) findViewById(R.id.ddnsPwdInput);
		ddnsPwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		// Appending an empty string turns a null field into the text null in the input.
		ddnsAccountInput.setText(ddnsInfo.userId + "");
		ddnsPwdInput.setText(ddnsInfo.pwd + "");

		MethodTask task = new MethodTask() {
			private Message msg;

			public void start() {
				try {
					msg = new Message();
					AddDeviceActivity activity = (AddDeviceActivity) getParent();
					activity.onSaveListener = AddDynamicActivity.this;
					if (parentDevices != null) {
						parentDevices.clear();
					}
					parentDevices = new ArrayList<CameraDevice>();

					DDnsDao dDnsDao = new DDnsDao(AddDynamicActivity.this);
					ddnsInfo = dDnsDao.getDDns();

					// prepared is set only when every step above succeeds. An exception is
					// swallowed and leaves it false, so clicks keep showing the loading toast.
					msg.what = HANDLER_WHAT_INIT;
					prepared = true;
				} catch (Exception e) {
				}
				super.start();
			};

			@Override
			public void afterTask() {
				// Sends the message created in start once the task finishes.
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		/*
		 * 下面是开始一个执行线程的方式
		 */
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == Constanst.RESULTCODE_EDITED) {// 高级设置返回
			remember = data.getBooleanExtra("remember", true);
			groupId = data.getIntExtra("groupId", 0);
			// Loads the stored record if setup has not done so, since only ip and port are
			// overwritten below.
			if (ddnsInfo == null) {
				ddnsInfo = new DDnsDao(this).getDDns();
			}
			DDNSInfo chosen = data.getParcelableExtra("ddns");
			/*
			 * 此处避免所输入的account和pwd无法读取
			 */
			if (chosen != null) {
				ddnsInfo.ip = chosen.ip;
				ddnsInfo.port = chosen.port;
			}
		} else if (requestCode == REQUEST_CODE_DEVICE_LIST) {
			// Created here as well because a search result may arrive before the setup task has
			// made the list.
			if (parentDevices == null) {
				parentDevices = new ArrayList<CameraDevice>();
			}
			// A result with no intent changes nothing and also skips the superclass call.
			if (data == null) {
				return;
			} else {
				ArrayList<CameraDevice> list = data
						.getParcelableArrayListExtra("devicelist");
				if (list != null && list.size() > 0) {
					int count = list.size();
					// One group object holding only the chosen id is shared by all returned
					// devices; three devices with groupId 0 all point at the same group with id 0.
					CameraGroup dynamicGroup = new CameraGroup();
					dynamicGroup.setId(groupId);
					for(int i = 0;i<count;i++){
						CameraDevice device = list.get(i);
						device.setRemember(remember);
						device.setGroup(dynamicGroup);
					}
					parentDevices.addAll(list);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The toast only warns; both buttons still work before setup finishes.
		if (!prepared) {
			LayoutInit.toast(this, R.string.loading);
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.advancedSetting:
			intent = new Intent(this, AdvanceSettingActivity.class);
			intent.putExtra("premition", Constanst.INTENT_VALUE_PERMITION_WRITABLE);
			// Asks for the no-group setting type; the answer returns through REQUEST_CODE.
			intent.putExtra("type", Constanst.INTENT_VALUE_SETTING_TYPE_NO_GROUP);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.getDevicesBtn:
			if (preSave()) {
				DDnsDao dDnsDao = new DDnsDao(this);
				DDNSInfo stored = dDnsDao.getDDns();
				// Server ip and port come from the stored record, while account and password are
				// the ones just typed; the merged record is written back before the search starts
				// with it.
				ddnsInfo.ip = stored.ip;
				ddnsInfo.port = stored.port;
				dDnsDao.insertDDns(ddnsInfo);

				intent = new Intent(this, SearchDeviceListActivity.class);
				intent.putExtra("ddns", ddnsInfo);
				startActivityForResult(intent, REQUEST_CODE_DEVICE_LIST);
			}
			break;
		}
	}

	private boolean preSave() {
		boolean returnValue;
		LayoutInit menu = new LayoutInit();
		menu.setContext(this);
		// The typed values are copied into ddnsInfo before validation, so even a rejected input
		// ends up in the object.
		ddnsInfo.pwd = ddnsPwdInput.getText();
		ddnsInfo.userId = ddnsAccountInput.getText();
		// Blank checks use trim, so an all-space account or password is rejected, but an accepted
		// value is kept untrimmed: " user " stays with its spaces.
		if (ddnsInfo.userId == null
				|| "".equals(ddnsInfo.userId.trim())) {
			menu.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			returnValue = false;
		} else {
			if (ddnsInfo.pwd == null || "".equals(ddnsInfo.pwd.trim())) {
				menu.showConfirmDialog(R.string.save_error, R.string.cant_empty);
				returnValue = false;
			} else {
				returnValue = true;
			}
		}
		return returnValue;
	}

	public void onSave(DeviceDao dao) {
	}

}
