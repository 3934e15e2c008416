package com.cyvevo.opds.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

/**
 * Runs Tasks one after another on its own thread. post() returns at once; execute() and
 * executeAndGet() wait for the task and rethrow its exception. Tasks are pooled.
 */
public class TaskHandler {
	private final HandlerThread mThread;
	private final Handler mHandler;
	private final LinkedList<Task> mPool = new LinkedList<Task>();
	private final HashSet<Task> mQueued = new HashSet<Task>();

	public TaskHandler() {
		mThread = new HandlerThread("TaskHandler");
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Task task = (Task) msg.obj;
				synchronized (mQueued) {
					mQueued.remove(task);
				}
				run(task);
			}
		};
	}

	public Task obtainTask(int what) {
		Task task;
		synchronized (mPool) {
			task = mPool.poll();
		}
		if (task == null)
			task = new Task();
		task.what = what;
		task.taskHandler = this;
		return task;
	}

	public void post(Task task) {
		synchronized (mQueued) {
			mQueued.add(task);
		}
		// after quite() nothing runs any more: a waiting caller is let go
		if (!mHandler.sendMessage(mHandler.obtainMessage(task.what, task)))
			task.cancel();
	}

	public void execute(Task task) throws Exception {
		await(task);
		Exception e = task.exception;
		recycle(task);
		if (e != null)
			throw e;
	}

	public Object executeAndGet(Task task) throws Exception {
		await(task);
		Exception e = task.exception;
		Object result = task.result;
		recycle(task);
		if (e != null)
			throw e;
		return result;
	}

	/**
	 * Drops the queued tasks; a caller waiting for one of them returns at once.
	 */
	public void cancelAll() {
		mHandler.removeCallbacksAndMessages(null);
		synchronized (mQueued) {
			for (Task task : mQueued)
				task.cancel();
			mQueued.clear();
		}
	}

	public void quite() {
		mThread.quit();
	}

	private void await(Task task) throws InterruptedException {
		if (Looper.myLooper() == mThread.getLooper()) {
			task.executeInThread();
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		task.latch = latch;
		post(task);
		latch.await();
	}

	private void run(Task task) {
		task.executeInThread();
		if (task.latch != null)
			task.latch.countDown();
		else
			recycle(task);
	}

	private void recycle(Task task) {
		task.recycle();
		synchronized (mPool) {
			mPool.add(task);
		}
	}
}
