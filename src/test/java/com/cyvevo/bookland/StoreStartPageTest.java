package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.fentaria.reader.AppStart;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreStartPageTest {

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void startPageShowsTheCatalogueListsAndCategories() throws Exception {
        Application app = StoreTests.start();
        StartPageActivity activity = AppStart.open(new Intent(app, StartPageActivity.class));
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        StoreTests.waitFor("start page", new Callable<Boolean>() {
            public Boolean call() { return pager.getAdapter() != null && pager.getAdapter().getCount() == 3; }
        });
        assertEquals("Categories", pager.getAdapter().getPageTitle(0));
        assertEquals("New", pager.getAdapter().getPageTitle(1));
        assertEquals("Free", pager.getAdapter().getPageTitle(2));

        final ListView categories = (ListView) StoreTests.all(pager.getChildAt(0), R.id.lv_simple).get(0);
        StoreTests.waitFor("categories", new Callable<Boolean>() {
            public Boolean call() { return !StoreTests.rows(categories).isEmpty(); }
        });
        assertEquals(Arrays.asList("Fiction", "Science"), StoreTests.rows(categories));

        pager.setCurrentItem(1);
        final ListView books = (ListView) StoreTests.all(pager.getChildAt(1), R.id.lv_simple).get(0);
        StoreTests.waitFor("list New", new Callable<Boolean>() {
            public Boolean call() { return !StoreTests.rows(books).isEmpty(); }
        });
        assertEquals(Arrays.asList("Songs of the Sea", "The Clockmaker", "Stars and Atoms"), StoreTests.rows(books));
        AppStart.shot(activity, "store-start-page");
    }
}
