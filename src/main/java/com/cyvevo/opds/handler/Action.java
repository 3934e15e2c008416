package com.cyvevo.opds.handler;

/**
 * The work a Task runs on the TaskHandler thread.
 */
public interface Action<T> {
	T execute(Task task) throws Exception;
}
