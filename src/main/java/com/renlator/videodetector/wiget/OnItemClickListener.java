package com.renlator.videodetector.wiget;

import android.view.View;

/**
 * listViewParent is the container, item is the child that was clicked, and position is the
 * container's position.
 */
public interface OnItemClickListener {
	/**
	 * 
	 * @param item 被点击得view
	 * @param position 点击得位置
	 */
	void onItemClick(View listViewParent,View item,int position);
}
