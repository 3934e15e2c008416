/*
 * Confirms or cancels a screen region picked in the shot editor mode and turns it into a bookmark
 * image. setupBookmark arms the buttons and asks for a repaint. Every OK or Cancel click resets
 * the edit state and returns to the edit-bookmark dialog. On OK with a region, startScreenshot
 * captures the book surface, crops it and saves the chosen bookmark. onStop abandons bookmarking
 * when the dialog stops while the mode is still active.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.View;

import com.cyvevo.books.ImageMedia;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderMode;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkItem;

public class ScreenshotDialog extends BookmarkDialog implements View.OnClickListener {
    public ScreenshotDialog() {
        super(R.layout.screenshot_dialog);
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public boolean isMovable() {
        return true;
    }

    @Override
    protected void setupBookmark() {
        bei.edit_mode = 7;
        setOnClickListener(R.id.cmd_ok);
        setOnClickListener(R.id.cmd_cancel);
        updateButton(bei, R.id.cmd_ok, true, false);
        updateButton(bei, R.id.cmd_cancel, true, false);
        DialogManager dmgr = (DialogManager) getDlgMgr();
        dmgr.requestRepaint(true);
    }

    @Override
    public void onClick(final View v) {
        final DialogManager dmgr = (DialogManager) getDlgMgr();

        // Outside the shot editor mode the buttons have nothing to act on, so any click only
        // closes the dialog.
        if (ReaderContext.getMode() != ReaderMode.SHOT_EDITOR) {
            close();
        } else {
            final int id = v.getId();
            if (id == R.id.cmd_ok || id == R.id.cmd_cancel) {
                final RectF shot_rect = ReaderContext.scrn_ctrl_rect;

                // A fresh edit info is published to ReaderContext so that the reset steps below
                // always have an object to act on.
                if (bei == null) {
                    bei = new BookmarkEditInfo();
                    bei.edit_mode = 0;
                    ReaderContext.bookmarkEditInfo = bei;
                }
                // An empty region skips capture but still runs the reset. A single existing
                // bookmark receives the image. With no bookmark, a new one is created and its text
                // cleared. Any other count, or a failed creation, shows the failure toast.
                if (id == R.id.cmd_ok && !shot_rect.isEmpty()) {
                    if (bei.bookmarks.size() == 1) {
                        startScreenshot(dmgr.ract, bei.bookmarks.first(), shot_rect);
                    } else if (bei.bookmarks.isEmpty() && createBookmark(true, true)) {
                        bei.bookmarks.first().setText(null);
                        startScreenshot(dmgr.ract, bei.bookmarks.first(), shot_rect);
                    } else {
                        dmgr.showToast(dmgr.ract.getString(R.string.msg_screenshot_failed));
                    }
                }
                // startScreenshot's posted task already holds the bookmark reference, so clearing
                // the list here does not lose it.
                bei.bookmarks.clear();
                bei.edit_mode = 0;
                ReaderContext.cleanScrContext();
                // onStop checks keep_state_on_stop before stopping bookmarking, so this runs
                // before close.
                keepStateOnStop();
                close();
                dmgr.showEditBookmarkDialog();
                dmgr.requestRepaint(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        DialogManager dlgMgr = (DialogManager) getDlgMgr();
        if (ReaderContext.getMode() == ReaderMode.SHOT_EDITOR && !keep_state_on_stop) {
            ReaderContext.cleanScrContext();
            ReaderContext.stopBookmarking();
        }
    }

    private void startScreenshot(final ReaderActivity ract, final BookmarkItem bookmark,
            final RectF frect) {
        // Rounds inward so only whole pixels inside the region are taken. For example, 10.2, 5.7,
        // 100.9, 50.0 becomes 11, 6, 100, 50, which is 89 by 44.
        final Rect rect = new Rect((int) FloatMath.ceil(frect.left), (int) FloatMath.ceil(frect.top),
                (int) FloatMath.floor(frect.right), (int) FloatMath.floor(frect.bottom));

        ract.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ract.frame.book_surface.takeScreenshot(1000L);
                if (bitmap == null) {
                    getDlgMgr().showToast(ract.getString(R.string.msg_screenshot_failed));
                    return;
                }
                final int bm_w = bitmap.getWidth();
                final int bm_h = bitmap.getHeight();
                // intersect clips to the bitmap: 11, 6, 100, 50 against an 80 by 40 bitmap gives
                // 11, 6, 80, 40. It returns false when there is no overlap.
                if (!rect.intersect(0, 0, bm_w, bm_h) || rect.isEmpty()) {
                    getDlgMgr().showToast(ract.getString(R.string.msg_screenshot_failed));
                    return;
                }
                Bitmap img = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(),
                        rect.height());
                // createBitmap can return the source itself when the crop covers all of it, so the
                // source is recycled only when a separate image came back.
                if (img != bitmap) {
                    bitmap.recycle();
                }
                if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) {
                    getDlgMgr().showToast(ract.getString(R.string.msg_screenshot_failed));
                    if (img != null) {
                        img.recycle();
                    }
                    return;
                }
                if (bookmark.isTemporary()) {
                    bookmark.setTemporary(false);
                }
                bookmark.setBookmarkImage(null, ImageMedia.fromBitmap(null, "image/jpeg", img, 100));
                saveBookmark(bookmark);
            }
        }, 500L/* ms */);
    }

}
