/*
 * Lists camera groups with their devices and handles the back and settings buttons. init shows a
 * progress dialog, then loads the groups and builds the adapter on a pool thread through
 * MethodTask. afterTask sends HANDLER_WHAT_INIT to handler, which closes the dialog and attaches
 * the adapter on the UI thread. init runs from both onCreate and onResume, and prepared blocks the
 * settings button until a load finishes.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.GroupAdapter;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraGroup;

import java.util.ArrayList;

/**
 * 分组管理类
 * 
 */
public class GroupMangerActivity extends BaseActivity {

	public static final String ACTIVITY_ID = "com.renlator.videodetector.activity.GroupMangerActivity";
	private boolean prepared;
	private ProgressDialog dialog;
	private ArrayList<CameraGroup> groupList;
	private ListView expandListView;
	private GroupAdapter groupAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		prepared = false;
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);	//去掉标题栏
		setContentView(R.layout.expandlist);
		init();//获取数据库 显示分组列表
	}

	/**
	 *  点击返回键触发的事件
	 */
	public void onBackPressed() {
		// Back switches the parent's body to ManagerActivity through MainActivity.showBody rather
		// than finishing this activity.
		MainActivity.showBody(new Intent(getParent(), ManagerActivity.class),
				"com.renlator.videodetector.activity.ManagerActivity");
	}

	/**
	 * 初始化数据，从数据库中导出现有的摄像头分组信息
	 */
	private void init() {
		// A single dialog is reused across reloads.
		if (dialog == null)
			dialog = new ProgressDialog(this);
		dialog.show();	//显示对话框
		new MethodTask() {

			// Each task creates its own Message, fills it during start and sends it once from
			// afterTask.
			private Message msg = new Message();//建立消息

			@Override
			public void start() {
				GroupDao gDao = new GroupDao(GroupMangerActivity.this);	//创建一个分组管理的数据库对象，传递GroupMangerActivity的上下文信息，用于操作数据库
				groupList = gDao.queryAllGroupsWithDevices();	//调用数据库操作对象的方法，获得一个存储着Group信息的集合（有序列表）
				expandListView = (ListView) findViewById(R.id.expandable_list_view);
				GroupAdapter adapter = new GroupAdapter(GroupMangerActivity.this);	//创建一个分组适配器对象
				adapter.setGroupList(groupList);//为分组适配器对象传递分组信息
				// Published only with its list, as onCreate's and onResume's loads may overlap.
				groupAdapter = adapter;
				msg.what = HANDLER_WHAT_INIT;//将消息的标记设置为初始化完成
				
				super.start();
			}
			@Override
			public void afterTask() {
				prepared = true;
				handler.sendMessage(msg);

				super.afterTask();
			}
		}.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	/**
	 * 重新刷新分组信息
	 */
	public void reStart() {
		init();
	}

	@Override
	protected void onResume() {
		init();
		super.onResume();
	}

	/**
	 * 处理返回和分组设置的点击
	 * @param v
	 */
	public void onClick(View v) {
		// Until the first load completes, every button except back only shows a loading toast.
		if (!prepared && (v.getId() != R.id.backView)) {
			LayoutInit.toast(this, R.string.loading);
		} else {
			switch (v.getId()) {
			case R.id.backView:	// 点击的是返回键
				onBackPressed();
				break;
			case R.id.settingView:	//点击的是分组设置
				Intent intent = new Intent(this, EditGroupActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	private final int HANDLER_WHAT_INIT = -1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {	//判断消息的类型，然后对消息对应的下拉列表进行操作
			// This is the only point where the loaded adapter is attached to the list.
			case HANDLER_WHAT_INIT:
				dialog.close();
				prepared = true;
				expandListView.setAdapter(groupAdapter);// 设置下拉列表中的各个分组
				break;
			
			default:
				break;
			}
		}
	};

}
