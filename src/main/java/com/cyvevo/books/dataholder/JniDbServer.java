/*
 * Wraps a native book database behind an int handle and keeps callers out of each other's way with
 * two locks. A busy flag, taken by checkBusyDb and cleared by noBusy in a finally block, lets one
 * flagged operation run at a time. Callers choose with needWaitDb whether to block or get
 * DbBusyExeption. All native methods are also synchronized on this object. A query on a
 * sort/filter state first builds a native selection with prepareNewSelection, then reads ids or a
 * count inside one synchronized block.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.sync.Sync;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortingSetting;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JniDbServer {
	/**
	 * Native database handle passed to every native call; 0 means no database is open.
	 */
	private int db_server_ptr = 0;
	/**
	 * Set by checkBusyDb and cleared by noBusy, always read and written under mBusySync.
	 */
	private boolean mBusy = false;
	private Object mBusySync = new Object();

	/**
	 * Does not take the busy flag. The native methods are synchronized instance methods and share
	 * this monitor, so closeAll cannot overlap a single native call, nor the native calls of a
	 * selection.
	 */
	public synchronized void closeAll() {
		if (db_server_ptr != 0) {
			closeDb0(db_server_ptr);
			db_server_ptr = 0;
		}
	}

	public boolean isDbOPen() {
		return db_server_ptr != 0;
	}

	public boolean isDbBusy() {
		return mBusy;
	}

	/**
	 * Never waits: a call made while another operation holds the flag gets DbBusyExeption. Returns
	 * false when the native open yields a 0 handle.
	 */
	public boolean openDb(String path) throws DbWasOpenedException, DbBusyExeption {
		checkBusyDb(false);
		try {
			if (db_server_ptr != 0) {
				// An open handle is never replaced, so a second openDb must follow closeDb or
				// closeAll.
				throw new DbWasOpenedException("Database was opened");
			}
			db_server_ptr = openDb0(path);
			return db_server_ptr != 0;
		} finally {
			noBusy();
		}
	}

	public void closeDb() throws DbBusyExeption {
		checkBusyDb(false);
		try {
			// The block makes the check, the native close and the reset of the handle one step
			// against closeAll and the selection queries.
			synchronized (this) {
				if (db_server_ptr != 0) {
					closeDb0(db_server_ptr);
					db_server_ptr = 0;
				}
			}
		} finally {
			noBusy();
		}
	}

	/**
	 * Returns a page of book ids, offset and size, for the selection described by sortFilterState,
	 * or null when the native side cannot start a selection.
	 */
	public long[] getBooks(int offset, int size, SortFilterState sortFilterState, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			// Holding the monitor from selection setup through the id query keeps any other
			// synchronized call, closeAll included, from running between them and disturbing the
			// native selection.
			synchronized (this) {
				if (!prepareNewSelection(sortFilterState)) {
					return null;
				}
				return getBookIdsForSelectionState0(db_server_ptr, offset, size);
			}
		} finally {
			noBusy();
		}
	}

	public BookT[] getBooks(long[] ids, String[] tagKeys, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			if (tagKeys != null) {
				return getBooksWithRealTags0(db_server_ptr, ids, tagKeys);
			} else {
				return getBooks0(db_server_ptr, ids);
			}
		} finally {
			noBusy();
		}

	}

	/**
	 * Builds the same native selection as the paged getBooks and returns its size, or -1 when the
	 * selection cannot be started.
	 */
	public int getCountBooks(SortFilterState sortFilterState, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			synchronized (this) {
				if (!prepareNewSelection(sortFilterState)) {
					return -1;
				}
				return getBooksCount0(db_server_ptr);
			}
		} finally {
			noBusy();
		}
	}

	public boolean fileWasDeleted(String path, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			return fileWasDeleted0(db_server_ptr, path);
		} finally {
			noBusy();
		}
	}

	/**
	 * Copies the vector into an array for the native call; this method does not touch the busy
	 * flag.
	 */
	public boolean booksWasPreinstalled(Vector<String> files) {
		String[] fs = new String[files.size()];
		files.toArray(fs);
		return booksWasPreinstalled0(db_server_ptr, fs);
	}

	public void setTag(long idBook, int tagName, String value, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			setTag0(db_server_ptr, idBook, tagName, value);
		} finally {
			noBusy();
		}
	}

	public void setTagPair(long idBook, String name, String value, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			setTagPair0(db_server_ptr, idBook, name, value);
		} finally {
			noBusy();
		}
	}

	public String[] getAttrsList(int attrsListType, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			return null;
		} finally {
			noBusy();
		}
	}

	public int exportBooksAllModified(String path, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			return exportBooksAllModified0(db_server_ptr, path);
		} finally {
			noBusy();
		}
	}

	public boolean importBooks(String path, boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			return importBooks0(db_server_ptr, path);
		} finally {
			noBusy();
		}
	}

	/**
	 * A null list returns false before the flag is taken. On a non-null native result the caller's
	 * list is emptied and refilled with the returned entries. On a null result it is left as it
	 * was. A NativeServiceException still releases the flag through the finally block.
	 */
	public boolean booksSync(String folderPath, List<Sync> files, boolean needWaitDb) throws DbBusyExeption,
			NativeServiceException {
		if (files == null) {
			return false;
		}
		checkBusyDb(needWaitDb);
		try {
			Sync[] result = booksSync0(db_server_ptr, folderPath, files.toArray(new Sync[files.size()]));
			if (result != null) {
				files.clear();
				for (Sync s : result) {
					files.add(s);
				}
				return true;
			}
			return false;
		} finally {
			noBusy();
		}
	}

	public long[] getUpdateBooksIds(boolean needWaitDb) throws DbBusyExeption {
		checkBusyDb(needWaitDb);
		try {
			return getUpdateBooksIds0(db_server_ptr);
		} finally {
			noBusy();
		}
	}

	/**
	 * Loops because a woken waiter may find the flag taken again by another thread. With
	 * needWaitDb false a busy database fails at once.
	 */
	private void checkBusyDb(boolean needWaitDb) throws DbBusyExeption {
		synchronized (mBusySync) {
			while (mBusy) {
				if (needWaitDb) {
					try {
						mBusySync.wait();
					} catch (InterruptedException e) {
						// The interrupt is only printed and the loop goes back to waiting, so an
						// interrupted thread still blocks until the flag is free.
						e.printStackTrace();
					}
				} else {
					// Waiting threads are woken before the throw; each re-checks mBusy and waits
					// again while it is still set.
					mBusySync.notifyAll();
					throw new DbBusyExeption();
				}
			}
			// The flag is now owned by this caller, who must clear it with noBusy, which every
			// public caller does in a finally block.
			mBusy = true;
		}
	}

	private void noBusy() {
		synchronized (mBusySync) {
			mBusy = false;
			mBusySync.notifyAll();
		}
	}

	/**
	 * Must run while holding this object's monitor, since it issues several native calls that
	 * together describe one selection. Filters, sortings, tag filters and the search text are
	 * added in that order. Enum values cross to the native side as ordinals, so reordering the
	 * constants of those enums changes what the native code receives.
	 */
	private boolean prepareNewSelection(SortFilterState sortFilterState) {
		if (startSelectionState0(db_server_ptr) == false) {
			return false;
		}
		List<FilterSetting> filterSettings = sortFilterState.getFilterSettings();
		List<SortingSetting> sortingSettings = sortFilterState.getSortingSettings();
		for (FilterSetting fs : filterSettings) {
			addFilter0(db_server_ptr, fs.getFilterType().ordinal(), fs.getFilterOp().ordinal(), fs.getValue());
		}
		for (SortingSetting ss : sortingSettings) {
			addSorting0(db_server_ptr, ss.getSortType().ordinal(), ss.getSortDirection().ordinal());
		}

		Map<String, String> tagMap = sortFilterState.getTagMap();
		for (String tagKey : tagMap.keySet()) {
			// Every tag key/value pair becomes a filter with the MATCHES operator.
			addTagFilter0(db_server_ptr, tagKey, tagMap.get(tagKey), FilterOp.MATCHES.ordinal());
		}
		setSearchCreteria0(db_server_ptr, sortFilterState.getSearchCriteria());
		return true;
	}

	/**
	 * Each native method is synchronized on this instance, the same monitor used by closeAll and
	 * the selection blocks.
	 */
	@SuppressWarnings("unused")
	private synchronized native int openDb0(String path);

	@SuppressWarnings("unused")
	private synchronized native long[] getBookIdsForSelectionState0(int dbPtr, int offset, int size);

	@SuppressWarnings("unused")
	private synchronized native int getBooksCount0(int dbPtr);

	@SuppressWarnings("unused")
	private synchronized native BookT[] getBooks0(int dbPtr, long[] bookIds);

	@SuppressWarnings("unused")
	private synchronized native boolean startSelectionState0(int dbPtr);

	@SuppressWarnings("unused")
	private synchronized native boolean addFilter0(int dbPtr, int filterType, int filterOp, String value);

	@SuppressWarnings("unused")
	private synchronized native boolean addSorting0(int dbPtr, int sortType, int sortDirection);

	@SuppressWarnings("unused")
	private synchronized native boolean addTagFilter0(int dbPtr, String tagKey, String tagValue, int op);

	@SuppressWarnings("unused")
	private synchronized native boolean setSearchCreteria0(int dbPtr, String searchCriteria);

	@SuppressWarnings("unused")
	private synchronized native BookT[] getBooksWithRealTags0(int dbPtr, long[] bookIds, String[] tagKeys);

	@SuppressWarnings("unused")
	private synchronized native void closeDb0(int dbPtr);

	@SuppressWarnings("unused")
	private synchronized native boolean fileWasDeleted0(int dbPtr, String path);

	@SuppressWarnings("unused")
	private synchronized native boolean booksWasPreinstalled0(int dbPtr, String[] paths);

	@SuppressWarnings("unused")
	private synchronized native void cleanSelectionState0(int dbPtr);

	@SuppressWarnings("unused")
	private synchronized native boolean setTag0(int dbPtr, long idBook, int tagName, String value);

	@SuppressWarnings("unused")
	private synchronized native boolean setTagPair0(int dbPtr, long idBook, String name, String value);

	@SuppressWarnings("unused")
	private synchronized native String[] getAttrsList0(int dbPtr, int attributeType);

	@SuppressWarnings("unused")
	private synchronized native int exportBooksAllModified0(int dbPtr, String exportPath);

	@SuppressWarnings("unused")
	private synchronized native boolean importBooks0(int dbPtr, String path);

	@SuppressWarnings("unused")
	private synchronized native Sync[] booksSync0(int dbPtr, String folderPath, Sync[] files)
			throws NativeServiceException;

	@SuppressWarnings("unused")
	private synchronized native long[] getUpdateBooksIds0(int dbPtr);

}
