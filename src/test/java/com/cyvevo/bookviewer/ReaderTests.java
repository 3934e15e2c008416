package com.cyvevo.bookviewer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.cyvevo.bookviewer.lib.ScrPos;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * The reader's process for the tests, and small plain-text books on the device's storage.
 */
final class ReaderTests {
    private ReaderTests() {}

    /** Puts this JVM in the reader's process (":viewer"), on a device where the app was started once. */
    static Application startViewer() throws Exception {
        return AppStart.start(AppStart.processOf(ReaderActivity.class));
    }

    /** A plain-text book of the given number of numbered paragraphs (about a screen per ten). */
    static File book(String name, int paragraphs) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Books/" + name);
        f.getParentFile().mkdirs();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= paragraphs; i++)
            sb.append("Paragraph ").append(i).append(" of the book, long enough to wrap over a line or two.\n");
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** VIEW of the book through StartActivity, as a file manager sends it; waits for its first page. */
    static ReaderActivity open(File book) throws Exception {
        Intent routed = AppStart.route(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        ReaderActivity ract = AppStart.open(routed);
        waitForPage(ract);
        return ract;
    }

    /** Lets the given time pass on the reader's main thread (its delayed messages run). */
    static void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            AppStart.idle();
        }
    }

    /** The display shows a frame: the window is drawn, as the screen refresh draws it. */
    static Bitmap frame(ReaderActivity ract) {
        View v = ract.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Runs the reader until the primary view shows a position whose tiles are drawn. */
    static ScrPos waitForPage(ReaderActivity ract) {
        for (int i = 0; i < 50; i++) {
            pass(100);
            frame(ract);
            ReaderView rw = ract.frame == null ? null : ract.frame.getPrimaryReader();
            if (rw != null && rw.smgr.getCurrPos() != null && rw.smgr.getCurrPos().isResolved()) {
                ract.getWindow().getDecorView().invalidate();
                AppStart.idle();
                return rw.smgr.getCurrPos();
            }
        }
        assertTrue("the reader shows no page", false);
        return null;
    }

    /** How many pixels of the window are dark (text) in the given rows. */
    static int darkPixels(Bitmap b, int top, int bottom) {
        int n = 0;
        for (int y = Math.max(0, top); y < Math.min(b.getHeight(), bottom); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getPixel(x, y) & 0xff) < 0x60)
                    n++;
        return n;
    }

    /** A touch from (x0, y0) to (x1, y1) in the given number of moves, 10 ms apart; no moves is a tap. */
    static void touch(View v, float x0, float y0, float x1, float y1, int steps) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            pass(10);
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        pass(1000);
    }

    /** A fragment of the given class shown in the activity, at any depth. */
    static <T> T fragment(List<Fragment> list, Class<T> cls) {
        if (list != null)
            for (Fragment f : list) {
                if (cls.isInstance(f))
                    return cls.cast(f);
                T child = f == null ? null : fragment(f.getChildFragmentManager().getFragments(), cls);
                if (child != null)
                    return child;
            }
        return null;
    }

    static ScrPos pos(ReaderActivity ract) {
        return ract.frame.getPrimaryReader().smgr.getCurrPos();
    }
}
