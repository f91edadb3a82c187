/*
 * Confirmation screen that shows the confirm_save text followed by the "path" extra and a question
 * mark. It reports the choice to its caller as RESULTCODE_OK or RESULTCODE_CANCELL and then
 * closes.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.contanst.Constanst;

/**
 * @功能描述：保存确认对话框类
 */
public class CamperaDialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campera_save_confirm_view);
		init();
	}

	/**
	 * 功能描述：保存确认对话框资源初始化加载
	 */
	private void init() {
		TextView messageText = (TextView) findViewById(R.id.messageText);
		Intent data = getIntent();
		// If the "path" extra is absent, string concatenation puts the literal "null" into the
		// message.
		messageText.setText("" + getString(R.string.confirm_save) + data.getStringExtra("path") + "?");
	}

	/***
	 * 功能描述：确认/取消按钮
	 * @param view
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirmView:// 确定
			// The result is set before onBackPressed finishes the activity, so the caller receives
			// it.
			setResult(Constanst.RESULTCODE_OK);
			onBackPressed();
			break;
		case R.id.cancellView:// 取消
			setResult(Constanst.RESULTCODE_CANCELL);
			onBackPressed();
			break;
		}
	}
}
