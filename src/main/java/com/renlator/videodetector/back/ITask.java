package com.renlator.videodetector.back;

import com.renlator.videodetector.back.pool.IAddTask;

/**
 * 任务
 */
public interface ITask {
	/**
	 * 开始
	 */
	public void start();
	/**
	 * 设置监听器
	 */
	public void setOnTaskFinishedListener(OnTaskFinishedListener l);
	/**
	 * 结束
	 */
	public void stopTask();
	/**
	 * 添加到线程池
	 * @param pool
	 */
	public void addToPool(IAddTask pool);
	/**
	 * 任务完成后调用
	 */
	public static interface OnTaskFinishedListener{
		/**
		 * 
		 * @param result 结果
		 */
		public void onTaskFinished(Object result);
	}
}
