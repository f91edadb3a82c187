/*
 * A task whose start() runs afterTask() unless stopTask() was called first. afterTask does nothing
 * here, so the work comes from overriding it. The stored listener is not called by this code.
 */
package com.renlator.videodetector.back.info;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.pool.IAddTask;

/**
 * 具体任务
 */
public class MethodTask implements ITask {
	/**是否停止动作*/
	private boolean stop = false;
	/**回调接口*/
	private OnTaskFinishedListener mOnTaskFinishedListener;

	public MethodTask() {

	}

	@Override
	public void stopTask() {
		stop = true;
	}

	@Override
	public void start() {
		if(!stop){
			afterTask();
		}
	}

	public void afterTask() {

	}

	@Override
	public void setOnTaskFinishedListener(OnTaskFinishedListener l) {
		this.mOnTaskFinishedListener = l;
	}

	@Override
	public void addToPool(IAddTask pool) {
		pool.addTask(this);
	}

}
