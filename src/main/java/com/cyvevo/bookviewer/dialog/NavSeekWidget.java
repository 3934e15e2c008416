/*
 * Provides a reader dialog widget whose horizontal or vertical seek bar both shows and sets the
 * current page. Dragging the bar records a pending 1-based page in
 * ReaderContext.request_progress_pageno and shows a "Jump to Page" label. Releasing the bar clears
 * that request and scrolls the primary reader to it. update() moves the bar to the pending page,
 * or, if there is none, to ReaderContext's last drawn page.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.Document;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.android.widget.ProgressReportWidget;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.LayoutMode;

public class NavSeekWidget extends ProgressReportWidget implements Seeker.OnWheelChangeListener {
    private static final List<LayoutMode> NAV_SEEK_LOUT_MODES = Collections
            .unmodifiableList(Arrays.asList(LayoutMode.HORZ, LayoutMode.VERT));
    private Seeker                        sb_navigate;
    /**
     * Page the bar was last positioned for. -1 forces the next update() to reposition it.
     */
    private int                           last_drawn_vpage    = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Zero means no layout matched, so no view is inflated and onCreateView returns null.
        int res_id = 0;
        switch (Utils.bestLayoutMode(this)) {
            case HORZ:
                res_id = R.layout.nav_seek_widget_horz;
                break;
            case VERT:
                res_id = R.layout.nav_seek_widget_vert;
                break;
        }
        View view = (res_id == 0) ? null : inflater.inflate(res_id, container, false);
        if (view != null) {
            Utils.setBackground(view, this, getConfig());
            sb_navigate = (Seeker) view.findViewById(R.id.sb_navigate);
            sb_navigate.setOnWheelChangeListener(this);
            Utils.styleButton(getGuiParent(), sb_navigate, getConfig().getGuiObject("thumb-icon"));
            // The optional progress-drawable config replaces the bar's track with a plain
            // rectangle in the remaining colour, overlaid by a clipped rectangle in the progress
            // colour.
            GUIObject progr_cfg = getConfig().getGuiObject("progress-drawable");
            if (progr_cfg != null) {
                int sz = Math.round(Utils.getDimension(inflater.getContext(),
                        progr_cfg.getString("size", "2dp")));
                int bg_color = Utils.getColor(inflater.getContext(), progr_cfg.getString("remain-color", "#ff808080"),
                        0xff808080);
                int pg_color = Utils.getColor(inflater.getContext(),
                        progr_cfg.getString("progress-color", "#ff000000"), 0xff000000);
                GradientDrawable bg = new GradientDrawable();
                bg.setSize(sz, sz);
                bg.setColor(bg_color);
                GradientDrawable pg = new GradientDrawable();
                pg.setSize(sz, sz);
                pg.setColor(pg_color);
                ClipDrawable cl;
                // The vertical layout fills from the bottom up; the horizontal one fills from the
                // left.
                if (res_id == R.layout.nav_seek_widget_vert) {
                    cl = new ClipDrawable(pg, Gravity.BOTTOM, ClipDrawable.VERTICAL);
                } else {
                    cl = new ClipDrawable(pg, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                }
                LayerDrawable lldr = new LayerDrawable(new Drawable[] {
                    bg, cl
                });
                // These ids follow Android's convention for naming the background and progress
                // layers of a progress drawable.
                lldr.setId(0, android.R.id.background);
                lldr.setId(1, android.R.id.progress);
                sb_navigate.setProgressDrawable(lldr);
            }
        }
        return view;
    }

    @Override
    public List<LayoutMode> getLayoutModes() {
        return NAV_SEEK_LOUT_MODES;
    }

    @Override
    public void onStart() {
        // Zero means no jump is pending; stored requests are 1-based so that page 0 stays
        // distinguishable from none.
        ReaderContext.request_progress_pageno = 0;
        last_drawn_vpage = -1;
        super.onStart();
    }

    private int requestedVPage(int page_count, float progress) {
        // Uses the bar's current fraction rather than the progress argument, then clamps to
        // 0..page_count-1. With 10 pages, 0.35 gives page 3, and 1.0 gives 10, clamped to 9. With
        // no document, page_count 0 yields 0 after both clamps.
        int vpage = (int) (page_count * sb_navigate.getProgress());
        if (vpage >= page_count) {
            vpage = page_count - 1;
        }
        if (vpage < 0) {
            vpage = 0;
        }
        return vpage;
    }

    @Override
    public void onProgressChanged(View wheel, float progress, boolean fromUser) {
        if (sb_navigate != null) {
            Document doc = ReaderContext.getDocument();
            int vpage = requestedVPage(doc == null ? 0 : doc.getPageCount(), progress);
            // Only user drags record a request, so programmatic setProgress calls from update()
            // cause no jump.
            if (fromUser) {
                ReaderContext.request_progress_pageno = vpage + 1;
                reportProgress("Jump to Page <b>" + (vpage + 1) + "</b>");
                // Refreshes every dialog so their update() calls see the pending page.
                getDlgMgr().updateAll();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(View seekBar) {
        GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageSlide);
    }

    @Override
    public void onStopTrackingTouch(View seekBar) {
        DialogManager dmgr = (DialogManager) getDlgMgr();
        ReaderView pri_reader = dmgr.ract.frame.getPrimaryReader();
        Document doc = ReaderContext.getDocument();
        int pag_cnt = doc == null ? 0 : doc.getPageCount();
        if (pri_reader != null && pag_cnt > 0) {
            // The request is read and cleared together, so one drag causes at most one scroll. The
            // scroll is skipped when nothing was requested or the page is already the one drawn.
            int vpage = ReaderContext.request_progress_pageno - 1;
            ReaderContext.request_progress_pageno = 0;
            if (vpage >= 0 && vpage != ReaderContext.last_drawn_vpage) {
                // The page parameter is 0-based, unlike the stored request.
                String uri = "pbr:/page?page=" + vpage;
                pri_reader.smgr.scrollToUri(uri, true);
            }
        }
    }

    @Override
    public void onCheckedChanged(View seek, boolean is_checked) {

    }

    @Override
    public void update() {
        super.update();
        if (sb_navigate != null) {
            // A pending drag request takes priority over the page actually drawn.
            int vpage = ReaderContext.request_progress_pageno - 1;
            if (vpage < 0) {
                vpage = ReaderContext.last_drawn_vpage;
            }
            // Only repositions when the page changed, which avoids resetting the bar on every
            // refresh.
            if (last_drawn_vpage != vpage) {
                Document doc = ReaderContext.getDocument();
                int page_count = (doc == null) ? 0 : doc.getPageCount();
                last_drawn_vpage = vpage;
                // Position is (page+1)/count, so page 4 of 10 gives 0.5 and page 9 gives 1.0. Page
                // 0 and empty documents put the bar at 0.
                if (page_count > 0 && last_drawn_vpage > 0) {
                    sb_navigate.setProgress(((float) last_drawn_vpage + 1) / (float) page_count);
                } else {
                    sb_navigate.setProgress(0);
                }
            }
        }
    }
}
