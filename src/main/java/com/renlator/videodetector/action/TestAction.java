/*
 * Builds fixed sample camera data, ten groups of two devices each, and offers bounds-checked
 * lookups of a group, its device list or a single device by position.
 */
package com.renlator.videodetector.action;

import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;

import java.util.ArrayList;

public class TestAction {

	public static ArrayList<CameraGroup> getCameraGroupList() {
		ArrayList<CameraGroup> groupList = new ArrayList<CameraGroup>();
		for (int i = 0; i < 10; i++) {
			CameraGroup group = new CameraGroup();
			ArrayList<CameraDevice> deviceList = new ArrayList<CameraDevice>();
			for (int j = 0; j < 2; j++) {
				CameraDevice camera = new CameraDevice();
				camera.setCamera(1);
				camera.setGroup(null);
				camera.setId(j);
				camera.setIp(("127.0.0." + (i * 10 + j + 1)));
				camera.setPort(80);
				camera.setName(("device" + (i * 10 + j + 1)));
				deviceList.add(camera);
			}
			group.setDevices(deviceList);
			group.setName("group" + (i + 1));
			groupList.add(group);
		}
		return groupList;
	}

	/**
	 * Generates a new set of groups on each call and flattens them into 20 devices in group order.
	 */
	public static ArrayList<CameraDevice> getDeviceList() {
		ArrayList<CameraDevice> deviceList = new ArrayList<CameraDevice>();
		ArrayList<CameraGroup> grouplist = getCameraGroupList();
		int size = grouplist.size();
		for (int i = 0; i < size; i++) {
			CameraGroup group = grouplist.get(i);
			deviceList.addAll(group.getDevices());
		}
		return deviceList;
	}

	/**
	 * Returns null for a null list or for a position outside 0 to size-1. getDevice reuses it for
	 * the child index as well.
	 */
	public static <T> T getGroup(ArrayList<T> groupList, int groupPosition) {
		T item = null;
		if (groupList != null && groupPosition < groupList.size()
				&& groupPosition >= 0) {
			item = groupList.get(groupPosition);
		}
		return item;
	}

	public static ArrayList<CameraDevice> getDeviceList(
			ArrayList<CameraGroup> groupList, int groupPosition) {
		ArrayList<CameraDevice> deviceList = null;
		CameraGroup group = getGroup(groupList, groupPosition);
		if (group != null) {
			deviceList = group.getDevices();
		}
		return deviceList;
	}

	public static CameraDevice getDevice(ArrayList<CameraGroup> groupList,
			int groupPosition, int childPosition) {
		CameraDevice device = null;
		CameraGroup group = getGroup(groupList, groupPosition);
		if (group != null) {
			ArrayList<CameraDevice> deviceList = group.getDevices();
			device = getGroup(deviceList, childPosition);
		}
		return device;
	}
}
