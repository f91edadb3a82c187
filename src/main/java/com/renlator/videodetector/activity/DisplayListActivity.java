/*
 * Shows the camera devices fetched through DownLoadDeviceFromDDNS and opens the tapped one in
 * SimpleVideoDetectorActivity. onCreate shows a progress dialog and queues a MethodTask whose
 * start loads the DDNS record, starts the download with handler as the callback, and builds the
 * list view and adapter. afterTask then posts HANDLER_WHAT_INIT, or the error code if start threw.
 * The handler closes the dialog, stores deviceList, feeds it to the adapter and sets prepared,
 * which onClick checks before answering anything but the back view. deviceList is shared by the
 * handler, the item click listener and the back button, which returns it as the activity result.
 */
package com.renlator.videodetector.activity;

import aip.camera.audio.AipcRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.DownLoadDeviceFromDDNS;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.DisplayAdapter;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DDnsDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DDNSInfo;

import java.util.ArrayList;

/**
 * 视频列表UI
 * 
 */
public class DisplayListActivity extends BaseActivity {
	
	/**
	 * False until init's task or a handler result sets it; while false, onClick answers every view
	 * except the back view with a loading toast.
	 */
	private boolean				prepared				= false;
	public static final int		REQUEST_CODE			= 1;
	private DisplayAdapter		adapter;
	private ProgressDialog		dialog;
	private DDNSInfo			ddnsInfo				= null;
	/**
	 * Last list delivered to the handler; item click positions from the list view are used
	 * directly as indexes into it.
	 */
	private ArrayList<CameraDevice> deviceList;
	/** 查询DDNS设备列表 **/
	public final static int		HANDLER_WHAT_DDNS_DEVICES	= 2;
	/** 刷新列表数据handler_what **/
	public final static int		HANDLER_WHAT_REFRESH	= 3;
	public final int[]			IDS						= { R.id.backView };
	private ListView			mListView;
	
	/**
	 * 初始化列表，在线设备排到前面
	 * @param deviceList
	 */
	private void initList(ArrayList<CameraDevice> deviceList) {
		// Moves each online device (onlinestatus 1) to index 0 in one pass. Reading size once is
		// enough, because each move only shifts the earlier elements right by one, so index i+1 is
		// still the next unvisited element. Example: [A off, B on, C on] becomes [B, A, C] at i=1
		// and [C, B, A] at i=2. Online devices end up first, but in reverse of their original
		// order.
		int size = deviceList.size();
		for (int i = 0; i < size; i++) {
			CameraDevice device = deviceList.get(i);
			if(device.onlinestatus==1) {
				deviceList.remove(device);
				deviceList.add(0, device);
			}
		}
	}
	
	/**
	 * Removes, in place, every device whose onlinestatus is not 1, and toasts no_online_device
	 * when nothing is left.
	 */
	private void initOnLine(ArrayList<CameraDevice> deviceList) {
		for (int i = 0; i < deviceList.size(); i++) {
			CameraDevice device = deviceList.get(i);
			if(device.onlinestatus != 1) {
				deviceList.remove(device);
				// Stepping i back makes up for the removal shifting the next element into slot i;
				// without it, the element right after each removed one would be skipped.
				--i;
			}
		}
		if(deviceList.size() == 0) {
			LayoutInit.toast(DisplayListActivity.this, R.string.no_online_device);
		}
	}
	
	/** DDNS设备列表 **/
	private Handler	handler	= new Handler() {
								public void handleMessage(final android.os.Message msg) {
									LayoutInit init = new LayoutInit();
									init.setContext(DisplayListActivity.this);
									switch(msg.what) {
										// -2 is the failure code passed to downLoadDDNS, and init's
										// when its setup fails. prepared is set so clicks stop
										// being answered with the loading toast.
										case Constanst.HANDLER_WHAT_ERROR:
											dialog.close();
											prepared = true;
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													init.showConfirmDialog(R.string.down_load_error, 0);
												}
											});
											break;
										// Closes nothing and only attaches the adapter built by
										// the task; the rows are filled by the device-list or
										// refresh case.
										case Constanst.HANDLER_WHAT_INIT:
											mListView.setAdapter(adapter);
											break;
										// Success code given to downLoadDDNS; msg.obj carries the
										// device list, which is sorted online-first before it
										// replaces the adapter's data. deviceList is reassigned
										// even when the result is null or empty, in which case the
										// adapter keeps its old rows and a no_data toast shows.
										case HANDLER_WHAT_DDNS_DEVICES:
											dialog.close();
											prepared = true;
											deviceList = (ArrayList<CameraDevice>) msg.obj;
											if(deviceList != null && deviceList.size()>0) {
												initList(deviceList);
												adapter.setDeviceList(deviceList);
												adapter.notifyDataSetChanged();
											} else {
												LayoutInit.toast(DisplayListActivity.this, R.string.no_data);
											}
											break;
										// Same as the device-list case but without online-first
										// reordering, and an empty result is reported with a
										// confirm dialog instead of a toast.
										case HANDLER_WHAT_REFRESH:
											dialog.close();
											prepared = true;
											deviceList = (ArrayList<CameraDevice>) msg.obj;
											if(deviceList != null && deviceList.size()>0) {
												adapter.setDeviceList(deviceList);
												adapter.notifyDataSetChanged();
											} else {
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														init.showConfirmDialog(R.string.no_data, 0);
													}
												});
											}
											break;
									}
								};
							};

	/** 点击列表事件 **/
	private AdapterView.OnItemClickListener	onItemClick				= new AdapterView.OnItemClickListener() {
															@Override
															public void onItemClick(
																	AdapterView<?> parent, View view,
																	int position, long id) {
																// Relies on the adapter having been given this same
																// deviceList, so the row position and the list index
																// agree.
																CameraDevice device = deviceList.get(position);
																Intent intent = new Intent(DisplayListActivity.this,SimpleVideoDetectorActivity.class);
																intent.putExtra("device", device);
																intent.putExtra("canDelete", false);
																startActivity(intent);
															}
														};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.display_device_list_ui);
		init();
	}

	/**
	 * The progress dialog stays up until the handler's error, device-list or refresh case closes
	 * it; the init case alone leaves it open.
	 */
	private void init() {
		dialog = new ProgressDialog(this);
		dialog.show();
		MethodTask task = new MethodTask() {
			private Message	msg	= new Message();

			@Override
			public void start() {
				try {
					DDnsDao dao = new DDnsDao(DisplayListActivity.this);
					ddnsInfo = dao.getDDns();
					// A missing or empty stored ip falls back to the default ip and port string
					// resources. The port is parsed with new Integer, so a non-numeric resource
					// throws and the task reports the error code.
					if(ddnsInfo.ip == null || "".equals(ddnsInfo.ip)) {
						ddnsInfo.ip = getString(R.string.default_ddns_ip);
						ddnsInfo.port = new Integer(getString(R.string.default_ddns_port));
					}
					// The stored account is always overwritten with fixed values here, so the user
					// and password read from DDnsDao are not used for this download.
					ddnsInfo.userId = "demouser";
					ddnsInfo.pwd = "DEMO_PASSWORD";
					if (ddnsInfo == null) {
						onBackPressed();
						return;
					}
					DownLoadDeviceFromDDNS download = new DownLoadDeviceFromDDNS(DisplayListActivity.this);
					TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// The device id from TelephonyManager is sent as imei; an exception here, like
					// any other in the try block, ends in the error branch.
					String imei = telephonyManager.getDeviceId();
					// The two codes passed here select the handler's device-list case and its
					// error case.
					download.downLoadDDNS(handler, HANDLER_WHAT_DDNS_DEVICES, Constanst.HANDLER_WHAT_ERROR, ddnsInfo, imei);
					mListView = (ListView) findViewById(R.id.deviceListView);
					
					mListView.setOnItemClickListener(onItemClick);
					adapter = new DisplayAdapter(DisplayListActivity.this);
					prepared = true;
					// If anything above throws, msg.what is -2, the failure code, so the dialog
					// closes and the download error shows.
					msg.what = Constanst.HANDLER_WHAT_INIT;
				} catch (Exception e) {
					msg.what = Constanst.HANDLER_WHAT_ERROR;
				}
				super.start();
			}

			@Override
			public void afterTask() {
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called every time the activity returns to the foreground, including the first show after
		// onCreate.
		AipcRecord.stop();
	}

	public void onClick(View v) {
		// Only the back view is handled; before prepared is set, the back view still works and
		// every other view gets the loading toast.
		if(prepared || v.getId() == R.id.backView) {
			switch (v.getId()) {
				case R.id.backView:
					Intent data = new Intent();
					// A null list is replaced by an empty one, so the caller always receives a
					// devicelist extra.
					if(deviceList == null)
						deviceList = new ArrayList<CameraDevice>();
					data.putExtra("devicelist", deviceList);
					setResult(Activity.RESULT_OK, data);
					onBackPressed();
					break;// 返回
			}
		} else {
			LayoutInit.toast(DisplayListActivity.this, R.string.loading);
		}
	}
}
