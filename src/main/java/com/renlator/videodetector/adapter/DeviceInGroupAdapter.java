/*
 * Shows a group's camera devices as rows with name, IP and edit and delete icons, and sends icon
 * taps to two caller-registered ItemClickListener callbacks. The list is set by reference, and
 * getView attaches to each icon a listener that captures that list, the row position and the
 * callback that is current at bind time. Both callbacks must be set before rows are bound and
 * tapped, because a tap invokes the callback without a null check.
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
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.info.CameraDevice;

import java.util.ArrayList;

public class DeviceInGroupAdapter extends BaseAdapter implements AdapterNotify{
	private ArrayList<CameraDevice> deviceList;
	private LayoutInflater mInflater;
	private ItemClickListener deleteClick;
	private ItemClickListener editClick;
	public DeviceInGroupAdapter(Context context){
		mInflater=LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		// A missing list counts as 0 rows, so getView is never asked for a position in that case.
		return deviceList!=null?deviceList.size():0;
	}
	
	public void setDeviceList(ArrayList<CameraDevice> deviceList) {
		this.deviceList = deviceList;
	}
	
	public ArrayList<CameraDevice> getDeviceList() {
		return deviceList;
	}
	@Override
	public Object getItem(int position) {
		return deviceList==null?null:deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(deviceList!=null){
			CameraDevice device=deviceList.get(position);
			if(device!=null){
				return device.getId();
			}
		}
		// 0 is returned for a missing list or a null entry, so ids can repeat.
		return 0;
	}
	public void setDeleteClick(ItemClickListener deleteClick) {
		this.deleteClick = deleteClick;
	}
	public void setEditClick(ItemClickListener editClick) {
		this.editClick = editClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.device_in_group_item, null);
		}
		TextView deviceText=(TextView) convertView.findViewById(R.id.deviceName);
		TextView ipText=(TextView) convertView.findViewById(R.id.deviceIp);
		
		ImageView edit=(ImageView) convertView.findViewById(R.id.editView);
		ImageView delete=(ImageView) convertView.findViewById(R.id.deleteView);
		
		if(deviceList!=null){
			CameraDevice device=deviceList.get(position);
			if(device!=null){
				// The callback is read now, so a callback set after this row is bound reaches it
				// only when the row is bound again.
				edit.setOnClickListener(new MClickListener(deviceList,position,editClick));
				delete.setOnClickListener(new MClickListener(deviceList, position, deleteClick));
				
				deviceText.setText(device.getName()+"");
				// Only the IP is shown here; the port is left out.
				ipText.setText(""+device.getIp());
			}
		}
		return convertView;
	}

	/**
	 * Holds the list reference from bind time, so if setDeviceList later swaps the list, an
	 * already bound row still reports the old list until it is rebound.
	 */
	private class MClickListener implements View.OnClickListener {
		private ArrayList<CameraDevice> mDeviceList;
		private ItemClickListener onItemClickListener;
		private int position;
		public MClickListener(ArrayList<CameraDevice> deviceList,int position,ItemClickListener itemClick){
			this.mDeviceList=deviceList;
			this.onItemClickListener=itemClick;
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			onItemClickListener.itemClickListener(v, mDeviceList, position, DeviceInGroupAdapter.this);
		}
		
	}
}
