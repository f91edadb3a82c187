/*
 * Builds an accordion list of camera groups by hand: each row has a header, an add icon and a
 * device area filled on demand with one sub-row per device. currentView holds the row view that is
 * expanded, so at most one group's devices are shown, and the add icon's tag records whether its
 * row is open ("canadd") or closed ("notadd"). Edit opens DeviceEditActivity for a device, delete
 * removes it from the group and the database, and add, on an open row, offers every stored device
 * and moves the chosen one into this group. The context must be a GroupMangerActivity, since
 * adding casts it to one.
 */
package com.renlator.videodetector.adapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.TestAction;
import com.renlator.videodetector.activity.DeviceEditActivity;
import com.renlator.videodetector.activity.GroupMangerActivity;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter{
	private ArrayList<CameraGroup> groupList;
	private LayoutInflater mInflater;
	/**
	 * The expanded row's view, or null; it tracks a view, not a position, because rows are
	 * recycled.
	 */
	View currentView;
	private Context context;
	public GroupAdapter(Context context){
		mInflater=LayoutInflater.from(context);
		this.context=context;
	}

	@Override
	public int getCount() {
		return groupList!=null?groupList.size():0;
	}
	public void setGroupList(ArrayList<CameraGroup> groupList) {
		this.groupList = groupList;
	}
	public ArrayList<CameraGroup> getGroupList() {
		return groupList;
	}
	@Override
	public Object getItem(int position) {
		return groupList!=null?groupList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		CameraGroup group=TestAction.getGroup(groupList, position);
		return group!=null?group.getId():0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.main_group_item, null);
		}else if(convertView==currentView){
			// A recycled open row is closed, so it shows no devices of the group it had before.
			closePreChild(convertView);
			currentView=null;
		}
		TextView text=(TextView)convertView.findViewById(R.id.groupNameText);
		
		ImageView addImg=(ImageView)convertView.findViewById(R.id.addImg);
		// Child index -1 marks the add icon; onClick picks the action from the view id, not from
		// this index.
		addImg.setOnClickListener(new ClickListener(position, -1, convertView));
		CameraGroup group=groupList.get(position);
		if(group!=null){
			text.setText(""+group.getName());
		}
		
		// Final copy so the header listener below can use this row's view.
		final View view=convertView;
		
		// Toggles this group's device list; only one group is expanded at a time
		convertView.findViewById(R.id.headLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Visibility is read before closePreChild because closing sets it to GONE; 0 is
				// View.VISIBLE. Tracing: header of open row A while currentView is A reads
				// VISIBLE, closes A and leaves it closed; a second tap reads GONE and reopens it;
				// a tap on row B closes A, opens B and sets currentView to B.
				int visibility = 0;
				if (currentView != null) {
					visibility = currentView.findViewById(R.id.deviceListLayout).getVisibility();
				}
				// Closes the row held in currentView, whichever view is passed in.
				closePreChild(view);
				if (view.equals(currentView)) {
					if(visibility == View.GONE){
						initChild(position, view);
						currentView = view;
					}
				} else {
					initChild(position, view);
					currentView = view;
				}
			}
		});
		return convertView;
	}


	/**
	 * Returns the expanded row to its closed look: device area and divider hidden, add icon reset
	 * and tagged "notadd" so its next tap expands instead of adding.
	 */
	private void closePreChild(View convertView) {
		if (currentView != null) {
			currentView.findViewById(R.id.deviceListLayout).setVisibility(View.GONE);
			ImageView addImg = ((ImageView)currentView.findViewById(R.id.addImg));
			addImg.setBackgroundResource(R.drawable.g_bg_icon_0401);
			addImg.setTag("notadd");
			currentView.findViewById(R.id.line).setVisibility(View.GONE);
		}
	}


	/**
	 * Fills the device area from the group's current list, so it is also called after a delete to
	 * rebuild the rows. removeAllViews runs first so that opening the row again does not stack a
	 * second copy of the sub-rows.
	 */
	private void initChild(int position, View convertView) {
		CameraGroup group=groupList.get(position);
		ArrayList<CameraDevice> devices=group.getDevices();
		LinearLayout layout=(LinearLayout)convertView.findViewById(R.id.deviceListLayout);
		ImageView addImg = ((ImageView)convertView.findViewById(R.id.addImg));
		addImg.setBackgroundResource(R.drawable.g_bg_icon_0301);
		addImg.setTag("canadd");
		convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
		layout.setVisibility(View.VISIBLE);
		int i=0;
		layout.removeAllViews();
		int count=0;
		if(devices!=null){
			count=devices.size();
		}
		for(i=0;i<count;i++){
			View devicelistLayout=mInflater.inflate(R.layout.device_in_group_item, null);
			TextView nameText=(TextView)devicelistLayout.findViewById(R.id.deviceName);
			TextView ipText=(TextView)devicelistLayout.findViewById(R.id.deviceIp);
			ImageView edit=(ImageView)devicelistLayout.findViewById(R.id.editView);
			ImageView delete=(ImageView)devicelistLayout.findViewById(R.id.deleteView);
			
			// Entries are read without a null check, so the group's device list must not hold
			// nulls.
			CameraDevice device=devices.get(i);
			nameText.setText(""+device.getName());
			ipText.setText(""+device.getIp());
			
			// Each sub-row's buttons capture its index i, which is why the whole area is rebuilt
			// whenever the list shifts.
			edit.setOnClickListener(new ClickListener(position, i, convertView));
			delete.setOnClickListener(new ClickListener(position, i, convertView));
			layout.addView(devicelistLayout);
		}
		// An empty group hides the divider that was just shown, leaving only the header.
		if(count==0){
			convertView.findViewById(R.id.line).setVisibility(View.GONE);
		}
		
	}
	/**
	 * groupid and childid are positions in groupList and in that group's device list, not database
	 * ids.
	 */
	class ClickListener implements android.view.View.OnClickListener{
		int groupid;
		int childid;
		View convertView;
		public ClickListener(int groupid,int childid,View convertView){
			this.groupid=groupid;
			this.childid=childid;
			this.convertView=convertView;
		}
		/**
		 * Returns null for a null or empty list, which the add action treats as nothing to add;
		 * names stay in list order so a dialog index maps back to the same device.
		 */
		private String[] getDeviceNames(ArrayList<CameraDevice> devices){
			if(devices==null||devices.size()==0)return null;
			int size=devices.size();
			String[] names=new String[size];
			for(int i=0;i<size;i++){
				CameraDevice device=devices.get(i);
				if(device!=null){
					names[i]=device.getName()+"";
				}
			}
			return names;
		}
		@Override
		public void onClick(View v) {
			int viewid=v.getId();
			switch(viewid){
			case R.id.editView:{
				Intent intent=new Intent(context,DeviceEditActivity.class);
				// The device is looked up through the captured positions, so these must still
				// match the lists when the tap arrives.
				intent.putExtra("device", groupList.get(groupid).getDevices().get(childid));
				context.startActivity(intent);
			}
			break;
			case R.id.deleteView:{
				CameraGroup group=groupList.get(groupid);
				ArrayList<CameraDevice> devices=group.getDevices();
				// The in-memory removal comes first and initChild then rebuilds the sub-rows, so
				// later devices get their new, lower indices before the database row is deleted.
				CameraDevice device=devices.remove(childid);
				initChild(groupid, convertView);
				DeviceDao dao=new DeviceDao(GroupAdapter.this.context,null);
				dao.deleteDevice(device);
			}
			break;
			case R.id.addImg:{
				ImageView addImg = ((ImageView)convertView.findViewById(R.id.addImg));
				String addTag=(String)addImg.getTag();
				// The tag is "canadd" only after initChild has opened this row; a null or "notadd"
				// tag falls through to expanding the row.
				if(addTag!=null&&"canadd".equals(addTag)){
					final DeviceDao dao=new DeviceDao(GroupAdapter.this.context,null);
					CameraGroup group=groupList.get(groupid);
					group.getDevices();
					// Offers every stored device, including ones already in this group.
					final ArrayList<CameraDevice> deviceList = dao.queryAllDevices();
					String[] items=getDeviceNames(deviceList);
					if(items==null){
						LayoutInit.toast(context, R.string.no_device_to_add);
						break;
					}
					AlertDialog.Builder adb = new AlertDialog.Builder(context);
					adb.setTitle(R.string.add_device);
					adb.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes the names array, which matches deviceList entry for
							// entry.
							CameraDevice device = deviceList.get(which);
							if(device!=null){
								// The device is taken out of its old group object before being
								// added to this one.
								CameraGroup oldGroup = device.getGroup();
								if(oldGroup!=null){
									oldGroup.remove(device);
								}
								CameraGroup group = groupList.get(groupid);
								if(group!=null){
									ArrayList<CameraDevice> devices = group.getDevices();
									if(devices==null){
										devices = new ArrayList<CameraDevice>();
										group.setDevices(devices);
									}
									devices.add(device);
									device.setGroup(group);
									ContentValues values = new ContentValues();
									// Only the group_id column is written, moving the device to
									// this group in storage.
									values.put("group_id", group.getId());
									dao.update(device, values);
									// This cast is why the adapter must be built with a
									// GroupMangerActivity as its context.
									GroupMangerActivity activity = (GroupMangerActivity)GroupAdapter.this.context;
									activity.reStart();
									dialog.dismiss();
								}
							}
						}
					});
					adb.show();
				}else{
					
					// Running the header's listener opens this row, which sets the tag to "canadd"
					// so the next tap on the icon can add.
					convertView.findViewById(R.id.headLayout).performClick();
				}
				
			}break;
			default:break;
			}
		}
		
	}
}
