/*
 * List helpers for converting a list to an array and taking its leading items.
 */
package com.renlator.videodetector.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {

	/**
	 * 列表转换成数组
	 * @param list 
	 * @param a
	 * @return 1. list 或者a 为空,返回null<br> 
	 * 		2. 返回一个包含全部元素的数组,这个数组的运行时类型是指定数组的运行时类型
	 */
	public <T> T[] list2Array(List<T> list,T[] a){
		if(list == null || a == null ){
			return null;
		}
		return list.toArray(a);
	}
	
	/**
	 * 获取前top个item 了列表
	 * @param list 
	 * @param top
	 * @return
	 */
	public static <T> ArrayList<T> getTop(ArrayList<T> list,int top){
		// Null for a null or empty list or for top below 1. A list no longer than top is returned
		// itself; otherwise a new list holds its first top items.
		if(list == null || top < 1){
			return null;
		}
		ArrayList<T> temp = null;
		int size = list.size();
		if(size > 0){
			if(size <= top){
				return list;
			}else{
				temp = new ArrayList<T>();
				for(int i=0;i<top;i++){
					temp.add(list.get(i));
				}
			}
		}
		return temp;
	}
	
	
}
