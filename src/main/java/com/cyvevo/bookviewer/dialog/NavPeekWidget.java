/*
 * A page-number picker for jumping within the current document. Picker values are 1-based, while
 * vpage is 0-based. ReaderContext.request_progress_pageno holds a pending request, with 0 meaning
 * none, and otherwise the picker follows ReaderContext.last_drawn_vpage. While the wheel spins,
 * user changes only update the request and refresh all widgets; onScrollStateChange replays the
 * value once the wheel stops, and only then does the primary reader scroll. update rebuilds the
 * picker only when the target page changes, and sets updating so that the resulting callbacks do
 * not feed back.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.widget.NumberPicker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.widget.ProgressReportWidget;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class NavPeekWidget extends ProgressReportWidget implements
		NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {
	private static final List<LayoutMode> NAV_PEEK_LOUT_MODES = Collections
			.unmodifiableList(Arrays.asList(LayoutMode.HORZ, LayoutMode.VERT));
	private boolean updating;
	/**
	 * -1 never matches a page, so the first update always sets the range.
	 */
	private int last_drawn_vpage = -1;
	private NumberPicker np_navigate;
	// 0 means the picker is idle
	private int scroll_state = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		int res_id = 0;
		// Both supported modes use the horizontal layout; any other mode returns a null view.
		switch (Utils.bestLayoutMode(this)) {
		case HORZ:
			res_id = R.layout.nav_peek_widget_horz;
			break;
		case VERT:
			res_id = R.layout.nav_peek_widget_horz;
			break;
		default:
			break;
		}
		View view = null;
		if (res_id != 0) {
			view = inflater.inflate(res_id, container, false);
			Utils.setBackground(view, this, getConfig());

			np_navigate = (NumberPicker) view.findViewById(R.id.np_navigate);
			np_navigate.setOnValueChangedListener(this);
			np_navigate.setOnScrollListener(this);
			np_navigate.setMinValue(0);
			// The range stays 0–0 until update finds a document.
			np_navigate.setMaxValue(0);
			np_navigate.setValue(0);

			final IWidget cfg = getConfig();
			Utils.styleButton(getGuiParent(), view.findViewById(R.id.btn_decr),
					cfg.getGuiObject("button-decr"));
			Utils.styleButton(getGuiParent(), view.findViewById(R.id.btn_incr),
					cfg.getGuiObject("button-incr"));

			np_navigate.setSelectionDivider(Utils.makeDrawable(inflater
					.getContext(), cfg.getString("divider",
					"drawableNavPeekDivider"), null));
			if (getConfig().hasOther("highlight-color"))
				np_navigate.setHighlightColor(Utils.getColor(inflater
						.getContext(), getConfig().getString(
						"highlight-color", "#6633B5E5"), 0x6633B5E5));

			TextView tview = new TextView(inflater.getContext());
			Utils.styleTextView(inflater.getContext(), getConfig(), "textview",
					"NavPeekerText", tview);
			if (tview instanceof TextView)
				np_navigate.copyTextStyle(tview);
		}
		return view;
	}

	@Override
	public List<LayoutMode> getLayoutModes() {
		return NAV_PEEK_LOUT_MODES;
	}

	@Override
	public void onStart() {
		// Clears any pending request, so the picker opens on the last drawn page.
		ReaderContext.request_progress_pageno = 0;
		this.last_drawn_vpage = -1;
		super.onStart();
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal,
			boolean fromUser) {
		final DialogManager dmgr = (DialogManager) getDlgMgr();

		// A pending request of 5 gives vpage 4, but a user change wins: newVal 7 gives 6. With 120
		// pages, newVal 130 clamps to 119, and without a document it clamps to 0.
		int vpage = ReaderContext.request_progress_pageno - 1;
		if (vpage < 0 || fromUser)
			vpage = newVal - 1;
		Document doc = ReaderContext.getDocument();
		int page_count = doc == null ? 0 : doc.getPageCount();
		if (vpage >= page_count)
			vpage = page_count - 1;
		if (vpage < 0)
			vpage = 0;
		// Callbacks triggered by update are ignored here because updating is true.
		if (!updating && fromUser) {
			ReaderContext.request_progress_pageno = vpage + 1;
			dmgr.updateAll();

			// While the wheel is moving, only the request is stored; the reader scrolls once the
			// wheel reaches state 0.
			if (scroll_state == 0) {
				// Skips the scroll when the reader already shows that page.
				if (vpage != ReaderContext.last_drawn_vpage) {
					GA_TrackerCommands
							.buttonPress(GA_TrackerName.Reader_PageNumber);
					final String uri = "pbr:/page?page=" + vpage;
					final ReaderView prim_reader = dmgr.ract.frame
							.getPrimaryReader();
					if (null != prim_reader)
						prim_reader.smgr.scrollToUri(uri, true);
				}
			}
		}
	}

	@Override
	public void onScrollStateChange(NumberPicker picker, int scroll_state) {
		// A change from a non-zero state to 0 replays the current value as a user change, so the
		// final page gets scrolled to.
		final int prev_scroll_state = this.scroll_state;
		this.scroll_state = scroll_state;
		switch (scroll_state) {
		case 0:
			if (prev_scroll_state != 0)
				this.onValueChange(picker, picker.getValue(),
						picker.getValue(), true);
			break;
		}
	}

	@Override
	public void update() {
		if (null != np_navigate) {
			updating = true;
			super.update();
			int vpage = ReaderContext.request_progress_pageno - 1;
			// With no pending request, the picker follows the last drawn page.
			if (vpage < 0)
				vpage = ReaderContext.last_drawn_vpage;

			// Rebuilding only on change avoids resetting the picker on every update. For example,
			// last drawn page 9 in a 120-page book gives a range of 1–120 with value 10.
			if (last_drawn_vpage != vpage) {
				final Document doc = ReaderContext.getDocument();
				final int page_count = doc == null ? 0 : doc.getPageCount();

				last_drawn_vpage = vpage;

				if (page_count <= 0) {
					np_navigate.setMinValue(0);
					np_navigate.setMaxValue(0);
					np_navigate.setValue(0);
				} else {
					// Wrapping is turned off, so the wheel stops at page 1 and the last page.
					np_navigate.setMaxValue(page_count);
					np_navigate.setMinValue(1);
					np_navigate.setValue(last_drawn_vpage + 1);
					np_navigate.setWrapSelectorWheel(false);
				}
			}

			updating = false;
		}
	}

	@Override
	public void onStop() {
		if (null != np_navigate)
			np_navigate.doStop();
		super.onStop();
	}
}
