package com.cyvevo.bookstall.simpleandroid;

import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;

/**
 * What the library fabric asks of a page of the pager.
 */
public interface IPageFragmentOperation {
	/**
	 * The number of books of a content context is known; a page of another context ignores it.
	 * @return true when the page took it
	 */
	boolean setSize(int size, ContentContext contentContext, boolean scrollToTop);

	/** Reloads the page with its sort and filter; force reloads even an unchanged state. */
	void handleFilterOrSorting(boolean force);

	void onFragmentSelected();

	IRefreshController getRefreshController();

	/** @return true when the page used the back key */
	boolean onBackPressed();

	void closeActionMode();
}
