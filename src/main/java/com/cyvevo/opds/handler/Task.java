/*
 * Holds one unit of work: executeInThread runs its action unless canceled, keeps the result or
 * thrown exception, then always calls any callback. post, execute and executeAndGet hand the task
 * to its taskHandler. cancel sets the flag and counts down latch if set, and recycle clears every
 * field for reuse.
 */
package com.cyvevo.opds.handler;

import java.util.concurrent.CountDownLatch;

public class Task {
	int what;
	volatile Exception exception;
	volatile Object result;
	Callback callback;
	TaskHandler taskHandler;
	CountDownLatch latch;
	public Action<?> action;
	boolean canceled;

	protected void executeInThread(){
		if (action != null) {
			try {
				if (!canceled)
					result = action.execute(this);
			} catch (Exception e) {
				exception = e;
			} finally {
				if (callback != null)
					callback.onCompleted(this);
			}		
		}		
	}
	
	void recycle() {
		what = 0;
		taskHandler = null;
		latch = null;
		action = null;
		result = null;
		exception = null;
		callback = null;
		canceled = false;
	}
	
	public void post() {
		taskHandler.post(this);
	}
	
	public void execute() throws Exception {
		taskHandler.execute(this);
	}
	
	public Object executeAndGet() throws Exception {
		return taskHandler.executeAndGet(this);
	}
	
	public void cancel() {
		canceled = true;
		if (latch != null)
			latch.countDown();
	}
	
	public interface Callback{
		public void onCompleted(Task task);
	}
}
