/*
 * Declares a broadcast receiver whose onReceive does nothing. detectMediaFile queues on the shared
 * thread pool a MethodTask whose start and afterTask just call the base versions.
 */
package com.renlator.videodetector.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;

public  class BootBroadcast extends BroadcastReceiver {
	
	public void onReceive (Context context , Intent intent) {
	}

	private void detectMediaFile() {
		MethodTask task = new MethodTask(){
			public void start(){
				super.start();
			}
			
			public void afterTask(){
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
}
