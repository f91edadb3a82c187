/*
 * Shows the stored video records as a list, either every record or only those of the camera passed
 * in the "device" extra, and opens a chosen record in RecordActivity. init shows a progress
 * dialog, loads the list through MediaDao and hands a MethodTask to the shared thread pool. The
 * task's start wires up the title, the adapter and the click listener, and its afterTask posts a
 * message whose handler closes the dialog and attaches the adapter. When RecordActivity comes back
 * with the delete result code, the matching entry is removed from the same mediaList the adapter
 * reads.
 */
package com.renlator.videodetector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.ImageListAdapter;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.MediaDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.MediaInfo;

import java.util.ArrayList;

public class PhotosListActivity extends BaseActivity {

	private ImageListAdapter listAdapter;
	private boolean prepared = false;
	private ArrayList<MediaInfo> mediaList;
	private ProgressDialog dialog;
	private ListView mListView;
	private int type;
	/**
	 * The handler acts only on this value; a fresh Message has what 0 until the task sets it.
	 */
	private final int HANDLER_WHAT_INIT = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_list_ui);

		init();

	}

	private void init() {
		dialog = new ProgressDialog(this);
		dialog.show();
		type = MediaInfo.TYPE_VIDEO;
		CameraDevice device = getIntent().getParcelableExtra("device");

		// The query runs here, before the task is pooled, so mediaList is already filled when
		// start builds the adapter.
		MediaDao mediaDao = new MediaDao(this, type);
		if (device == null)
			mediaList = mediaDao.queryAllMedias();
		else
			mediaList = mediaDao.queryDeviceMedias(device);

		MethodTask task = new MethodTask() {
			Message msg = new Message();

			@Override
			public void start() {
				TextView title = (TextView) findViewById(R.id.titleText);

				if (type == MediaInfo.TYPE_VIDEO)
					title.setText(R.string.video_list);
				else
					title.setText(R.string.photo_list);

				mListView = (ListView) findViewById(R.id.imgList);

				listAdapter = new ImageListAdapter(PhotosListActivity.this);
				listAdapter.setType(1);
				// The adapter reads this same list object, which is why onActivityResult can
				// remove from mediaList and then only call notifyDataSetChanged.
				listAdapter.imageList = mediaList;

				mListView.setOnItemClickListener(mItemClick);

				msg.what = HANDLER_WHAT_INIT;
				// With no records the progress dialog is closed here and a confirm dialog tells
				// the user there is nothing to show.
				if (mediaList == null || mediaList.size() == 0) {
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.close();
							runOnUiThread(new Runnable() {
								public void run() {
									final LayoutInit init = new LayoutInit();
									init.setContext(PhotosListActivity.this).showConfirmDialog(
											R.string.alert_confirm_title, R.string.no_record);
								}
							});
						}
					});

				}

				super.start();
			}

			@Override
			public void afterTask() {
				handler.sendMessage(msg);
				super.afterTask();
			}

		};

		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backView:
			onBackPressed();
			break;

		}
	}

	private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaInfo info = (MediaInfo) parent.getItemAtPosition(position);
			if (info != null) {

				Class<?> tClass;
				type = MediaInfo.TYPE_VIDEO;
				if (type == MediaInfo.TYPE_VIDEO)
					tClass = RecordActivity.class;
				else
					tClass = PictureActivity.class;
				Intent intent = new Intent(PhotosListActivity.this, tClass);
				intent.putExtra("media", info);
				// Request code 1 is what onActivityResult checks to recognise the return from the
				// opened record.
				startActivityForResult(intent, 1);

			}
		}
	};

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * setAdapter and dialog.close run there. It relies on start having assigned mListView and
	 * listAdapter before afterTask sends the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_INIT:
				dialog.close();
				prepared = true;
				mListView.setAdapter(listAdapter);
				break;
			}
		}
	};

	protected void onResume() {
		// getParent is non-null only when this activity runs embedded in a parent activity, and in
		// that case the parent's viewMenu entry is marked selected.
		MainActivity main = (MainActivity) getParent();
		if (main != null)
			main.setMenuSelected(R.id.viewMenu);
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result 5 means the opened record was deleted
		if (requestCode == 1 && resultCode == Constanst.RESULTCODE_DELELTE) {
			final MediaInfo info = data.getParcelableExtra("media");
			if (info != null) {
				// remove(Object) finds the entry through MediaInfo.equals, comparing it with the
				// record that RecordActivity returned in the "media" extra.
				mediaList.remove(info);
				listAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
