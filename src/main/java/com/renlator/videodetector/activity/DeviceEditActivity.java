/*
 * Edits a camera's name, user, password, IP and port. init queues a MethodTask on the shared
 * thread pool. The task reads the device and its list position from the intent and binds the
 * inputs. It fills them through runOnUiThread, or makes a blank device. Save validates IP and port
 * with InputValidate and fetches an id string from DDNS when missing. It then writes the device
 * with DeviceDao. Back returns RESULTCODE_EDITED with device and position only after a save has
 * succeeded; otherwise it returns RESULTCODE_CANCELL.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.InputValidate;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.wiget.InputView;

/**
 * 
 * @desc 修改设备信息
 * 
 */
public class DeviceEditActivity extends BaseActivity implements
		View.OnClickListener {
	private InputView deviceNameInput;
	private InputView deviceIpInput;
	private InputView devicePortInput;
	private InputView deviceUserInput;
	private InputView devicePwdInput;
	private Button advancedSettingBtn;
	private CameraDevice device;
	/**
	 * Passed back untouched so the list screen can replace the entry at the same index.
	 */
	private int position;
	/**
	 * Becomes true only when save reaches the end. It decides which result back sends.
	 */
	private boolean success = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_detail_ui);
		init();
	}

	private void init() {
		MethodTask task = new MethodTask() {
			@Override
			public void start() {
				device = getIntent().getParcelableExtra("device");
				// Defaults to 0 when the caller sends no position.
				position = getIntent().getIntExtra("position", 0);
				deviceIpInput = (InputView) findViewById(R.id.deviceIPInput);
				devicePortInput = (InputView) findViewById(R.id.devicePortInput);
				devicePortInput
						.setInputType(InputType.TYPE_CLASS_NUMBER);
				deviceNameInput = (InputView) findViewById(R.id.deviceNameInput);
				devicePwdInput = (InputView) findViewById(R.id.devicePwdInput);
				devicePwdInput
						.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				deviceUserInput = (InputView) findViewById(R.id.deviceUserInput);
				// A missing device gives a new blank one and leaves the inputs empty.
				if (device == null) {
					device = new CameraDevice();
				} else {
					// The inputs are filled through runOnUiThread, so the text is set on the main
					// thread whichever thread runs start.
					runOnUiThread(new Runnable() {
						public void run() {
							deviceIpInput.setText(device.getIp());
							deviceNameInput.setText(device.getName());
							devicePortInput.setText(device.getPort() + "");
							devicePwdInput.setText(device.getPwd());
							deviceUserInput.setText(device.getUserId());
						}
					});
				}
				super.start();
			}

			@Override
			public void afterTask() {
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the advanced-setting screen. Result 3 carries the remember flag (default
		// true) and a group id (default 1), applied as a group holding only that id. Group id 0
		// means no group was picked there, and the camera keeps its group.
		if (requestCode == 1 && resultCode == Constanst.RESULTCODE_EDITED) {
			if (device == null) {
				device = new CameraDevice();
			}
			// Remember defaults to true when the advanced screen sends no flag.
			device.setRemember(data.getBooleanExtra("remember", true));
			CameraGroup group = new CameraGroup();
			group.setId(data.getIntExtra("groupId", 1));
			if (group.getId() != 0) {
				device.setGroup(group);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backView:
			if (success) {
				Intent data = new Intent();
				data.putExtra("device", device);
				data.putExtra("position", position);
				setResult(Constanst.RESULTCODE_EDITED, data);
			} else {
				setResult(Constanst.RESULTCODE_CANCELL);
			}
			onBackPressed();
			break;
		case R.id.advancedSetting:
			Intent i = new Intent(DeviceEditActivity.this,
					AdvanceSettingActivity.class);
			i.putExtra("device", device);
			// Opens the advanced screen in writable device mode. Request 1 is the code
			// onActivityResult checks.
			i.putExtra("premition", Constanst.INTENT_VALUE_PERMITION_WRITABLE);
			i.putExtra("type", Constanst.INTENT_VALUE_SETTING_TYPE_DEVICE);
			startActivityForResult(i, 1);
			break;
		case R.id.saveView:
			// Name, password and user are copied to the in-memory device before validation. A bad
			// IP or port still leaves them changed there, but nothing is written.
			device.setName(deviceNameInput.getText());
			device.setPwd(devicePwdInput.getText());
			device.setUserId(deviceUserInput.getText());
			// InputValidate reports the parsed value in its static result field, so it is read
			// right after the check. On failure the toast shows, break skips the save, and success
			// stays as it was.
			if (InputValidate.isIp(deviceIpInput.getText())) {
				device.setIp(InputValidate.result);
			} else {
				LayoutInit.toast(this, R.string.input_current_ip);
				break;
			}
			if (InputValidate.isPort(devicePortInput.getText())) {
				device.setPort(InputValidate.resultInt);
			} else {
				LayoutInit.toast(this, R.string.input_current_port);
				break;
			}
			DeviceDao dao = new DeviceDao(this, null);
			// 标识码为空时才去获取
			if (device.idStr == null || "".equals(device.idStr)) {
				DownLoadDeviceFromDDNS dl = new DownLoadDeviceFromDDNS(this);
				dl.getDeviceSetting(device, "sys");
				if (device.idStr != null && !"".equals(device.idStr)) {
					dao.updateIDStr(device);
				}
			}
			// The full update runs whether or not an id string was found.
			dao.update(device);
			// Lets back return RESULTCODE_EDITED with this device even though the screen stays
			// open after saving.
			success = true;
			LayoutInit.toast(this, R.string.save_sucess);
			break;
		}
	}
}
