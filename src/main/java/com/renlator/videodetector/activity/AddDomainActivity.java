/*
 * Collects a name, domain, user and password for a camera reached through a DDNS service, resolves
 * it in the background, and then either stores it or opens a video view. Setup queued on the
 * thread pool reads the stored DDNS record, finds the input views, registers this screen as the
 * parent's save listener and posts an init message that fills in default credentials. The connect
 * button and the parent's save both go through getDeviceInfo, which validates the inputs and
 * starts the download. The result arrives on the handler as a success or error message. The save
 * and connected flags shared between these paths decide whether a downloaded device is written to
 * the database or shown.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DDnsDao;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DDNSInfo;
import com.renlator.videodetector.wiget.InputView;

/**
 * 
 * @注意：域名连接界面
 */
@SuppressWarnings("rawtypes")
public class AddDomainActivity extends BaseActivity implements
		AddDeviceActivity.OnSaveListener {

	/**
	 * Key under which the parent's local activity manager tracks this screen in showBody.
	 */
	public final static String ACTIVITY_ID = "com.renlator.videodetector.activity.AddDomainActivity";

	private InputView deviceNameText = null;
	private InputView deviceDomainText = null;
	private InputView deviceUserText = null;
	private InputView devicePwdText = null;
	public TextView advancedSetting;

	public static final int REQUEST_CODE = 1;

	/**
	 * Built from the inputs. It is replaced with a fresh device after an error or after saving,
	 * and sent to the video screen after a successful connect.
	 */
	public CameraDevice mDevice;
	
	/**
	 * Filled from the advanced-settings result and applied to each downloaded device; groupId
	 * stays 0 and remember false until that screen returns.
	 */
	private boolean remember;
	private int groupId;

	private boolean prepared = false;
	/**
	 * save marks that the pending download came from the parent's save and should be stored;
	 * connected marks that mDevice already holds downloaded details, so a later save can store it
	 * without downloading again.
	 */
	private boolean save = false;
	private boolean connected = false;

	public static final int HANDLER_GET_IP_OK = 2;
	public static final int HANDLER_WHAT_DOWNLOAD_DOMAIN_SUCCESS = 3;
	public static final int HANDLER_WHAT_ERROR = -2;
	public static final int HANDLER_WHAT_INIT = 1;
	private DownLoadDeviceFromDDNS downLoadDeviceFromDDNS;
	private ProgressDialog dialog;
	private DDNSInfo ddnsInfo;

	/**
	 * Handed in by the parent's save; saveDevice relies on it, and onSave sets it before any
	 * download starts.
	 */
	private DeviceDao dao;

	@Override	
	protected void onResume() {
		// Stops the audio recorder each time the screen comes back to the foreground.
		AipcRecord.stop();
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_domain_ui);
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an edited result from the advanced-settings request is read; other results pass
		// straight to the superclass.
		if (requestCode == REQUEST_CODE && resultCode == Constanst.RESULTCODE_EDITED) {
			// Missing extras default to remembering the device and to group 0.
			remember  = data.getBooleanExtra("remember", true);
			groupId = data.getIntExtra("groupId", 0);
			DDNSInfo chosen = data.getParcelableExtra("ddns");
			// ddnsInfo can still be null if the setup task has not run yet, so the stored record
			// is loaded here.
			if(ddnsInfo == null){
				ddnsInfo = new DDnsDao(this).getDDns();
			}
			// Only ip and port are taken from the chosen entry, keeping the account fields of the
			// stored record.
			if(chosen != null){
				ddnsInfo.ip = chosen.ip;
				ddnsInfo.port = chosen.port;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_ERROR:
				// Clearing both flags means the next connect or save starts a fresh download.
				save = false;
				connected = false;
				runOnUiThread(new Runnable() {
					public void run() {
						mDevice = new CameraDevice();
						if (dialog != null)
							dialog.close();
						LayoutInit menu = new LayoutInit();
						menu.setContext(AddDomainActivity.this);
						menu.showConfirmDialog(R.string.save_error, R.string.getdeviceinfo_error);
					}
				});
				break;
			case HANDLER_WHAT_DOWNLOAD_DOMAIN_SUCCESS:
					// The success message carries the resolved device. It gets the remember flag
					// and a group holding only the id picked in advanced settings, replacing the
					// DDNS group that getDeviceInfo set.
					final CameraDevice device = (CameraDevice) msg.obj;
					device.setRemember(remember);
					final CameraGroup group = new CameraGroup();
					group.setId(groupId);
					device.setGroup(group);
					runOnUiThread(new Runnable() {
						public void run() {
							if (dialog != null) {
								dialog.close();
							}
							/*
							 * save == true说明要写入数据库，否则打开视频界面
							 */
							if (save) {
								saveDevice(device);
							} else {
								// Marks the details as fetched so a later save stores mDevice
								// directly.
								connected = true;
								mDevice = device;
								LayoutInit
										.toast(AddDomainActivity.this, R.string.success_get_device_info);
								Intent intent = new Intent(AddDomainActivity.this,
										SimpleVideoDetectorActivity.class);
								intent.putExtra("device", mDevice);
								startActivity(intent);
							}
						}
					});
				break;
			case HANDLER_WHAT_INIT:
				// Masks the password field and fills both credential fields with admin,
				// overwriting whatever they held.
				devicePwdText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				deviceUserText.setText("admin");
				devicePwdText.setText("admin");
				break;
			default:
				break;
			}
		};
	};

	private void init() {
		MethodTask task = new MethodTask() {
			@Override
			public void start(){
				DDnsDao dDnsDao = new DDnsDao(AddDomainActivity.this);
				ddnsInfo = dDnsDao.getDDns();
				mDevice = new CameraDevice();
				// The cast requires this screen to run inside AddDeviceActivity; registering here
				// routes the parent's save button to onSave.
				AddDeviceActivity activity = (AddDeviceActivity) getParent();
				activity.onSaveListener = AddDomainActivity.this;
				deviceNameText = (InputView) findViewById(R.id.deviceNameInput);
				deviceDomainText = (InputView) findViewById(R.id.deviceDomainInput);
				deviceUserText = (InputView) findViewById(R.id.deviceUsrInput);
				devicePwdText = (InputView) findViewById(R.id.devicePwdInput);
				advancedSetting= (TextView) findViewById(R.id.advancedSetting);
				// Copies the initial input text into the new device; getDeviceInfo reads the
				// fields again and overwrites these values.
				mDevice.setName(deviceNameText.getText() + "");
				mDevice.domain = deviceDomainText.getText();
				mDevice.setUserId(deviceUserText.getText());
				mDevice.setPwd(devicePwdText.getText());
				super.start();
			}
			public void afterTask(){
				prepared = true;
				Message msg = new Message();
				msg.what = HANDLER_WHAT_INIT;
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		/*
		 * 下面是开始一个执行线程的方式
		 */
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	public void onClick(View v) {
		// The toast only warns; advanced settings still opens, and connect is held back by the
		// check in its own case.
		if (!prepared) {
			LayoutInit.toast(this, R.string.loading);
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.advancedSetting:
			intent = new Intent(this, AdvanceSettingActivity.class);
			// Asks the settings screen for writable DDNS options; its answer comes back through
			// onActivityResult under REQUEST_CODE.
			intent.putExtra("premition", Constanst.INTENT_VALUE_PERMITION_WRITABLE);
			intent.putExtra("type", Constanst.INTENT_VALUE_SETTING_TYPE_DDNS);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.connectBtn:
			// Before the background init has made the device and found the inputs, connect only
			// shows the loading toast above.
			if (!prepared)
				break;
			connected = false;
			// getDeviceInfo opens the progress dialog before validating, so on a false return it
			// is closed here.
			if (!getDeviceInfo()) {
				dialog.close();
			}
			break;
		}
	}

	/**
	 * <p>
	 * 联网获取设备信息,如果获取失败则直接返回<br>
	 * 需要用户已配置 DDNS 信息
	 */
	private boolean getDeviceInfo() {
		// The dialog is created once and reused. It is shown before any check, so every false
		// return leaves it open for the caller to close.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
		}
		dialog.show();
		if (mDevice == null) {
			return false;
		}
		// The existing device is reset and given the DDNS group before any input is checked, so a
		// failed check leaves it partly filled.
		mDevice.reset();
		GroupDao groupDao = new GroupDao(this);
		CameraGroup dDNS = groupDao.getDDNS();
		mDevice.setGroup(dDNS);
		mDevice.setRemember(remember);

		LayoutInit menu = new LayoutInit();
		menu.setContext(this);

		// Checks run in the order ddns host, name, domain, user, password; the first failure shows
		// one dialog and stops.
		if (!ddnsInfo.isHost()) {
			menu.showConfirmDialog(R.string.save_error, R.string.ddnsinfo_need);
			return false;
		}
		String temp = deviceNameText.getText();
		if (temp == null || "".equals(temp)) {
			menu.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		}
		// Names longer than 15 characters are rejected: a 16-character name fails, while one of 15
		// passes.
		if(temp.length()>15){
			menu.showConfirmDialog(R.string.save_error, R.string.length_toolong);
			return false;
		}
		mDevice.setName(temp);

		temp = deviceDomainText.getText();
		if (temp == null || "".equals(temp)) {
			menu.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		}
		/*
		 * 只保留第一个“.”之前的部分
		 */
		int index = temp.indexOf(".");
		// With cam1.example.com the dot is at 4 and the domain becomes cam1; with no dot (index
		// -1) or a leading dot (index 0) the text is kept whole.
		if(index > 0)
			temp = temp.substring(0, index);
		mDevice.domain = temp;

		temp = deviceUserText.getText();
		if (temp == null || "".equals(temp)) {
			menu.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		}
		mDevice.setUserId(temp);

		temp = devicePwdText.getText();
		if (temp == null || "".equals(temp)) {
			menu.showConfirmDialog(R.string.save_error, R.string.cant_empty);
			return false;
		}
		mDevice.setPwd(temp);
		/*
		 * 传ddnsInfo为了ip和端口
		 */
		DownLoadDeviceFromDDNS downLoadDeviceFromDDNS = new DownLoadDeviceFromDDNS(AddDomainActivity.this);
		// The result comes back through handler as the success or error code; true means the
		// request was started, not that it succeeded.
		downLoadDeviceFromDDNS.downLoadDomain(handler, HANDLER_WHAT_DOWNLOAD_DOMAIN_SUCCESS, HANDLER_WHAT_ERROR, ddnsInfo, mDevice);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 保存设置，如果是已经通过连接的，直接保存，如果未连接，要先做连接动作，连接成功后就直接保存
	 */
	public void onSave(DeviceDao dao) {
		// The DAO is stored first so saveDevice can use it whether it runs now or later from the
		// handler.
		this.dao = dao;
		if (!connected) {
			if (!getDeviceInfo()) {
				dialog.close();
				return;
			}
			// save is raised only after the request is started, so the success handler stores the
			// device instead of opening the video screen.
			save = true;
		} else {
			// Already connected: the device fetched by connect is stored without another download.
			saveDevice(mDevice);
		}
	}

	private void saveDevice(CameraDevice device) {
		try {
			// Any exception from addDevice is reported as the device already existing.
			dao.addDevice(device);
			LayoutInit.toast(AddDomainActivity.this, R.string.save_sucess);
		} catch (Exception e) {
			LayoutInit menu = new LayoutInit();
			menu.setContext(AddDomainActivity.this).showConfirmDialog(R.string.save_error,
					R.string.device_exists);
		}
		// The flags and device are reset after both success and failure, so the next save
		// downloads again.
		save = false;
		connected = false;
		mDevice = new CameraDevice();
	}

}
