/*
 * Drives an expandable list in which each CameraGroup is a parent row and the CameraDevice entries
 * from its getDevices are its children. Group rows carry an add button, and child rows carry edit
 * and delete buttons. Each button's handler calls one of three caller-supplied ItemClickListener
 * objects with the list that owns the clicked entry, the entry's index and this adapter, so the
 * listener can change that list and then refresh the view. The group list is assigned by reference
 * through setGroupList and read on every callback.
 */
package com.renlator.videodetector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.action.TestAction;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;

import java.util.ArrayList;

public class MExpandAdapter extends BaseExpandableListAdapter implements AdapterNotify {
	
	private LayoutInflater mInflater;
	private ArrayList<CameraGroup> groupList;
	private ItemClickListener deleteClick;
	private ItemClickListener addToGroupClick;
	private ItemClickListener editClick;
	
	public MExpandAdapter(Context context){
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return groupList != null ? groupList.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every link of the group-to-device-list chain is checked, so a missing list, a null group
		// or a null device list all count as zero children.
		if(groupList != null){
			CameraGroup group = groupList.get(groupPosition);
			if(group != null){
				ArrayList<CameraDevice> devices = group.getDevices();
				if(devices != null){
					return devices.size();
				}
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList != null ? groupList.get(groupPosition) : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(groupList != null){
			CameraGroup group = groupList.get(groupPosition);
			if(group != null){
				ArrayList<CameraDevice> devices = group.getDevices();
				if(devices != null){
					// The group position must be within the group list, and childPosition within
					// the device list, or ArrayList.get throws.
					return devices.get(childPosition);
				}
			}
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		if(groupList != null){
			CameraGroup group = groupList.get(groupPosition);
			if(group != null){
				return group.getId();
			}
		}
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		if(groupList != null){
			CameraGroup group = groupList.get(groupPosition);
			if(group != null){
				ArrayList<CameraDevice> devices = group.getDevices();
				if(devices != null){
					CameraDevice device = devices.get(childPosition);
					if(device != null){
						return device.getId();
					}
				}
			}
		}
		// Zero covers every missing link from the group list down to the device.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// False tells the list widget that the ids above may change when the data changes, so it
		// does not use them to track rows.
		return false;
	}

	/*
	 * 分组的布局
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses the recycled group row when there is one, so the name and handler are rebound on
		// each call.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.main_group_item, null);
		}
		
		TextView groupName;
		View addImg;
		groupName = (TextView) convertView.findViewById(R.id.groupNameText);
		addImg = convertView.findViewById(R.id.addImg);
		
		if(groupList != null){
			CameraGroup group = groupList.get(groupPosition);
			if(group != null){
				groupName.setText(""+group.getName());
				// The add handler receives the whole group list and the group's index, so the
				// listener finds the group with list.get(position).
				addImg.setOnClickListener(new MClickListener(groupList,groupPosition,addToGroupClick));
			}
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.device_in_group_item, null);
		}
		TextView deviceName,deviceIp;
		deviceName = (TextView) convertView.findViewById(R.id.deviceName);
		deviceIp = (TextView) convertView.findViewById(R.id.deviceIp);
		View editView = convertView.findViewById(R.id.editView);
		View deleteView = convertView.findViewById(R.id.deleteView);
		
		CameraDevice device = TestAction.getDevice(groupList, groupPosition, childPosition);
		if(device != null){
			deviceName.setText(""+device.getName());
			deviceIp.setText(""+device.getIp());
			// After a device is found, the group is fetched again from groupList to get the device
			// list that the handlers will hold.
			CameraGroup group = groupList.get(groupPosition);
			ArrayList<CameraDevice> deviceList = group.getDevices();
			// Edit and delete handlers receive the group's device list and the child index, while
			// the add handler receives the group list. A listener shared between them would
			// therefore get different element types.
			editView.setOnClickListener(new MClickListener(deviceList, childPosition, editClick));
			deleteView.setOnClickListener(new MClickListener(deviceList, childPosition, deleteClick));
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets the expandable list select and click child rows.
		return true;
	}
	
	public void setGroupList(ArrayList<CameraGroup> list){
		groupList = list;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public ArrayList<CameraGroup> getGroupList(){
		return groupList;
	}
	
	/**
	 * Each of these three listeners must be set before its button is tapped, because onClick calls
	 * it without a null check.
	 */
	public void setAddToGroupClick(ItemClickListener addToGroupClick) {
		this.addToGroupClick = addToGroupClick;
	}

	public void setDeleteClick(ItemClickListener deleteClick) {
		this.deleteClick = deleteClick;
	}

	public void setEditClick(ItemClickListener editClick) {
		this.editClick = editClick;
	}
	
	private class MClickListener implements android.view.View.OnClickListener {
		/**
		 * Declared as a raw ArrayList so the same handler class can carry either the group list or
		 * a device list.
		 */
		private ArrayList mDeviceList;
		private int position;
		private ItemClickListener onItemClickListener;

		public MClickListener(ArrayList deviceList,int pos, ItemClickListener itemClick) {
			mDeviceList = deviceList;
			onItemClickListener = itemClick;
			position = pos;
		}

		@Override
		public void onClick(View v) {
			// Hands over the captured list by reference, so entries the listener adds or removes
			// change what this adapter displays once it is notified.
			onItemClickListener.itemClickListener(v, mDeviceList, position, MExpandAdapter.this);
		}

	}

}
