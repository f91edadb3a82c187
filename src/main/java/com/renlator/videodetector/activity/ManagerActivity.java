/*
 * Management screen shown in MainActivity's body, with entries for devices and groups. onCreate
 * saves its class through ShareUtilClass, so MainActivity can bring it back on the next start,
 * then queues a pool task whose afterTask sets prepared and posts HANDLER_WHAT_INIT. Until then,
 * clicks other than back only show a loading toast. The device entry starts DeviceListActivity on
 * its own, and the group entry replaces the body through MainActivity.showBodyWithout.
 */
package com.renlator.videodetector.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ShareUtilClass;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;

public class ManagerActivity extends BaseActivity implements
		View.OnClickListener {
	
	public static final String ACTIVITY_ID = "com.renlator.videodetector.activity.ManagerActivity";
	
	private final int[] CLICK_IDS = new int[] {
			R.id.deviceLayout,
			R.id.groupLayout
			};
	
	private boolean prepared = false;
	private final int HANDLER_WHAT_INIT = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manager);
		
		// Records this class as the one MainActivity's backHandler restores when it shows the
		// first body.
		new ShareUtilClass(this).SaveClass(this.getClass());
		
		init();
	}
	
	/**
	 * Casts the parent without a check, so this activity must run inside MainActivity.
	 */
	@Override
	protected void onResume() {
		((MainActivity) getParent()).setMenuSelected(R.id.managerMenu);
		
		super.onResume();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				break;
			}
		}
	};

	private void init() {
		MethodTask task = new MethodTask() {
			// One message per task, filled in start and sent from afterTask.
			private Message msg = new Message();

			@Override
			public void start() {

				msg.what = HANDLER_WHAT_INIT;

				super.start();
			}

			@Override
			public void afterTask() {
				// Unlocks onClick once the task finishes; the handler's HANDLER_WHAT_INIT case
				// only breaks.
				prepared = true;
				handler.sendMessage(msg);
				super.afterTask();
			}

		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
	
	@Override
	public void onClick(View v) {
		// Before the task finishes, any click except backView ends here with a toast.
		if (!prepared && v.getId() != R.id.backView) {
			LayoutInit.toast(this, R.string.loading);
			return;
		}
	
		switch (v.getId()) {
		case R.id.backView:
			onBackPressed();
			break;
		case R.id.deviceLayout:	
			Intent intent = new Intent(this, DeviceListActivity.class);
			startActivity(intent);
			break;
		case R.id.groupLayout:
			// Swaps MainActivity's body in place instead of starting a new activity, so the menu
			// row stays visible.
			MainActivity.showBodyWithout(new Intent(this, GroupMangerActivity.class), "com.renlator.videodetector.activity.GroupMangerActivity");
			break;
		}
	}
	
	

	@Override
	public void onBackPressed() {
		// Inside MainActivity this goes to its quit confirmation; standalone it falls back to the
		// default back handling.
		Activity activity=getParent();
		if(activity!=null)
			activity.onBackPressed();
		else super.onBackPressed();
	}
	
}
