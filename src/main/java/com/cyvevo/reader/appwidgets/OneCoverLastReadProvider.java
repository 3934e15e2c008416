/*
 * Drives the single-cover last-read widget with the same pattern as the stack widget.
 * Scanner-complete and document-loaded broadcasts start ReaderDataService with a request for one
 * book for this component. Other broadcasts and updates redraw from the rows stored for it.
 * fillAppWidget reads the first stored row and builds one RemoteViews showing a cover image or a
 * text placeholder, with a click that opens the book. It pushes that view to every placed
 * instance. If no row exists, it shows an empty view that opens the library activity. Disabling
 * deletes this component's rows and may end the process.
 */
package com.cyvevo.reader.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.ReaderDataService;

import java.io.File;

public class OneCoverLastReadProvider extends AppWidgetProvider {
	private static final String ACTION_GET_DATA_FOR_ONE_COVER_APPW =
		"com.fentaria.reader.action.GET_DATA_FOR_ONE_COVER_APPW";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Standard widget actions reach onUpdate or onEnabled through super and are then redrawn
		// again by the else branch.
		super.onReceive(context, intent);
		Log.d("@appw", "onReceive intent=" + intent);
		String action = intent.getAction();
		if ("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE".equals(action) ||
				"com.fentaria.reader.action.DOCUMENT_LOADED".equals(action)) {
			startReaderDataService(context);
		} else {
			fillAppWidget(context);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Draws from any existing rows, or the empty view, before requesting fresh data.
		fillAppWidget(context);
		startReaderDataService(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		fillAppWidget(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Deletes only rows keyed by this component, then exits only if neither widget kind is
		// still placed.
		Utils.removeDataCover(context, OneCoverLastReadProvider.class);
		Utils.autoShutdown(context);
	}
	
	/** Asynch call */
	private void startReaderDataService(Context context) {
		Intent intent = new Intent(ACTION_GET_DATA_FOR_ONE_COVER_APPW);
		intent.setClass(context, OneCoverLastReadProvider.class);
		// A count of 1 because the widget shows a single book.
		intent = ReaderDataService.createBookInfoAppwIntent(context, intent, Utils.getLastReadSortFilterState(), 1,
				new ComponentName(context, OneCoverLastReadProvider.class), getCoverSizes(context));
		context.startService(intent);
	}
	
	/**
	 * These are different dimension resources from the stack widget's, so each widget requests
	 * covers in its own size.
	 */
	private CoverSizes getCoverSizes(Context context) {
        Resources res = context.getResources();
        int coverWidth = res.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_w);
        int coverHeight = res.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_h);
		return new CoverSizes(coverWidth, coverHeight);
	}
	
	private void fillAppWidget(Context context) {
		RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.appwidget_one_cover_last_read);
		CoverSizes cs = getCoverSizes(context);
		ContentResolver cr = context.getContentResolver();
		ComponentName cn = new ComponentName(context, OneCoverLastReadProvider.class);
		// No sort order is given, so the widget shows whichever row the cursor returns first.
		Cursor c = cr.query(CoverProvider.DATA_URI, null, "component_name = ?",
				new String[] { cn.flattenToString() }, null);
		// These stay null, and bExistLastBooks stays false, when the cursor is null or has no
		// rows.
		String author = null;
		String title = null;
		String coverPath = null;
		String bookPath = null;
		boolean bExistLastBooks = false;
		if (c != null) {
			if (c.moveToFirst()) {
				bExistLastBooks = true;
				author = c.getString(c.getColumnIndex("author"));
				title = c.getString(c.getColumnIndex("title"));
				coverPath = c.getString(c.getColumnIndex("cover_path"));
				Log.d("appw", "coverPath=" + coverPath);
				bookPath = c.getString(c.getColumnIndex("book_filepath"));
			}
			c.close();
		}
		if (bExistLastBooks) {			
			remote.setViewVisibility(R.id.one_cover_lastread_none_id, View.GONE);
			// Replaces the empty view's library-launch click while that view is hidden.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("empty"), 0);
			remote.setOnClickPendingIntent(R.id.one_cover_lastread_none_id, pendingIntent);
			
			remote.setViewVisibility(R.id.click_cover_id, View.VISIBLE);
			// Unlike the stack cells, this checks only that the cover path is non-empty, not that
			// the file exists.
			if (!TextUtils.isEmpty(coverPath)) {
				remote.setViewVisibility(R.id.appw_book_cover_default_id, View.GONE);
				remote.setViewVisibility(R.id.image_id, View.VISIBLE);
				remote.setImageViewUri(R.id.image_id, CoverProvider.getUriForBookCover(cs, coverPath));
			} else {
				remote.setViewVisibility(R.id.appw_book_cover_default_id, View.VISIBLE);
				// The placeholder text is drawn over the default cover drawable.
				remote.setInt(R.id.appw_book_cover_default_id, "setBackgroundResource", R.drawable.appw_default_cover);
				remote.setViewVisibility(R.id.image_id, View.GONE);

				StringBuilder builder = new StringBuilder();
				// The file path is the fallback only when author and title are both empty. If the
				// path is empty too, the text is blank.
				if (TextUtils.isEmpty(author) && TextUtils.isEmpty(title)) {
					if (!TextUtils.isEmpty(bookPath)) {
						builder.append(bookPath);
					}
				} else {
					if (!TextUtils.isEmpty(author)) {
						builder.append(author);
						builder.append('\n');
					}
					if (!TextUtils.isEmpty(title)) {
						builder.append(title);
					}
				}
				remote.setTextViewText(R.id.appw_book_cover_default_id, builder.toString());
			}
			// With a book path, a click sends ACTION_VIEW with the file URI to
			// ClickAppWidgetHelper. Without one, the click is a broadcast of action "empty".
			if (!TextUtils.isEmpty(bookPath)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(context, ClickAppWidgetHelper.class);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.setData(Uri.fromFile(new File(bookPath)));

	    		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	    		remote.setOnClickPendingIntent(R.id.click_cover_id, pendingIntent);
			} else {
				pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("empty"), 0);
				remote.setOnClickPendingIntent(R.id.click_cover_id, pendingIntent);
			}
		} else {
    		// empty
    		remote.setViewVisibility(R.id.one_cover_lastread_none_id, View.VISIBLE);
    		Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(context.getPackageName(), "com.cyvevo.bookstall.LibraryActivity");
    		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
    		remote.setOnClickPendingIntent(R.id.one_cover_lastread_none_id, pendingIntent);

    		remote.setViewVisibility(R.id.click_cover_id, View.GONE);
		}

		// Push update for this widget to the home screen
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// One RemoteViews goes to all ids, so every placed copy of this widget shows the same
		// book.
		int[] appWidgetIds = manager.getAppWidgetIds(cn);
		manager.updateAppWidget(appWidgetIds, remote);
	}

}
