/*
 * Plays one recorded video, passed in the "media" extra, in an AipcVideoView and lets the user
 * capture frames, delete the recording or go back. The play view cycles the player through stop,
 * start and pause states and also enables the capture view. Each captured frame is saved as a JPEG
 * under the picture directory taken from shared preferences and added to the image table. Deleting
 * removes the file and the video row and returns the record with Constanst.RESULTCODE_DELELTE so
 * the calling list can drop it, and onPause stops playback.
 */
package com.renlator.videodetector.activity;

import aip.camera.player.AipcVideoView;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.SeekBar;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ScreenPrinter;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.util.TimeUtil;
import com.renlator.videodetector.wiget.LayoutSelectorAction;

import java.io.File;
import java.util.Date;

public class RecordActivity extends BaseActivity implements View.OnClickListener {

	private MediaInfo record;
	private String camperaPath;
	private Bitmap lastPic;
	private CameraDevice device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Window mWindow = getWindow();
		// Keeps the screen on while a recording is shown.
		mWindow.setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_device);
		playView = findViewById(R.id.play);

		init();
	}

	private void init() {
		cameraView = findViewById(R.id.cameraView);
		// The capture view stays unclickable until the play branch of onClick enables it and sets
		// this activity as its listener.
		cameraView.setClickable(false);
		SharedPreferences constant = getSharedPreferences("main_constant", MODE_PRIVATE);
		singleView = (AipcVideoView) findViewById(R.id.recordView);

		record = this.getIntent().getParcelableExtra("media");

		// A missing extra or a missing file only shows a confirm dialog; the screen stays open,
		// and the play and delete branches check record for null themselves.
		if (record == null) {
			final LayoutInit init = new LayoutInit();

			init.setContext(this).showConfirmDialog(R.string.detect_alert, R.string.record_not_exist);

		} else {
			File file = new File(record.getData());
			if (!file.exists()) {
				final LayoutInit init = new LayoutInit();
				init.setContext(this).showConfirmDialog(R.string.detect_alert, R.string.record_not_exist);
			}
		}

		// The capture directory is app_dir followed by picture_storage from the main_constant
		// preferences, with a default for each.
		camperaPath = constant.getString("app_dir", "/sdcard/tflash/EyeInsky") + constant.getString("picture_storage", "/campera");

		if (record != null) {
			device = record.device;
			// When the record carries no device, the device is looked up from the video table so
			// that captured pictures can be tagged with it.
			if (device == null) {
				MediaDao dao = new MediaDao(this, MediaInfo.TYPE_VIDEO);
				device = dao.queryDevice(record);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		singleView.stopVideo();

	}

	private String picName = null;

	private void savePic() {
		// The name comes from the current time to the second and is kept in a field so the
		// callback's success toast can show it.
		picName = TimeUtil.format(new Date(), "yyyyMMddHHmmss") + ".jpg";
		if (lastPic == null)
			LayoutInit.toast(this, R.string.campera_fail);
		else {
			ScreenPrinter shooter = new ScreenPrinter();
			// The result is handled through runOnUiThread, so the database insert and the toast
			// run on the UI thread whichever thread ScreenPrinter calls back on.
			shooter.setOnShootFinishListener(new ScreenPrinter.OnShootFinishListener() {
				public void onShootFinish(final int resultCode, final String path, Bitmap bit) {
					runOnUiThread(new Runnable() {
						public void run() {
							// Only resultCode 1 adds a database entry and shows a toast. Any other
							// code is ignored.
							if (resultCode == 1) {
								MediaDao mediaDao = new MediaDao(RecordActivity.this, MediaInfo.TYPE_IMAGE);
								MediaInfo info = MediaInfo.getMediaInstance(MediaInfo.TYPE_IMAGE);
								info.device = device;
								info.init(path);
								mediaDao.addMediaInfo(info);
								LayoutInit.toast(RecordActivity.this, getResources().getString(R.string.save_campera_success) + picName);
							}

						}
					});

				}
			});

			// The frame is written to camperaPath joined to picName with the platform separator,
			// and the outcome arrives through the listener above.
			shooter.savePicture(lastPic, camperaPath + File.separator + picName);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.previous:
			Log.d("RecordActivity", "previous");
			break;
		case R.id.next:

			Log.e("RecordActivity", "next");
			break;
		case R.id.backView:
			Log.e("RecordActivity", "back pressed");
			onBackPressed();
			break;
		case R.id.deleteView:
			// Without a record there is nothing to delete or play.
			if (record == null)
				break;
			File file = new File(record.getData());
			if (file != null && file.exists())
				file.delete();
			MediaDao dao = new MediaDao(this, MediaInfo.TYPE_VIDEO);
			dao.deleteMediaInfo(record);
			Intent intent = new Intent();
			intent.putExtra("media", record);
			// This result code, together with the "media" extra, is what the list screen checks to
			// remove the entry; onBackPressed then finishes with it.
			setResult(Constanst.RESULTCODE_DELELTE, intent);
			onBackPressed();
			Log.d("RecordActivity", "delete");
			break;
		case R.id.cameraView:
			// Capture needs play to have been pressed at least once; singleView.camera() supplies
			// the frame, and a null frame ends in the failure toast.
			if (playing) {
				lastPic = singleView.camera();
				savePic();
			}
			break;
		case R.id.play:
			if (record == null)
				break;
			playing = true;
			cameraView.setClickable(true);
			cameraView.setOnClickListener(this);
			// State cycle: STOP starts the file, START pauses it and PAUSE resumes it, and the
			// button background follows the new state.
			if (state == STATE_STOP) {
				state = STATE_START;
				singleView.playVideo(record.getData());
				view.setBackgroundResource(R.drawable.player_playing_selector);

			} else if (state == STATE_START) {

				state = STATE_PAUSE;
				singleView.pauseVideo();
				view.setBackgroundResource(R.drawable.player_playpause_selector);
			}

			else if (state == STATE_PAUSE) {

				state = STATE_START;
				singleView.replayVideo();
				view.setBackgroundResource(R.drawable.player_playing_selector);
			}

			Log.e("RecordActivity", "play");
			break;
		}
	}

	private View playView;

	private final int STATE_STOP = 0x001;

	private final int STATE_START = 0x002;

	private final int STATE_PAUSE = 0x003;

	private View cameraView;

	private AipcVideoView singleView;

	private LayoutSelectorAction mSelector;

	/**
	 * Starts at STATE_STOP so the first play press starts the file.
	 */
	private int state = STATE_STOP;

	private boolean playing = false;

	private SeekBar seekbar;

}
