/*
 * Binds a caller-supplied list of camera devices to list rows, each showing the device name and
 * "ip:port", with the name coloured by online status. The list is kept by reference, so a caller
 * that changes it calls notifyDataSetChanged to redraw the rows. A tap on a row's add view is
 * passed to the registered ItemClickListener, together with the list, the row position and this
 * adapter.
 */
package com.renlator.videodetector.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.info.CameraDevice;

import java.util.ArrayList;

public class AddDeviceAdapter extends BaseAdapter implements AdapterNotify{
	private ArrayList<CameraDevice> deviceList;
	private LayoutInflater mInflater;
	private ItemClickListener onItemClick;
	public AddDeviceAdapter(Context context){
		mInflater=LayoutInflater.from(context);
		
	}
	public void setDeviceList(ArrayList<CameraDevice> deviceList) {
		this.deviceList = deviceList;
	}
	public ArrayList<CameraDevice> getDeviceList() {
		return deviceList;
	}
	
	public void setOnItemClick(ItemClickListener onItemClick) {
		this.onItemClick = onItemClick;
	}
	public ItemClickListener getOnItemClick() {
		return onItemClick;
	}
	@Override
	public int getCount() {
		// With no list set the count is 0, so the widget asks getItem and getView for no rows; the
		// null checks below cover direct calls.
		return deviceList!=null?deviceList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return deviceList!=null?deviceList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		if(deviceList!=null){
			CameraDevice device=deviceList.get(position);
			if(device!=null){
				return device.getId();
			}
		}
		// Returns 0 both when no list is set and for a null entry, so ids are not unique in those
		// cases.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.search_device_list_item, null);
		}
		TextView deviceText=(TextView) convertView.findViewById(R.id.deviceName);
		TextView ipText=(TextView) convertView.findViewById(R.id.deviceIp);
		
		View add=convertView.findViewById(R.id.addView);
		
		if(deviceList!=null){
			CameraDevice device=deviceList.get(position);
			if(device!=null){
				// A new listener is made on each bind, so a recycled row reports the position it
				// now shows, not the one it was first built for.
				add.setOnClickListener(new IconViewClick(position));
				deviceText.setText(device.getName()+"");
				ipText.setText(device.getIp()+":"+device.getPort());
				// Status 1 shows the name in green; any other value shows it in grey.
				if(device.onlinestatus==1){
					deviceText.setTextColor(Color.parseColor("#466835"));
				}else{
					deviceText.setTextColor(Color.GRAY);
				}
			}
		
		}
		return convertView;
	}

	private class IconViewClick implements View.OnClickListener {
		
		private int position;
		public IconViewClick(int pos){
			position=pos;
		}
		@Override
		public void onClick(View v) {
			// With no listener registered, the tap is ignored.
			if(onItemClick!=null)onItemClick.itemClickListener(v, deviceList, position, AddDeviceAdapter.this);
			
		}
		
	}
}
