package com.cyvevo.bookviewer.lib;

/**
 * Makes the first view state of a newly created view.
 */
public interface ScrViewInitializer<T> {
	public T initialize(ScrView rw);
}
