/*
 * Walks from the store's start page into one category and checks both pages of that category. The
 * test opens the start page and polls with StoreTests.waitFor until some list in the pager shows
 * "Fiction". It clicks that row, takes the CategoriesActivity intent the click queued, and opens
 * it. On the category screen it waits for the subcategory list, then switches the pager to its
 * second page and waits for the book list. listShowing finds each list by a row it should show, so
 * the checks do not depend on which page the pager laid out first.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cyvevo.bookland.mvc.controller.activity.CategoriesActivity;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.fentaria.reader.AppStart;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreCategoriesTest {

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    /** The list of the pager's pages that shows the row. */
    private static ListView listShowing(ViewPager pager, String row) {
        // StoreTests.all walks the pager's views depth first, so when several pages are built, the
        // first list whose rows contain the text wins. If none does yet, the result is null, which
        // the waitFor conditions poll on.
        for (View list : StoreTests.all(pager, R.id.lv_simple)) {
            if (StoreTests.rows((ListView) list).contains(row)) return (ListView) list;
        }
        return null;
    }

    @Test
    public void aCategoryShowsItsSubcategoriesAndAllItsBooksByPrice() throws Exception {
        Application app = StoreTests.start();
        StartPageActivity store = AppStart.open(new Intent(app, StartPageActivity.class));
        final ViewPager startPager = (ViewPager) store.findViewById(R.id.view_pager);
        StoreTests.waitFor("categories", new Callable<Boolean>() {
            public Boolean call() { return listShowing(startPager, "Fiction") != null; }
        });
        ListView categories = listShowing(startPager, "Fiction");
        // The position comes from StoreTests.rows, which skips adapter items that are neither
        // books nor categories. The index therefore matches the adapter position only while the
        // list holds just those.
        shadowOf(categories).performItemClick(StoreTests.rows(categories).indexOf("Fiction"));
        // getNextStartedActivity takes the intent off the activity's queue, so it is the one the
        // click started.
        Intent open = shadowOf(store).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), open.getComponent().getClassName());

        CategoriesActivity fiction = AppStart.open(open);
        final ViewPager pager = (ViewPager) fiction.findViewById(R.id.view_pager);
        StoreTests.waitFor("subcategories", new Callable<Boolean>() {
            public Boolean call() { return listShowing(pager, "Poetry") != null; }
        });
        assertEquals(Arrays.asList("Poetry"), StoreTests.rows(listShowing(pager, "Poetry")));

        pager.setCurrentItem(1);
        StoreTests.waitFor("all books", new Callable<Boolean>() {
            public Boolean call() { return listShowing(pager, "The Clockmaker") != null; }
        });
        List<String> books = StoreTests.rows(listShowing(pager, "The Clockmaker"));
        // Comparing lists checks order as well as content, so the books must come in exactly this
        // sequence.
        assertEquals(Arrays.asList("Old Tales", "Songs of the Sea", "The Clockmaker"), books);
    }
}
