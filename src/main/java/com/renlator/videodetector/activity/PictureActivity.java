/*
 * Shows one stored picture, passed in the "media" extra, with a title made of its name and its
 * camera's IP. init queues a MethodTask that finds the views, reads the extra and builds the
 * title. Its afterTask posts a message whose handler sets prepared, fills in the title and decodes
 * the image file into the ImageView.
 */
package com.renlator.videodetector.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.BitmapMaker;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.MediaInfo;

public class PictureActivity extends BaseActivity {

	private TextView titleText;
	private ImageView imageView;
	private MediaInfo image;
	private String title;
	private boolean prepared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picture_device);

		init();
	}

	public void onClick(View view) {
		// Until the handler has run, only the back view gets through, and any other click shows
		// the loading toast.
		if (prepared || view.getId() == R.id.backView) {
			switch (view.getId()) {
			case R.id.backView:
				onBackPressed();
				break;

			}
		} else {
			LayoutInit.toast(this, R.string.loading);
		}
	}

	private void init() {
		MethodTask task = new MethodTask() {
			private Message msg = new Message();

			@Override
			public void start() {
				titleText = (TextView) findViewById(R.id.titleText);

				imageView = (ImageView) findViewById(R.id.img);
				image = PictureActivity.this.getIntent().getParcelableExtra("media");
				// Without the extra the screen closes, and msg.what keeps its default 0, which the
				// handler's switch does not match.
				if (image == null)
					onBackPressed();
				else {
					if (image.device == null) {
						image.device = new CameraDevice();
						image.device.setIp("127.0.0.1");
					}
					title = image.getName() + "(" + image.device.getIp() + ")";
					msg.what = HANDLER_WHAT_INIT;
					super.start();
				}
			}

			@Override
			public void afterTask() {
				handler.sendMessage(msg);
				super.afterTask();
			}

		};

		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	private final int HANDLER_WHAT_INIT = -1;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				prepared = true;
				titleText.setText(title);
				// The file at image.getData() is decoded through BitmapMaker with 480 and 800 as
				// its size arguments.
				imageView.setImageBitmap(BitmapMaker.createBitmap(image.getData(), 480, 800));
				break;
			}
		}
	};

}
