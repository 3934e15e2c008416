/*
 * A small navigator shown while a search is active: previous and next step through matches, start
 * reopens the query dialog, and cancel ends it. The activity frame's ScrSearch is the shared
 * state, and if it is gone, a click or update closes the dialog. update enables each arrow only
 * while there is a match in that direction. close also detaches the search from its manager. After
 * recreation from saved state, onCreate closes this dialog and reopens the query dialog with the
 * saved text.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.ScrSearch;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.IDialogCfg;

public class SearchMoreDialog extends AndroidDialog implements View.OnClickListener {

	/**
	 * Kept so the query dialog can be reopened with the same text.
	 */
	private String search_text;

	public SearchMoreDialog() {
		super(R.layout.search_more);
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		DialogManager dmgr = (DialogManager) getDlgMgr();

		if (saved != null) {
			close();
			dmgr.showSearchDialog(saved.getString("search-text"));
		}
		ScrSearch srch = dmgr.ract.frame.getScrSearch();
		if(srch != null) search_text = srch.text; 
	}

	@Override
	public void onActivityCreated(Bundle saved) {
		super.onActivityCreated(saved);
	}

	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		ReaderActivity ract = (ReaderActivity) getActivity();
		ScrSearch srch = ract.frame.getScrSearch();
		if (srch == null) {
			// With no search running there is nothing to store, and only this flag is written.
			saved.putBoolean("do-not-restore", true);
		} else {
			saved.putString("search-text", srch.text);
			saved.putInt("search-level", srch.level);
			saved.putBoolean("search-word", srch.full_word);
			saved.putString("search-start", srch.initial_location);
			saved.putInt("search-position", srch.getSelectionIndex());
		}

	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		view.findViewById(R.id.cmd_search_prev).setOnClickListener(this);
		view.findViewById(R.id.cmd_search_next).setOnClickListener(this);
		view.findViewById(R.id.cmd_search_start).setOnClickListener(this);
		view.findViewById(R.id.cmd_cancel).setOnClickListener(this);

		IDialogCfg cfg = getConfig();
		Utils.styleButton(null, view.findViewById(R.id.cmd_search_prev),
				cfg.getGuiObject("button-prev"));
		Utils.styleButton(null, view.findViewById(R.id.cmd_search_next),
				cfg.getGuiObject("button-next"));
		Utils.styleButton(null, view.findViewById(R.id.cmd_search_start),
				cfg.getGuiObject("button-search"));
		Utils.styleButton(null, view.findViewById(R.id.cmd_cancel),
				cfg.getGuiObject("button-cancel"));
	}

	@Override
	public void onStart() {
		super.onStart();
		setCancelable(true);
		// Without a Dialog object the navigator cannot be shown, so the query dialog takes its
		// place.
		if (getDialog() == null) {
			// no dialog was created; reopen the search dialog instead
			((DialogManager) getDlgMgr()).showSearchDialog(search_text);
			close();
		} else {
			getDialog().setCanceledOnTouchOutside(false);
		}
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
	public void close() {
		super.close();
		ReaderActivity ract = (ReaderActivity) getActivity();
		if (ract != null) {
			ScrSearch srch = ract.frame.getScrSearch();
			// Detaching the search from its manager, not only closing the view, is what ends the
			// search here.
			if (srch != null)
				srch.smgr.setScrSearch(null);
		}
	}

	@Override
	public void onClick(View v) {
		ReaderActivity ract = (ReaderActivity) getActivity();
		ScrSearch srch = ract.frame.getScrSearch();
		if (srch == null) {
			close();
			return;
		}
		DialogManager dmgr = (DialogManager) getDlgMgr();
		if (v.getId() == R.id.cmd_cancel) {
			close();
			if(dmgr.ract.isTranslationPinned()) dmgr.showTranslateDialog(null);
			return;
		}
		if (v.getId() == R.id.cmd_search_start) {
			close();
			dmgr.showSearchDialog(search_text);
			return;
		}
		// Each step is followed by update, which re-reads the match position and counts.
		if (v.getId() == R.id.cmd_search_next)
			ract.searchAdvance(true);
		else if (v.getId() == R.id.cmd_search_prev)
			ract.searchAdvance(false);
		update();
	}

	@Override
	public void update() {
		super.update();

		ReaderActivity ract = (ReaderActivity) getActivity();
		final ScrSearch srch = ract.frame.getScrSearch();
		if (srch == null) {
			close();
			return;
		}
		search_text = srch.text;

		int idx = srch.getSelectionIndex();
		int fwd = srch.getForwardCount();
		// Indices run from minus the backward count up to the forward count. With 2 matches behind
		// and 3 ahead, the range is -2 to 3: previous is disabled at -2 and next at 3.
		int bak = -srch.getBackwardCount();
		getContentView().findViewById(R.id.cmd_search_prev).setEnabled(idx > bak);
		getContentView().findViewById(R.id.cmd_search_next).setEnabled(idx < fwd);
	}

}
