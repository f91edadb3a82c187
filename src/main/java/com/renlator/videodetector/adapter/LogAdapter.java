/*
 * Shows LogInfo entries in alert_list rows, each with a device name between two tag strings, the
 * event and the event time. Each row's delete view gets a click handler that passes the delete
 * listener the adapter's list, the row position and the adapter itself, so the listener can change
 * the list and refresh the display. The list is held by reference, not copied, so changes the
 * listener makes are what the adapter shows.
 */
package com.renlator.videodetector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.info.LogInfo;

import java.util.ArrayList;

public class LogAdapter extends BaseAdapter implements AdapterNotify{
	
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<LogInfo> mLogList;
	/**
	 * Must be set before any delete view is tapped, because the click handler calls it without a
	 * null check.
	 */
	private ItemClickListener deleteClick;
	private ItemClickListener editClick;
	
	public LogAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setLogList(ArrayList<LogInfo> logList){
		mLogList = logList;
	}
	
	public ArrayList<LogInfo> getLogList(){
		return mLogList;
	}
	
	@Override
	public int getCount() {
		return mLogList != null ? mLogList.size() : 0;
	}
	
	public void setDeleteClick(ItemClickListener click){
		deleteClick = click;
	} 
	
	public void setEditClick(ItemClickListener click){
		editClick = click;
	} 

	@Override
	public Object getItem(int position) {
		return mLogList != null ? mLogList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		if(mLogList != null){
			LogInfo info = mLogList.get(position);
			if(info != null){
				// Uses the entry's own id field. Zero when there is no list or the entry is null.
				return info.id;
			}
		}
		return 0;
	}
	
	/**
	 * 根据id获取string
	 */
	private String getString(int id){
		return mContext.getResources().getString(id);
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.alert_list, null);
		}
		TextView event,device,time;
		device = (TextView) convertView.findViewById(R.id.deviceText);
		event = (TextView) convertView.findViewById(R.id.eventText);
		time = (TextView) convertView.findViewById(R.id.timeText);
		
		View deleteView = convertView.findViewById(R.id.imgDelete);
		// If the list or the entry is null, the row is returned without new text or a new click
		// handler.
		if(mLogList != null){
			LogInfo log = mLogList.get(position);
			if(log != null){
				// Each bind attaches a new handler that replaces the one from the row's earlier
				// use, so a recycled row reports its current position.
				deleteView.setOnClickListener(new MClickListener(mLogList, position, deleteClick));
				// Stays empty when the entry has no device, which leaves only the two tags side by
				// side.
				String deviceName = "";
				if(log.device != null){
					deviceName = log.device.getName();
				}
				device.setText(getString(R.string.log_left_tag)+deviceName+getString(R.string.log_right_tag));
				// Empty-string concatenation shows null as the text null instead of throwing.
				event.setText(""+log.event);
				time.setText(""+log.eventTime);
			}
		}
		return convertView;
	}
	
	/**
	 * Holds the list and position captured at bind time. The list is the adapter's own reference,
	 * so the listener's edits apply to the displayed data.
	 */
	private class MClickListener implements android.view.View.OnClickListener {
		private ArrayList<LogInfo> mLogList;
		private int position;
		private ItemClickListener onItemClickListener;

		public MClickListener(ArrayList<LogInfo> logList,int pos, ItemClickListener itemClick) {
			mLogList = logList;
			onItemClickListener = itemClick;
			position = pos;
		}

		@Override
		public void onClick(View v) {
			// Passes LogAdapter.this as the AdapterNotify, which lets the listener ask this
			// adapter to refresh after it edits the list.
			onItemClickListener.itemClickListener(v, mLogList, position, LogAdapter.this);
		}

	}
	
	

}
