/*
 * Holds one camera's connection settings in public fields. A static slot can hold a single
 * instance for shared access. fromDevice builds a new instance from a CameraDevice.
 */
package aip.camera.util;

import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;

public class AipcInfo {
    //**************************IpCam 变量**************************//
    public String a_ipcIpStr;
    public String a_ipcNetPort;
    public String a_ipcNetPort2;
    public String a_ipcPassword;
    public String a_ipcUsername;
    public String a_ipcLanguage;
    public int a_ipcStream;
    
    public boolean a_ipcAudioWorking;
    public boolean a_ipcWorking;
    /**
     * One static slot, read and written through setInfo and getInfo; it is not set by fromDevice.
     */
    private static AipcInfo info = null;
    
    
    public static void setInfo(AipcInfo info) {
		AipcInfo.info = info;
	}
    
    public static AipcInfo getInfo() {
		return info;
	}
    
    public static AipcInfo fromDevice(CameraDevice device){
    	// A null device gives null. Otherwise audio is flagged on, the port is turned into a
    	// string, the language is fixed, and a_ipcNetPort2 is left unset.
    	if(device!=null){
    		AipcInfo mInfo = new AipcInfo();
    		mInfo.a_ipcAudioWorking = true;
    		mInfo.a_ipcIpStr = device.getIp();
    		mInfo.a_ipcNetPort = device.getPort() + "";
    		mInfo.a_ipcPassword = device.getPwd();
    		mInfo.a_ipcUsername = device.getUserId();
    		mInfo.a_ipcLanguage = "Chinese";
    		DetectorParams param = device.getSetting();
    		// A device with no settings gets default parameters with connectMethod 1, written back
    		// to the device, which changes the caller's object.
    		if(param == null){
    			param = new DetectorParams();
    			param.connectMethod = 1;
    			device.setSetting(param);
    		}
    		
    		mInfo.a_ipcStream = param.connectMethod;
    		return mInfo;
    	}else{
    		return null;
    	}
    }
}
