/*
 * Hosts the add-device screen as a container. It swaps one of three child activities (static,
 * dynamic and domain entry) into a frame layout and forwards the save button to whichever child
 * registered itself. Setup is queued on the shared thread pool: the task wires the top-menu
 * selector and click listeners, loads the default group, then posts an init message whose handler
 * selects the static tab. The local activity manager and frame are kept in static fields so the
 * static showBody method can switch children, which works only after init has stored them. A save
 * click hands the registered child a DeviceDao bound to the default group.
 */
package com.renlator.videodetector.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.wiget.LayoutSelectorAction;

/**
 * 
 * @注意：添加新设备选项卡起始界面
 */
@SuppressWarnings({ "deprecation", "rawtypes" })
public class AddDeviceActivity extends BaseActivityGroup implements
		android.view.View.OnClickListener {

	// Message codes for the handler below; only INIT, SAVE_OK and ERROR are acted on, and any
	// other code falls to the default case.
	public static final int HANDLER_WHAT_INIT = -1;
	public static final int HANDLER_WHAT_ERROR = -2;
	public static final int HANDLER_WHAT_SAVE_OK = 2;
	public static final int HANDLER_WHAT_SAVE_ERROR = 3;
	public static final int HANDLER_WHAT_DOWNLOAD_DOMAIN_SUCCESS = 4;

	// Static so that showBody can reach them without an instance; both are overwritten each time
	// init runs.
	public static LocalActivityManager mLocalActivityManager;// 子页内管理
	public static FrameLayout mFrameLayout;// 直接放置子页的地方

	// The three tab ids serve both as the selector's radio buttons and as the views that get this
	// activity as click listener, so a new tab needs an id here and a case in onClick.
	public final int[] CLICK_IDS = new int[] { R.id.add_domain,
			R.id.add_dynamic, R.id.add_static };

	// saved is cleared and set again around the save callback in onClick; prepared turns true when
	// the setup task finishes.
	private boolean saved = true;
	private boolean prepared = false;

	private LayoutSelectorAction mSelectorAction = new LayoutSelectorAction();

	protected OnSaveListener onSaveListener;

	// Result passed to setResult when the back view is clicked.
	public static int resultCode = 1;

	private CameraGroup defaultGroup;

	// Built with the no-argument constructor while the activity is constructed, so it runs
	// messages on that thread's looper, which lets the pool task hand UI work back here.
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				// Simulates a tap on the static tab, so the static entry screen is the one shown
				// first once setup is done.
				mSelectorAction.performClick(R.id.add_static);
				break;
			case HANDLER_WHAT_SAVE_OK:
				LayoutInit
						.toast(AddDeviceActivity.this, R.string.save_sucess);
				break;
			case HANDLER_WHAT_ERROR:
				// Concatenating with an empty string turns a null obj into the text null instead
				// of throwing.
				LayoutInit.toast(AddDeviceActivity.this, msg.obj + "");
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adddevice_ui);
		init();
	}

	private void init() {
		mLocalActivityManager = getLocalActivityManager();
		mFrameLayout = (FrameLayout) findViewById(R.id.addFrameLayout);

		MethodTask task = new MethodTask() {
			@Override
			public void start() {
				View v = findViewById(R.id.topmenu);
				mSelectorAction.setLayouyView(v).setRadioButtons(CLICK_IDS,
						AddDeviceActivity.this);
				LayoutInit init = new LayoutInit(AddDeviceActivity.this);
				init.initSameClickerViewById(CLICK_IDS, AddDeviceActivity.this);

				GroupDao dao = new GroupDao(AddDeviceActivity.this);
				// Every DeviceDao created for saving is bound to this group; it stays null until
				// this task runs.
				defaultGroup = dao.defaultGroup;

				super.start();
			}

			@Override
			public void afterTask() {
				// prepared is set before the init message is posted, so once the static tab
				// appears, clicks no longer raise the preparing toast.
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

	/**
	 * 切换主视图内容
	 * 
	 * @param intent
	 *            要显示的Activity的Intent
	 * @param activityId
	 *            显示Activity的标识
	 */
	public static void showBody(Intent intent, String activityId) {
		// Clearing first keeps exactly one child's decor view in the frame at a time; the id names
		// the child inside the local manager, and CLEAR_TOP is added to the intent it starts.
		mFrameLayout.removeAllViews();
		Window window = mLocalActivityManager.startActivity(activityId,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		mFrameLayout.addView(window.getDecorView());
	}

	public void onClick(View v) {
		// The toast only warns; the switch below still runs for any click.
		if (!prepared && v.getId() != R.id.backView) {
			LayoutInit.toast(this, R.string.onprepare);
		}
		switch (v.getId()) {
		case R.id.backView:
			setResult(resultCode, null);
			onBackPressed();
			break;
		case R.id.saveView:
			saved = false;
			if (onSaveListener != null) {
				// onSaveListener is whichever child last registered itself in its own setup, so
				// the save goes to the screen most recently loaded, and nothing is saved if none
				// has registered.
				DeviceDao dao = new DeviceDao(this, defaultGroup);
				onSaveListener.onSave(dao);
			}
			saved = true;
			break;
		case R.id.add_static:
			mSelectorAction.setSelected(v);
			showBody(new Intent(this, AddStaticActivity.class),
					"com.renlator.videodetector.activity.AddStaticActivity");
			break;
		case R.id.add_dynamic:
			mSelectorAction.setSelected(v);
			showBody(new Intent(this, AddDynamicActivity.class),
					AddDynamicActivity.ACTIVITY_ID);
			break;
		case R.id.add_domain:
			mSelectorAction.setSelected(v);
			showBody(new Intent(this, AddDomainActivity.class),
					AddDomainActivity.ACTIVITY_ID);
			break;
		default:
			break;
		}
	}

	/**
	 * <br>
	 * 回调点击保存接口<br>
	 */
	public interface OnSaveListener {
		/**
		 * Receives a DAO already tied to the default group; the implementer decides whether to
		 * store at once or after more work.
		 */
		void onSave(DeviceDao dao);
	}

}
