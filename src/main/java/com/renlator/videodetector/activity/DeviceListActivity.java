/*
 * Lists every saved camera. init shows a progress dialog and queues a pool task. The task loads
 * all devices through DeviceDao and builds the adapter with edit and delete callbacks. Its
 * afterTask sends INIT or ERROR to the handler. The handler closes the dialog, sets prepared and
 * attaches the adapter, and offers to add a device when the list is empty. A row tap opens
 * SimpleVideoDetectorActivity. Edit opens DeviceEditActivity with request 1, and delete removes
 * the device from the database and the list. onPause and onResume reload the list each time the
 * screen comes back.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.DeviceListInAddAdapter;
import com.renlator.videodetector.adapter.ItemClickListener;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.info.CameraDevice;

import java.util.ArrayList;

/**
 * 
 * @desc 设备列表界面
 * 
 */

public class DeviceListActivity extends BaseActivity {
	private DeviceListInAddAdapter adapter;
	public final int[] IDS = { R.id.backView };
	private ListView mListView;
	private ArrayList<CameraDevice> deviceList;
	private ProgressDialog dialog;
	private boolean empty = false;
	/**
	 * Set in onPause so the next onResume reloads the list. The first onResume after onCreate
	 * skips the reload because onCreate already ran init.
	 */
	private boolean isReturn = false;
	/**
	 * Until true, onClick answers every button except back with a loading toast.
	 */
	private boolean prepared = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constanst.HANDLER_WHAT_INIT:
				dialog.close();
				prepared = true;
				mListView.setAdapter(adapter);
				// Both a null list and an empty one lead to the prompt to add a device.
				if(deviceList == null || deviceList.size() == 0){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LayoutInit l = new LayoutInit();
							l.setContext(DeviceListActivity.this).showAlertDialog(
									R.string.adddevice_confirm, 0, onDialogClick);
						}
					});
				}
				break;
			case Constanst.HANDLER_WHAT_ERROR:
				dialog.close();
				prepared = true;
				LayoutInit.toast(DeviceListActivity.this, R.string.down_load_error);
				break;
			}
		}
	};
	private OnClickListener onDialogClick = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the first dialog button opens AddDeviceActivity. Any button dismisses the
			// dialog.
			if (which == DialogInterface.BUTTON1) {
				Intent intent = new Intent(DeviceListActivity.this,
						AddDeviceActivity.class);
				startActivity(intent);
			}
			dialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list_ui);
		init();
	}

	private void init() {
		dialog = new ProgressDialog(this);
		dialog.show();
		MethodTask task = new MethodTask() {
			// Each init builds a new task, so every load gets its own Message object.
			private Message msg = new Message();

			@Override
			public void start() {
				try {
					DeviceDao dd = new DeviceDao(DeviceListActivity.this, null);
					deviceList = dd.queryAllDevices();
					mListView = (ListView) findViewById(R.id.deviceListView);
					mListView.setOnItemClickListener(adapterItemClick);
					adapter = new DeviceListInAddAdapter(DeviceListActivity.this);
					adapter.setDeleteClick(mItemClick);
					adapter.setEditClick(mItemClick);
					adapter.setDeviceList(deviceList);
					prepared = true;
					msg.what = Constanst.HANDLER_WHAT_INIT;
				} catch (Exception e) {
					msg.what = Constanst.HANDLER_WHAT_ERROR;
				}
				super.start();
			}

			@Override
			public void afterTask() {
				// The message goes to a Handler built with the activity, so the dialog and list
				// view are touched from its thread.
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	@Override
	protected void onResume() {
		if (isReturn) {
			// Reloading on return picks up devices added or changed on other screens, such as
			// AddDeviceActivity.
			init();
			isReturn = false;
		}
		// Called on every resume, including the first.
		AipcRecord.stop();
		super.onResume();
	}

	@Override
	protected void onPause() {
		isReturn = true;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Constanst.RESULTCODE_EDITED) {
			// onActivityResult runs before onResume. Because onPause set isReturn, onResume then
			// reloads the whole list anyway. A bad position or a null list throws here, and the
			// exception is swallowed.
			int position = data.getIntExtra("position", 0);
			CameraDevice camera = data
					.getParcelableExtra("device");
			try {
				deviceList.set(position, camera);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		// Back is always allowed, even while loading.
		if(!prepared && v.getId() != R.id.backView){
			LayoutInit.toast(this, R.string.loading);
			return;
		}
		switch (v.getId()) {
		case R.id.backView:
			onBackPressed();
			break;
		case R.id.addDeviceView:
			Intent intent = new Intent(this, AddDeviceActivity.class);
			startActivity(intent);
			break;
		}
	}

	private ItemClickListener mItemClick = new ItemClickListener() {
		@Override
		public <T> void itemClickListener(View v, ArrayList<T> deviceList,
				int position, AdapterNotify adapter) {
			switch (v.getId()) {
			case R.id.editBtn:
				Intent intent = new Intent(DeviceListActivity.this,
						DeviceEditActivity.class);
				// position indexes the list the adapter passes in. Request 1 and the position let
				// onActivityResult put the edited device back at the same index.
				CameraDevice camera = (CameraDevice) deviceList.get(position);
				intent.putExtra("device", camera);
				intent.putExtra("position", position);
				startActivityForResult(intent, 1);
				break;
			case R.id.deleteBtn:
				try {
					CameraDevice device = (CameraDevice) deviceList
							.get(position);
					DeviceDao dao = new DeviceDao(DeviceListActivity.this, null);
					// The database row is deleted first, then the in-memory entry. A failure in
					// either shows the exception message as a toast ("null" when it has none).
					dao.deleteDevice(device);
					deviceList.remove(position);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					LayoutInit.toast(DeviceListActivity.this, e.getLocalizedMessage() + ""
							);
				}
				break;
			}
		}
	};
	private OnItemClickListener adapterItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(DeviceListActivity.this,
					SimpleVideoDetectorActivity.class);
			// Reads the activity's own deviceList, which is the list handed to the adapter, so row
			// positions line up.
			CameraDevice camera = deviceList.get(position);
			intent.putExtra("device", camera);
			startActivity(intent);
		}
	};
}
