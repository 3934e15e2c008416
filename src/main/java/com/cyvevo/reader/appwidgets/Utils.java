/*
 * Static helpers that the two last-read widget providers share. They cover deleting a provider's
 * stored rows, checking whether a provider has instances placed, exiting the process when no
 * widget is left, and the sort/filter used for last-read data requests.
 */
package com.cyvevo.reader.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

public class Utils {

	static void removeDataCover(Context context, Class<? extends AppWidgetProvider> klass) {
		ContentResolver cr = context.getContentResolver();
		ComponentName cn = new ComponentName(context, klass);
		// Deletes rows by the same flattened component name that the providers and the stack
		// service query on.
		cr.delete(CoverProvider.DATA_URI, "component_name = ?", new String[] {cn.flattenToString()});
	}

	static void autoShutdown(final Context context)  {
		// The check is made now and again one second later on the main thread, so a widget added
		// in that second cancels the exit.
		if (!checkInstalledOnScreen(context, OneCoverLastReadProvider.class) &&
				!checkInstalledOnScreen(context, LastReadStackScrollableProvider.class)) {
			Handler mainHandler = new Handler(context.getMainLooper());

			Runnable exiter = new Runnable() {
				@Override
				public void run() {
					if (!checkInstalledOnScreen(context, OneCoverLastReadProvider.class) &&
							!checkInstalledOnScreen(context, LastReadStackScrollableProvider.class)) {
						// This ends the whole process, including any running service.
						System.exit(0);
					}
				}
			};
			mainHandler.postDelayed(exiter, 1000);
		}
	}

	static boolean checkInstalledOnScreen(Context context, Class<?> cls) {
		AppWidgetManager appwm = AppWidgetManager.getInstance(context);
		int[] ids = appwm.getAppWidgetIds(new ComponentName(context, cls));
		// A null or empty id array counts as not placed.
		return ids != null && ids.length > 0;
	}

	static SortFilterState getLastReadSortFilterState() {
		// Filters on WAS_OPEND with MATCHES and an empty value, and sorts by TIME_OPENED
		// descending. Both providers pass this to their ReaderDataService requests.
		return new SortFilterState()
		.add(new FilterSetting(FilterType.WAS_OPEND, FilterOp.MATCHES, ""))
		.add(new SortingSetting(SortType.TIME_OPENED, SortDirection.DES));
	}
}
