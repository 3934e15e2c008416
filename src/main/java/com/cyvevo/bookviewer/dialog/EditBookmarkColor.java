/*
 * Lets the user pick a highlight color for the bookmarks held in the shared ReaderContext edit
 * info (bei). setupBookmark works out the color the selected bookmarks share, marks that button
 * active, wires the click listeners and may place the dialog near a context point. onClick turns
 * the tapped button into a BookmarkColor, creating a bookmark first if none exists, and applies
 * it. It then either closes or, in stick or table-of-contents mode, reopens
 * "edit_bookmark_dialog".
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import java.util.Collection;

import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.view.IconButton;

public class EditBookmarkColor extends BookmarkDialog implements View.OnClickListener {
	
	/**
	 * Index i here must match BookmarkColor.VALUES[i], because onClick and setColor use one index
	 * for both arrays; index 0 is the "none" button.
	 */
	private static int[] COLOR_BUTTONS = new int[] {
			R.id.btn_color_none, R.id.btn_color_blue, R.id.btn_color_red,
			R.id.btn_color_yellow, R.id.btn_color_green,
	};
	
	public EditBookmarkColor() {
		super(R.layout.edit_bookmark_color);
	}

	@Override
	public int getGravity() {
		// Centered by default. Only under DialogManager with a non-toc edit is it anchored: stick
		// mode pins it top-center, and a nonzero context point anchors it top-left so
		// setupBookmark can move it beside that point.
		int gravity = Gravity.CENTER;
		if(getDlgMgr() instanceof DialogManager) {
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			if(bei != null && !bei.toc_mode) {
				if(bei.stick_mode) {
					gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				} else if(ReaderContext.ctx_dlg_x != 0 || ReaderContext.ctx_dlg_y != 0) {
					gravity = Gravity.TOP | Gravity.LEFT;
				}
			}
		}
		return gravity;
	}

	@Override
	public boolean isMovable() {
		return true;
	}
	
	
	/**
	 * The active button gets the selected overlay layered above its plain color fill, and is
	 * flagged activated.
	 */
	private void setActiveColorButton(int resId, BookmarkColor btnColor, boolean active) {
		IconButton btn = (IconButton)getContentView().findViewById(resId);
		Drawable dr = new ColorDrawable(btnColor.background_color());
		if(active) {
			dr = new LayerDrawable(new Drawable[] {
					dr,
					getActivity().getResources().getDrawable(R.drawable.background_color_selected),
					});
		}
		btn.setBackgroundDrawable(dr);
		btn.setViewActivated(active);
	}

	@Override
	protected void setColor(Collection<BookmarkItem> bookmarks, BookmarkColor color) {
		super.setColor(bookmarks, color);
		// Null counts as NONE. The loop starts at 1 because index 0 is NONE, handled here; e.g. if
		// color equals VALUES[2], only COLOR_BUTTONS[2] is active.
		setActiveColorButton(R.id.btn_color_none, BookmarkColor.NONE, color == null || color == BookmarkColor.NONE);
		BookmarkColor[] colors = BookmarkColor.VALUES;
		for(int i=1; i<colors.length; i++) {
			setActiveColorButton(COLOR_BUTTONS[i], colors[i], color == colors[i]);
		}
	}

	@Override
	protected void setupBookmark() {
		bei.edit_mode = 4;
		for (BookmarkItem bm : bei.bookmarks) {
			bm.updateSelections();
		}
		// the common color of the bookmarks, or NONE when they have different colors
		BookmarkColor ic = BookmarkColor.NONE;
		// Uncolored bookmarks are skipped, the first colored one sets ic, and a second, different
		// color resets ic to NONE and stops; [NONE, BLUE, BLUE] gives BLUE, [BLUE, RED] gives
		// NONE.
		for (BookmarkItem bm : bei.bookmarks) {
			if(bm.getColor() != ic) {
				if(ic == BookmarkColor.NONE) {
					ic = bm.getColor(); 
				} else if(bm.getColor() != BookmarkColor.NONE) {
					ic = BookmarkColor.NONE;
					break;
				}
			}
		}
		setColor(null, ic);
		
		setOnClickListener(R.id.cmd_back);
		for(int i=0; i<COLOR_BUTTONS.length; i++)
			setOnClickListener(COLOR_BUTTONS[i]);
		setOnClickListener(R.id.cmd_cancel);
		
		// Back and cancel are chosen by stick_mode, so one of the two applies at a time.
		updateButton(bei, R.id.cmd_back, bei.stick_mode, false);
		updateButton(bei, R.id.cmd_cancel, !bei.stick_mode, false);
		
		if(bei.bookmarks.isEmpty())
			updateButton(bei, R.id.btn_color_none, false, false);
		if(getDlgMgr() instanceof DialogManager) {
			DialogManager dmgr = (DialogManager)getDlgMgr();
			if(ReaderContext.ctx_dlg_ssel != null) {
				ReaderContext.showSelectionControls(true);
			}
			dmgr.requestRepaint(true);
			// Example with csz 40: a point at y 300 is below 200, so the dialog goes 4 cells
			// up-left to (x-160, 140); at y 150 it goes to (x-160, 230), below the point.
			if(getGravity() == (Gravity.TOP | Gravity.LEFT)) {
				int csz = getDlgMgr().getCellSize();
				if(ReaderContext.ctx_dlg_y > csz * 5) {
					moveToPosition(ReaderContext.ctx_dlg_x - csz * 4,
							ReaderContext.ctx_dlg_y - csz * 4);
				} else {
					moveToPosition(ReaderContext.ctx_dlg_x - csz * 4,
							ReaderContext.ctx_dlg_y + csz * 2);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if(getActivity() != null) {
				int id = v.getId();
				for(int i=0; i<COLOR_BUTTONS.length; i++) {
					if(id == COLOR_BUTTONS[i]) {
						// Relies on COLOR_BUTTONS and BookmarkColor.VALUES sharing one order.
						bei.highlight_color = BookmarkColor.VALUES[i];
						// A bookmark is created only when the list is empty; on failure the toast
						// shows but the dialog still closes below.
						if(bei.bookmarks.isEmpty() && !createBookmark(false, false)) {
							getDlgMgr().showToast(getString(R.string.msg_highlight_failed));
						} else {
							if(bei.highlight_color != BookmarkColor.NONE)
								GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_SetColor);
							else
								GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_ColorDelete);
							setColor(bei.bookmarks, bei.highlight_color);
						}
						break;
					}
				}
				// Runs after any click, including back and cancel. In stick or toc mode the state
				// is kept and the main edit dialog reopened; outside toc mode, an auto_id of 0
				// empties the bookmark list first.
				if (!bei.stick_mode && !bei.toc_mode) {
					close();
				} else {
					keepStateOnStop();
					bei.edit_mode = 0;
					if (!bei.toc_mode && bei.auto_id == 0)
						bei.bookmarks.clear();
					close();
					IDialogManager dmgr = getDlgMgr();
					dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_dialog"));
				}
			} else {
				close();
			}
		} catch (Throwable t) {
			// Any failure is logged and the dialog closed; an error from close itself is ignored.
			Log.e("bookmarks", t, "Unexpected exception");
			try {
				close();
			} catch (Throwable e) {}
		}
	}
	
}
