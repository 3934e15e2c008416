/*
 * Builds the cells of the last-read stack widget from rows that the cover content provider keeps
 * for LastReadStackScrollableProvider. The factory queries those rows, newest opened first, into
 * an in-memory list when it is constructed and again on each onDataSetChanged. getViewAt turns one
 * row into a cell that shows either the cover image or an author/title text placeholder. The
 * service's onCreate stores the cover pixel size in a static field, which getViewAt uses when it
 * builds cover URIs.
 */
package com.cyvevo.reader.appwidgets;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.dataholder.CoverSizes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LastReadScrollableWidgetService extends RemoteViewsService {

	/**
	 * Set in onCreate from the same dimension resources that
	 * LastReadStackScrollableProvider.getCoverSizes reads, so cover URIs ask for the size the data
	 * request used. Factories read it only after the service has been created.
	 */
	private static CoverSizes sCoverSizes; 

	/**
	 * Stops the service on devices below API 11, where remote view collections are unavailable.
	 */
	@Override
	public void onCreate() {
		if (Build.VERSION.SDK_INT < 11) {
			stopSelf();
		} else {
			// Height and width are read separately and passed to CoverSizes in width-then-height
			// order.
			Resources res = getResources();
	        int h = res.getDimensionPixelSize(R.dimen.stack_cover_height);
	        int w = res.getDimensionPixelSize(R.dimen.stack_cover_width);		
	        sCoverSizes = new CoverSizes(w, h);
		}
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each call creates a new factory, which queries the provider at once in its constructor.
		// The factory does not use the intent.
		return new LastReadRemoteViewsFactory(intent);
	}
	
	/**
	 * One row of the cover data table. bookId supplies the stable item ids.
	 */
	private static class SimpleBookT {
		String author;
		String title;
		String filePath;
		String coverPath;
		long bookId;
	}
	
	private class LastReadRemoteViewsFactory implements RemoteViewsFactory {

		/**
		 * Written only by fillData, which clears and rebuilds it, so each position is a row index
		 * in time_opened descending order.
		 */
		private List<SimpleBookT> mData = new ArrayList<SimpleBookT>();
		
		LastReadRemoteViewsFactory(Intent intent) {
			fillData();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public long getItemId(int position) {
			// A position at or past the end returns -1 instead of throwing. For example, position
			// 5 with 5 books gives -1.
			return (mData.size() <= position) ?
							-1 : mData.get(position).bookId;
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(getPackageName(), R.layout.appwidget_loading_item);
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews view;
			// The same bound check applies here: a position out of range gets the loading layout
			// instead of a book cell.
			if (mData.size() <= position) {
				view = getLoadingView();
			} else {
				SimpleBookT book = mData.get(position);
				view = new RemoteViews(getPackageName(), R.layout.appw_coverimage_in_scrollable);

				// The cover is used only when the path is non-empty and the file exists on disk.
				// Otherwise the text placeholder is shown.
				boolean coverExist = TextUtils.isEmpty(book.coverPath) ? false : new File(book.coverPath).exists();
				// Each state shows one display view and its own click target and hides the other
				// pair, so only one click target is visible at a time.
				if (!coverExist) {
					view.setViewVisibility(R.id.appw_book_cover_default_id, View.VISIBLE);
					view.setViewVisibility(R.id.click_default_item, View.VISIBLE);
					view.setViewVisibility(R.id.appw_book_cover_id, View.GONE);
					view.setViewVisibility(R.id.click_item, View.GONE);
					StringBuilder builder = new StringBuilder();
					// Author and title go on separate lines. The file path is used only when both
					// are empty. For example, author "A" with an empty title gives "A\n".
					if (TextUtils.isEmpty(book.author) && TextUtils.isEmpty(book.title)) {
						builder.append(book.filePath);
					} else {
						if (!TextUtils.isEmpty(book.author)) {
							builder.append(book.author);
							builder.append('\n');
						}
						if (!TextUtils.isEmpty(book.title)) {
							builder.append(book.title);
						}
					}
					view.setTextViewText(R.id.appw_book_cover_default_id, builder.toString());
				} else {
					view.setViewVisibility(R.id.appw_book_cover_default_id, View.GONE);
					view.setViewVisibility(R.id.click_default_item, View.GONE);
					view.setViewVisibility(R.id.appw_book_cover_id, View.VISIBLE);
					view.setViewVisibility(R.id.click_item, View.VISIBLE);
					view.setImageViewUri(R.id.appw_book_cover_id,
							CoverProvider.getUriForBookCover(sCoverSizes, book.coverPath));
				}

				File f = new File(book.filePath);
				// The fill-in intent is set only if the book file still exists, so a missing file
				// leaves the cell without a click action. The provider's setPendingIntentTemplate
				// merges it with an intent for ClickAppWidgetHelper.
				if (f.exists()) {
					Intent fillingIntent = new Intent()
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.setData(Uri.fromFile(f));
					view.setOnClickFillInIntent(R.id.click_item, fillingIntent);
					view.setOnClickFillInIntent(R.id.click_default_item, fillingIntent);
				}
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			// All book cells share one layout. The loading layout is supplied separately by
			// getLoadingView.
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from bookId, so the same book keeps its id after the list is rebuilt.
			return true;
		}

		@Override
		public void onCreate() {

		}

		@Override
		public void onDataSetChanged() {
			Log.d("@appw", "onDataSetChanged");		 
			// This runs after LastReadStackScrollableProvider calls
			// notifyAppWidgetViewDataChanged, and it requeries the rows.
			fillData();
		}

		@Override
		public void onDestroy() {

		}

		private void fillData() {
			// Clearing first means a null cursor leaves an empty list, and getCount then returns
			// 0.
			mData.clear();
			ComponentName cn = new ComponentName(getBaseContext(), LastReadStackScrollableProvider.class);
			ContentResolver cr = getContentResolver();
			// Filtering on the flattened component name keeps out rows stored for the one-cover
			// widget.
			Cursor c = cr.query(CoverProvider.DATA_URI, null, "component_name = ?",
					new String[] { cn.flattenToString() }, "time_opened DESC");
			if (c != null) {
				// Column indices are looked up once per query rather than once per row.
				int idxBookId = c.getColumnIndex("book_id");
				int idxTitle = c.getColumnIndex("title");
				int idxAuthor = c.getColumnIndex("author");
				int idxCoverPath = c.getColumnIndex("cover_path");
				int idxBookPath = c.getColumnIndex("book_filepath");
				if (c.moveToFirst()) {
					do {
						SimpleBookT book = new SimpleBookT();
						book.bookId = c.getLong(idxBookId);
						book.author = c.getString(idxAuthor);
						book.title = c.getString(idxTitle);
						book.coverPath = c.getString(idxCoverPath);
						book.filePath = c.getString(idxBookPath);
						mData.add(book);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
	}
}
