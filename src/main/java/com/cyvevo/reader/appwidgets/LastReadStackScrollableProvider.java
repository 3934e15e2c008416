/*
 * Drives the last-read stack widget. The book-scanner-complete and document-loaded actions start
 * ReaderDataService with a request for up to five last-read books for this component. Every other
 * broadcast redraws from the rows already stored. fillAppWidget checks whether the cover provider
 * holds any rows for this component. If it does, each instance gets a stack backed by
 * LastReadScrollableWidgetService; if not, it shows an empty view that opens the library activity.
 * Disabling deletes this component's rows and may end the process through Utils.autoShutdown.
 */
package com.cyvevo.reader.appwidgets;

import android.annotation.SuppressLint;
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
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.ReaderDataService;

public class LastReadStackScrollableProvider extends AppWidgetProvider {
	/**
	 * The action of the intent, aimed at this provider, that is handed to ReaderDataService. When
	 * it arrives here it goes down the redraw branch.
	 */
	private static final String ACTION_GET_DATA_FOR_LAST_READ_STACK_APPW =
		"com.fentaria.reader.action.GET_DATA_FOR_LAST_READ_STACK_APPW";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// For standard widget actions, super calls onUpdate, onEnabled or onDisabled, and the else
		// branch below still runs fillAppWidget as well.
		super.onReceive(context, intent);
		Log.d("@appw", "intent=" + intent);
		String action = intent.getAction();
		// These two actions fetch fresh data instead of redrawing. The redraw happens once the
		// stored rows are read on a later broadcast or update.
		if ("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE".equals(action) ||
				"com.fentaria.reader.action.DOCUMENT_LOADED".equals(action)) {
			startReaderDataService(context);
		} else {
			fillAppWidget(context, true);
		}
	}
	
	@Override public void onEnabled(Context context) {
		// The widget is drawn at once from any existing rows, or as the empty view, without
		// notifying the collection, and fresh data is then requested.
		super.onEnabled(context);
		fillAppWidget(context, false);
		startReaderDataService(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		fillAppWidget(context, true);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Removes the rows keyed by this component, then exits the process only if no widget of
		// either kind remains.
		Utils.removeDataCover(context, LastReadStackScrollableProvider.class);
		Utils.autoShutdown(context);
	}

	@SuppressLint("NewApi") 
	private void fillAppWidget(Context context, boolean notifyChange) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, LastReadStackScrollableProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
        
        if (appWidgetIds != null) {
        	boolean bExistLastBooks = false;
        	ContentResolver cr = context.getContentResolver();
        	// Only _ID is projected, since only whether at least one row exists matters here.
        	Cursor c = cr.query(CoverProvider.DATA_URI, new String[] { BaseColumns._ID }, "component_name = ?",
        			new String[] { cn.flattenToString() }, null);
        	if (c != null) {
        		if (c.getCount() > 0) {
        			bExistLastBooks = true;
        		}
        		c.close();
        	}
            for (int appWidgetId : appWidgetIds) {
            	RemoteViews rviews = new RemoteViews(context.getPackageName(), R.layout.stack_widget_last_read);
            	if (bExistLastBooks) {
            		rviews.setViewVisibility(R.id.stack_widget_lastread_none_id, View.GONE);
            		// This replaces the empty view's click with a broadcast of action "empty",
            		// while the empty view itself is hidden.
            		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("empty"), 0);
            		rviews.setOnClickPendingIntent(R.id.stack_widget_lastread_none_id, pendingIntent);
            		rviews.setViewVisibility(R.id.appwidget_stack_view, View.VISIBLE);

            		// Set up scrollable appw
            		Intent rvIntent = new Intent(context, LastReadScrollableWidgetService.class);
            		rvIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            		// A distinct data URI per widget id makes the service intents differ under
            		// Intent.filterEquals, which ignores extras. The system then keeps a separate
            		// adapter for each instance.
            		rvIntent.setData(Uri.parse("widget://scroll_last_read/" + appWidgetId));
            		rviews.setRemoteAdapter(appWidgetId, R.id.appwidget_stack_view, rvIntent);

            		// Set up pending intent
            		Intent viewBookIntent = new Intent(context, ClickAppWidgetHelper.class);
            		// Template merged with each cell's fill-in intent, which supplies the book
            		// file URI and FLAG_ACTIVITY_CLEAR_TOP.
            		PendingIntent pi = PendingIntent.getActivity(context, 0, viewBookIntent,
            				PendingIntent.FLAG_UPDATE_CURRENT);
            		rviews.setPendingIntentTemplate(R.id.appwidget_stack_view, pi);
            	} else {
            		// empty view for stack widget
            		rviews.setViewVisibility(R.id.stack_widget_lastread_none_id, View.VISIBLE);
            		Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName(context.getPackageName(), "com.cyvevo.bookstall.LibraryActivity");
            		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            		rviews.setOnClickPendingIntent(R.id.stack_widget_lastread_none_id, pendingIntent);
            		rviews.setViewVisibility(R.id.appwidget_stack_view, View.GONE);
            	}
            	// Reset the stack to its first item.
            	rviews.setInt(R.id.appwidget_stack_view, "setDisplayedChild", 0);
            	appWidgetManager.updateAppWidget(appWidgetId, rviews);
            }
        }
        if (notifyChange) {
        	// Makes each instance's factory run onDataSetChanged and requery. onEnabled skips this
        	// by passing false.
        	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appwidget_stack_view);
        }
	}
	
	private CoverSizes getCoverSizes(Context context) {
        Resources res = context.getResources();
        int h = res.getDimensionPixelSize(R.dimen.stack_cover_height);
        int w = res.getDimensionPixelSize(R.dimen.stack_cover_width);
		return new CoverSizes(w, h);
	}

	private void startReaderDataService(Context context) {
		Intent intent = new Intent(ACTION_GET_DATA_FOR_LAST_READ_STACK_APPW);
		intent.setClass(context, LastReadStackScrollableProvider.class);
		// Asks for 5 books, matching the stack, using the shared last-read sort/filter and this
		// component as the key for the stored rows.
		intent = ReaderDataService.createBookInfoAppwIntent(context, intent, Utils.getLastReadSortFilterState(), 5,
				new ComponentName(context, LastReadStackScrollableProvider.class), getCoverSizes(context));
		context.startService(intent);
	}
}
