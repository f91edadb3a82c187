/*
 * Shows devices fetched from a DDNS server and lets the user save one into the local database.
 * onCreate shows a progress dialog and queues a task that reads the "ddns" extra from the intent,
 * fills in a default server when none is given, and asks DownLoadDeviceFromDDNS to fetch devices
 * for this phone's IMEI, which reports back through handler. handler closes the dialog, puts
 * online devices first and binds them to the list. Clicks other than back are refused until
 * prepared is set, and tapping an item's add view stores that device in the DDNS group.
 */
package com.renlator.videodetector.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.AddDeviceAdapter;
import com.renlator.videodetector.adapter.ItemClickListener;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DDNSInfo;

import java.util.ArrayList;

public class SearchDeviceListActivity extends BaseActivity {
	private ListView mListView;
	private ArrayList<CameraDevice> deviceList;
	private ProgressDialog dialog;
	public static final int HANDLER_WHAT_DDNS_DEVICES = 2;
	public static final int HANDLER_WHAT_REFRESH = 3;
	public final int[] IDS = { R.id.backView };
	/**
	 * Set once init has built the adapter, or when the error message arrives; until then onClick
	 * refuses every view but back.
	 */
	private boolean prepared = false;
	private AddDeviceAdapter adapter;
	// Moves online devices to the front of the list
	private void initList(final ArrayList<CameraDevice> list){
			// Each element is visited once, because moving index i to the front shifts only
			// indices below i. For example, with distinct devices [A off, B on, C on]: i=1 gives
			// [B, A, C], then i=2 gives [C, B, A], so online devices end up first in reverse
			// order.
			int size = list.size();
			for(int i=0;i<size;i++){
				CameraDevice device = list.get(i);
				if(device.onlinestatus==1){
					list.remove(device);
					list.add(0,device);
				}
			}
	}
	private DDNSInfo ddnsInfo = null;
	/**
	 * Built on the activity's main thread, so handleMessage runs there. The task's success code,
	 * HANDLER_WHAT_INIT, has no case here, so only the download's messages fill the list.
	 */
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// -2 is the failure code passed to downLoadDDNS, and init's when its setup fails. The
			// adapter is still attached, and clicks are unlocked, so the screen is usable after a
			// failed download.
			case Constanst.HANDLER_WHAT_ERROR:
				dialog.close();
				mListView.setAdapter(adapter);
				prepared = true;
				LayoutInit.toast(SearchDeviceListActivity.this, R.string.down_load_error);
				break;
			case HANDLER_WHAT_DDNS_DEVICES:
				dialog.close();
				deviceList = (ArrayList<CameraDevice>) msg.obj;
				// A null or empty result still closes the dialog but leaves the list without an
				// adapter.
				if(deviceList!=null&&deviceList.size()>0){
					initList(deviceList);
					adapter.setDeviceList(deviceList);
					mListView.setAdapter(adapter);
				}
				break;
			// Refresh reuses the adapter already attached and only notifies it, rather than
			// setting it on the list again.
			case HANDLER_WHAT_REFRESH:
				deviceList = (ArrayList<CameraDevice>) msg.obj;
				if(deviceList!=null&&deviceList.size()>0){
					initList(deviceList);
					adapter.setDeviceList(deviceList);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_list_ui);
		init();
	}
	private void init(){
		dialog = new ProgressDialog(SearchDeviceListActivity.this);
		dialog.show();
		MethodTask task = new MethodTask() {
			private Message msg = new Message();
			@Override
			public void start() {
				try {
					// A missing extra shows a toast and leaves the screen, returning before
					// msg.what is set, so msg keeps what 0.
					ddnsInfo = getIntent().getParcelableExtra("ddns");
					if(ddnsInfo==null){
						LayoutInit.toast(SearchDeviceListActivity.this, R.string.input_ddns);
						onBackPressed();
						return;
					}
					// A null or empty ip is replaced with the default server from resources. The
					// port is replaced only if the resource string parses as an integer; otherwise
					// it keeps its old value.
					if(ddnsInfo.ip==null||"".equals(ddnsInfo.ip)){
						ddnsInfo.ip = getString(R.string.default_ddns_ip);
						try {
							ddnsInfo.port = new Integer(getResources().getString(R.string.default_ddns_port));
						} catch (Exception e) {}
					}
					DownLoadDeviceFromDDNS download = new DownLoadDeviceFromDDNS(SearchDeviceListActivity.this);
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String imei = tm.getDeviceId();
					// The download reports through handler with the two codes passed here:
					// HANDLER_WHAT_DDNS_DEVICES with the device list on success,
					// Constanst.HANDLER_WHAT_ERROR on failure.
					download.downLoadDDNS(handler,HANDLER_WHAT_DDNS_DEVICES,Constanst.HANDLER_WHAT_ERROR,ddnsInfo,imei);
					
					mListView = (ListView) findViewById(R.id.deviceListView);
					adapter = new AddDeviceAdapter(SearchDeviceListActivity.this);
					adapter.setOnItemClick(mItemClick);
					prepared = true;
					msg.what = Constanst.HANDLER_WHAT_INIT;
				} catch (Exception e) {
					// The failure code closes the dialog and attaches the list, so the view is needed.
					mListView = (ListView) findViewById(R.id.deviceListView);
					msg.what = Constanst.HANDLER_WHAT_ERROR;
				}
				super.start();
			}
			@Override
			public void afterTask() {
				// Posts whichever code start chose, HANDLER_WHAT_INIT or HANDLER_WHAT_ERROR.
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	public void onClick(View v) {
		if(!prepared&&v.getId()!=R.id.backView){
			LayoutInit.toast(this, R.string.loading);
			return;
		}
		switch (v.getId()) {
		case R.id.backView:
			setResult(Constanst.RESULTCODE_CANCELL);
			onBackPressed();
			break;
		}
	}
	private ItemClickListener mItemClick = new ItemClickListener() {
		@Override
		public <T> void itemClickListener(View view,ArrayList<T> list,int position, AdapterNotify adapter) {
			switch(view.getId()){
			case R.id.addView:
				// The device is taken out of the adapter's list before saving, so it leaves the
				// list whether or not addDevice succeeds.
				CameraDevice device = (CameraDevice) list.remove(position);
				GroupDao groupDao = new GroupDao(SearchDeviceListActivity.this);
				DeviceDao deviceDao = new DeviceDao(SearchDeviceListActivity.this, null);
				CameraGroup group = groupDao.getDDNS();
				group.setListNull();
				device.setGroup(group);
				// Any exception from addDevice is reported as the device already existing.
				try {
					deviceDao.addDevice(device);
					LayoutInit.toast(SearchDeviceListActivity.this, R.string.save_sucess);
				} catch (Exception e) {
					LayoutInit.toast(SearchDeviceListActivity.this, R.string.device_exists);
				}
				// Notifies the activity's adapter field, not the adapter argument, so the removed
				// row disappears from the list shown.
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	public static final int REQUEST_CODE = 1;
	
}
