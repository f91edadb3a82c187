package com.renlator.videodetector.back.pool;

import com.renlator.videodetector.back.ITask;

/**
 * 可以增加任务的
 */
public interface IAddTask {
	/**
	 * 添加一个任务
	 * @param task
	 */
	public void addTask(ITask task);
}
