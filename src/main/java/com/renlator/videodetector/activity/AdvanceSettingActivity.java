/*
 * Advanced settings screen, opened for a result, for the DDNS server address and port, the
 * remember flag and the group choice. init hands loading to a MethodTask in the shared thread
 * pool. Its start() reads the stored DDNS record, binds views, reads the "premition" and "type"
 * extras, and pushes the DDNS values into the inputs through runOnUiThread. afterTask() sets
 * prepared and posts HANDLER_WHAT_INIT, and the handler then shows or hides sections and locks
 * inputs for callers without write permission. Back returns remember, groupId and, for the DDNS
 * type, the DDNS record. Save validates and stores the DDNS fields.
 */
package com.renlator.videodetector.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.InputValidate;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DDnsDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DDNSInfo;
import com.renlator.videodetector.wiget.InputView;
import com.renlator.videodetector.wiget.ToggleView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * @功能描述：摄像机的高级设置类（DDNS服务器、记忆及群组设置）
 */
public class AdvanceSettingActivity extends BaseActivity implements View.OnClickListener {
	public static final int HANDLER_WHAT_INIT = -1;// 初始化成功
	public static final int HANDLER_WHAT_ERROR = -2;// 错误处理
	public static final int HANDLER_WHAT_SAVE_SUCCESS = 2;
	/**
	 * Stays null until the pool task has read it from DDnsDao.
	 */
	private DDNSInfo ddnsInfo = null;// 由DDnsDao中获取的默认的IP和端口
	/**
	 * Updated from the toggle only in onSave, so leaving with back without saving returns true or
	 * the last saved value.
	 */
	private boolean remember = true;
	private boolean prepared = false;

	private View joinGroupLayout;// 加入群组

	private DDnsDao ddnsDao;

	private View backBtn;// 返回按钮
	private View saveBtn;// 保存

	private int type; // 1 隐藏ddns设置，3 隐藏加入群组
	/**
	 * Any value other than INTENT_VALUE_PERMITION_WRITABLE makes the screen read-only.
	 */
	private int permition; // 用户权限

	private View ddnsView;
	private TextView titleText;
	private InputView ddnsIpInput;
	private InputView ddnsPortInput;
	private ToggleView rememberToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 窗口特征：无标题
		setContentView(R.layout.advanced_setting_ui);
		init();
	}

	/**
	 * 功能描述：高级设置资源初始化
	 */
	private void init() {
		// 加入群组
		joinGroupLayout = findViewById(R.id.joinGroupLayout);// 加入群组
		MethodTask task = new MethodTask() {// 线程方法

			@Override
			public void start() {
				ddnsDao = new DDnsDao(AdvanceSettingActivity.this);
				// The database read runs on the pool thread, not the UI thread.
				ddnsInfo = ddnsDao.getDDns();// db

				backBtn = findViewById(R.id.backView);
				backBtn.setOnClickListener(AdvanceSettingActivity.this);
				saveBtn = findViewById(R.id.saveView);
				saveBtn.setOnClickListener(AdvanceSettingActivity.this);

				titleText = (TextView) findViewById(R.id.titleText);
				ddnsIpInput = (InputView) findViewById(R.id.ddnsIpInput);
				ddnsPortInput = (InputView) findViewById(R.id.ddnsPortInput);
				rememberToggle = (ToggleView) findViewById(R.id.remToggle);

				ddnsView = findViewById(R.id.dialogLayout);

				Intent intent = getIntent();

				ddnsPortInput.setInputType(InputType.TYPE_CLASS_NUMBER);

				// DDNS 设置
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When no stored address is usable, the input shows the default_ddns_ip
						// resource and ddnsInfo.ip takes the same value. Otherwise the stored
						// hostAddress is shown.
						if ((ddnsInfo.ip == null) || ("".equals(ddnsInfo.hostAddress))) {
							ddnsIpInput.setText(""+ getString(R.string.default_ddns_ip));// 默认的ddns IP
							ddnsInfo.ip = getString(R.string.default_ddns_ip);
						} else {
							ddnsIpInput.setText("" + ddnsInfo.hostAddress);
						}

						// A port of 0 counts as unset and is replaced by the default_ddns_port
						// resource. If that text fails to parse, the exception is swallowed and
						// the input shows "0".
						if (ddnsInfo.port != 0) {
							ddnsPortInput.setText("" + ddnsInfo.port);
						} else {
							try {
								ddnsInfo.port = new Integer(getResources().getString(R.string.default_ddns_port));// 默认的ddns端口
							} catch (Exception ex) {
							}
							ddnsPortInput.setText("" + ddnsInfo.port);
						}
					}
				});

				// Missing extras mean writable access and the device setting type.
				permition = intent.getIntExtra("premition", Constanst.INTENT_VALUE_PERMITION_WRITABLE);
				type = intent.getIntExtra("type", Constanst.INTENT_VALUE_SETTING_TYPE_DEVICE);

				super.start();
			}

			@Override
			public void afterTask() {
				// prepared turns true here, and the handler then applies visibility and permission
				// settings on the main thread.
				prepared = true;
				Message msg = new Message();
				msg.what = HANDLER_WHAT_INIT;
				handler.sendMessage(msg);
				super.afterTask();
			}

		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());// 加入线程池执行
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				// The device type hides the whole DDNS section. NO_GROUP shows DDNS but hides the
				// join-group row. Any other type shows DDNS and leaves the group row as the layout
				// has it.
				if (type == Constanst.INTENT_VALUE_SETTING_TYPE_DEVICE) {
					ddnsView.setVisibility(View.GONE);
				} else {
					if (type == Constanst.INTENT_VALUE_SETTING_TYPE_NO_GROUP) {
						ddnsView.setVisibility(View.VISIBLE);
						joinGroupLayout.setVisibility(View.GONE);
					} else {
						ddnsView.setVisibility(View.VISIBLE);
					}
				}

				// Read-only callers can still view values, but cannot edit the inputs, save or
				// change the remember toggle.
				if (permition != Constanst.INTENT_VALUE_PERMITION_WRITABLE) {
					ddnsIpInput.setEditable(false);
					ddnsPortInput.setEditable(false);
					saveBtn.setEnabled(false);
					rememberToggle.setEnabled(false);
				}
				break;
			case HANDLER_WHAT_ERROR:
				break;
			}
		};
	};

	/**
	 * Loaded on the first joinGroup call and then reused, so groups added later are not listed
	 * until the activity is recreated.
	 */
	private ArrayList<CameraGroup> groupList;
	/**
	 * 0 until a group is picked in the dialog.
	 */
	private int groupId;

	/**
	 * 功能描述：视频监控高级设置按钮
	 */
	@Override
	public void onClick(View v) {
		// Back works silently while loading. Other buttons show the loading toast but still carry
		// on to the switch.
		if (!prepared && v.getId() != R.id.backView) {
			LayoutInit.toast(this, R.string.loading);
		}

		switch (v.getId()) {
		case R.id.backView:// 返回
			Intent intent = new Intent();
			intent.putExtra("remember", remember);
			intent.putExtra("groupId", groupId);
			// The DDNS record is added to the result only for the DDNS setting type.
			if (type == Constanst.INTENT_VALUE_SETTING_TYPE_DDNS) {
				intent.putExtra("ddns", ddnsInfo);
			}
			// setResult must come before onBackPressed finishes the activity, or the caller would
			// not receive these extras.
			setResult(Constanst.RESULTCODE_EDITED, intent);
			onBackPressed();
			break;
		case R.id.saveView:
			onSave();
			break;
		case R.id.joinGroupLayout:
			joinGroup();
			break;
		}
	}

	/**
	 * @功能描述：加入群组
	 */
	private void joinGroup() {
		final GroupDao dao = new GroupDao(this);
		if (groupList == null) {
			/**
			 * 查询所有的群组信息
			 */
			groupList = dao.queryAllGroups();
		}
		// getNameArray keeps list order, so the dialog index "which" maps straight back into
		// groupList.
		String[] groups = getNameArray(groupList);

		if (groups == null) {
			LayoutInit.toast(this, R.string.add_group_alert);// 请添加群组信息
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.select_group);
			adb.setItems(groups, new DialogInterface.OnClickListener() {
				/**
				 * @记录所选群组，群组为空时使用默认群组
				 */
				public void onClick(DialogInterface dialog, int which) {
					CameraGroup group = groupList.get(which);
					// A null entry in the list falls back to the DAO's defaultGroup.
					if (group == null) {
						group = dao.defaultGroup;
					}
					groupId = group.getId();
					dialog.dismiss();
				}
			});
			adb.show();
		}
	}

	/**
	 * 将所有的群组信息添加列表中
	 * @param groupList
	 * @return
	 */
	private String[] getNameArray(ArrayList<CameraGroup> groupList) {
		// Returns null rather than an empty array; joinGroup treats null as "no groups" and shows
		// add_group_alert.
		if ((groupList == null) || (groupList.size() == 0))// 没有群组
			return null;
		int size = groupList.size();
		String[] groupNameArray = new String[size];
		for (int i = 0; i < size; i++) {
			CameraGroup group = groupList.get(i);
			groupNameArray[i] = group.getName();
		}
		return groupNameArray;
	}

	/**
	 * Blocking DNS lookup; returns true only when at least one address comes back. The lookup
	 * runs on its own thread, because Android refuses network calls on the UI thread.
	 */
	public boolean getIp(final String domain) {
		// A one-slot array lets the anonymous thread hand its result back through a final
		// reference. If the wait is interrupted, the slot may still be empty, and the method
		// returns false.
		final InetAddress[][] ips = new InetAddress[1][];
		Thread lookup = new Thread() {
			public void run() {
				try {
					ips[0] = InetAddress.getAllByName(domain);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		};
		lookup.start();
		try {
			lookup.join();
		} catch (InterruptedException e) {
		}
		if (ips[0] != null) {
			if (ips[0].length > 0) {
				return true;
			}
		}

		return false;
	}

	public void onSave() {
		LayoutInit dialog = new LayoutInit();
		dialog.setContext(this);
		// The toggle is read on every save, including the device type where no DDNS data is
		// stored.
		remember = rememberToggle.isOn();

		// Only screens of a type other than device validate and store the DDNS address and port.
		if (type != Constanst.INTENT_VALUE_SETTING_TYPE_DEVICE) {
			String temp = ddnsIpInput.getText();
			if ((temp == null) || ("".equals(temp))) {
				dialog.showConfirmDialog(R.string.save_error, R.string.cant_empty);
				return;
			}
			// 既不是IP也无法解析的域名
			if (!InputValidate.isIp(temp) && !getIp(temp)) {
				dialog.showConfirmDialog(R.string.save_error, R.string.input_current_ip);
				return;
			}
			// The text is stored as typed, whether it is an IP address or a host name.
			ddnsInfo.hostAddress = temp;

			temp = ddnsPortInput.getText();
			if ((temp == null) || ("".equals(temp))) {
				dialog.showConfirmDialog(R.string.save_error, R.string.cant_empty);
				return;
			}
			if (!InputValidate.isPort(temp)) {
				dialog.showConfirmDialog(R.string.save_error, R.string.input_current_port);
				return;
			}
			ddnsInfo.port = new Integer(temp);
			ddnsInfo.init();
			ddnsDao.insertDDns(ddnsInfo);

		}
		// The success toast also appears for the device type, where only the remember flag was
		// updated.
		LayoutInit.toast(this, R.string.save_sucess);
	}

}
