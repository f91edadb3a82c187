/*
 * Read-only list of camera devices that shows each name in green when the device status is 1 and
 * in grey otherwise. The caller sets the list by reference and calls notifyDataSetChanged after
 * changing it.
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
import com.renlator.videodetector.info.CameraDevice;

import java.util.ArrayList;

public class DisplayAdapter extends BaseAdapter{
	private ArrayList<CameraDevice> deviceList;
	private LayoutInflater mInflater;
	private Context mContext;
	
	public DisplayAdapter(Context context){
		this.mContext=context;
		mInflater=LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list gives 0 rows, which is why getView can index the list without checking it.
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
		// 0 stands for both a missing list and a null entry.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.display_device_list_item, null);
		}
		// A null entry leaves whatever name and colour the recycled row last showed.
		CameraDevice device=deviceList.get(position);
		if(device!=null){
			TextView nameText=(TextView)convertView.findViewById(R.id.nameText);
			nameText.setText(device.getName()+"");
			if(device.onlinestatus==1){
				nameText.setTextColor(Color.parseColor("#466835"));
			}else{
				nameText.setTextColor(Color.GRAY);
			}
		}
		return convertView;
	}

}
