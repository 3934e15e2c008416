/*
 * A full-width search bar that reads the query text, a match level and a whole-word option, then
 * starts an ScrSearch on the primary reader's ScrManager. The level radio buttons map to 0, 1 and
 * 2 both when saving to the Bundle and when starting a search, and any other selection counts as
 * 0. text_to_search keeps the last query across view recreation, and onStart puts it back into the
 * field. While the dialog is shown a pinned translation dialog is hidden, and onStop shows it
 * again.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSearch;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.IDialogCfg;

public class SearchDialog extends AndroidDialog
        implements
            View.OnClickListener,
            TextView.OnEditorActionListener,
            TextWatcher {
    /** Saved state support */
    private static final String SUF_TEXT = "search-text";
    /**
     * Level is stored as 0, 1 or 2 rather than as a radio button id.
     */
    private static final String SUF_SEARCH_LEVEL = "search-level";
    private static final String SUF_SEARCH_WORD = "search-word";

    private TextView to_search;
    private View bn_start;
    /**
     * Last known query. It outlives the views, which onDestroyView drops, and is never null.
     */
    private String text_to_search = "";

    public SearchDialog() {
        super(R.layout.search_dialog);
    }

    /**
     * Also returns its argument, so it can wrap a findViewById call inline; null passes through
     * untouched.
     */
    private View makeFocisable(View view) {
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setClickable(true);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        View contentView = getContentView();
        makeFocisable(contentView);

        bn_start = contentView.findViewById(R.id.cmd_search_start);
        bn_start.setOnClickListener(this);
        View bn_stop = contentView.findViewById(R.id.cmd_cancel);
        bn_stop.setOnClickListener(this);
        View bn_settings = contentView.findViewById(R.id.cmd_settings);
        bn_settings.setOnClickListener(this);
        // The settings button, which opens the level and whole-word panel, appears only when this
        // preference is true.
        if (ReaderContext.getJniWrapper().getPropertyBool("prf.gui.search.advanced", false)) {
            bn_settings.setVisibility(View.VISIBLE);
        } else {
            bn_settings.setVisibility(View.GONE);
        }

        to_search = (TextView) contentView.findViewById(R.id.text_to_search);
        // pass style to TextView now
        Resources res = getResources();
        if (res instanceof ProxyResources) {
            ((ProxyResources) res).styleTextView("textviewSearchText", null, to_search);
        }

        to_search.setText("");
        // The keyboard shows a search action, which onEditorAction handles, and stays out of
        // fullscreen extract mode.
        to_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        to_search.setOnEditorActionListener(this);
        to_search.addTextChangedListener(this);

        IDialogCfg cfg = getConfig();
        Utils.styleButton(null, view.findViewById(R.id.cmd_settings),
                cfg.getGuiObject("button-settings"));
        Utils.styleButton(null, view.findViewById(R.id.cmd_search_start),
                cfg.getGuiObject("button-search"));
        Utils.styleButton(null, view.findViewById(R.id.cmd_cancel),
                cfg.getGuiObject("button-cancel"));

        // Restore text and settings state
        if (saved != null) {
            text_to_search = saved.getString(SUF_TEXT);
            if (text_to_search == null) {
                text_to_search = "";
            }
            to_search.setText(text_to_search);
            // Only 1 and 2 pick the lower levels; 0, a missing key or any other value selects the
            // primary level.
            int lvl = saved.getInt(SUF_SEARCH_LEVEL, 0);
            int checked_id = R.id.search_level_prim;
            if (lvl == 2) {
                checked_id = R.id.search_level_tert;
            }
            if (lvl == 1) {
                checked_id = R.id.search_level_scnd;
            }
            RadioGroup level_rgrp = (RadioGroup) makeFocisable(contentView
                    .findViewById(R.id.search_level));
            level_rgrp.check(checked_id);

            boolean full_word = saved.getBoolean(SUF_SEARCH_WORD, false);
            CheckBox wrd_cbox = (CheckBox) makeFocisable(contentView
                    .findViewById(R.id.search_full_word));
            wrd_cbox.setChecked(full_word);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        String text = ((TextView) getContentView().findViewById(R.id.text_to_search)).getText()
                .toString();
        RadioGroup level_rgrp = (RadioGroup) getContentView().findViewById(R.id.search_level);
        int checked_id = level_rgrp.getCheckedRadioButtonId();
        // If no radio button is checked, the id is -1 and the level stays 0.
        int lvl = 0;
        if (checked_id == R.id.search_level_prim) {
            lvl = 0;
        } else if (checked_id == R.id.search_level_scnd) {
            lvl = 1;
        }
        if (checked_id == R.id.search_level_tert) {
            lvl = 2;
        }
        CheckBox wrd_cbox = (CheckBox) getContentView().findViewById(R.id.search_full_word);
        boolean full_word = wrd_cbox.isChecked();
        saved.putString(SUF_TEXT, text);
        saved.putInt(SUF_SEARCH_LEVEL, lvl);
        saved.putBoolean(SUF_SEARCH_WORD, full_word);
    }

    @Override
    public void onDestroyView() {
        to_search = null;
        bn_start = null;
        super.onDestroyView();
    }

    /**
     * A null text is treated as empty. The field is updated only while the content view exists,
     * with the cursor placed at the end, but text_to_search is kept either way for onStart.
     */
    public void setSearchText(String text, boolean run) {
        if (text == null) {
            text = "";
        }
        text_to_search = text;
        View content_view = getContentView();
        if (content_view != null) {
            to_search.setText(text);
            if (to_search instanceof EditText) {
                ((EditText) to_search).setSelection(text.length(), text.length());
            }
        }
        if (run) {
            runSearch();
        }
    }

    /**
     * Reads the current field contents rather than text_to_search, so an empty field does nothing
     * after the context reset. The new ScrSearch is registered with the manager before
     * searchStart. If it fails to start, the search is removed and the dialog closes. The keyboard
     * is hidden whenever a non-empty query was tried.
     */
    void runSearch() {
        ReaderActivity ract = (ReaderActivity) getDlgMgr().getActivity();
        TextView tv_text;
        String text;
        RadioGroup level_rgrp;
        CheckBox wrd_cbox;
        InputMethodManager imm;

        // Cleared first, so a new search never shows an older one's screen state.
        ReaderContext.cleanScrContext();
        // Without an open book there is nothing to search.
        if (ract.frame.getPrimaryReader() == null) {
            // book not opened
            close();
            return;
        }
        ScrManager sm = ract.frame.getPrimaryReader().smgr;
        tv_text = (TextView) getContentView().findViewById(R.id.text_to_search);
        text = tv_text.getText().toString();
        if (text.length() > 0) {
            text_to_search = text;
            int lvl = 0;

            level_rgrp = (RadioGroup) getContentView().findViewById(R.id.search_level);
            int checked_id = level_rgrp.getCheckedRadioButtonId();

            if (checked_id == R.id.search_level_prim) {
                lvl = 0;
            } else if (checked_id == R.id.search_level_scnd) {
                lvl = 1;
            }
            if (checked_id == R.id.search_level_tert) {
                lvl = 2;
            }

            wrd_cbox = (CheckBox) getContentView().findViewById(R.id.search_full_word);
            boolean full_word = wrd_cbox.isChecked();
            ScrSearch srch = new ScrSearch(sm, text, lvl, full_word);
            sm.setScrSearch(srch);
            if (!srch.searchStart()) {
                ract.frame.delScrSearch();
                ReaderContext.cleanScrContext();
                close();
            }
            imm = (InputMethodManager) ract.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tv_text.getWindowToken(), 0);
        }
    }

    @Override
    public void onStart() {
        ReaderActivity ract = (ReaderActivity) getDlgMgr().getActivity();
        // Either branch writes text_to_search into the field. When the field was empty and a saved
        // query exists, the cursor is also moved to its end.
        if (TextUtils.isEmpty(to_search.getText()) && !TextUtils.isEmpty(text_to_search)) {
            to_search.setText(text_to_search);
            if (to_search instanceof EditText) {
                ((EditText) to_search).setSelection(text_to_search.length(),
                        text_to_search.length());
            }
        } else {
            to_search.setText(text_to_search);
        }
        // Hides a pinned translation dialog so it does not cover the bar. onStop restores it in
        // the same pinned case.
        if (ract.isTranslationPinned()) {
            ract.setTranslationHidden(true);
            AndroidDialog dlg = (AndroidDialog) ract.getFragment("translate_dialog");
            if (dlg != null) {
                dlg.hideDialog();
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // The activity is read before super.onStop.
        ReaderActivity ract = (ReaderActivity) getDlgMgr().getActivity();
        super.onStop();
        if (ract.isTranslationPinned()) {
            ract.setTranslationHidden(false);
            AndroidDialog dlg = (AndroidDialog) ract.getFragment("translate_dialog");
            if (dlg != null) {
                dlg.showDialog();
            }
        }
    }

    @Override
    public int getGravity() {
        return Gravity.TOP | Gravity.FILL_HORIZONTAL;
    }

    @Override
    public int getDesiredWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    /*
     * Event Listener methods
     */

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the keyboard search action starts a search. Returning false for other actions
        // leaves them to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            runSearch();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cmd_search_start) {
            // get text and levels and run searching
            to_search.clearFocus();
            runSearch();
        }
        if (v.getId() == R.id.cmd_cancel) {
            DialogManager dlgMgr = (DialogManager) getDlgMgr();

            // Cancel drops the running search and its screen state, then reopens the translation
            // dialog if it is pinned.
            dlgMgr.ract.frame.delScrSearch();
            ReaderContext.cleanScrContext();
            close();

            if (dlgMgr.ract.isTranslationPinned()) {
                dlgMgr.showTranslateDialog(null);
            }
        }
        if (v.getId() == R.id.cmd_settings) {
            View settings = getContentView().findViewById(R.id.search_settings);
            if (settings != null) {
                // Toggles the settings panel. Focus leaves the text field while the panel is open
                // and returns to it when the panel is hidden.
                if (settings.getVisibility() == View.GONE) {
                    settings.setVisibility(View.VISIBLE);
                    to_search.clearFocus();
                } else {
                    settings.setVisibility(View.GONE);
                    to_search.requestFocus();
                }
            }
        }
    }

    /*
     * Text changed listener methods
     */

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        // The start button is enabled only for non-empty text. bn_start is null once the view is
        // destroyed.
        boolean z = s == null ? false : s.length() > 0;
        if (bn_start != null) {
            bn_start.setEnabled(z);
        }
    }
}
