/*
 * Hosts child activities in a frame through a LocalActivityManager and shows a bottom row of menu
 * buttons that decide which child fills that frame or which separate activity is started. onCreate
 * stores the screen metrics in Constanst and then calls initInThread, which attaches the menu
 * listeners, queues a pool task and checks for a network. The task reads and clears a first-run
 * flag in shared preferences; afterTask sets prepared and posts HANDLER_MSG_WHAT_PREPARED to
 * backHandler, which puts the first child into the body. Until prepared is set, menu clicks only
 * raise a toast. The static showBody and showBodyWithout let children swap the body, so they
 * depend on initInThread having stored the static manager and frame.
 */
package com.renlator.videodetector.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ShareUtilClass;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.wiget.LayoutSelectorAction;

public class MainActivity extends BaseActivityGroup{
	/**
	 * Static so the static showBody methods can reach it; it stays null until initInThread assigns
	 * it, so neither body method may run before that.
	 */
	private  static LocalActivityManager mLocalActivityManager;
	private static FrameLayout mFrameLayout;
	private SharedPreferences mSharedPreference;
	/**
	 * Read from the "first_access" preference in the init task: true on the first launch, false on
	 * every launch after.
	 */
	private boolean firstAccess;
	private View menusLayout;
	private View subMenuLayout;//子菜单布局
	private View viewSubmenuLayout;//子菜单布局
	/**
	 * Mirrors whether subMenuLayout is visible; the moreMenu click toggles it, and every other
	 * menu click clears it through showSubmenu(false).
	 */
	private boolean submen=false;//是否已经在使用子菜单支配
	/**
	 * Mirrors whether viewSubmenuLayout is visible, kept in step by showViewSubmenu.
	 */
	private boolean viewSub=false;
	/**
	 * Radio buttons handed to menuLayoutSelector in initInThread, each wired to onclick; the
	 * switch in onclick has a case for every id here.
	 */
	private final int[] MENUS_IDS=new int[]{
			R.id.loginMenu,
			R.id.groupMenu,
			R.id.viewMenu,
			R.id.aboutMenu,
			R.id.logMenu,
			R.id.helpMenu,
			R.id.displayMenu,
			R.id.settingMenu,
			R.id.videoMenu,
			R.id.cameraMenu,
			R.id.managerMenu,
			R.id.moreMenu
	};
	private final LayoutSelectorAction menuLayoutSelector=new LayoutSelectorAction();
	/**
	 * Written in the init task's afterTask; while false, onclick refuses every menu click.
	 */
	private boolean prepared = false;
	public final int HANDLER_MSG_WHAT_PREPARED = 1;
	public final int HANDLER_WHAT_NOWIFI=2;
	/**
	 * Built during field initialisation, so it is bound to the main thread's looper and
	 * handleMessage can safely touch views.
	 */
	private Handler backHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_WHAT_PREPARED:
				// Asks ShareUtilClass for the saved class, passing DisplayOnlineActivity; children
				// such as ManagerActivity record their class through SaveClass in onCreate.
				Class activityClass = new ShareUtilClass(MainActivity.this).getSaveClass(DisplayOnlineActivity.class);
				Intent  intent = new Intent(MainActivity.this, activityClass);
				// The class name is used as the activity id, so later showBody calls made with the
				// same name refer to the same child entry.
				showBody(intent, activityClass.getName());
		        break;
			// Builds the same no-network dialog that the check in initInThread shows, with the
			// same button listener.
			case HANDLER_WHAT_NOWIFI:
				AlertDialog.Builder adb=new AlertDialog.Builder(MainActivity.this);
				adb.setTitle(R.string.no_network_alert);
				adb.setMessage(R.string.select_net);
				adb.setPositiveButton(R.string.ok, onClickListener);
				adb.setNegativeButton(R.string.cancel, onClickListener);
				adb.show();
			}
		}
	};
	/**
	 * Shared by both no-network dialogs: OK opens the system wireless settings, and either button
	 * dismisses the dialog.
	 */
	private DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE)
			{
				//打开无线网络设置
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
			dialog.dismiss();
		}
	};
	private View.OnClickListener onclick=new View.OnClickListener() {
		
		// Any click except viewMenu or moreMenu first removes the surface view of a current
		// GroupDetectorActivity; those two only toggle submenus and leave the body as it is.
		@Override
		public void onClick(View v) {
			//关闭当前视频画面
			if(v.getId()!=R.id.viewMenu&&v.getId()!=R.id.moreMenu)
				if(getCurrentActivity() instanceof GroupDetectorActivity)
					((GroupDetectorActivity)getCurrentActivity()).removeSurfaceView();
			// The highlight moves before the prepared check, so a refused click still selects its
			// button.
			menuLayoutSelector.setSelected(v);
			if (!prepared && v.getId() != R.id.backView) {
				LayoutInit.toast(MainActivity.this, R.string.onprepare);
				return;
			}
			// Most cases close both submenus first, so at most one submenu is open at a time;
			// loginMenu leaves them as they are.
			switch(v.getId())
			{
			case R.id.loginMenu:
				// Body changes go through showBody, which replaces the frame's only child with the
				// new decor view.
				showBody(new Intent(MainActivity.this, DisplayOnlineActivity.class), "com.renlator.videodetector.activity.DisplayOnlineActivity");
				break;
			case R.id.groupMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				// The id string only keys the LocalActivityManager record, and it differs from the
				// class name; later calls must use the same string to address this child.
				showBody(new Intent(MainActivity.this, GroupDetectorActivity.class), "com.renlator.videodetector.activity.HomeActicity");
				break;
			case R.id.viewMenu:
				// Toggles on the current flag: a second viewMenu click hides a submenu the first
				// one opened.
				showViewSubmenu(!viewSub);
				showSubmenu(false);
				break;
			case R.id.cameraMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				// showActivity starts a separate full-screen activity, so the body and its current
				// child stay underneath.
				showActivity(PhotosGridActivity.class);
				break;
			case R.id.videoMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				showActivity(PhotosListActivity.class);
				break;
			case R.id.logMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				showActivity(AlertLogActivity.class);
				break;
			case R.id.aboutMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				showBody(new Intent(MainActivity.this, AboutActivity.class), "com.renlator.videodetector.activity.AboutActvity");
				break;
			case R.id.displayMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				showActivity(DisplayListActivity.class);
				break;
			case R.id.settingMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				Intent intent=new Intent(MainActivity.this, SysSettingActivity.class);
				startActivity(intent);
				break;
			case R.id.helpMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				showBody(new Intent(MainActivity.this, HelpActivity.class),  "com.renlator.videodetector.activity.HelpActivity");
				break;
			case R.id.moreMenu:
				showSubmenu(!submen);
				showViewSubmenu(false);
				break;
			case R.id.managerMenu:
				showSubmenu(false);
				showViewSubmenu(false);
				showBody(new Intent(MainActivity.this, ManagerActivity.class), "com.renlator.videodetector.activity.ManagerActivity");
				break;
			}
		}
		
	};
	
	/**
	 * Back from the host, and from children that pass it to their parent, goes to LayoutInit's
	 * quit confirmation instead of finishing at once.
	 */
	public void onBackPressed() {
		LayoutInit quit = new LayoutInit();
		quit.quitConfirm(this);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		menusLayout=findViewById(R.id.menusLayout);
	
		// 获取分辨率，添加到常量中
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	
		// Static values, so the last created MainActivity sets them for all readers.
		Constanst.MAX_HEIGHT = dm.heightPixels;
		Constanst.MAX_WIDTH = dm.widthPixels;
		Constanst.scale = dm.density;
		
		CameraDevice device = new CameraDevice();
		device.setIp("203.0.113.15");
		device.setPort(59374);
		device.setUserId("admin");
		device.setPwd("admin");
		
		initInThread();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		System.out.println("on...t..home");
		// Forwards touches to the child activity currently shown in the body, once there is one.
		Activity act=getCurrentActivity();
		return act != null && act.onTouchEvent(event);
	} 
	
	/**
	 * Clears the frame and adds the decor view of the child started under activityId; because of
	 * FLAG_ACTIVITY_CLEAR_TOP, a child already running under that id is started again instead of
	 * reused.
	 */
	public static void showBody(Intent intent, String activityId) {
		mFrameLayout.removeAllViews();
		mFrameLayout.addView(mLocalActivityManager.startActivity(activityId,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}
	
	/**
	 * Performs the same steps as showBody; ManagerActivity uses it to put GroupMangerActivity into
	 * the body.
	 */
	public static void showBodyWithout(Intent intent, String activityId) {
		mFrameLayout.removeAllViews();
		mFrameLayout.addView(mLocalActivityManager.startActivity(activityId,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}
	
	/**
	 * Called from onCreate on the UI thread; only the preference work runs on the pool.
	 */
	public void initInThread() {
		// Must be stored before the task's message reaches backHandler, which calls showBody.
		mLocalActivityManager = getLocalActivityManager();

		mFrameLayout = (FrameLayout) findViewById(R.id.containerLayout);
		//背景与底部工具条层
		View layoutView=findViewById(R.id.menusLayout);
		subMenuLayout=findViewById(R.id.submenLayout);
		viewSubmenuLayout=findViewById(R.id.viewSubmenu);
		// Views may only be touched on the UI thread, so the menu listeners are attached here,
		// before the task; clicks before it ends get the onprepare toast.
		menuLayoutSelector.setLayouyView(layoutView).setRadioButtons(MENUS_IDS, onclick);
		
		MethodTask task = new MethodTask() {
			@Override
			public void start() {
				try {
					// Failures reading or writing preferences are swallowed, so start still
					// reaches super.start().
					mSharedPreference = getSharedPreferences(
							"main_constant", MODE_PRIVATE);
					firstAccess = mSharedPreference.getBoolean(
							"first_access", true);
					SharedPreferences.Editor editor = mSharedPreference.edit();
					editor.putBoolean("first_access", false);
					editor.commit();
				} catch (Exception e) {
				}
				super.start();
			}

			@Override
			public void afterTask() {
				// Set before the message is posted, so clicks are accepted by the time the first
				// child is shown.
				prepared = true;
				Message msg = new Message(); 
				msg.what = HANDLER_MSG_WHAT_PREPARED;
				backHandler.sendMessage(msg);
				super.afterTask();
			}

		};
		// Queued after the listeners are attached, so a click made during loading reaches onclick
		// and gets the onprepare toast.
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
		
		//检查网络
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info=connectivityManager.getActiveNetworkInfo();
				// A null active network counts as offline; a network that exists but is not
				// connected does not raise the dialog.
				if(info==null)
				{
					AlertDialog.Builder adb=new AlertDialog.Builder(MainActivity.this);
					adb.setTitle(R.string.no_network_alert);
					adb.setMessage(R.string.select_net);
					adb.setPositiveButton(R.string.ok, onClickListener);
					adb.setNegativeButton(R.string.cancel, onClickListener);
					adb.show();
				}
			}
		});
	}
	
	/**
	 * Lets a child highlight its own menu button, for example ManagerActivity in onResume.
	 */
	public void setMenuSelected(int resId){
		menuLayoutSelector.setSelected(resId);
	}
	/**
	 * Takes effect only while the current child is a GroupDetectorActivity: true shows the menus,
	 * false makes them INVISIBLE, which keeps their space in the layout.
	 */
	public void hideMenus(boolean show) {
		Activity act=getCurrentActivity();
		if(act instanceof GroupDetectorActivity)
		{
			if(show)
				menusLayout.setVisibility(View.VISIBLE);
			else menusLayout.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private void showActivity(Class activityClass)
	{
		Intent intent=new Intent(this, activityClass);
		startActivity(intent);
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so a hidden submenu frees its space.
	 */
	private void showViewSubmenu(boolean show){
		//展示子菜单
		if(show)
		{
			viewSubmenuLayout.setVisibility(View.VISIBLE);
			viewSub=true;
		}else 
		{
			viewSubmenuLayout.setVisibility(View.GONE);
			viewSub=false;
		}
	}
	
	/**
	 * Same pattern as showViewSubmenu, for the moreMenu submenu and its submen flag.
	 */
	private void showSubmenu(boolean show)
	{
		//展示子菜单
		if(show)
		{
			subMenuLayout.setVisibility(View.VISIBLE);
			submen=true;
		}else 
		{
			subMenuLayout.setVisibility(View.GONE);
			submen=false;
		}
	}
}
