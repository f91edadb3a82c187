/*
 * Keeps one process-wide list of camera entries built from CameraDevice objects, plus the index of
 * the selected entry, in static fields shared by all callers. fromDeviceList rebuilds the list in
 * place by converting each device with fromDevice. fromDevice copies the connection details and
 * reads the audio and stream settings from the device's DetectorParams, attaching defaults when
 * the device has none. Lookups then read by index, and release empties the list and clears the
 * selection.
 */
package aip.camera.setting;

import android.util.Log;

import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;

import java.util.ArrayList;

public class AipcConfig {
	
	private static final String TAG = "AipcConfig";
	
	/**
	 * -1 means no camera is selected, and getCurCam then returns null.
	 */
	public static int CurCamId = -1;
	public static ArrayList<Info> CamList = null;
	
	public static class Info {
		public CameraDevice device;
		public boolean a_ipcWorking;
		public String a_ipcIpStr;
		public String a_ipcNetPort;
		public int a_ipcStream;
		public String a_ipcUsername;
		public String a_ipcPassword;
		public String a_ipcNetPort2;
		public String a_ipcLanguage;
		public String vise0_2 = "";
		public boolean a_ipcAudioWorking = false;

		public Info () {
		}

		public void changeAudioState () {
			a_ipcAudioWorking = !a_ipcAudioWorking;
		}

		public String getIpInfo() {
			// With no attached device, the stored address and port are wrapped in underscores, as
			// "_host_port_".
			return ((device != null)?device.getIpInfo():("_" + a_ipcIpStr + "_" + a_ipcNetPort + "_"));
		}

		public void printInfo() {
			Log.d(TAG, "ip string = " + a_ipcIpStr);
			Log.d(TAG, "net port = " + a_ipcNetPort);
			Log.d(TAG, "stream = " + a_ipcStream);
			Log.d(TAG, "username = " + a_ipcUsername);
			Log.d(TAG, "password = ***");
			Log.d(TAG, "Language = " + a_ipcLanguage);
		}
	}

	public static void fromDeviceList (ArrayList<CameraDevice> camlist) {
		if (CamList == null) {
			CamList = new ArrayList<Info>();
		} else {
			// The same list object is cleared and reused, so references held elsewhere see the
			// rebuilt contents; a null or empty input leaves it empty.
			CamList.clear();
		}

		if ((camlist == null) || (camlist.size() <= 0)) return;

		int cnt = camlist.size();

		for (int i = 0; i < cnt; ++i) {
			CamList.add(fromDevice(camlist.get(i)));
		}
	}

	public static Info fromDevice (CameraDevice camDev) {
		Info inst = null;
        
		if (camDev != null) {
			inst = new Info();
			inst.device = camDev;

			inst.a_ipcIpStr = camDev.getIp();
			inst.a_ipcNetPort = camDev.getPort() + "";
			inst.a_ipcPassword = camDev.getPwd();
			inst.a_ipcUsername = camDev.getUserId();
			inst.a_ipcLanguage = "Chinese";
			inst.vise0_2 = camDev.vise0_2;

			DetectorParams params = camDev.getSetting();
			// A device without settings gets a new DetectorParams with connectMethod 1 and audio
			// off. It is stored back on the device, so later reads see the same object.
			if (params == null) {
				params = new DetectorParams();
				params.connectMethod = 1;
				camDev.setSetting(params);
				params.setAudioEnable(false);
			}

			inst.a_ipcAudioWorking = params.isAudioEnable();
			inst.a_ipcStream = params.connectMethod;
		}
		
		return inst;
	}
	
	
	public static Info getCurCam() {
		// Expects CamList to exist and hold more than CurCamId entries whenever CurCamId is
		// non-negative.
		return ((CurCamId >= 0)?(CamList.get(CurCamId)):(null));
	}
	
	public static int getCamCount() {
		return ((CamList == null)?(0):(CamList.size()));
	}
	
	public static Info getCamInfo(int num) {
		Info inst = null;
		
		// Only the upper bound is checked, so callers must pass a non-negative index after CamList
		// has been created.
		if (num < CamList.size()) {
			inst = CamList.get(num);
		}
		
		return inst;
	}

	public Info getFromList(int id) {
		return CamList.get(id);
	}

	public void printCurCamInfo() {
		CamList.get(CurCamId).printInfo();
	}

	/**
	 * Expects fromDeviceList to have run first, because CamList is cleared without a null check.
	 */
	public static void release () {
		CamList.clear();
		CurCamId = -1;
	}
}
