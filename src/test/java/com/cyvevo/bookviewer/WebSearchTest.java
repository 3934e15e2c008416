/*
 * Checks that the context menu's web search item starts the device's global search activity with
 * the selected word as the query. The test registers a fake search activity, then replaces the
 * activity's search service with a dynamic proxy that names that activity as the global search
 * app. A long press selects the first word, the search button is tapped, and the started intent is
 * inspected.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Proxy;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Web search: the context menu's search-the-web item starts the device's global search with the
 * selected text as its query.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebSearchTest {
    @Test
    public void selectedWordIsSearchedOnTheWeb() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("websearch.txt", 30));
        // the device's search service names its global search app
        ComponentName app = new ComponentName("org.example.search", "org.example.search.SearchActivity");
        shadowOf(ract.getPackageManager()).addActivityIfNotPresent(app);
        // The filter lets the fake activity match the global search action when the intent is
        // resolved.
        shadowOf(ract.getPackageManager()).addIntentFilterForActivity(app,
                new IntentFilter(SearchManager.INTENT_ACTION_GLOBAL_SEARCH));
        // ISearchManager is a hidden framework interface, so it can only be loaded by name.
        Class<?> service = Class.forName("android.app.ISearchManager");
        // Activity creates its mSearchManager lazily; ensureSearchManager is called first so that
        // the field read on the next line is not null.
        ReflectionHelpers.callInstanceMethod(Activity.class, ract, "ensureSearchManager");
        // The search manager's binder service is replaced with a proxy that answers
        // getGlobalSearchActivity with the fake app and returns null from every other call, so the
        // search manager names that activity as the global search.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ract, "mSearchManager"), "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                        (proxy, m, args) -> m.getName().equals("getGlobalSearchActivity") ? app : null));

        long t = SystemClock.uptimeMillis();
        // The same held press as in the other context-menu tests selects the first word and opens
        // the context dialog.
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 24, 0));
        ReaderTests.pass(1000);
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 24, 0));
        ReaderTests.pass(300);
        AndroidDialog ctx = (AndroidDialog) ract.getFragment("context_dialog");
        ((View) ctx.getContentView().findViewById(R.id.ctx_btn_google).getParent()).performClick();
        ReaderTests.pass(200);

        // The started intent is removed from the shadow's queue; it must carry the global search
        // action, the proxied component and the selected word in SearchManager.QUERY.
        Intent search = shadowOf(ract).getNextStartedActivity();
        assertNotNull(search);
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, search.getAction());
        assertEquals(app, search.getComponent());
        assertEquals("Paragraph", search.getStringExtra(SearchManager.QUERY));
    }
}
