/*
 * Runs the contents panel as a sliding drawer whose ViewPager pages through four fragments: book
 * info, contents, notes and bookmarks. While the drawer is closed, the pager holds only the page
 * last chosen; opening builds all four. initPager rebuilds the fragment array on each open or
 * close, then moves the pager and toolbar buttons to initial_page. Toolbar buttons jump to a page,
 * swipes update the buttons, and update refreshes every page's fragment. Layout, width and open
 * state come from fields inherited from BaseDrawerState.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.widget.ViewDragHelper;

import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.ITopObjectCfg;

public class TOCDrawerState extends BaseDrawerState implements ViewPager.OnPageChangeListener {

    /**
     * Config names of the pages, in pager order; the index equals the page number.
     */
    private static final String fragmentNames[] = {"toc_info_fragment", "toc_toc_fragment", "toc_notes_fragment", "toc_marks_fragment" };

    ViewPager pager;

    /**
     * Static so the chosen page survives between drawer instances.
     */
    static int initial_page;

    /**
     * Pager pages: empty until initPager runs with a dialog manager, then one page while closed or
     * all four while open.
     */
    IAndroidUiFragment[] toc_fragments = new IAndroidUiFragment[0];

    /**
     * Packs the start point, layout direction and interactive flag into the fragment arguments.
     */
    public static TOCDrawerState makeInstance(StateActivity activity, int x0, int y0, boolean rtl, boolean interactive) {
        Bundle args = new Bundle();
        args.putInt("x0", x0);
        args.putInt("y0", y0);
        args.putBoolean("rtl", rtl);
        args.putBoolean("interactive", interactive);

        TOCDrawerState fr = new TOCDrawerState();
        fr.setArguments(args);
        return fr;
    }

    public static void setInitialPage(int page) {
        // Out-of-range pages are ignored.
        if (page >= 0 && page < fragmentNames.length)
            initial_page = page;
    }

    protected void onDrawerOpen() {
        super.onDrawerOpen();
        // Switches the pager from one page to all four.
        initPager();
    }

    protected void onDrawerClosed() {
        super.onDrawerClosed();
        initPager();
    }

    private IFragmentCfg config;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here because onCreateView, which runs later, styles the toolbar from it.
        config = getDlgMgr().getFragmentConfig("toc_drawer_fragment");
    }

    public final IFragmentCfg getConfig() {
        return config;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

        drawer_view = new DrawerLayout(inflater.getContext());
        content_view = inflater.inflate(is_rtl ? R.layout.toc_drawer_rtl : R.layout.toc_drawer_ltr, drawer_view, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        // A closed drawer starts shifted one width off-screen: to the left for left-to-right
        // layouts and to the right for right-to-left ones.
        if (!is_open)
            lp.setMargins(is_rtl ? width : -width, 0, 0, 0);

        drawer_view.addView(content_view, lp);
        if (!is_open)
            content_view.offsetLeftAndRight(is_rtl ? width : -width);

        pager = (ViewPager) content_view.findViewById(R.id.toc_pager);
        // The adapter reads toc_fragments live, so later changes to the array show after
        // notifyDataSetChanged.
        pager.setAdapter(new TocPagerAdapter(getChildFragmentManager()));

        ITopObjectCfg tb_cfg = config.getGuiObject("toolbar");
        View tb = content_view.findViewById(R.id.ll_toolbar);

        tb.setBackgroundDrawable(Utils.getBackground(getActivity(), tb_cfg));
        if ((tb instanceof LinearLayout) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ((LinearLayout)tb).setDividerDrawable((Utils.makeDrawable(getActivity(), tb_cfg.getString("divider", "drawableMenuDivider"), null)));


        // and setup drawables
        initButton(R.id.cmd_cancel, null);
        initButton(R.id.btn_close, null);

        initButton(R.id.btn_show_info, tb_cfg.getGuiObject("button-info"));
        initButton(R.id.btn_show_toc, tb_cfg.getGuiObject("button-toc"));
        initButton(R.id.btn_show_notes, tb_cfg.getGuiObject("button-notes"));
        initButton(R.id.btn_show_marks, tb_cfg.getGuiObject("button-marks"));

        dragHelper = ViewDragHelper.create(drawer_view, new DragHelperCallback());
        drag_detector = new ViewDragDetector(inflater.getContext());

        // Fills the pager before the listener is set, so the first setCurrentItem does not reach
        // onPageSelected.
        initPager();
        pager.setOnPageChangeListener(this);
        return drawer_view;
    }

    private void initButton(int id_btn, GUIObject btn_cfg) {
        View v = content_view.findViewById(id_btn);
        if (v != null) {
            v.setOnClickListener(this);
            if (btn_cfg != null)
                Utils.styleButton(null, v, btn_cfg);
        }
    }

    private void initPager() {
        if (content_view != null) {
            View v = content_view.findViewById(R.id.cmd_cancel);
            // Dragging on the cancel area moves the drawer only while it is open.
            if (v != null)
                v.setOnTouchListener(is_open ? drag_detector : null);
        }
        DialogManager dmgr = getDlgMgr();
        if (dmgr != null) {
            if (is_open) {
                // Returns early when the array already has the wanted size, leaving the pager and
                // buttons unchanged.
                if (toc_fragments.length == fragmentNames.length)
                    return;
                toc_fragments = new IAndroidUiFragment[fragmentNames.length];
                for (int i = 0; i < fragmentNames.length; i++)
                    toc_fragments[i] = dmgr.makeFragment(dmgr.getFragmentConfig(fragmentNames[i]));
            } else {
                // if drawer is closed then we keep only one page
                if (toc_fragments.length == 1)
                    return;
                toc_fragments = new IAndroidUiFragment[1];
                // Uses initial_page as the only page, so the closed drawer shows the tab chosen
                // last.
                toc_fragments[0] = dmgr.makeFragment(dmgr.getFragmentConfig(fragmentNames[initial_page]));
            }
        }
        if (pager != null) {
            // Makes the pager drop fragments no longer in the array and show the new ones, then
            // jumps without animation to initial_page.
            pager.getAdapter().notifyDataSetChanged();
            activateButton(initial_page, false);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageScrollStateChanged(int state) {

    }

    public void onPageSelected(int position) {
        // Fires on swipes and on setCurrentItem; it skips the single-page state and pages that are
        // already marked.
        if (initial_page != position && toc_fragments.length > 1)
            activateButton(position, false);
    }


    public void onDestroyView() {
        pager = null;
        super.onDestroyView();
    }

    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.btn_show_info) {
            activateButton(0, true);
        } else if (vid == R.id.btn_show_toc) {
            activateButton(1, true);
        } else if (vid == R.id.btn_show_notes) {
            activateButton(2, true);
        } else if (vid == R.id.btn_show_marks) {
            activateButton(3, true);
        }
        // Passes every click on to the base class as well, including close and cancel, which are
        // not handled above.
        super.onClick(v);
    }

    private void activateButton(int page_no, boolean smooth) {
        // Updates the static page even before a pager exists.
        initial_page = page_no;
        if (pager != null)
            pager.setCurrentItem(initial_page, smooth);
        activateButtons();
    }

    private void activateButtons() {
        activate(R.id.btn_show_info, initial_page == 0);
        activate(R.id.btn_show_toc, initial_page == 1);
        activate(R.id.btn_show_notes, initial_page == 2);
        activate(R.id.btn_show_marks, initial_page == 3);
    }

    @SuppressLint("NewApi")
    private void activate(int id, boolean activate) {

        if (content_view != null) {
            View xfr = content_view.findViewById(id);
            // Only IconButton views show the state; other views are left unchanged.
            if (xfr instanceof IconButton) {
                ((IconButton) xfr).setViewActivated(activate);
            }
        }
    }
    public void update() {
        // Refreshes every page currently held, either one or four.
        for (IAndroidUiFragment xfr : toc_fragments)
            xfr.update();
    }

    private class TocPagerAdapter extends FragmentPagerAdapter {

        private TocPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return toc_fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return toc_fragments[position].asFragment();
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // In the single-page state the id is the page number rather than 0, so a page keeps
            // the same id, and with it the same FragmentPagerAdapter tag, whether it is shown
            // alone or among all four.
            return toc_fragments.length <= 1 ? initial_page : position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Matches by identity; a fragment not in the current array gets POSITION_NONE, so the
            // pager removes it.
            for (int i = 0; i < toc_fragments.length; i++)
                if (toc_fragments[i] == object)
                    return i;
            return POSITION_NONE;
        }
    }

}
