/*
 * Wraps common Android UI chores: binding one click handler to many views, showing short toasts,
 * and building AlertDialogs from string resource ids. Two pieces of state drive it. parentView is
 * used only for view lookups, and mContext is used only to build dialogs, so a caller must set
 * whichever one its calls need through a constructor or setter. Each dialog method returns this,
 * so calls can be chained. quitConfirm builds on showAlertDialog to ask for confirmation before
 * finishing an activity.
 */
package com.renlator.videodetector.action;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.Toast;

import com.renlator.videodetector.R;

/**
 * <p> 界面初始化</p>
 */
public class LayoutInit {
	/**
	 * Sentinel compared against the title and message resource ids; passing 0 leaves that part out
	 * of the dialog.
	 */
	public final int NULL=0;
	private View parentView;
	private Context mContext;
	public void setParentView(View parentView) {
		this.parentView = parentView;
	}
	public LayoutInit(){}
	public LayoutInit(View parentView){
		this.parentView = parentView;
	}
	/**
	 * Uses the window's decor view, so ids anywhere in the activity's layout can be found.
	 */
	public LayoutInit(Activity activity){
		this.parentView = activity.getWindow().getDecorView();
	}
	public LayoutInit(Context context){
		this.mContext = context;
	}
	
	/**
	 * Default listener for the OK button in showConfirmDialog; it only closes the dialog.
	 */
	private OnClickListener onClickListener=new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	/**
	 * A null array does nothing. Otherwise every id is looked up under parentView and given the
	 * same listener, so parentView must be set first.
	 */
	public void initSameClickerViewById(int[] ids,View.OnClickListener clickListener) {
		if (ids!=null) {
			int length=ids.length;
			for (int i = 0; i < length; i++) {
				parentView.findViewById(ids[i]).setOnClickListener(clickListener);
			}
		}
	}
	public static void toast(Context context,CharSequence str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	public static void toast(Context context,int resid) {
		Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
	}
	public LayoutInit setContext(Context context) {
		this.mContext = context;
		return this;
	}
	/**
	 * One listener receives all three buttons, and its which argument tells them apart: positive
	 * for but1, neutral for but2, negative for but3.
	 */
	public LayoutInit showThreeButtonDialog(int title,int msg, int but1, int but2,int but3,OnClickListener listener,boolean cancelable) {
		Builder adb = new Builder(mContext);
		if (title!=NULL) {
			adb.setTitle(title);
		}
		if (msg!=NULL) {
			adb.setMessage(msg);
		}
		adb.setPositiveButton(but1, listener);
		adb.setNeutralButton(but2, listener);
		adb.setNegativeButton(but3, listener);
		adb.setCancelable(cancelable);
		adb.show();
		return this;
	}
	public LayoutInit showViewTwoButtonDialog(int title,View view,int but1, int but2,OnClickListener listener,boolean cancelable) {
		Builder adb = new Builder(mContext);
		if (title!=NULL) {
			adb.setTitle(title);
		}
		if (view!=null) {
			adb.setView(view);
		}
		adb.setPositiveButton(but1, listener);
		adb.setNegativeButton(but2, listener); 
		adb.setCancelable(cancelable);
		adb.show();
		return this;
	}
	/**
	 * but2 goes in the neutral slot, not the negative one, so the listener sees it as the neutral
	 * button.
	 */
	public LayoutInit showTwoButtonDialog(int title,int msg, int but1,int but2,OnClickListener listener,boolean cancelable) {
		Builder adb = new Builder(mContext);
		if (title!=NULL) {
			adb.setTitle(title);
		}
		if (msg!=NULL) {
			adb.setMessage(msg);
		}
		adb.setPositiveButton(but1, listener);
		adb.setNeutralButton(but2, listener);
		adb.setCancelable(cancelable);
		adb.show();
		return this;
	}
	
	public LayoutInit showConfirmDialog(int title,int msg) {
		Builder adb = new Builder(mContext);
		if (title!=NULL) {
			adb.setTitle(title);
		}
		if (msg!=NULL) {
			adb.setMessage(msg);
		}
		adb.setPositiveButton(R.string.ok, onClickListener);
		adb.show();
		return this;
	}
	public LayoutInit showAlertDialog(int title,int msg,OnClickListener listener) {
		Builder adb = new Builder(mContext);
		if (title!=NULL) {
			adb.setTitle(title);
		}
		if (msg!=NULL) {
			adb.setMessage(msg);
		}
		adb.setPositiveButton(R.string.ok, listener);
		adb.setNegativeButton(R.string.cancel,listener); 
		adb.show();
		return this;
	}

	public void quitConfirm(final Activity activity) {
		// Passing 0 as the message makes the dialog show only the title. Only the positive button
		// finishes the activity, and both buttons close the dialog.
		mContext = activity;
		showAlertDialog(R.string.quit_confirm, 0,new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==Dialog.BUTTON_POSITIVE) {
					activity.finish();
				}
				dialog.dismiss();
			}
		});
	}
	
}
