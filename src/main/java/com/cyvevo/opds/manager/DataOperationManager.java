/*
 * Runs every insert, query, update and delete on the OPDS data provider as a Task obtained from a
 * private TaskHandler, passing the page id to obtainTask, or -1 for the two deletions. Feed
 * inserts, queries, page-state updates and deletions go through execute or executeAndGet and have
 * their exceptions caught and logged here. Entry inserts, and url inserts when post is true, are
 * posted instead, with no result or exception handled here. Batches use applyBatch on one provider
 * authority, and the insert methods then call notifyChange on the affected table's URI. release
 * cancels pending tasks, wipes every data table, then quits the handler.
 */
package com.cyvevo.opds.manager;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.handler.Action;
import com.cyvevo.opds.handler.Task;
import com.cyvevo.opds.handler.TaskHandler;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;

import java.util.ArrayList;
import java.util.Arrays;

public class DataOperationManager implements IDataOperationManager {
	private static final String TAG = DataOperationManager.class.getSimpleName();

	private Context mContext;
	private TaskHandler mTaskHandler;
	public DataOperationManager(Context context) {
		mContext = context;
		mTaskHandler = new TaskHandler();
	}
	
	/**
	 * Order matters: tasks are cancelled before the wipe task is obtained, the handler is quit
	 * only after that task ran, and mContext is cleared last because the task uses it.
	 */
	public void release() {
		mTaskHandler.cancelAll();
		clearDataDatabase();
		mTaskHandler.quite();
		mContext = null;
	}

	@Override
	public int insertFeed(Feed feed, int pageId) {
		// The operations are built here on the calling thread; only applyBatch and notifyChange
		// run inside the task.
		final ArrayList<ContentProviderOperation> operations = feed.build();
		
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Integer>() {

			@Override
			public Integer execute(Task task) throws Exception {
				ContentProviderResult[] localResult = mContext.getContentResolver().applyBatch("com.fentaria.reader.opds.provider.opds_data", operations);
				mContext.getContentResolver().notifyChange(DataTables.Feed.CONTENT_URI, null);
				// The feed id is parsed from the first batch result, so this expects the first
				// operation from feed.build to insert the feed row; the long id is narrowed to
				// int.
				return (int) (localResult != null ? ContentUris.parseId(localResult[0].uri) : -1);
			}
		};
		
		// Stays -1 when the task fails, and also for a null result, since unboxing it throws
		// inside this try.
		int feedId = -1;
		try {
			feedId = ((Integer) task.executeAndGet()).intValue();
		} catch (Exception e) {
			Log.e(TAG, "insertFeed - pageId: " + pageId + " " + e.getClass().getName());
			e.printStackTrace();
		}
		return feedId;
	}

	@Override
	public void insertEntry(Entry entry, int pageId) {
		// A null entry is ignored without posting anything.
		if (entry == null)
			return;
		final ArrayList<ContentProviderOperation> operations = entry.build();
		
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Void>() {

			@Override
			public Void execute(Task task) throws Exception {
				mContext.getContentResolver().applyBatch("com.fentaria.reader.opds.provider.opds_data", operations);
				mContext.getContentResolver().notifyChange(DataTables.Entry.CONTENT_URI, null);
				return null;
			}
		};
		// Posted rather than executed, so no result or exception comes back to this method.
		task.post();
	}

	@Override
	public void updateStateToPage(final String url, final int pageId, final int state) {
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Void>() {

			@Override
			public Void execute(Task task) throws Exception {
				ContentValues values = new ContentValues();
				values.put("state", state);
				
				// pageId is an int concatenated into the selection, while the url is bound as an
				// argument.
				mContext.getContentResolver().update(DataTables.Page.CONTENT_URI, values, 
						"_pageId = " + pageId + " AND url = ?", new String[]{url});
				return null;
			}
		};
		
		try {
			task.execute();
		} catch (Exception e) {
			Log.e(TAG, "updateStateToPage - url: " + url + " " + e.getClass().getName());
			e.printStackTrace();
		}
	}

	@Override
	public void insertUrlsToPage(final String[] urls, final long[] catalogIds, final boolean isNext, final int pageId, boolean post) {
		// Null or empty url arrays do nothing; catalogIds must be at least as long as urls, or
		// indexing it throws inside the task.
		if (urls == null || urls.length == 0)
			return;
		
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Void>() {

			@Override
			public Void execute(Task task) throws Exception {
				final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (int i = 0; i < urls.length; i++) {
					// Each url becomes one page row with state 0 and next 1 or 0 from isNext; two
					// urls give a batch of two inserts sharing the same _pageId.
					operations.add(ContentProviderOperation.newInsert(DataTables.Page.CONTENT_URI).
							withValue("url", urls[i]).
							withValue("next", isNext ? 1 : 0).
							withValue("_catalogId", catalogIds[i]).
							withValue("_pageId", pageId).
							withValue("state", 0).
							build());
				}
				mContext.getContentResolver().applyBatch("com.fentaria.reader.opds.provider.opds_data", operations);
				mContext.getContentResolver().notifyChange(DataTables.Page.CONTENT_URI, null);
				return null;
			}
		};
		
		// post chooses posting without waiting on a result; otherwise the task runs through
		// execute and failures are only logged.
		if (post) {
			task.post();
		} else {
			try {
				task.execute();
			} catch (Exception e) {
				Log.e(TAG, "insertUrlsToPage - urls: " + Arrays.toString(urls) + " " + e.getClass().getName());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder, int pageId) {
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Cursor>() {

			@Override
			public Cursor execute(Task task) throws Exception {
				return mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			}
		};
		
		Cursor cursor = null;
		try {
			// Returns null on failure; on success the caller receives the cursor and is
			// responsible for closing it.
			cursor = (Cursor) task.executeAndGet();
		} catch (Exception e) {
			Log.e(TAG, "query - uri: " + uri + " pageId: " + pageId + " " + e.getClass().getName());
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public void deleteDataByPageId(final int pageId) {
		final StringBuilder selection = new StringBuilder();
		final String _EQUALS_ = " = ";
		// Builds a selection such as "_pageId = 5", applied to every URI in
		// DataTables.CONTENT_URIS in one batch.
		selection.append("_pageId").append(_EQUALS_).append(pageId);
		Task task = mTaskHandler.obtainTask(-1);
		task.action = new Action<Void>() {

			@Override
			public Void execute(Task task) throws Exception {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (Uri uri : DataTables.CONTENT_URIS) {
					operations.add(ContentProviderOperation.newDelete(uri)
							.withSelection(selection.toString(), null).build());
				}
				mContext.getContentResolver().applyBatch("com.fentaria.reader.opds.provider.opds_data", operations);
				return null;
			}
		};
		
		try {
			task.execute();
		} catch (Exception e) {
			Log.e(TAG, "deleteDataByPageId - pageId: " + pageId + " " + e.getClass().getName());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Deletes all rows of every data table, since each delete has no selection; called from
	 * release before the handler is quit.
	 */
	private void clearDataDatabase() {
		Task task = mTaskHandler.obtainTask(-1);
		task.action = new Action<Void>() {

			@Override
			public Void execute(Task task) throws Exception {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (Uri uri : DataTables.CONTENT_URIS) {
					operations.add(ContentProviderOperation.newDelete(uri).build());
				}
				mContext.getContentResolver().applyBatch("com.fentaria.reader.opds.provider.opds_data", operations);
				Log.e(TAG, "clearDataDatabase - completed");
				return null;
			}
		};
		
		try {
			task.execute();
		} catch (Exception e) {
			Log.e(TAG, "clearDataDatabase - " + e.getClass().getName());
			e.printStackTrace();
		}
	}
	
}
