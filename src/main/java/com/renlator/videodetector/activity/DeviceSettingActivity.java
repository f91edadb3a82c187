/*
 * Edits one camera's detector parameters: picture level, alert video time, and moving alert,
 * detect and record switches. init fills the spinner from the pic_levels array and queues a pool
 * task. The task reads the device (a blank one if absent), takes or creates its DetectorParams,
 * fills the views through runOnUiThread and links params back to the device. afterTask then
 * signals the handler to select the stored level and set prepared. Save copies switches and parsed
 * time into params and stores them with ParamsDao. Back returns RESULTCODE_EDITED with the device
 * only after a save.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.ParamsDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.wiget.InputView;
import com.renlator.videodetector.wiget.ToggleView;

public class DeviceSettingActivity extends BaseActivity {

	public ArrayAdapter<String> adapter;
	/**
	 * The spinner position in this array is stored as params.level.
	 */
	private String[] picLevels;

	private Spinner picLevelSpinner;
	private InputView alertTimeInput;
	private CameraDevice device;
	private DetectorParams params;
	private ToggleView moveAlertToggle;
	private ToggleView moveDetectToggle;
	private ToggleView moveRecordToggle;
	private boolean prepared = false;
	private boolean saved = false;

	public static final int RESULT_CODE_PARAM_CHANGED = 0X1;
	/**
	 * The extra key the device is read from.
	 */
	public static final String INTENT_DEVICE_NAME = "device";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_set);
		picLevelSpinner = (Spinner) findViewById(R.id.pic_levelSpinner);
		init();
	}

	private final int HANDLER_WHAT_INIT = -1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				// params.level is used directly as the spinner index. Selecting it fires
				// onItemSelected, which writes the same position back.
				picLevelSpinner.setSelection(params.level);
				prepared = true;
				break;
			}
		}
	};

	private void init() {
		picLevels = getResources().getStringArray(R.array.pic_levels);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, picLevels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		picLevelSpinner.setAdapter(adapter);
		picLevelSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// params is null until the task has run, so a selection made before then
						// is not stored.
						if (params != null) {
							params.level = position;
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		MethodTask task = new MethodTask() {
			@Override
			public void start() {
				alertTimeInput = (InputView) findViewById(R.id.alertTimeInput);
				alertTimeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				moveAlertToggle = (ToggleView) findViewById(R.id.moveAlertToggle);
				moveDetectToggle = (ToggleView) findViewById(R.id.moveDetectToggle);
				moveRecordToggle = (ToggleView) findViewById(R.id.moveRecordToggle);
				device = getIntent().getParcelableExtra(
						DeviceSettingActivity.INTENT_DEVICE_NAME);
				if (device == null) {
					device = new CameraDevice();
				}
				params = device.getSetting();
				// Fresh params are attached to the device so a saved result carries them. The
				// views keep their layout defaults.
				if (params == null) {
					params = new DetectorParams();
					device.setSetting(params);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							alertTimeInput.setText(params.moving_alert_video_time + "");
							moveAlertToggle.setOn(params.isMovingAlert());
							moveDetectToggle.setOn(params.isMovingDetect());
							moveRecordToggle.setOn(params.isMovingVideo());
						}
					});
				}
				params.setDevice(device);
				super.start();
			}

			@Override
			public void afterTask() {
				// Runs after start, so the level selection and prepared only happen once params
				// exist.
				handler.sendEmptyMessage(HANDLER_WHAT_INIT);
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backView:
			if (saved) {
				Intent intent = new Intent();
				intent.putExtra("device", device);
				this.setResult(Constanst.RESULTCODE_EDITED, intent);
			}
			this.onBackPressed();
			break;
		case R.id.saveView:
			// Without this check, params could still be null on save.
			if (!prepared) {
				LayoutInit.toast(this, R.string.loading);
				break;
			}
			// Set before parsing and storing, so back returns the device even if the time is
			// invalid or the write fails.
			saved = true;
			params.setMovingAlert(moveAlertToggle.isOn());
			params.setMovingDetect(moveDetectToggle.isOn());
			params.setMovingVideo(moveRecordToggle.isOn());
			String time = alertTimeInput.getText();
			int multiply = 0;
			// A null text skips the parsing and the database write.
			if (time != null) {
				// A trailing s, m or h sets seconds per unit and strips the letter. "2m" gives
				// 2*60 = 120, "3h" gives 3*3600 = 10800, "45s" gives 45, and "90" with no letter
				// leaves multiply at 0 and stores 90.
				if (time.endsWith("s") || time.endsWith("S")) {
					multiply = 1;
					time = time.substring(0, time.length() - 1);
				} else if (time.endsWith("h") || time.endsWith("H")) {
					multiply = 3600;
					time = time.substring(0, time.length() - 1);
				} else if (time.endsWith("m") || time.endsWith("M")) {
					multiply = 60;
					time = time.substring(0, time.length() - 1);
				}
				if (multiply != 0) {
					try {
						// Non-digit or empty text throws NumberFormatException. The old time stays
						// and the save still goes on.
						int temp = new Integer(time);
						params.moving_alert_video_time = temp * multiply;
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
				} else {
					try {
						int temp = new Integer(time);
						params.moving_alert_video_time = temp;
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
				}
				ParamsDao paramdao = new ParamsDao(this);
				try{
				// A failed write shows a confirm dialog with save_error instead of the success
				// toast.
				paramdao.addParam(params);
				LayoutInit.toast(this, R.string.save_sucess);
				}catch(Exception e){
					LayoutInit lo = new LayoutInit();
					lo.setContext(this);
					lo.showConfirmDialog(0, R.string.save_error);
				}
			}
			break;
		}
	}
}
