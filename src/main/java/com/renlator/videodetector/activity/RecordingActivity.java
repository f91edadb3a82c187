/*
 * Shows the recording screen and keeps a three-value state driven by its buttons: play/pause turns
 * 1 into 2 and then toggles between 2 and 3, stop marks its view selected and resets to 1, and
 * back leaves the screen.
 */
package com.renlator.videodetector.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlator.videodetector.R;

public class RecordingActivity extends BaseActivity implements View.OnClickListener {
	private TextView timeText = null;
	private int state = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recording_ui);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playPauseView:
			if(state == 2){
				state = 3;
			}else if(state == 1){
				state = 2;
			}else if(state == 3){
				state = 2;
			}
			break;
		case R.id.stopView:
			v.setSelected(true);
			state = 1;
			break;
		case R.id.backView:
			onBackPressed();
			break;
		}
	}
}
