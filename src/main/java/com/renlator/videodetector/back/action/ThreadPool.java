package com.renlator.videodetector.back.action;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.pool.IAddTask;

/**
 * 线程池
 */
public interface ThreadPool extends IAddTask {
	/**
	 * 删除队列的所有任务
	 */
	public void clearTasks();

	/**
	 * 新建任务插入到线程池中，线程池自发的按照个数启动线程执行。
	 */
	public void excuteInThread(ITask command);

	/**
	 * 从队对中拿出一个任务
	 * 
	 * @return
	 */
	public ITask removeTask();

	/**
	 * 得到当前的线程个数
	 * @return
	 */
	public int getHandlerCount();
}
