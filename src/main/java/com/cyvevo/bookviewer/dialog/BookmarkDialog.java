/*
 * Base for the bookmark editing dialogs. Each dialog reads the shared bookmark edit state from
 * ReaderContext and closes the sibling dialogs that do not match its edit mode. The bookmarking
 * session ends when the matching dialog is dismissed. Subclasses supply setupBookmark and onClick,
 * and they use helpers that create a bookmark from the current screen selection, change color or
 * icon on a set of bookmarks, and style toolbar buttons. Every change goes through saveBookmark,
 * which persists the bookmark, bumps the document's bookmark version, refreshes selections and
 * updates the dialogs.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.SelectionType;

import java.util.Collection;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.view.IconButton;

public abstract class BookmarkDialog extends AndroidDialog implements View.OnClickListener {
	/**
	 * Re-read from ReaderContext.bookmarkEditInfo on every onStart, so all bookmark dialogs work
	 * on the same shared edit state.
	 */
	protected BookmarkEditInfo bei;
	/**
	 * True only after onCreate got a saved bundle while an edit state still existed, and cleared
	 * at the end of every onStart. Subclasses can therefore see it only inside setupBookmark on
	 * the first start after recreation.
	 */
	protected boolean restoring_from_saved_state;

	/**
	 * Edit modes stored in bei.edit_mode. onStart compares them numerically, so every mode from
	 * BM_EDIT_COLOR (4) upward closes the main edit dialog.
	 */
	public static final int
		BM_EDIT_NONE = 0,
	    BM_EDIT_QUOTE = 1,
	    BM_EDIT_ERASE = 2,
	    BM_EDIT_ANCHOR = 3,
	    BM_EDIT_COLOR = 4,
	    BM_EDIT_ICON = 5,
	    BM_EDIT_NOTE = 6,
	    BM_EDIT_SHOT = 7;

	public BookmarkDialog(int res_id) {
		super(res_id);
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		if (saved != null && ReaderContext.bookmarkEditInfo != null)
			restoring_from_saved_state = true;
	}

	@Override
	public void onStart() {
		Document doc      = ReaderContext.getDocument();
		this.bei  = ReaderContext.bookmarkEditInfo;

		// With no edit state or no open document there is nothing to edit, so the dialog goes
		// through its normal start and then closes itself at once.
		if (this.bei == null || doc == null || !doc.isOpen()) {
			super.onStart();
			this.close();
		} else {
			// setupBookmark runs before super.onStart, with bei already assigned.
			setupBookmark();
			super.onStart();

			IDialogManager dmgr = this.getDlgMgr();
			// Only the dialog for the current mode stays open. For example, with edit_mode
			// BM_EDIT_ICON (5) the color and note dialogs are closed, and because 5 >= 4 the main
			// edit_bookmark_dialog is closed too. With BM_EDIT_QUOTE (1) only the three
			// sub-dialogs are closed.
			if (this.bei.edit_mode != BM_EDIT_COLOR)
				dmgr.closeDialog(dmgr.getDialogConfig("edit_bookmark_color_dialog"));
			if (this.bei.edit_mode != BM_EDIT_ICON)
				dmgr.closeDialog(dmgr.getDialogConfig("edit_bookmark_icon_dialog"));
			if (this.bei.edit_mode != BM_EDIT_NOTE)
				dmgr.closeDialog(dmgr.getDialogConfig("edit_bookmark_note_dialog"));
			if (this.bei.edit_mode >= BM_EDIT_COLOR)
				dmgr.closeDialog(dmgr.getDialogConfig("edit_bookmark_dialog"));
		}
		restoring_from_saved_state = false;
	}

	public void onStop() {
		super.onStop();
		Activity act = getActivity();
		// The session ends only on a real dismissal: keep_state_on_stop must be unset, the hosting
		// StateActivity must not be stopping, and the shared edit state must still be the one this
		// dialog started with. It ends only when this dialog's class matches the mode, so modes
		// QUOTE, ERASE, ANCHOR and SHOT end nothing here.
		if (!keep_state_on_stop && !(act instanceof StateActivity && ((StateActivity)act).isStoppingActivity())) {
			if (bei != null && ReaderContext.bookmarkEditInfo == bei) {
				if (bei.edit_mode == BM_EDIT_NONE && this instanceof EditBookmark)
					ReaderContext.stopBookmarking();
				if (bei.edit_mode == BM_EDIT_COLOR && this instanceof EditBookmarkColor)
					ReaderContext.stopBookmarking();
				if (bei.edit_mode == BM_EDIT_ICON && this instanceof EditBookmarkIcon)
					ReaderContext.stopBookmarking();
				if (bei.edit_mode == BM_EDIT_NOTE && this instanceof EditBookmarkNote)
					ReaderContext.stopBookmarking();
			}
		}
	}

	@Override
	public abstract void onClick(View v);

	protected abstract void setupBookmark();

	/**
	 * Ids with no view in the layout are skipped, so layouts may leave buttons out.
	 */
	protected void setOnClickListener(int res_id) {
		View view = getContentView().findViewById(res_id);
		if (view != null) {
			view.setOnClickListener(this);
			Utils.showDescriptionOnLongClick(view);
		}
	}
	
	/**
	 * A null bookmark is ignored. The repaint request applies only when the dialog manager is a
	 * DialogManager.
	 */
	protected void saveBookmark(BookmarkItem bm) {
		if (bm != null) {
			bm.save();
			bm.doc.incrBookmarksVersion();
			bm.updateSelections();
			IDialogManager dmgr = getDlgMgr();
			dmgr.updateAll();
			if (dmgr instanceof DialogManager)
				((DialogManager)dmgr).requestRepaint(true);
		}
	}

	/**
	 * Returns true only when a bookmark was created. It returns false when the document is closed,
	 * bei already holds bookmarks, there is no selection, the selection is not GENERIC, or
	 * newBookmark returns null.
	 */
	protected boolean createBookmark(boolean temporary, boolean no_highlight) {
		Document doc = ReaderContext.getDocument();
		if (doc != null && doc.isOpen()) {
			ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
			// Do nothing if there's a bookmark already or there's no selection
			if (bei.bookmarks.isEmpty() && ssel != null && ssel.type == SelectionType.GENERIC) {
				// in stick mode the highlight color is at least YELLOW
				if (bei.stick_mode && bei.highlight_color == BookmarkColor.NONE)
					bei.highlight_color = BookmarkColor.YELLOW;

				ScrManager smgr = ReaderContext.findScrManager(ssel.smgr_id);
				String anchor_uri = ssel.getAnchorUri();
				String start_uri  = ssel.getStartUri();
				String stop_uri   = ssel.getStopUri();
				String ssel_text  = ssel.getText();

				// The selection is cleared after its URIs and text are read and before creation,
				// so it is gone even if newBookmark fails.
				ReaderContext.setSelection(null);

				// The anchor falls back in order: the selection anchor, then its start, then its
				// stop, then the current location of the screen manager owning the selection.
				if (anchor_uri == null)
					if (start_uri != null)
						anchor_uri = start_uri;
					else
					if (stop_uri != null)
						anchor_uri = stop_uri;
					else
						anchor_uri = smgr.getCurrentLocation(false);
				// The anchor is already resolved at this point, so a no-highlight bookmark keeps
				// its position but has no range and gets color NONE.
				if (no_highlight)
					start_uri = stop_uri = null;
				BookmarkItem newbm = doc.newBookmark(anchor_uri, start_uri, stop_uri);
				if (newbm != null) {
					if (temporary)
						newbm.setTemporary(true);
					newbm.setSelectionStart(start_uri);
					newbm.setSelectionEnd(stop_uri);
					newbm.setAnchorUri(anchor_uri);
					newbm.setText(ssel_text);
					newbm.setTime(System.currentTimeMillis());
					if (no_highlight)
						newbm.setColor(BookmarkColor.NONE);
					else
						newbm.setColor(bei.highlight_color);

					// Once bei.bookmarks is non-empty, later createBookmark calls in this session
					// do nothing.
					bei.bookmarks.add(newbm);
					saveBookmark(newbm);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null or empty collection changes nothing, not even highlight_color. A null color means
	 * NONE. The remembered highlight color is updated even if no bookmark needs saving, and only
	 * bookmarks whose color differs are saved.
	 */
	protected void setColor(Collection <BookmarkItem> bookmarks, BookmarkColor color) {
		if (bookmarks != null && !bookmarks.isEmpty()) {
			if (color == null)
				color = BookmarkColor.NONE;
			bei.highlight_color = color;
			for (BookmarkItem bm: bookmarks)
				if (bm.getColor() != color) {
					bm.setColor(color);
					saveBookmark(bm);
					bm.updateSelections();
				}
		}
	}

	/**
	 * Same pattern as setColor, but bei is left untouched: null means NONE, and only bookmarks
	 * whose icon differs are saved.
	 */
	protected void setIcon(Collection <BookmarkItem> bookmarks, BookmarkIcon icon) {
		if (bookmarks != null && !bookmarks.isEmpty()) {
			if (icon == null)
				icon = BookmarkIcon.NONE;
			for (BookmarkItem bm: bookmarks)
				if (bm.getIcon() != icon) {
					bm.setIcon(icon);
					saveBookmark(bm);
					bm.updateSelections();
				}
		}
	}

	/**
	 * res_id must name a view in the content view. The button background is built only while the
	 * button has none, so later calls only toggle visibility and the activated state.
	 */
	protected void updateButton(BookmarkEditInfo bem, int res_id, boolean visible, boolean active) {
		View view = getContentView().findViewById(res_id);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible && view instanceof IconButton) {
			IconButton btn = (IconButton) view;
			if (btn.getBackground() == null) {

				int pl = btn.getPaddingLeft();
				int pt = btn.getPaddingTop();
				int pr = btn.getPaddingRight();
				int pb = btn.getPaddingBottom();

				// With a highlight color set, the color button shows it as a swatch inset by the
				// button padding. Zero padding on all sides is first replaced by the theme
				// dimension "?szIp".
				if (res_id == R.id.cmd_set_color && bem.highlight_color != BookmarkColor.NONE) {
					if (pl == 0 && pt == 0 && pr == 0 && pb == 0) {
						pl = pt = pr = pb = (int) Utils.getDimension(getActivity(), "?szIp");
						btn.setPadding(pl,pt,pr,pb);
					}
					Drawable dr = new ColorDrawable(bem.highlight_color.background_color());
					// In stick mode the swatch is layered under the underline drawable, and only
					// the color layer is inset.
					if (bem.stick_mode) {
						// A themed drawable is tried first, falling back to the app's own
						// resource.
						Drawable underline = Utils.makeDrawable(getActivity(), "backgroundButtonUnderline", null);
						if (underline == null)
							underline = getActivity().getResources().getDrawable(R.drawable.background_button_underline);
						LayerDrawable ldr = new LayerDrawable(new Drawable[] { dr, underline });
						ldr.setLayerInset(0, pl, pt, pr, pb);
						dr = ldr;
					} else {
						dr = new InsetDrawable(dr, pl, pt, pr, pb);
					}
					btn.setBackgroundDrawable(dr);
				} else {
					if (bem.stick_mode) {
						Drawable underline = Utils.makeDrawable(getActivity(), "backgroundButtonUnderline", null);
						if (underline == null)
							underline = getActivity().getResources().getDrawable(R.drawable.background_button_underline);
						btn.setBackgroundDrawable(underline);
					} else {
						Drawable transparent = Utils.makeDrawable(getActivity(), "backgroundButtonTransparent", null);
						if (transparent == null)
							transparent = getActivity().getResources().getDrawable(R.drawable.background_button_transparent);
						btn.setBackgroundDrawable(transparent);
					}
				}
			}
			btn.setViewActivated((visible && active));
		}
	}
}
