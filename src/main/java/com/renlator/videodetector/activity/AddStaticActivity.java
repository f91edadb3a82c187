/*
 * Collects a static-IP camera's name, address, port, user name and password, then validates them
 * and either opens a live view or stores the camera. init registers this activity as the save
 * listener of its parent AddDeviceActivity, so the parent's save action lands in onSave with the
 * DAO it supplies. preSave is the step both paths share: it rebuilds mDevice from the remember
 * flag and group id last returned by the advanced-settings screen plus the current inputs. It
 * stops at the first bad field with a dialog. Default port and login values are posted through the
 * handler once the layout is bound.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.InputValidate;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.wiget.InputView;

/**
 * @功能描述：添加静态IP摄像机类
 */
public class AddStaticActivity extends BaseActivity implements View.OnClickListener, AddDeviceActivity.OnSaveListener {
	/**
	 * Message code on which the handler fills in the default port, user name and password.
	 */
	public static final int HANDLER_WHAT_INIT = 1;
	public TextView advancedSetting; 
	public Button connectButton;
	/**
	 * Request code for the advanced-settings screen; onActivityResult reads extras only when this
	 * code comes back with RESULTCODE_EDITED.
	 */
	public static final int REQUEST_CODE = 1;
	public final static String ACTIVITY_ID = "com.renlator.videodetector.activity.AddStaticActivity";
	/**
	 * Camera being built; every preSave call resets it and fills it again from the inputs.
	 */
	public CameraDevice mDevice;
	private InputView deviceNameText;
	private InputView deviceIpText;
	private InputView devicePortText;
	private InputView deviceUserText;
	private InputView devicePwdText;
	/**
	 * remember and groupId keep Java defaults (false and 0) until the advanced-settings screen
	 * returns a result.
	 */
	private boolean remember;// 是否记忆
	private int groupId;
	/**
	 * Set true at the end of init; onClick checks it before handling a click.
	 */
	private boolean prepared = false;

	/**
	 * Created while the activity is constructed, so the handler processes messages on the main
	 * thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				devicePortText.setText("80");
				deviceUserText.setText("admin");
				devicePwdText.setText("admin");
				break;
			default:
				break;
			}
		};
	};

	private boolean first = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_static_ui);
		init();
	}

	/**
	 * @功能描述：停止录音后恢复界面
	 */
	@Override
	protected void onResume() {
		AipcRecord.stop();// 停止录音
		super.onResume();
	}

	/**
	 * @功能描述：AddStaticActivity资源初始化starting
	 */
	private void init() {

		mDevice = new CameraDevice();// add a new device

		// Precondition: this activity must run embedded in an AddDeviceActivity. Otherwise
		// getParent() is null or the cast fails, and init throws.
		AddDeviceActivity parent = (AddDeviceActivity) getParent();
		parent.onSaveListener = this;

		deviceNameText = (InputView) findViewById(R.id.deviceNameInput);
		deviceIpText = (InputView) findViewById(R.id.deviceIPInput);

		devicePortText = (InputView) findViewById(R.id.devicePortInput);
		// The numeric keyboard only limits typing; preSave still checks the value with
		// InputValidate.isPort.
		devicePortText.setInputType(InputType.TYPE_CLASS_NUMBER);

		deviceUserText = (InputView) findViewById(R.id.deviceUserInput);
		devicePwdText = (InputView) findViewById(R.id.devicePwdInput);

		advancedSetting = (TextView) findViewById(R.id.advancedSetting);
		devicePwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		connectButton = (Button) findViewById(R.id.connectBtn);
		connectButton.setOnClickListener(this);

		// Marks the views as bound; onClick shows a loading toast while this is false.
		prepared = true;

		// 布局加载，设置默认值；
		Message msg = new Message();
		msg.what = HANDLER_WHAT_INIT;
		// Posting the message runs the defaults on the next pass of the main queue, after init
		// returns. The port field then reads "80" and both login fields read "admin".
		handler.sendMessage(msg);// handler中设置默认端口、用户名和密码
	}

	/**
	 * @功能描述：接收高级设置界面返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as leaving without RESULTCODE_EDITED, keeps the previous remember
		// and groupId.
		if ((requestCode == REQUEST_CODE) && (resultCode == Constanst.RESULTCODE_EDITED)) {
			// A missing extra falls back to remember = true and group id 0.
			remember = data.getBooleanExtra("remember", true);
			groupId = data.getIntExtra("groupId", 0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * @功能描述：高级设置与连接摄像机按钮
	 */
	@Override
	public void onClick(View v) {
		// Shows the loading toast but does not return, so the switch below still runs.
		if (!prepared) {
			LayoutInit.toast(this, R.string.loading);// 请稍候...
		}
		switch (v.getId()) {
		case R.id.advancedSetting:// 高级设置
			Intent intent = new Intent(this, AdvanceSettingActivity.class);
			intent.putExtra("premition", Constanst.INTENT_VALUE_PERMITION_WRITABLE);
			intent.putExtra("type", Constanst.INTENT_VALUE_SETTING_TYPE_DEVICE);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.connectBtn:// 连接摄像机
			// Opens the live view only when every field passes, handing over the freshly filled
			// mDevice as the "device" extra.
			if (preSave(mDevice)) {
				Intent connIntent = new Intent(this, SimpleVideoDetectorActivity.class);
				connIntent.putExtra("device", mDevice);
				startActivity(connIntent);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * @功能描述：添加摄像机之前动作的提前预设处理
	 * @param device
	 * @return
	 */
	public boolean preSave(CameraDevice device) {
		LayoutInit dialog = new LayoutInit();// 布局初始化定义
		dialog.setContext(this);
		if (mDevice == null) {
			mDevice = new CameraDevice();
		}
		// Reset first, then the remember flag and a group holding only the chosen id are applied
		// again on every attempt.
		mDevice.reset();// 重新设置
		mDevice.setRemember(remember);// 记录
		CameraGroup group = new CameraGroup();// 新建群组
		group.setId(groupId);
		mDevice.setGroup(group);// 设置群组

		// Fields are checked in the order name, IP, port, user, password. The first failure shows
		// a save_error dialog and returns false, and later fields are not copied into mDevice.
		String temp = deviceNameText.getText();
		if ((temp == null) || ("".equals(temp))) {
			dialog.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		} else {
			// Names are limited to 15 characters. For example, a 16-character name is refused with
			// length_toolong.
			if (temp.length() > 15) {
				dialog.showConfirmDialog(R.string.save_error, R.string.length_toolong);
				return false;
			} else {
				mDevice.setName(temp);
			}
		}

		temp = deviceIpText.getText();
		if ((temp == null) || ("".equals(temp))) {
			dialog.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		} else {
			// Unlike the DDNS field in AdvanceSettingActivity, no host-name lookup is tried here;
			// the text must pass InputValidate.isIp.
			if (!InputValidate.isIp(temp)) {
				dialog.showConfirmDialog(R.string.save_error, R.string.input_current_ip);
				return false;
			} else {
				mDevice.setIp(temp);
			}
		}

		temp = devicePortText.getText();
		if ((temp == null) || ("".equals(temp))) {
			dialog.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		} else {
			if (!InputValidate.isPort(temp)) {
				dialog.showConfirmDialog(R.string.save_error, R.string.input_current_port);
				return false;
			} else {
				// parseInt runs only after isPort has accepted the text.
				mDevice.setPort(Integer.parseInt(temp));
			}
		}

		temp = deviceUserText.getText();
		if ((temp == null) || ("".equals(temp))) {
			dialog.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		} else {
			mDevice.setUserId(temp);
		}

		temp = devicePwdText.getText();
		if ((temp == null) || ("".equals(temp))) {
			dialog.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		} else {
			mDevice.setPwd(temp);
		}

		return true;
	}

	/**
	 * 获取摄像机的默认设置并保存摄像机
	 */
	@Override
	public synchronized void onSave(DeviceDao deviceDao) {
		// Saves nothing when preSave fails; the dialog shown there is the only feedback.
		if (preSave(mDevice)) {
			try {

				// 获取摄像机的默认设置
				DownLoadDeviceFromDDNS ddns = new DownLoadDeviceFromDDNS(AddStaticActivity.this);
				// Fetches the camera's default settings into mDevice before it is written, so the
				// stored row includes them.
				ddns.getDeviceSetting(mDevice, "sys");

				// An IllegalArgumentException from addDevice is reported as device_exists. A
				// SQLiteException is only printed and shows no message.
				deviceDao.addDevice(mDevice);
				LayoutInit.toast(AddStaticActivity.this, R.string.save_sucess);
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				LayoutInit init = new LayoutInit();// 布局资源文件的初始化
				init.setContext(AddStaticActivity.this).showConfirmDialog(R.string.save_error, R.string.device_exists);// 保存失败设备已存在
			}
		}
	}
}
