/*
 * Runs a query through IDataOperationManager off the main thread, holds the last cursor and
 * queries again when its table reports a change. onStartLoading registers the observer and either
 * delivers the held cursor again or starts a load. deliverResult swaps in the new cursor and
 * closes the previous one, and onReset unregisters the observer and closes the held cursor.
 */
package com.cyvevo.opds.db.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.cyvevo.opds.manager.IDataOperationManager;

/**
 * Loads a cursor of the opds_data cache through the activity's data operations, in the task
 * thread of the given page, and loads again when the table changes.
 */
public class DataCursorLoader extends AsyncTaskLoader<Cursor> {
	private final Uri mUri;
	private final String[] mProjection;
	private final String mSelection;
	private final String[] mSelectionArgs;
	private final String mSortOrder;
	private final IDataOperationManager mOperations;
	private final int mPageId;
	/**
	 * ForceLoadContentObserver reloads at once while the loader is started, or marks the content
	 * changed so the next start reloads.
	 */
	private final ContentObserver mObserver = new ForceLoadContentObserver();
	private Cursor mCursor;

	public DataCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, IDataOperationManager operations, int pageId) {
		super(context);
		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
		mOperations = operations;
		mPageId = pageId;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor c = mOperations.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder, mPageId);
		// Reading the count fills the cursor window here in the background, instead of on the main
		// thread at first access.
		if (c != null)
			c.getCount();
		return c;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null)
				cursor.close();
			return;
		}
		Cursor old = mCursor;
		mCursor = cursor;
		if (isStarted())
			super.deliverResult(cursor);
		// The old cursor is closed only after the new one is delivered, so a consumer never holds
		// a closed cursor; delivering the same cursor again keeps it open.
		if (old != null && old != cursor && !old.isClosed())
			old.close();
	}

	@Override
	protected void onStartLoading() {
		// Unregistering first keeps repeated starts from registering the observer twice.
		getContext().getContentResolver().unregisterContentObserver(mObserver);
		getContext().getContentResolver().registerContentObserver(tableUri(), true, mObserver);
		if (mCursor != null)
			deliverResult(mCursor);
		if (takeContentChanged() || mCursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		getContext().getContentResolver().unregisterContentObserver(mObserver);
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		mCursor = null;
	}

	/** The table of an item URI: changes are announced on the table. */
	private Uri tableUri() {
		return Uri.parse("content://" + mUri.getAuthority() + "/" + mUri.getPathSegments().get(0));
	}
}
