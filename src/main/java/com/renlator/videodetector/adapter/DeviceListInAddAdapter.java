/*
 * Lists camera devices with name, IP and edit and delete buttons, sending each button tap to a
 * caller-registered ItemClickListener. Each bind makes fresh listeners that capture the current
 * list, the row position and the callback set at that moment. The list is held by reference and
 * the callbacks are invoked without a null check, so both must be set before a tap can happen.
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
import com.renlator.videodetector.info.CameraDevice;

import java.util.ArrayList;

public class DeviceListInAddAdapter extends BaseAdapter implements AdapterNotify{
	private ArrayList<CameraDevice> deviceList;
	private LayoutInflater mInflater;
	private ItemClickListener deleteClick;
	private ItemClickListener editClick;
	private Context mContext;
	public DeviceListInAddAdapter(Context context){
		mContext=context;
		mInflater=LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		// Reports 0 rows while no list is set, which keeps getView from being called with a null
		// list.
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
		// A missing list or a null entry gives id 0, so several rows may share it.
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
			convertView=mInflater.inflate(R.layout.device_list_item, null);
		}
		TextView deviceText=(TextView) convertView.findViewById(R.id.deviceName);
		TextView ipText=(TextView) convertView.findViewById(R.id.deviceIp);
		
		// These are looked up as plain views, so the layout can use any clickable widget for them.
		View edit=convertView.findViewById(R.id.editBtn);
		View delete=convertView.findViewById(R.id.deleteBtn);
		
		if(deviceList!=null){
			CameraDevice device=deviceList.get(position);
			if(device!=null){
				// The position is captured on each bind, so a recycled row sends the index it now
				// shows.
				edit.setOnClickListener(new MClickListener(deviceList,position,editClick));
				delete.setOnClickListener(new MClickListener(deviceList, position, deleteClick));
				
				deviceText.setText(device.getName()+"");
				ipText.setText(""+device.getIp());
			}
		}
		return convertView;
	}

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
			// The captured list is passed on so the callback can read or change the entry at this
			// position, for example to remove it.
			onItemClickListener.itemClickListener(v, mDeviceList, position, DeviceListInAddAdapter.this);
		}
		
	}
}
