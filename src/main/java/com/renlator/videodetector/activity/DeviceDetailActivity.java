/*
 * Shows one camera's detail screen and returns a result code saying what happened to it. init
 * reads the device parcel and a canDelete flag from the launching intent and shows the name.
 * Clicks either open another screen with the device or finish with a result. Edit and settings
 * both use request RC_CHANGED. When either returns RC_DELETE, rc_type becomes RC_DELETE and the
 * back button reports it.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.info.CameraDevice;

public class DeviceDetailActivity extends BaseActivity {

	private CameraDevice device;
	private TextView textName;
	public static final int RC_CHANGED = 0X1;
	public static final int RC_NO_CHANGED = 0X2;
	public static final int RC_DELETE = 0X3;
	/**
	 * Picks the detect button's result: true sends RC_CHANGED with the device, false sends
	 * RC_NO_CHANGED. It starts true and is only ever set to true.
	 */
	public boolean changed = true;
	/**
	 * RC_DELETE+1 = 4 matches none of the RC_ codes. Back keeps reporting 4 until a child screen
	 * returns RC_DELETE.
	 */
	private int rc_type = RC_DELETE+1;
	private boolean canDelete = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_detail);
		init();
	}

	private void init() {
		textName = (TextView) this.findViewById(R.id.record);
		device = this.getIntent().getExtras()
				.getParcelable("device");
		// Defaults to true when the extra is absent. False makes the delete button do nothing.
		canDelete = this.getIntent().getExtras().getBoolean("canDelete",true);
		// With no device there is nothing to show, so the screen closes at once and reports
		// rc_type (4) with no data.
		if (device == null) {
			this.setResult(rc_type);
			onBackPressed();
		} else {
			// Concatenating with "" turns a null name into the text "null" instead of passing null
			// to setText.
			textName.setText(device.getName() + "");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from the edit or settings screen (both request RC_CHANGED) with code
		// RC_DELETE updates the device. Any other result leaves device and rc_type as they were.
		if (requestCode == RC_CHANGED && resultCode == RC_DELETE) {
			rc_type = RC_DELETE;
			CameraDevice d = data.getParcelableExtra("device");
			if (d != null) {
				device = d.clone(device);
				changed = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backView:
			Intent data = new Intent();
			data.putExtra("device", device);
			// Returns the current device with rc_type, so the caller gets any copy merged in by
			// onActivityResult.
			this.setResult(rc_type, data);
			onBackPressed();
			break;
		case R.id.editLayout:
			Intent i = new Intent(this, DeviceEditActivity.class);
			i.putExtra("device", device);
			startActivityForResult(i, RC_CHANGED);
			break;
		case R.id.detectLayout:
			Intent intent = new Intent();
			if (changed) {
				intent.putExtra("device", device);
				setResult(RC_CHANGED, intent);
			} else {
				setResult(RC_NO_CHANGED);
			}
			onBackPressed();
			break;
		case R.id.deleteLayout:
			// When canDelete is false the click is ignored and the screen stays open.
			if(canDelete){  
			DeviceDao dd = new DeviceDao(this, null);
			dd.deleteDevice(device);
			// RESULTCODE_DELELTE differs from the RC_ codes and from the default 4.
			this.setResult(Constanst.RESULTCODE_DELELTE);
			this.onBackPressed();
			}
			break;
		case R.id.viewPicLayout:
			Intent grid = new Intent(this, PhotosGridActivity.class);
			grid.putExtra("device", device);
			startActivity(grid);
			break;
		case R.id.viewRecordLayout:
			Intent list = new Intent(this, PhotosListActivity.class);
			list.putExtra("device", device);
			startActivity(list);
			break;
		case R.id.checkLogLayout:
			Intent alertLog = new Intent(this, AlertLogActivity.class);
			alertLog.putExtra("device", device);
			startActivity(alertLog);
			break;
		case R.id.settingLayout:
			Intent deviceSet = new Intent(this, DeviceSettingActivity.class);
			deviceSet.putExtra("device", device);
			// Uses the same request code as edit, so a settings result goes through the same
			// RC_DELETE check.
			startActivityForResult(deviceSet, RC_CHANGED);
			break;
		}
	}
}
