/*
 * Opens the store's start page and checks its three tabs and what each one lists. It first waits
 * for the pager's adapter to report three pages and checks their titles. It then waits until three
 * of the pager's lists have rows. pages gathers the row titles of every non-empty list under the
 * pager, and the expected pages are compared as a set. The check therefore does not rely on the
 * order in which the pager's lists are laid out, while the rows inside each page keep theirs. A
 * screenshot of the page is taken last.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.fentaria.reader.AppStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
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
public class StoreStartPageTest {

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    /** The rows of the pages shown. */
    private static List<List<String>> pages(ViewPager pager) {
        List<List<String>> pages = new ArrayList<List<String>>();
        for (View list : StoreTests.all(pager, R.id.lv_simple)) {
            List<String> rows = StoreTests.rows((ListView) list);
            // Empty lists are left out, so a page still loading is not counted toward the three.
            if (!rows.isEmpty()) pages.add(rows);
        }
        return pages;
    }

    @Test
    public void startPageShowsTheCatalogueListsAndCategories() throws Exception {
        Application app = StoreTests.start();
        StartPageActivity activity = AppStart.open(new Intent(app, StartPageActivity.class));
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        StoreTests.waitFor("start page", new Callable<Boolean>() {
            // The adapter is checked for null first, since the pager may have none while the page
            // loads.
            public Boolean call() { return pager.getAdapter() != null && pager.getAdapter().getCount() == 3; }
        });
        assertEquals("Categories", pager.getAdapter().getPageTitle(0));
        assertEquals("New", pager.getAdapter().getPageTitle(1));
        assertEquals("Free", pager.getAdapter().getPageTitle(2));

        // The pages: the categories and each list's books.
        StoreTests.waitFor("the pages", new Callable<Boolean>() {
            public Boolean call() { return pages(pager).size() == 3; }
        });
        // A set of lists ignores which page comes first but still compares each page's rows in
        // order. For example, the categories page must read "Fiction", "Science" and not the
        // reverse.
        assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("Fiction", "Science"),
                Arrays.asList("Songs of the Sea", "The Clockmaker", "Stars and Atoms"), Arrays.asList("Old Tales"))),
                new HashSet<List<String>>(pages(pager)));
        AppStart.shot(activity, "store-start-page");
    }
}
