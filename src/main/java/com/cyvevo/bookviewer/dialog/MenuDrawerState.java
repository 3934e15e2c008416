/*
 * A drawer fragment built on BaseDrawerState that holds the app's sliding menu. makeInstance packs
 * the start coordinates, the direction and the interactive flag into the fragment arguments.
 * onAttach fetches the config that getConfig returns. onCreateView wraps the inflated menu in a
 * DrawerLayout and shifts it off screen by its width when the static is_open flag is false. A
 * click on a menu item starts that SlidingMenuItem's activity; any other click goes to the base
 * handler.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.widget.ViewDragHelper;

import net.lanlelin.ui.theme.model.IFragmentCfg;

public class MenuDrawerState extends BaseDrawerState {
    /**
     * Loaded in onAttach, so it is null before the fragment is attached.
     */
    private IFragmentCfg config;

    /**
     * Empty constructor is required for fragment manager to restore state.
     */
    public MenuDrawerState() {
    }

    public static MenuDrawerState makeInstance(StateActivity ract, int  x0, int y0, boolean is_rtl, boolean interactive) {
        Bundle args = new Bundle();
        args.putInt("x0", x0);
        args.putInt("y0", y0);
        args.putBoolean("rtl", is_rtl);
        args.putBoolean("interactive", interactive);

        MenuDrawerState fr = new MenuDrawerState();
        fr.setArguments(args);
        return fr;
    }

    /**
     * is_open is static, so this affects the next onCreateView of any instance.
     */
    public static void setClosed() {
        is_open = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        config = getDlgMgr().getFragmentConfig("menu_drawer_fragment");
    }

    @Override
    public final IFragmentCfg getConfig() {
        return config;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        drawer_view = new DrawerLayout(inflater.getContext());

        content_view = inflater.inflate(R.layout.menu_drawer_ltr, drawer_view, false);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        if (!is_open) {
            // When closed, the margin pushes the panel off screen: with a width of 300, the left
            // margin is -300 for left-to-right and +300 for right-to-left.
            lp.setMargins(is_rtl ? width : -width, 0, 0, 0);
        }
        drawer_view.addView(content_view, lp);

        if (!is_open) {
            // The view is also offset by the same amount, so it starts where the margin places it
            // before the drag helper moves it.
            content_view.offsetLeftAndRight(is_rtl ? width : -width);
        }

        dragHelper = ViewDragHelper.create(drawer_view, new DragHelperCallback());
        drag_detector = new ViewDragDetector(inflater.getContext());

        View close_view = content_view.findViewById(R.id.btn_close);
        if (close_view != null) {
            close_view.setOnClickListener(this);
        }
        View cancel_view = content_view.findViewById(R.id.cmd_cancel);
        if (cancel_view != null) {
            cancel_view.setOnClickListener(this);
            // The cancel area forwards touches to the drag detector only while the drawer is open.
            cancel_view.setOnTouchListener(is_open ? drag_detector : null);
        }

        for (SlidingMenuItem mi : SlidingMenuItem.values()) {
            View menu_view = content_view.findViewById(mi.getViewId());
            if (menu_view != null) {
                menu_view.setOnClickListener(this);
            }
        }

        // With read-rate disabled, both the item and its divider are hidden.
        if (!AppSettings.ReadRate.isEnabled()) {
          content_view.findViewById(R.id.menu_item_readrate).setVisibility(View.GONE);
          content_view.findViewById(R.id.menu_item_readrate_divider).setVisibility(View.GONE);
        }

        return drawer_view;
    }

    @Override
    public void onClick(View v) {
        int view_id = v.getId();
        // The first matching item starts its activity and returns, so the base onClick is skipped
        // for menu items.
        for (SlidingMenuItem mi : SlidingMenuItem.values()) {
            if (mi.getViewId() == view_id) {
                Intent intent = SlidingMenuItem.getIntent(getActivity(), mi);
                getActivity().startActivity(intent);
                return;
            }
        }

        super.onClick(v);
    }
}
