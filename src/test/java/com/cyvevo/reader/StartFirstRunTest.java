/*
 * Checks a first start on fresh data: StartActivity shows the set-up's progress, then starts
 * LibraryActivity. The test also checks what the set-up leaves behind: no initialization error, a
 * loaded MIME map, the database file, font resources in place, and bookshelf stored as the start
 * screen.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.LibraryActivity;
import com.fentaria.reader.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartFirstRunTest {

    @Test
    public void firstStartSetsUpTheLibraryThenOpensIt() throws Exception {
        StartActivity start = FirstRun.begin();
        // the start-up screen shows the set-up's progress lines
        TextView label = (TextView) start.findViewById(R.id.tv_load_progress_label);
        // The label is read before waiting, so after routing it holds the set-up's last progress
        // line.
        Intent next = FirstRun.next(start, 20000);

        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(start.getString(R.string.init_msg_finishing_initialization), label.getText().toString());
        // A null error means every set-up step succeeded.
        assertNull(GlobalUtils.getInitializationError());
        // the set-up leaves this process as ready as a start that needs none
        assertEquals("application/epub+zip", GlobalUtils.getMimeType("alice.epub"));
        assertTrue(new File(GlobalUtils.getDatabaseFile()).isFile());
        assertTrue(new File(GlobalUtils.getExternalResourcesDir(), "fonts.json").isFile());
        assertTrue(new File(GlobalUtils.getResourcesDir(), "fonts/DejaVuSans.ttf").isFile());
        // The start preference records bookshelf, so later starts route straight to the library.
        assertEquals("bookshelf", start.getSharedPreferences("start", Context.MODE_PRIVATE).getString("start.act", ""));
    }
}
