/*
 * Shows a full-screen, left-anchored dialog whose toolbar has four tab buttons, each swapping one
 * child fragment into the pager container: book info, contents, notes and bookmarks. showPage
 * creates the fragment, configures it by name from the dialog's theme config and records the
 * choice, then onPageSelected syncs the buttons. The chosen page is kept in a static field so the
 * next dialog opens on the same tab, which onStart shows. update forwards refreshes to each child
 * fragment that supports them.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.Document;

import java.util.List;
import java.util.Locale;

import net.lanlelin.ui.theme.android.AndroidFragment;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.ITopObjectCfg;

public class TOCDialog extends AndroidDialog implements View.OnClickListener {
    // if current_page = -1 then there is no selected page and not is drawn as activated
    private int current_page = -1;
    /**
     * Static so it outlives this dialog; the next instance's onStart opens this tab.
     */
    private static int initial_page;

    private View btn_show_info;
    private View btn_show_toc;
    private View btn_show_notes;
    private View btn_show_marks;

    private View scroll_view;

    /**
     * When set, the dialog opens without its slide-in animation.
     */
    private boolean is_pulling;

    public TOCDialog() {
        super(R.layout.toc_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return super.onCreateView(inflater, container, saved);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View btn = view.findViewById(R.id.btn_close);
        // Close and cancel are optional in the layout, hence the null checks.
        if (btn != null) btn.setOnClickListener(this);
        btn = view.findViewById(R.id.cmd_cancel);
        if (btn != null) btn.setOnClickListener(this);

        btn_show_info = view.findViewById(R.id.btn_show_info);
        btn_show_info.setOnClickListener(this);
        btn_show_toc = view.findViewById(R.id.btn_show_toc);
        btn_show_toc.setOnClickListener(this);
        btn_show_notes = view.findViewById(R.id.btn_show_notes);
        btn_show_notes.setOnClickListener(this);
        btn_show_marks = view.findViewById(R.id.btn_show_marks);
        btn_show_marks.setOnClickListener(this);

        ITopObjectCfg tb_cfg = getConfig().getGuiObject("toolbar");
        View tb = view.findViewById(R.id.ll_toolbar);

        setBackground(tb, tb_cfg);
        // LinearLayout.setDividerDrawable exists only from API 11, so older devices get no
        // divider.
        if ((tb instanceof LinearLayout) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ((LinearLayout)tb).setDividerDrawable((Utils.makeDrawable(view.getContext(), tb_cfg.getString("divider", "drawableMenuDivider"), null)));

        Utils.styleButton(null, btn_show_info, tb_cfg.getGuiObject("button-info"));
        Utils.styleButton(null, btn_show_toc, tb_cfg.getGuiObject("button-toc"));
        Utils.styleButton(null, btn_show_notes, tb_cfg.getGuiObject("button-notes"));
        Utils.styleButton(null, btn_show_marks, tb_cfg.getGuiObject("button-marks"));

        // Holds the same container view that showPage fills with fragments.
        scroll_view = view.findViewById(R.id.toc_pager);
    }

    @Override
    public void onDestroyView() {
        // Clearing btn_show_info makes showPage skip the fragment swap while no view exists.
        btn_show_info = null;
        btn_show_toc = null;
        btn_show_notes = null;
        btn_show_marks = null;
        scroll_view = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reopens the tab chosen last, by this dialog or an earlier one; current_page starts at
        // -1, so the swap is not skipped.
        showPage(initial_page);
        update();
    }

    @Override
    public void update() {
        super.update();
        // The support library can return null here when no child fragment has been added.
        List<Fragment> list = getChildFragmentManager().getFragments();
        if (list != null) {
            for (Fragment fr : list) {
                if (fr instanceof IAndroidUiFragment)
                    ((IAndroidUiFragment) fr).update();
            }
        }
    }

    @Override
    public int getGravity() {
        return Gravity.FILL_HORIZONTAL | Gravity.LEFT | Gravity.FILL_VERTICAL;
    }

    @Override
    public int getAnimationStyle() {
        // 0 means no window animation.
        return is_pulling ? 0 : R.style.LeftToRightAnimationStyle;
    }

    @Override
    public int getDesiredWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDesiredHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.btn_close || vid == R.id.cmd_cancel) {
            close();
        } else if (vid == R.id.btn_show_info) {
            showPage(0);
        } else if (vid == R.id.btn_show_toc) {
            showPage(1);
            activateButtons();
        } else if (vid == R.id.btn_show_notes) {
            showPage(2);
        } else if (vid == R.id.btn_show_marks) {
            showPage(3);
        } else if (vid == R.id.cmd_export) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesExport);
            Document doc = ReaderContext.getDocument();
            if (doc != null && doc.isOpen()) {
                doc.exportBookmarks(null, Locale.getDefault().getLanguage());
            }
        }
    }

    /**
     * Keeps the static initial_page in step, so a later dialog reopens on this tab.
     */
    public void onPageSelected(int position) {
        current_page = position;
        initial_page = position;
        activateButtons();
    }

    private void activateButtons() {
        activate(btn_show_info, current_page == 0);
        activate(btn_show_toc, current_page == 1);
        activate(btn_show_notes, current_page == 2);
        activate(btn_show_marks, current_page == 3);
    }

    /**
     * An IconButton shows the state as activated and a CompoundButton as checked; other views are
     * left unchanged.
     */
    @SuppressLint("NewApi")
    private void activate(View view, boolean activate) {
        if (view instanceof IconButton)
            ((IconButton)view).setActivated(activate);
        else if (view instanceof CompoundButton)
            ((CompoundButton)view).setChecked(activate);
    }

    public void showPage(int page) {
        // Only pages 0 to 3 exist; other values are ignored and initial_page stays as it was.
        if (page < 0 || page > 3)
            return;
        // Recorded before the checks below, so a page requested before the view exists is still
        // shown later by onStart.
        initial_page = page;
        // No swap happens when the page is already shown or the view is gone.
        if (current_page == page || btn_show_info == null) return;
        AndroidFragment xfr = null;
        String name = null;
        switch (page) {
            case (0) : {
                xfr = new BookInfoFragment();
                name = "toc_info_fragment";
            } break;
            case (1) : {
                xfr = new TOCListFragment();
                name = "toc_toc_fragment";
            } break;
            // Notes and bookmarks use the same fragment class; only the name, and so the config,
            // differs.
            case (2) : {
                xfr = new NotesListFragment();
                name = "toc_notes_fragment";
            } break;
            case (3) : {
                xfr = new NotesListFragment();
                name = "toc_marks_fragment";
            } break;
        }
        xfr.preAttach(getDlgMgr(), (IFragmentCfg) getConfig().getGuiObject(name));
        // Replaces whatever fragment the container held; allowing state loss lets the commit run
        // even after the state has been saved.
        getChildFragmentManager().beginTransaction().replace(R.id.toc_pager, xfr, name).commitAllowingStateLoss();
        onPageSelected(page);
    }
}
