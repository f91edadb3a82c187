package com.renlator.videodetector.adapter;

import android.view.View;

import com.renlator.videodetector.action.AdapterNotify;

import java.util.ArrayList;

/**
 * The list adapters call this from their row buttons and pass themselves as notify.
 */
public interface ItemClickListener {
	//v：当前点击的view，list：当前适配器上的数据对象，position：list上被点击的位置，notify：适配器，提供刷新功能
	public <T> void itemClickListener(View v,ArrayList<T> list,int position,AdapterNotify notify);
}
