/*
 * Drives a search through SearchActivity with the query "clock", and checks both the results and
 * what the app keeps of the query. The results list must hold only "The Clockmaker", so a
 * lowercase part of a title word is enough to find the book. After a screenshot, the test polls
 * the app's recent-search suggestions provider until its first row holds the query.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.cyvevo.bookland.mvc.controller.activity.SearchActivity;
import com.fentaria.reader.AppStart;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreSearchTest {

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void searchFindsABookByAWordOfItsTitleAndKeepsTheQuery() throws Exception {
        Application app = StoreTests.start();
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "clock");
        SearchActivity activity = AppStart.open(search);
        final ListView list = (ListView) activity.findViewById(R.id.lv_simple);
        StoreTests.waitFor("search results", new Callable<Boolean>() {
            public Boolean call() { return !StoreTests.rows(list).isEmpty(); }
        });
        assertEquals(Arrays.asList("The Clockmaker"), StoreTests.rows(list));
        AppStart.shot(activity, "store-search");

        final Uri recent = Uri.parse("content://com.fentaria.reader.bookland.searchSuggestionProvider/suggestions");
        // This copy is final, so the anonymous Callable below may read it.
        final Application context = app;
        StoreTests.waitFor("recent query", new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = context.getContentResolver().query(recent, new String[] { "query" }, null, null, null);
                try {
                    return c.moveToFirst() && "clock".equals(c.getString(0));
                } finally {
                    // The cursor is closed in finally on every poll, even when the check throws,
                    // so none is left open across the polls.
                    c.close();
                }
            }
        });
    }
}
