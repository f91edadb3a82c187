/*
 * A worker thread that takes tasks from its pool and runs them one after another on itself. It
 * ends when the pool returns no task or after stopHandler is called. setPool and
 * setAfterHandlerStopped must be called before start(), since run() uses both. On exit it reports
 * STOPPED and passes itself to the callback so the pool can drop it.
 */
package com.renlator.videodetector.back.action;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;

/**
 * 得到任务进行处理,若没有任务了，HandlerThread将结束，否则将不断的获取任务，处理任务，停止任务将导致任务退出
 */
public class HandlerThread extends Thread {
	/**运行状态中*/
	public static final int HANDLERTHREAD_STATUS_RUNNING = 1;
	/**正在停止,下一次循环结束*/
	public static final int HANDLERTHREAD_STATUS_STOPPING = 2;
	/**停止*/
	public static final int HANDLERTHREAD_STATUS_STOPPED = 3;
	/** 结束标识 */
	private boolean stop = false;
	/** 目前执行的任务 */
	private ITask currentTask = null;
	/** 线程池 */
	private ThreadPool mPool;
	/** 状态 */
	private int mStatus;
	/**
	 * Called as the last step of run(), after the status is set to STOPPED.
	 */
	private ThreadPoolImpl.IAfterHandlerStopped mAfterHandlerStopped;

	/**
	 * 设置线程池
	 */
	public void setPool(ThreadPool pool) {
		mPool = pool;
	}

	/**
	 * 得到当前的状态<br>
	 * 1.{@link #HANDLERTHREAD_STATUS_RUNNING}  2.{@link #HANDLERTHREAD_STATUS_STOPPING}
	 * 正在停止，有可能在稍后的时间转变成{@link #HANDLERTHREAD_STATUS_STOPPED} 3.{@link #HANDLERTHREAD_STATUS_STOPPED}
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * 停止HandlerThread
	 */
	public void stopHandler() {
		// The flag is checked only between tasks, so the task in progress is ended through its own
		// stopTask().
		this.stop = true;
		// Read once: run() may set currentTask to null at any time.
		ITask task = currentTask;
		if (task != null) {
			// STOPPING is set only when a task is running; otherwise the status stays unchanged
			// until run() exits.
			mStatus = HANDLERTHREAD_STATUS_STOPPING;
			synchronized (task) {
				task.stopTask();
			}
		}
	}

	/**
	 * 一个HandlerThread的一生结束后调用
	 */
	public void setAfterHandlerStopped(ThreadPoolImpl.IAfterHandlerStopped afterHandlerStopped) {
		mAfterHandlerStopped = afterHandlerStopped;
	}

	@Override
	public void run() {
		while (!stop) {
			currentTask = mPool.removeTask();
			// A null task means the queue was empty, which ends the loop just as a stop would.
			if (currentTask == null) {
				this.stop = true;
			} else {
				currentTask.start();
			}
		}
		mStatus = HANDLERTHREAD_STATUS_STOPPED;
		mAfterHandlerStopped.afterHandlerStopped(this);
	}

}
