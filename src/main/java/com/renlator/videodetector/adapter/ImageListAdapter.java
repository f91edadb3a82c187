/*
 * Binds a list of MediaInfo records to rows of the pic_list_item layout, one row per entry of the
 * public imageList field, which callers assign directly. Each row shows the item's name, its time
 * as a date string, the IP of its attached camera device and a duration label.
 */
package com.renlator.videodetector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;

public class ImageListAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Read by every count, item and view call. While it is null the adapter reports zero rows, so
	 * it can be assigned after construction.
	 */
	public ArrayList<MediaInfo> imageList;
	private int type = 2;
	
	public ImageListAdapter(Context context){		
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	@Override
	public int getCount() {
		return imageList != null ? imageList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// With a non-null list, a position outside 0..size-1 throws IndexOutOfBoundsException, as
		// ArrayList.get does.
		return imageList != null ? imageList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		if(imageList != null){
			MediaInfo image =imageList.get(position);
			if(image != null){
				return image.getId();
			}
		}
		// Zero stands for both a missing list and a null entry.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list passes one, so the fields below are overwritten
		// for each item that is bound.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.pic_list_item, null);
		}
		TextView nameText,timeText, ipText;
		ImageView image;
		TextView duration;
		nameText = (TextView) convertView.findViewById(R.id.name);
		timeText = (TextView) convertView.findViewById(R.id.timeText);
		ipText = (TextView) convertView.findViewById(R.id.ipText);
		image = (ImageView) convertView.findViewById(R.id.image);
		duration = (TextView) convertView.findViewById(R.id.video_duration);
		
		final MediaInfo info = (MediaInfo) getItem(position);
		// A null entry leaves the row's views as inflated or as last bound.
		if(info != null){
			
			// The label is the video_duration resource string followed by a fixed suffix, so every
			// row shows the same duration whatever the item holds.
			final StringBuilder builder = new StringBuilder().append(mContext.getString(R.string.video_duration)).append("30分");
			duration.setText(builder.toString());
			
			// Concatenating with an empty string turns a null name into the text null instead of
			// throwing.
			nameText.setText(""+info.getName());
			// The Date constructor takes getTime as milliseconds since the epoch.
			Date date = new Date(info.getTime());
			String timeTxt = TimeUtil.format(date, "yyyy-MM-dd HH:mm:ss");
			timeText.setText(timeTxt);
			CameraDevice device = info.device;
			if(device == null){
				ipText.setText("127.0.0.1");
			}else{
				ipText.setText(device.getIp());
			}
		}

		return convertView;
	}

}
