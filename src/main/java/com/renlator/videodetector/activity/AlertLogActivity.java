/*
 * Lists alarm log entries, limited to one camera when a "device" extra is present, and lets the
 * user delete single entries. init shows a progress dialog and queues a MethodTask on the shared
 * pool. The task binds views, queries LogDao and builds the LogAdapter in start(); afterTask()
 * marks prepared and sends the prepared message. The handler then closes the dialog and attaches
 * the adapter on the main thread. A delete updates the adapter's list and view first, then removes
 * the row from the database.
 */
package com.renlator.videodetector.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.ItemClickListener;
import com.renlator.videodetector.adapter.LogAdapter;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.database.LogDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.LogInfo;

import java.util.ArrayList;

/**
 * @功能描述：报警日志类
 */
public class AlertLogActivity extends BaseActivity implements View.OnClickListener {
	public static final int HANDLER_WHAT_INIT = -1;// 初始化成功
	public static final int HANDLER_WHAT_ERROR = -2;// 错误处理

	private ImageView back;
	private View backView;
	/**
	 * Filled by the pool task; until then the list and adapter are null.
	 */
	private ArrayList<LogInfo> logList = null;
	private ListView listView = null;
	private LogAdapter adapter = null;

	private boolean prepared = false;
	private ProgressDialog dialog;// 提示对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert);
		init();
	}

	/**
	 * @功能描述：alert资源初始化
	 */
	private void init() {
		dialog = new ProgressDialog(this);// 显示加载框
		dialog.show();

		MethodTask task = new MethodTask() {// 实现一个线程，查询日志
			// One Message is shared by both task steps: start() sets its code and afterTask()
			// sends it once.
			private Message msg = new Message();

			@Override
			public void start() {
				backView = findViewById(R.id.alert_imgBack);
				backView.setOnClickListener(AlertLogActivity.this);

				listView = (ListView) findViewById(R.id.alert_content);

				LogDao dao = new LogDao(AlertLogActivity.this);
				// With a "device" extra (DeviceDetailActivity), only that camera's logs.
				CameraDevice device = getIntent().getParcelableExtra("device");
				logList = device == null ? dao.queryAllLogs() : dao.queryDeviceLogs(device);
				// With no logs, the progress dialog closes and a notice appears. The task still
				// goes on and attaches an adapter over the null or empty list.
				if (logList == null || logList.size() == 0) {// 查询日志
					runOnUiThread(new Runnable() {// 没有日志
						@Override
						public void run() {
							dialog.close();
							LayoutInit init = new LayoutInit();
							init.setContext(AlertLogActivity.this).showConfirmDialog(R.string.alert_confirm_title,
									R.string.no_alert_log);// 找不到日志
						}
					});
				}

				msg.what = HANDLER_WHAT_INIT;
				adapter = new LogAdapter(AlertLogActivity.this);
				adapter.setLogList(logList);
				// The same listener serves edit and delete, but it only acts on the delete button
				// id.
				adapter.setEditClick(mItemClick);
				adapter.setDeleteClick(mItemClick);
				super.start();
			}

			@Override
			public void afterTask() {
				prepared = true;
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	@Override
	public void onClick(View v) {
		// Shows the loading toast without returning, so back still works before loading ends.
		if (!prepared) {
			LayoutInit.toast(this, R.string.loading);
		}
		switch (v.getId()) {
		case R.id.alert_imgBack:
			onBackPressed();
			break;
		}
	}

	private Handler handler = new Handler() {
		/**
		 * @功能描述：日志的显示
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				dialog.close();
				listView.setAdapter(adapter);// 显示日志
				break;
			case HANDLER_WHAT_ERROR:
				break;
			}
		};
	};

	public final int HANDLER_WHAT_SAVE_SUCCESS = 1;// 保存成功
	public final int HANDLER_WHAT_EDIT_SUCCESS = 2;// 编辑成功

	private ItemClickListener mItemClick = new ItemClickListener() {

		@Override
		public void itemClickListener(View v, ArrayList logList, int position, AdapterNotify adapter) {
			switch (v.getId()) {
			case R.id.imgDelete:// 删除
				// Position indexes the list the adapter passes in. The entry is removed and the
				// view refreshed before the database delete, so the row vanishes from the screen
				// even if the delete fails.
				LogInfo info = (LogInfo) logList.remove(position);// 移除该条日志
				adapter.notifyDataSetChanged();
				LogDao dao = new LogDao(AlertLogActivity.this);
				dao.deleteLogInfo(info);
				break;
			}
		}
	};
}
