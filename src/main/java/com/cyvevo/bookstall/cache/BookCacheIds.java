package com.cyvevo.bookstall.cache;

import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.Arrays;

/**
 * The book ids of one content context in list order, loaded page by page around the visible
 * range. -1 marks a position not loaded yet. The version changes on every initial request, so
 * answers to older requests are recognised and dropped.
 * Used from the UI thread and the thumbnail thread, hence synchronized.
 */
public class BookCacheIds {
	/** books requested at least, and also around the visible range on each side */
	private static final int PAGE_SIZE = 30;

	private final ContentContext mContentContext;
	private int mVersion;
	private int mTotal = -1;
	private long[] mIds = new long[0];
	private int mStartVisible;
	private int mEndVisible = -1;

	public BookCacheIds(ContentContext contentContext) {
		mContentContext = contentContext;
	}

	public synchronized void reset() {
		mVersion++;
		mTotal = -1;
		mIds = new long[0];
	}

	/** @return the number of books, or -1 while unknown */
	public synchronized int getBookTotal() {
		return mTotal;
	}

	/**
	 * @param mode 0: every position, 1: the loaded ids of the visible range, 2: every position of
	 *            the visible range (-1 where not loaded)
	 */
	public synchronized long[] getSnapshotBooksIds(int mode) {
		if (mTotal < 0)
			return null;
		if (mode == 0)
			return mIds.clone();
		final int start = Math.max(0, mStartVisible);
		final int end = Math.min(mEndVisible, mTotal - 1);
		if (end < start)
			return new long[0];
		long[] ids = Arrays.copyOfRange(mIds, start, end + 1);
		if (mode == 1) {
			int n = 0;
			for (long id : ids)
				if (id >= 0)
					ids[n++] = id;
			ids = Arrays.copyOf(ids, n);
		}
		return ids;
	}

	/** @return the id at the position, or -1 when not loaded */
	public synchronized long get(int pos) {
		return pos >= 0 && pos < mIds.length ? mIds[pos] : -1;
	}

	/** Starts over: counts the books and loads the page around the visible range. */
	public synchronized ObtainBook makeInitialBookRequest(SortFilterState sortFilterState) {
		if (sortFilterState == null)
			return null;
		mVersion++;
		mTotal = -1;
		mIds = new long[0];
		return makeRequest(sortFilterState, true);
	}

	/** @return a request for the visible page when part of it is not loaded, else null */
	public synchronized ObtainBook makeBookRequest(SortFilterState sortFilterState) {
		if (sortFilterState == null)
			return null;
		if (mTotal < 0)
			return makeRequest(sortFilterState, true);
		final int end = Math.min(mEndVisible, mTotal - 1);
		for (int i = Math.max(0, mStartVisible); i <= end; i++)
			if (mIds[i] < 0)
				return makeRequest(sortFilterState, false);
		return null;
	}

	/** @return a request for the visible page, loaded or not */
	public synchronized ObtainBook makeForcedBookRequest(SortFilterState sortFilterState) {
		if (sortFilterState == null)
			return null;
		return makeRequest(sortFilterState, mTotal < 0);
	}

	private ObtainBook makeRequest(SortFilterState sortFilterState, boolean initialize) {
		final ObtainBook ob = new ObtainBook();
		ob.contentContext = mContentContext;
		ob.version = mVersion;
		ob.initialize = initialize;
		ob.sortFilterState = sortFilterState;
		final int visible = Math.max(0, mEndVisible - mStartVisible + 1);
		ob.offset = Math.max(0, mStartVisible - PAGE_SIZE);
		ob.size = Math.max(mStartVisible, 0) - ob.offset + visible + PAGE_SIZE;
		if (!initialize && ob.offset + ob.size > mTotal)
			ob.size = Math.max(0, mTotal - ob.offset);
		return ob;
	}

	/** @return true when the range differs from the one set before */
	public synchronized boolean setVisibleRange(int start, int end) {
		if (start == mStartVisible && end == mEndVisible)
			return false;
		mStartVisible = start;
		mEndVisible = end;
		return true;
	}

	public synchronized int getStartVisible() {
		return mStartVisible;
	}

	public synchronized int getEndVisible() {
		return mEndVisible;
	}

	public synchronized int getVersion() {
		return mVersion;
	}

	/** Stores an answer of the current version. */
	public synchronized void setBooks(ObtainBook obtainBook) {
		if (obtainBook.version != mVersion)
			return;
		if (obtainBook.initialize || mTotal < 0) {
			mTotal = Math.max(0, obtainBook.result_total_books);
			mIds = new long[mTotal];
			Arrays.fill(mIds, -1);
		}
		final long[] ids = obtainBook.result_books_ids;
		if (ids != null)
			for (int i = 0; i < ids.length && obtainBook.offset + i < mTotal; i++)
				mIds[obtainBook.offset + i] = ids[i];
	}
}
