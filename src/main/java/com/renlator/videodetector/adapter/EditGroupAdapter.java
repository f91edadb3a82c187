/*
 * Lists camera groups by name, each row with delete and edit icons in a button bar that is shown
 * only for the group whose show flag is set. showBtn picks that one group and redraws the list.
 * Both icons report to the same caller-registered callback, which gets the tapped view, the list,
 * the position and this adapter, and so must tell the two icons apart by the view it receives.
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
import com.renlator.videodetector.info.CameraGroup;

import java.util.ArrayList;

public class EditGroupAdapter extends BaseAdapter implements AdapterNotify{
	private ArrayList<CameraGroup> mGroupList;
	private LayoutInflater mInflater;
	private ItemClickListener addItem;
	private int position;
	public EditGroupAdapter(Context context){
		mInflater=LayoutInflater.from(context);
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	public void setGroupList(ArrayList<CameraGroup> groupList) {
		this.mGroupList = groupList;
	}
	@Override
	public int getCount() {
		// A missing list counts as 0 rows, so getView, which indexes it directly, is not called.
		return mGroupList!=null?mGroupList.size():0;
	}
	public void setAddItem(ItemClickListener addItem) {
		this.addItem = addItem;
	}
	/**
	 * Needs a set list and a position in range; clears every flag first so exactly one group is
	 * marked, e.g. showBtn(2) on four groups leaves flags false, false, true, false.
	 */
	public void showBtn(int position){
		int size=getCount();
		for(int i=0;i<size;i++){
			mGroupList.get(i).show=false;
		}
		mGroupList.get(position).show=true;
		notifyDataSetChanged();
	}
	@Override
	public Object getItem(int position) {
		return mGroupList!=null?mGroupList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		if(mGroupList!=null){
			CameraGroup group=mGroupList.get(position);
			if(group!=null){
				return group.getId();
			}
		}
		// Returns 0 for a missing list or a null group.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.edit_group_list_item, null);
		}
		TextView nameText=(TextView) convertView.findViewById(R.id.nameText);
		ImageView deleteImg=(ImageView)convertView.findViewById(R.id.deleteImg);
		// Both icons get the same callback, so it must read the tapped view to know whether to
		// delete or edit.
		deleteImg.setOnClickListener(new MClickListener(mGroupList, position, addItem));
		ImageView editImg=(ImageView)convertView.findViewById(R.id.editImg);
		editImg.setOnClickListener(new MClickListener(mGroupList, position, addItem));
		CameraGroup group=mGroupList.get(position);
		if(group!=null){
			nameText.setText(group.getName()+"");
			View view=convertView.findViewById(R.id.btnsLayout);
			// GONE, not INVISIBLE, so a hidden button bar takes no space in the row.
			if(group.show){
				view.setVisibility(View.VISIBLE);
			}else{
				view.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	private class MClickListener implements View.OnClickListener {
		/**
		 * Untyped so it can carry the group list through the callback's list parameter.
		 */
		private ArrayList mDeviceList;
		private ItemClickListener onItemClickListener;
		private int position;
		public MClickListener(ArrayList deviceList,int position,ItemClickListener itemClick){
			this.mDeviceList=deviceList;
			this.onItemClickListener=itemClick;
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			// The callback is called without a null check, so setAddItem must be called before a
			// tap.
			onItemClickListener.itemClickListener(v, mDeviceList, position, EditGroupAdapter.this);
		}
		
	}
}
