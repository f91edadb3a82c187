/*
 * Sends control and settings requests to one camera as SocketTCPClient tasks. The move and zoom
 * methods build a /control/control? request with a single key=value body and pass it to handler().
 * handler() runs the task on the shared thread pool and reports the result to an Android Handler.
 * updateSetting compares the device's current frame rate and bitrate with entries from resource
 * arrays. It sends /config/saveenv? only when one of them needs changing, and sets no listener to
 * report the outcome.
 */
package com.renlator.videodetector.action;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renlator.videodetector.R;
import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.action.ThreadPool;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.ResponseMsg;
import com.renlator.videodetector.back.info.TcpRequestMsg;
import com.renlator.videodetector.back.tcp.SocketTCPClient;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;

public class CameraControl {
	public static final int HMOVE_SPEED = 1;
	public static final int DEFAULT_HMOVE_DISTANCE = 32;

	private CameraDevice mDevice;

	public CameraControl(CameraDevice device) {
		mDevice = device;
	}

	/**
	 * Posts a new Message carrying what when the response's ret is 200 and -1 for any other code,
	 * so a caller's own what should not be -1.
	 */
	public void handler(TcpRequestMsg requestMsg, final Handler handler, final int what) {
		final ThreadPool threadPool = ThreadPoolImpl.getThreadPoolInstance();
		SocketTCPClient task = new SocketTCPClient();
		task.setRequestMsg(requestMsg);
		task.setOnTaskFinishedListener(new ITask.OnTaskFinishedListener() {
			@Override
			public void onTaskFinished(Object result) {
				ResponseMsg responseMsg = (ResponseMsg) result;
				Message msg = new Message();
				if (responseMsg.ret == 200) {
					msg.what = what;
				} else {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		});
		task.addToPool(threadPool);
	}
	
	/**
	 * Positive when value, parsed as an int, exceeds current; a non-numeric string throws
	 * NumberFormatException.
	 */
	private int compareInt(String value, int current){
		return new Integer(value) - current;
	}
	
	public void updateSetting(Context context, int maliu, boolean multi) {
		// Any exception, such as a null setting, a level past the end of the resource arrays or a
		// non-numeric entry in them, ends the call silently with nothing sent.
		try{
			DetectorParams param = mDevice.getSetting();
			String[] fps = context.getResources().getStringArray(R.array.pic_fs);
			String[] ks = context.getResources().getStringArray(R.array.pic_ks);
			StringBuilder sb = new StringBuilder();
			boolean fbsNeed = true;
			boolean kbsNeed = true;
			// When multi is true, level 2 is used whatever the stored level is.
			int level = param.level;
			if(multi){
				level = 2;
			}
			// Level 0 sends a value only to raise it: if fps[0] were "15" against an fPS of 10, 15
			// - 10 = 5 > 0 and the frame rate is sent.
			if(level == 0){
				if(compareInt(fps[param.level], param.fPS) > 0){
					fbsNeed = true;
				}else{
					fbsNeed = false;
				}
				if(compareInt(ks[param.level], param.kbites) > 0){
					kbsNeed = true;
				}else{
					kbsNeed = false;
				}
			}else if(level == 2){
				// Level 2 sends a value to lower it or when the current one is 0: with fps[2] at
				// "10" and fPS at 25, 10 - 25 < 0 sends 10. Any other level keeps both flags true
				// and sends both values.
				if(param.fPS == 0 || compareInt(fps[level], param.fPS) < 0){
					fbsNeed = true;
				}else{
					fbsNeed = false;
				}
				if(param.kbites == 0 || compareInt(ks[level], param.kbites) < 0){
					kbsNeed = true;
				}else{
					kbsNeed = false;
				}
			}
			if(kbsNeed == false && fbsNeed == false)
				return;
			TcpRequestMsg msg = new TcpRequestMsg();
			msg.url = mDevice.getHttpUrl() + "/config/saveenv?";
			msg.device = mDevice;
			msg.method = 1;
			// maliu picks the key suffix: 2 gives 0_1, 3 gives 0_2, and any other value returns
			// with nothing sent. Both values together read "vfps0_1=A&vbitrate0_1=B\r\n", with the
			// CRLF only after a bitrate.
			if(maliu == 2){
				if(fbsNeed){
					sb.append("vfps0_1=").append(fps[level]);
					if(kbsNeed){
						sb.append("&vbitrate0_1=").append(ks[level]).append("\r\n");
					}
				}else{
					if(kbsNeed){
						sb.append("vbitrate0_1=").append(ks[level]).append("\r\n");
					}
				}
			}else if(maliu == 3){
				if(fbsNeed){
					sb.append("vfps0_2=").append(fps[level]);
					if(kbsNeed){
						sb.append("&vbitrate0_2=").append(ks[level]).append("\r\n");
					}
				}else{
					if(kbsNeed){
						sb.append("vbitrate0_2=").append(ks[level]).append("\r\n");
					}
				}
			}else{
				return;
			}
			msg.msg = sb.toString();
			SocketTCPClient task = new SocketTCPClient();
			task.setRequestMsg(msg);
			// No finish listener is set on this task, so the caller learns nothing of the outcome.
			task.start();
		}catch(Exception e){
			
		}
	}

	public void moveHorizontally(int distance, Handler handler, int what) {
		TcpRequestMsg msg = new TcpRequestMsg();
		msg.url = mDevice.getHttpUrl() + "/control/control?";
		msg.device = mDevice;
		msg.method = 1;
		// The distance goes into the body unchanged, sign included, so -32 gives "hmove0=-32"; the
		// result arrives through handler().
		msg.msg = "hmove0=" + distance;
		handler(msg, handler, what);
	}

	public void moveVertically(int distance, Handler handler, int what) {
		TcpRequestMsg msg = new TcpRequestMsg();
		msg.url = mDevice.getHttpUrl() + "/control/control?";
		msg.device = mDevice;
		msg.method = 1;
		msg.msg = "vmove0=" + distance;
		handler(msg, handler, what);
	}

	public void zoom(int offset, Handler handler, int what) {
		TcpRequestMsg msg = new TcpRequestMsg();
		msg.url = mDevice.getHttpUrl() + "/control/control?";
		msg.device = mDevice;
		msg.method = 1;
		msg.msg = "zoom0=" + offset;
		handler(msg, handler, what);
	}
}
