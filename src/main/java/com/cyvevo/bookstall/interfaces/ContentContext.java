package com.cyvevo.bookstall.interfaces;

/**
 * Describe reader context state for opened book
 */
public enum ContentContext {
	/**
	 * Context of library folder structure tree display
	 */
	LIBRARY_DISPLAY,
	/**
	 * Context of search panel in library folder structure
	 */
	SEARCH,
	/**
	 * Context of "All books" simple stupid view
	 */
	SIMPLE_PAGE_ALL,
	/**
	 * Context of "Recently opened" simple stupid view
	 */
	SIMPLE_PAGE_RECENT,
	/**
	 * Context of "Favorites" simple stupid view
	 */
	SIMPLE_PAGE_FAVORITES,
	NO_CONTEXT_CREATE_SHORTCUT;
	
	
	/**
	 * values() builds a new array on every call, so this shared copy avoids that. Callers must not
	 * write into it, because every user sees the same array.
	 */
	public static final ContentContext[] VALUES = ContentContext.values(); 
	
	public static interface IReineterContentContextChangeListener {
		public void reinitContentContext(ContentContext context);
	}
}
