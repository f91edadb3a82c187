/*
 * Shows stored image records in a grid, limited to one camera when the intent carries a "device"
 * extra. The adapter holds imageList itself, so loading clears and refills that list and then
 * calls notifyDataSetChanged. onCreate shows a progress dialog and queues a pool task that queries
 * MediaDao and passes the result to the UI thread; afterTask sends HANDLER_WHAT_INIT, and the
 * handler closes the dialog and refreshes the grid. onResume runs the same query directly on the
 * UI thread each time the screen comes back. An empty result closes the dialog and shows a "no
 * image" confirm dialog, and tapping a cell opens PictureViewActivity with the whole list and the
 * tapped position.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.MediaAdapter;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.MediaInfo;

import java.util.ArrayList;

public class PhotosGridActivity extends BaseActivity implements
		View.OnClickListener {
	
	private GridView imageGrid;
	
	private boolean prepared = false;
	/**
	 * The same instance is given to the adapter, so it must be changed in place and never
	 * reassigned.
	 */
	private ArrayList<MediaInfo> imageList = new ArrayList<MediaInfo>();
	private MediaAdapter adapter;
	/**
	 * Image type for both MediaDao queries and the adapter; the task sets it to TYPE_IMAGE again
	 * before querying.
	 */
	private int type = MediaInfo.TYPE_IMAGE;
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoslist);
		
		imageGrid = (GridView)findViewById(R.id.photos_content);
		imageGrid.setOnItemClickListener(mItemClick);
		adapter = new MediaAdapter(this);
		adapter.setType(type);
		// Set before setAdapter so the grid's first layout reads the shared, still empty list.
		adapter.setInfoList(imageList);
		imageGrid.setAdapter(adapter);
		
		init();
	}
	
	@Override
	protected void onResume() {
		// Null when the activity runs outside MainActivity; the menu highlight is then skipped.
		MainActivity main = (MainActivity) getParent();
		if (main != null) {
			main.setMenuSelected(R.id.viewMenu);
		}
		
		// Reloads the media of this type on each resume, with the device filter used in init.
		MediaDao dao = new MediaDao(this, type);
		CameraDevice device = getIntent().getParcelableExtra("device");
		ArrayList<MediaInfo> tempList = device == null ? dao.queryAllMedias() : dao.queryDeviceMedias(device);
		this.imageList.clear();
		if (null == tempList || tempList.size() == 0) {
			// With no records, the progress dialog from init is closed and the user is told there
			// are no images.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dialog.close();
					LayoutInit init = new LayoutInit();
					init.setContext(PhotosGridActivity.this).showConfirmDialog(R.string.alert_confirm_title, R.string.no_image);
				}
			});
		} else {
			this.imageList.addAll(tempList);
		}
		// Refreshes the grid whether the list was refilled or left empty.
		adapter.notifyDataSetChanged();
		
		super.onResume();
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent from afterTask once loading finishes: closes the progress dialog and redraws
			// the grid.
			case Constanst.HANDLER_WHAT_INIT:
				dialog.close();
				adapter.notifyDataSetChanged();
				break;
			// Closes the dialog only, leaving the list as it is.
			case Constanst.HANDLER_WHAT_ERROR:
				dialog.close();
				break;
			}
		}
	};

	private void init() {
		dialog = new ProgressDialog(this);
		dialog.show();
		
		MethodTask task = new MethodTask() {
			// Created when the task is made and sent once from afterTask.
			private Message msg = new Message();

			@Override
			public void start() {
				
				type = MediaInfo.TYPE_IMAGE;
				MediaDao mediaDao = new MediaDao(PhotosGridActivity.this, type);
				final ArrayList<MediaInfo> tempList;
				CameraDevice device = getIntent().getParcelableExtra("device");
				// A missing "device" extra means media from every device; otherwise only that
				// device's records are loaded.
				if (null == device) {
					tempList = mediaDao.queryAllMedias();
				} else {
					tempList = mediaDao.queryDeviceMedias(device);
				}
				
				// start runs on a pool thread, and the grid reads imageList on the UI thread, so the
				// list is filled (and the dialog shown) through runOnUiThread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						imageList.clear();
						if (null == tempList || tempList.size() == 0) {
							dialog.close();
							LayoutInit init = new LayoutInit();
							init.setContext(PhotosGridActivity.this).showConfirmDialog(R.string.alert_confirm_title, R.string.no_image);
						} else {
							imageList.addAll(tempList);	
						}
					}
				});

				// The runnable above is queued on the main thread inside start, so the message
				// sent later from afterTask is handled after the list has been filled.
				msg.what = Constanst.HANDLER_WHAT_INIT;

				super.start();
			}

			@Override
			public void afterTask() {
				// Until this runs, onClick shows the loading toast for any non-back click.
				prepared = true;
				handler.sendMessage(msg);
				super.afterTask();
			}

		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
	
	private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			Intent intent = new Intent(PhotosGridActivity.this, PictureViewActivity.class);
			intent.putExtra("position", position);
			// Sends the full current list and the tapped index, so the viewer can page through the
			// same records.
			intent.putParcelableArrayListExtra("imageList", imageList);
			gotoActivity(intent);
		}
		
	};
	
	private void gotoActivity(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The toast is shown while loading; backView is the only id with an action, so other
		// clicks do nothing further.
		if (!prepared && v.getId() != R.id.backView) {
			LayoutInit.toast(this, R.string.loading);
		}
	
		switch (v.getId()) {
		case R.id.backView:
			onBackPressed();
			break;
		}
	}

}
