/*
 * Full-screen viewer for a list of image records passed in the "imageList" extra, starting at the
 * "position" index, with previous and next, a timed slideshow, padding-based zoom, copy, delete
 * and share. A MethodTask reads the extras and views, sets prepared in afterTask and posts a
 * message so the handler shows the first image and the tool bars. Navigation, copy and delete all
 * work on arrayList, current and size, which must stay in step; copy and delete also update the
 * files and the image table through MediaDao. The handler also runs the tool-bar hide timer and
 * the slideshow timer, and each is cleared before it is posted again.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.BitmapMaker;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class PictureViewActivity extends BaseActivity implements View.OnClickListener {

	private View titleLayout;

	private ArrayList<MediaInfo> arrayList;
	/**
	 * current indexes arrayList; size caches arrayList.size() and is refreshed after every add or
	 * remove.
	 */
	private int current, size;
	private MediaDao mediaDao;
	private ImageView image;

	private ImageView preView;
	private ImageView nextView;

	public static final String INTENT_IMAGELIST_NAME = "imageList";
	public static final String INTENT_POSITION_NAME = "position";
	/**
	 * padding is applied equally to all four sides of the image, so a larger value shows a smaller
	 * picture; width is the image view's width, captured on the first click.
	 */
	private int padding = 0, width;
	public final int HANDLER_WHAT_INIT = -1;
	public final int HANDLER_WHAT_ERROR = -2;
	public final int HANDLER_WHAT_BAD_IMG = 2;
	public final int HANDLER_WHAT_IMAGE_PREPARED = 3;

	private View bottomLayout;

	private boolean autoPlay = false, toNext = true;

	/**
	 * Slideshow delay in milliseconds; onCreate replaces this default with the
	 * default_ppt_switch_seperator string resource parsed as an integer.
	 */
	private int PPT_SWITCHER = 6000;

	/**
	 * Moves one slide on; show then calls startAutoPpt again, so while autoPlay stays true a new
	 * slide follows every PPT_SWITCHER ms.
	 */
	private Runnable nextSlide = new Runnable() {
		public void run() {
			if (autoPlay)
				if (toNext)
					show(1);
				else
					show(-1);
		}
	};

	private Runnable hideTools = new Runnable() {
		public void run() {
			titleLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picture);

		init();
		PPT_SWITCHER = Integer.valueOf(getResources().getString(R.string.default_ppt_switch_seperator));
	}

	private void init() {
		titleLayout = findViewById(R.id.titleLayout);
		bottomLayout = findViewById(R.id.bottomLayout);

		MethodTask task = new MethodTask() {
			private Message msg = new Message();

			public void start() {
				mediaDao = new MediaDao(PictureViewActivity.this, MediaInfo.TYPE_IMAGE);

				Intent intent = getIntent();
				arrayList = intent.getParcelableArrayListExtra(INTENT_IMAGELIST_NAME);
				current = intent.getIntExtra(INTENT_POSITION_NAME, 0);

				preView = (ImageView) findViewById(R.id.left);
				nextView = (ImageView) findViewById(R.id.right);
				image = (ImageView) findViewById(R.id.img);

				// With no images the viewer closes and super.start() is skipped.
				if (arrayList == null || arrayList.size() == 0)
					onBackPressed();
				else {
					size = arrayList.size();
					msg.what = HANDLER_WHAT_INIT;
					super.start();
				}
			}

			@Override
			public void afterTask() {
				// prepared is set before the message is sent, so clicks are accepted from this
				// point even before the first image is drawn.
				prepared = true;
				handler.sendMessage(msg);
				super.afterTask();
			};

		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent receives only touches that no view consumed, so tapping the image
		// area brings the tool bars back.
		showTools();
		return super.onTouchEvent(event);
	}

	private boolean prepared = false;

	public void onClick(View view) {
		showTools();

		// Read lazily because the view has no measured width during init, and zoom_minus needs it.
		if (width == 0)
			width = image.getWidth();
		if (prepared || view.getId() == R.id.backView)
			switch (view.getId()) {
			case R.id.backView:
				onBackPressed();
				break;
			case R.id.left:
				show(-1);
				break;
			case R.id.right:
				show(1);
				break;
			case R.id.photos_ppt:
				// Toggles the slideshow; startAutoPpt either schedules the next slide or cancels a
				// pending one.
				autoPlay = !autoPlay;
				startAutoPpt();
				break;

			case R.id.zoom_plus:
				// Each tool other than previous, next and back stops the slideshow first.
				autoPlay = false;
				startAutoPpt();
				// Zooming in removes 10 px of padding per click and stops at 0.
				if (padding - 10 >= 0) {
					padding -= 10;
					image.setPadding(padding, padding, padding, padding);
					image.invalidate();
				}
				break;
			case R.id.zoom_normal:
				autoPlay = false;
				startAutoPpt();
				padding = 0;
				image.setPadding(padding, padding, padding, padding);
				image.invalidate();
				break;
			case R.id.photos_copy:
				autoPlay = false;
				startAutoPpt();
				prepared = false;
				MediaInfo source = arrayList.get(current);
				// copy() yields a new MediaInfo whose data path is the copy target; the file is
				// copied there, the record is appended and stored, and size is refreshed so
				// navigation includes it.
				MediaInfo copy = source.copy();
				FileUtil.copy(source.getData(), copy.getData());
				arrayList.add(copy);
				mediaDao.addMediaInfo(copy);
				size = arrayList.size();
				prepared = true;
				LayoutInit.toast(this, R.string.copy_success);
				break;
			case R.id.zoom_minus:
				autoPlay = false;
				startAutoPpt();
				// shrink only while the padding leaves some image width
				if ((padding + 10) * 2 < width) {
					// With width 480 the padding grows to 230 at most: starting from 230 the check
					// computes 240 * 2 = 480, which is not below 480.
					padding += 10;
					image.setPadding(padding, padding, padding, padding);
					image.invalidate();
				}
				break;
			case R.id.photos_delete:
				autoPlay = false;
				startAutoPpt();
				delete();
				break;
			case R.id.photos_send:

				autoPlay = false;
				startAutoPpt();
				MediaInfo media = arrayList.get(current);

				// The current image file goes out as EXTRA_STREAM in an ACTION_SEND intent shown
				// through a chooser.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				Uri uri = Uri.fromFile(new File(media.getData()));

				emailIntent.putExtra(Intent.EXTRA_EMAIL, "someone@mail.example");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Test");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "This is email's message");
				emailIntent.setType("image/png");
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

				startActivity(Intent.createChooser(emailIntent, "Email:"));
				break;
			}
		else
			LayoutInit.toast(this, R.string.loading);
	}

	/**
	 * Bound to the main thread's looper; besides the init message it runs the hideTools and
	 * nextSlide callbacks.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				setImage();
				showTools();
				break;
			}
		}
	};

	private void showTools() {
		titleLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		// Removing the pending hideTools first restarts the 3-second countdown on every call
		// instead of queuing several hides.
		handler.removeCallbacks(hideTools);
		handler.postDelayed(hideTools, 3000);
	}

	protected void onDestroy() {
		autoPlay = false;
		// With autoPlay false this only removes a pending nextSlide, so no slide change is left
		// queued for the destroyed activity.
		startAutoPpt();
		super.onDestroy();
	}

	private void delete() {
		if (arrayList != null) {
			// The record is removed from the list, then its file and its database row are removed,
			// and current is brought back into range.
			MediaInfo info = arrayList.remove(current);

			File file = new File(info.getData());
			if (file != null && file.exists())
				file.delete();
			mediaDao.deleteMediaInfo(info);
			size = arrayList.size();

			// For example, size 3 with current 2 leaves size 2, so current drops to 1; deleting
			// the only image leaves size 0 and current -1, which closes the viewer.
			if (current == size)
				current--;
			if (current < 0)
				onBackPressed();
			else
				setImage();
			LayoutInit.toast(this, R.string.delete_success);
		} else
			LayoutInit.toast(this, R.string.delete_error);
	}

	private void show(int next) {
		if (size == 0)
			finish();
		else {
			// A single image cannot change, so the slideshow is turned off and the startAutoPpt
			// call below cancels its timer.
			if (size == 1) {
				LayoutInit.toast(this, R.string.only_one);
				autoPlay = false;
			} else {
				// Adding size keeps the sum non-negative before the modulo, so it wraps both ways;
				// with size 5, 0 - 1 gives 4 and 4 + 1 gives 0.
				current = (current + next + size) % size;
				setImage();
			}
			startAutoPpt();
		}
	}

	private void startAutoPpt() {
		// Removing before posting keeps at most one nextSlide queued.
		if (autoPlay) {
			handler.removeCallbacks(nextSlide);
			handler.postDelayed(nextSlide, PPT_SWITCHER);
		} else
			handler.removeCallbacks(nextSlide);
	}

	private void setImage() {
		if (arrayList != null) {
			MediaInfo info = arrayList.get(current);
			if (info != null) {
				image.setImageBitmap(BitmapMaker.createBitmap(info.getData(), 480, 800));
				// The first and last toasts are checked after every change; with a single image
				// only the first-image toast shows.
				if (current == 0)
					LayoutInit.toast(this, R.string.is_first_one);
				else if (current == size - 1)
					LayoutInit.toast(this, R.string.is_last_one);
			}
		}
	}
}
