package com.cyvevo.bookstall.interfaces;

import com.cyvevo.bookshelf.lib.SortFilterState;

public interface OnFilterSortingChangeListeners {
	/**
	 * The sort or filter of a content context changed; force reloads even an unchanged state.
	 */
	void onFilterOrSortingChange(SortFilterState sortFilterState, ContentContext contentContext, boolean force);
}
