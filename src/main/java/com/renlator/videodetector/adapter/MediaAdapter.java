/*
 * Fills a grid with one image_in_grid cell per MediaInfo, each showing a bitmap built from the
 * item's data. The list is set and read by reference through setInfoList and getInfoList, and
 * while it is null the grid has no cells. The type value is only stored and returned for callers.
 */
package com.renlator.videodetector.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.BitmapMaker;
import com.renlator.videodetector.info.MediaInfo;

import java.util.ArrayList;

public class MediaAdapter extends BaseAdapter {
	
	private Context myContext;
	private LayoutInflater mInflater;
	private ArrayList<MediaInfo> infoList;
	private int type;
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
	public MediaAdapter(Context context){
		myContext = context;
		mInflater = LayoutInflater.from(myContext);
	}
	
	public void setInfoList(ArrayList<MediaInfo> infolist){
		infoList = infolist;
	}
	
	public ArrayList<MediaInfo> getInfoList(){
		return infoList;
	}
	
	@Override
	public int getCount() {
		return infoList != null ? infoList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return infoList != null ? infoList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		if(infoList != null){
			MediaInfo media = infoList.get(position);
			if(media != null){
				// The id comes from the media item. It is zero when the list is missing or the
				// entry is null.
				return media.getId();
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell when one is passed in, so only the image is rebound.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.image_in_grid, null);
		}
		final MediaInfo info = (MediaInfo) getItem(position);
		if(info != null){
			ImageView img;
			img = (ImageView) convertView.findViewById(R.id.img);
				
				// A bitmap is built anew on every bind, recycled cells included, with no caching
				// between calls.
				Bitmap bit = BitmapMaker.createBitmap(info.getData());
				// When no bitmap is produced, the ImageView keeps what it showed before, which for
				// a recycled cell is an earlier item's image.
				if(bit != null){
					img.setImageBitmap(bit);
				}
		}
		return convertView;
	}

}
