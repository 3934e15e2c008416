package com.cyvevo.bookstall.widget.refresh;

/**
 * The content under a RefreshLayout: tells whether a downward pull should start a refresh.
 */
public interface IRefreshController {
	/** @return true when the content is scrolled to its top */
	boolean isReadyForPull();
}
