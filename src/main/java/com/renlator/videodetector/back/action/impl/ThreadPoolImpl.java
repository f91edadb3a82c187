/*
 * A process-wide task queue served by at most maxCount HandlerThread workers. Adding a task queues
 * it and starts a worker while the count is below the cap. Each worker drains the queue through
 * removeTask and exits once the queue is empty. Its exit callback then drops it from the list and
 * starts a replacement if tasks remain. The queue and the thread list each use their own lock, and
 * the callback also takes the pool monitor that excuteInThread holds.
 */
package com.renlator.videodetector.back.action.impl;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.action.HandlerThread;
import com.renlator.videodetector.back.action.ThreadPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 线程池
 */
public class ThreadPoolImpl implements ThreadPool {
	/**
	 * Cap used by the no-argument getThreadPoolInstance.
	 */
	private static final int DEFAULT_MAX_HANDLER_COUNT = 8;
	/** 最大线程个数 */
	private int maxCount;
	/** 线程集合 */
	private ArrayList<HandlerThread> threads;
	/** 线程个数 */
	private int size;
	/** 任务队列 */
	private Queue<ITask> mTaskQueue = null;
	/**
	 * Single shared pool; whichever getThreadPoolInstance call runs first sets its starting cap.
	 */
	private static ThreadPoolImpl instance;
	/**
	 * 线程结束后，{@link IAfterHandlerStopped#afterHandlerStopped(HandlerThread)}被调用
	 */
	public interface IAfterHandlerStopped {
		void afterHandlerStopped(HandlerThread handler);
	}

	/** 该线程结束后回调,清理该线程的引用 */
	private IAfterHandlerStopped afterHandlerStopped = new IAfterHandlerStopped() {
		@Override
		public void afterHandlerStopped(HandlerThread handler) {
			synchronized (threads) {
				removeHandlerThread(handler);
			}
			// A task queued at the cap after this thread found the queue empty would wait for no
			// thread: it gets a new one.
			synchronized (ThreadPoolImpl.this) {
				synchronized (mTaskQueue) {
					if (!mTaskQueue.isEmpty() && size < maxCount) {
						addNewHandlerThread();
					}
				}
			}
		}
	};

	private ThreadPoolImpl(int maxCount) {
		mTaskQueue = new LinkedList<ITask>();
		threads = new ArrayList<HandlerThread>();
		this.maxCount = maxCount;
		size = 0;
	}

	/**
	 * 得到默认个数个数的线程池
	 */
	public static ThreadPool getThreadPoolInstance() {
		if (instance == null) {
			instance = new ThreadPoolImpl(DEFAULT_MAX_HANDLER_COUNT);
		}
		return instance;
	}

	/**
	 * 得到maxCount个数的线程池
	 */
	public static ThreadPool getThreadPoolInstance(int maxCount) {
		if (instance == null) {
			instance = new ThreadPoolImpl(maxCount);
		} else {
			// On an existing pool only the cap changes; running workers are kept, and the new cap
			// applies to later additions.
			instance.maxCount = maxCount;
		}
		return instance;
	}

	/**
	 * 删除队列的所有任务
	 */
	@Override
	public void clearTasks() {
		synchronized(mTaskQueue){
			mTaskQueue.clear();
		}
		synchronized (threads) {
			// Each worker stops after its current task ends. With the queue already cleared, every
			// worker exits and removes itself through the callback.
			size = threads.size();
			for (int i = 0; i < size; i++) {
				threads.get(i).stopHandler();
			}
		}
	}

	/**
	 * 添加任务到队列，线程个数未达到上限时新建线程
	 */
	@Override
	public synchronized void excuteInThread(ITask task) {
		synchronized(mTaskQueue){
			mTaskQueue.add(task);
		}
		// Example: with a cap of 8 and 3 workers, a fourth worker starts. At 8 workers the task
		// waits in the queue for a running one to take it.
		if (size < maxCount) {
			addNewHandlerThread();
		}
	}

	/**
	 * 新建一个线程，压入到线程列表中并启动
	 */
	private void addNewHandlerThread() {
		HandlerThread ht = new HandlerThread();
		synchronized (threads) {
			ht.setPool(this);
			ht.setAfterHandlerStopped(afterHandlerStopped);
			threads.add(ht);
			// size mirrors the list length and is refreshed after every add or remove.
			size = threads.size();
		}
		ht.start();
	}

	/**
	 * 从线程列表中删除一个过时的线程
	 * 
	 * @param handler
	 */
	private void removeHandlerThread(HandlerThread handler) {
		threads.remove(handler);
		size = threads.size();
	}

	/**
	 * 得到当前线程队列的线程数目
	 */
	@Override
	public int getHandlerCount() {
		synchronized (threads) {
			size = threads.size();
		}
		return size;
	}

	/**
	 * 从任务队列中拿出一个任务。若HandlerThread需要的任务为空则该HandlerThread退出
	 * 
	 * @return <i>null</i>若没有任务了，将返回null
	 */
	@Override
	public ITask removeTask() {
		synchronized(mTaskQueue){
			ITask task = null;
			try{
				// Queue.remove() throws on an empty queue; the throw becomes the null return that
				// ends a worker.
				task = mTaskQueue.remove();
			}catch(Exception e){
				
			}
			return task;
		}
	}

	@Override
	public void addTask(ITask task) {
		excuteInThread(task);
	}

}
