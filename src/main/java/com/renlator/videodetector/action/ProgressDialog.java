/*
 * Shows a non-cancelable loading box holding only the loading text; show builds it on the first
 * call and reuses it on every later one.
 */
package com.renlator.videodetector.action;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.renlator.videodetector.R;

/**
 * 加载提示框. The dialog is made when first shown, so it may be built before its context is ready.
 */
public class ProgressDialog {

	private Context mContext;
	private Dialog dialog;

	public ProgressDialog(Context context) {
		mContext = context;
	}

	public void show() {
		// A null check here lets one instance be shown and closed many times without building a
		// new dialog.
		if (dialog == null) {
			dialog = new Dialog(mContext, R.style.dialog);
			TextView text = new TextView(mContext);
			text.setText(R.string.loading);
			text.setPadding(40, 40, 40, 40);
			dialog.setContentView(text);
			dialog.setCancelable(false);
		}
		dialog.show();
	}

	public void close() {
		// Calling close before any show, or twice, does nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
