/*
 * Runs the bookmark editing panel of the reader. It reads and changes the shared edit state in bei
 * and in static ReaderContext fields such as ctx_dlg_ssel. bei.edit_mode drives the buttons: 1, 2,
 * 3 and 7 are drag modes with hints, used in stick mode while no bookmark is picked, and 4 and 6
 * are set just before this dialog hands over to the color or note dialog. setupBookmark fills the
 * fields from the picked bookmarks and wires the click handlers. onClick switches modes, opens
 * follow-up dialogs, or deletes bookmarks through askBookmarkDelete. setNewBookmark is the entry
 * point for a bookmark created or picked by a drag.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import net.lanlelin.ui.theme.android.IDialogManager;

public class EditBookmark extends BookmarkDialog implements View.OnClickListener {

	public EditBookmark() {
		super(R.layout.edit_bookmark);
	}

	@Override
	public int getGravity() {
		// A table-of-contents edit opens centred; an edit in the reader sits at the top so it does
		// not cover the text.
		BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
		if (bei != null && bei.toc_mode)
			return Gravity.CENTER;
		else
			return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	}
	
	@Override
	public int getDesiredWidth() {
		return LayoutParams.WRAP_CONTENT;
	}
	
	@Override
	public int getDesiredHeight() {
		return LayoutParams.WRAP_CONTENT;
	}
			
	@Override
	public boolean isMovable() {
		return true;
	}


	private void updateControls() {
		final int mode = bei.edit_mode;
		boolean has_note = false;
		boolean has_image = false;

		// In both branches the fourth updateButton argument is true only when bei.edit_mode equals
		// the drag mode tied to that button (1, 7, 3, 2).
		if (bei.toc_mode) {
			updateButton(bei, R.id.cmd_quote_make, false, false);
			updateButton(bei, R.id.cmd_set_color, true, false);
			updateButton(bei, R.id.cmd_screenshot_make, false, false);
			updateButton(bei, R.id.cmd_screenshot_erase, has_image, false);
		}
		else {
			updateButton(bei, R.id.cmd_quote_make, bei.stick_mode, mode == 1);
			updateButton(bei, R.id.cmd_set_color, false, false);
			// Stick mode with no picked bookmark means the panel is waiting for a drag, so the
			// screenshot button acts as a toggle for mode 7.
			if (bei.stick_mode && bei.bookmarks.isEmpty()) {
				updateButton(bei, R.id.cmd_screenshot_make, true, mode == 7);
				updateButton(bei, R.id.cmd_screenshot_erase, false, false);
			}
			else {
				updateButton(bei, R.id.cmd_screenshot_make, !has_image, false);
				updateButton(bei, R.id.cmd_screenshot_erase, has_image, false);
			}
		}

		if (bei.toc_mode || !bei.stick_mode || !bei.bookmarks.isEmpty()) {
			// here we show one of the buttons: new_note / edit_note
			// in same visual location:
			updateButton(bei, R.id.cmd_note_add, !has_note, false);
			updateButton(bei, R.id.cmd_note_edit, has_note, false);
		}
		else {
			updateButton(bei, R.id.cmd_note_add, true, mode == 3);
			updateButton(bei, R.id.cmd_note_edit, false, false);
		}

		if (bei.toc_mode) {
			updateButton(bei, R.id.cmd_delete, true, false);
			updateButton(bei, R.id.cmd_erase, false, false);
			updateButton(bei, R.id.cmd_share, false, false);
		}
		else {
			updateButton(bei, R.id.cmd_delete, false, false);
			updateButton(bei, R.id.cmd_erase, true, mode == 2);
			updateButton(bei, R.id.cmd_share, false, false);
		}
		
		updateButton(bei, R.id.cmd_cancel, true, false);
	}
	
	/**
	 * Set current edit mode, show a hint for drag modes and update controls accordingly.
	 * @param mode new edit mode
	 */
	private void setBookmarkEditMode(int mode) {
		// Hints are shown only in stick mode. The mode is stored before updateControls runs,
		// because updateControls reads bei.edit_mode.
		if (mode == 1 && bei.stick_mode)
			getDlgMgr().showToast(getString(R.string.msg_drag_over_to_highlight));
		else if (mode == 3 && bei.stick_mode)
			getDlgMgr().showToast(getString(R.string.msg_drag_over_to_comment));
		else if (mode == 7 && bei.stick_mode)
			getDlgMgr().showToast(getString(R.string.msg_drag_over_to_screenshot));
		else if (mode == 2 && bei.stick_mode)
			getDlgMgr().showToast(getString(R.string.msg_drag_over_to_unmark));
		bei.edit_mode = mode;
		updateControls();
	}
	
	private void setTimeStamp(BookmarkItem bm, long timestamp) {
		if (bm != null) {
			// A non-null bookmark is changed and saved; a null one only refreshes the label, which
			// is how the view is reset.
			bm.setTime(timestamp);
			saveBookmark(bm);
		}
		TextView tmview = (TextView)getContentView().findViewById(R.id.bookmark_time);
		if (tmview == null)
			return;
		// A zero timestamp means no time is set, so the label shows the set-time prompt.
		if (timestamp != 0) {
			String date = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date(timestamp));
			String time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(timestamp));
			tmview.setText(date + "\n" + time);
		}
		else
			tmview.setText(R.string.txt_set_time);
	}

	private void setCiteText(BookmarkItem bm, CharSequence cite) {
		// A null cite is stored as an empty string, so the bookmark never gets a null text.
		if (cite == null)
			cite = "";
		if (bm != null) {
			bm.setText(cite.toString());
			saveBookmark(bm);
		}
	}
	
	/**
	 * Set newly created bookmark; a null bookmark resets the dialog.
	 */
	public void setNewBookmark(BookmarkItem bookmark, ScrSelection ssel) {
		// This does nothing unless bookmarking is stuck open; the list is cleared so it holds only
		// the new bookmark.
		if (!ReaderContext.isBookmarkSticked())
			return;
		bei.bookmarks.clear();
		if (bookmark == null) {
			ReaderContext.setSelection(null);
			setBookmarkEditMode(0);
			setColor(null, BookmarkColor.NONE);
			setIcon(null, BookmarkIcon.NONE);
			setCiteText(null, "");
			setTimeStamp(null, 0);
			// A nonzero auto_id means an automatic bookmarking run, which ends when nothing is
			// picked.
			if (bei.auto_id != 0) {
				close();
				ReaderContext.stopBookmarking();
			}
		}
		else {
			// auto_id follows the latest bookmark only while an automatic run is active.
			if (bei.auto_id != 0)
				bei.auto_id = bookmark.index;
			bei.bookmarks.add(bookmark);
			ReaderContext.setSelection(ssel);
			ReaderContext.showSelectionControls(ssel != null);
			setColor(null, bookmark.getColor());
			setIcon(null, bookmark.getIcon());
			setCiteText(null, bookmark.getText());
			setTimeStamp(null, bookmark.getTime()); 
	
			// In erase mode a picked bookmark is deleted at once, not edited, and the selection is
			// dropped.
			if (bei.edit_mode == 2) {
				askBookmarkDelete(bei.bookmarks);
				bei.bookmarks.clear();
				ReaderContext.setSelection(null);
			}
			setBookmarkEditMode(0);
		}
	}
	
	@Override
	protected void setupBookmark() {
		//----------- Apply erase mode ------------
		if (bei.edit_mode == 2 && ReaderContext.ctx_dlg_ssel != null) {
			bei.edit_mode = 0;
			Document doc = ReaderContext.getDocument();
			ScrManager smgr = ReaderContext.findScrManager(ReaderContext.ctx_dlg_ssel.smgr_id);
			ArrayList<BookmarkItem> del = new ArrayList<BookmarkItem>();
			for (BookmarkItem b : doc.getBookmarks()) {
				ScrSelection ssel = smgr.getScrSelection(b.getSelectionKey());
				if (ScrSelection.intersects(ReaderContext.ctx_dlg_ssel, ssel))
					del.add(b);
			}
			if (del.size() > 0)
				askBookmarkDelete(del);
			else
				getDlgMgr().showToast(getString(R.string.msg_no_bookmarks_to_delete));
			ReaderContext.setSelection(null);
		}
		//--------------------------------------------------
		bei.edit_mode = 0;
		// With one bookmark picked, a different active selection is swapped for the bookmark's
		// own. The same selection instead writes its current bounds and text into the bookmark, so
		// adjusted handles are saved.
		if (bei.bookmarks.size() == 1 && ReaderContext.ctx_dlg_ssel != null) {
			BookmarkItem bm = bei.bookmarks.first();
			if (ReaderContext.ctx_dlg_ssel.key != bm.getSelectionKey()) {
				ScrManager smgr = ReaderContext.findScrManager(ReaderContext.ctx_dlg_ssel.smgr_id);
				ScrSelection ssel = smgr.getScrSelection(bm.getSelectionKey());
				ReaderContext.setSelection(ssel);
			}
			else {// same selection: copy its bounds and text into the existing bookmark
				String anchorUri = ReaderContext.ctx_dlg_ssel.getAnchorUri();
				String startUri = ReaderContext.ctx_dlg_ssel.getStartUri();
				String stopUri = ReaderContext.ctx_dlg_ssel.getStopUri();
				String text = ReaderContext.ctx_dlg_ssel.getText();
				bm.setSelectionStart(startUri);
				bm.setSelectionEnd(stopUri);
				bm.setAnchorUri(anchorUri);
				bm.setText(text);
				saveBookmark(bm);
			}
		}
		if (bei.bookmarks.isEmpty()) {
			// Outside stick mode an empty pick has nothing to edit, so the panel closes at once.
			if (!bei.stick_mode) {
				close();
				return;
			}
			setColor(null, BookmarkColor.NONE);
			setIcon(null, BookmarkIcon.NONE);
			setCiteText(null, "");
			setTimeStamp(null, 0);
		}
		else {
			for (BookmarkItem bm : bei.bookmarks)
				bm.updateSelections();
			// Shared fields show values only for a single bookmark; several bookmarks show blanks,
			// like an empty pick.
			if (bei.bookmarks.size() == 1) {
				BookmarkItem bm = bei.bookmarks.first();
				setColor(null, bm.getColor());
				setIcon(null, bm.getIcon());
				setCiteText(null, bm.getText());
				setTimeStamp(null, bm.getTime()); 
			}
			else {
				setColor(null, BookmarkColor.NONE);
				setIcon(null, BookmarkIcon.NONE);
				setCiteText(null, "");
				setTimeStamp(null, 0);
			}
		}

		setOnClickListener(R.id.bookmark_time);
		setOnClickListener(R.id.cmd_note_add);
		setOnClickListener(R.id.cmd_note_edit);
		setOnClickListener(R.id.cmd_quote_make);
		setOnClickListener(R.id.cmd_set_color);
		setOnClickListener(R.id.cmd_screenshot_make);
		setOnClickListener(R.id.cmd_screenshot_erase);
		setOnClickListener(R.id.cmd_delete);
		setOnClickListener(R.id.cmd_erase);
		setOnClickListener(R.id.cmd_cancel);

		if (ReaderContext.ctx_dlg_ssel != null) {
			if (bei.bookmarks.size() == 1)
				ReaderContext.showSelectionControls(true);
		}
		// edit_mode was reset to 0 above, so no hint shows here; this call only refreshes the
		// buttons.
		setBookmarkEditMode(bei.edit_mode);

		IDialogManager dmgr = getDlgMgr();
		if (dmgr instanceof DialogManager) {
			dmgr = (DialogManager)dmgr;
			((DialogManager)dmgr).requestRepaint(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Any failure while handling a click is logged and closes the panel; errors from the close
		// are ignored.
		try {
			IDialogManager dmgr = getDlgMgr();
			int id = v.getId();
			if (id == R.id.bookmark_time) {
				// This is a toggle: if any picked bookmark has a time, all are cleared to 0,
				// otherwise all get the current time.
				boolean has_time = false;
				for (BookmarkItem bm : bei.bookmarks)
					has_time |= bm.getTime() != 0;
				if (has_time)
					for (BookmarkItem bm : bei.bookmarks)
						setTimeStamp(bm, 0);
				else {
					long tm = System.currentTimeMillis();
					for (BookmarkItem bm : bei.bookmarks)
						setTimeStamp(bm, tm);
				}
			}

			else if (id == R.id.cmd_note_add || id == R.id.cmd_note_edit) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Comment);
				if (bei.stick_mode && bei.bookmarks.isEmpty()) {
					if (bei.edit_mode == 3)
						setBookmarkEditMode(0);
					else
						setBookmarkEditMode(3);
				}
				else {
					// Setting mode 6 before close marks the hand-over to the note dialog; with
					// several bookmarks picked, nothing happens.
					if (bei.bookmarks.size() == 1) {
						keepStateOnStop();
						bei.edit_mode = 6;
						close();
						dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_note_dialog"));
					}
				}
			}
			else if (id == R.id.cmd_quote_make) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Highlight);
				// With no bookmark picked this toggles the highlight drag (mode 1); with one
				// picked it opens the color dialog with mode 4.
				if (bei.stick_mode && bei.bookmarks.isEmpty()) {
					ReaderContext.setSelection(null);
					if (bei.edit_mode == 1)
						setBookmarkEditMode(0);
					else
						setBookmarkEditMode(1);
				}
				else if (bei.bookmarks.size() == 1) {
					keepStateOnStop();
					bei.edit_mode = 4;
					close();
					dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_color_dialog"));
				}
			}

			else if (id == R.id.cmd_set_color) {
				if (!bei.bookmarks.isEmpty()) {
					keepStateOnStop();
					bei.edit_mode = 4;
					close();
					dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_color_dialog"));
				}
			}
			else if (id == R.id.cmd_screenshot_make) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Screenshot);
				ReaderContext.showSelectionControls(false);
				// Outside stick mode the screenshot button only resets the mode to 0.
				if (bei.stick_mode) {
					if (bei.edit_mode == 7)
						setBookmarkEditMode(0);
					else
						setBookmarkEditMode(7);
				}
				else setBookmarkEditMode(0);
				
				if (dmgr instanceof DialogManager) {
					((DialogManager)dmgr).requestRepaint(false);
				}
			}

			else if (id == R.id.cmd_delete || id == R.id.cmd_erase) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Erase);
				// With no bookmark picked this toggles the erase drag (mode 2); otherwise the
				// picked bookmarks are deleted right away.
				if (bei.stick_mode && bei.bookmarks.isEmpty()) {
					ReaderContext.setSelection(null);
					if (bei.edit_mode == 2)
						setBookmarkEditMode(0);
					else
						setBookmarkEditMode(2);
				}
				else {
					ReaderContext.setSelection(null);
					setBookmarkEditMode(0);
					askBookmarkDelete(bei.bookmarks);
					// The list is cleared only after askBookmarkDelete has gone through it, so the
					// order of these two calls matters.
					bei.bookmarks.clear();
					// Deleting during an automatic run also ends that run and resets the shared
					// auto id.
					if (bei.auto_id != 0) {
						ReaderContext.stopBookmarking();
						ReaderContext.bookmark_auto_id = 0;
					}
				}
			}

			else if (id == R.id.cmd_screenshot_erase) {
				// no action
			}

			else if (id == R.id.cmd_cancel) {
				// Cancel both closes the panel and ends bookmarking, then asks for a repaint so
				// the selection marks go away.
				close();
				ReaderContext.stopBookmarking();
				if (dmgr instanceof DialogManager) {
					((DialogManager)dmgr).requestRepaint(false);
				}
			}
		}
		catch (Throwable t) {
			Log.e("bookmarks", t, "Unexpected exception");
			try {
				close();
			} catch (Throwable t1) {
				
			}
		}
	}

	/**
	 * Each bookmark is soft-deleted: flagged, saved and its selections refreshed, and the GA event
	 * fires once per bookmark. doc ends up as the last bookmark's document, so an empty collection
	 * skips the dialog and the toast; e.g. three bookmarks give count 3 in the toast.
	 */
	private void askBookmarkDelete(Collection<BookmarkItem> bookmarks) {
		Document doc = null;
		int count = 0;
		for (BookmarkItem bm : bookmarks) {
			doc = bm.doc;
			bm.setDeleted(true);
			bm.save();
			bm.updateSelections();
			count++;
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_NoteDelete);
		}
		if (doc != null) {
			// When bookmarking is not stuck open, the panel closes before the confirmation dialog
			// is shown.
			if (!ReaderContext.isBookmarkSticked())
				close();
			IDialogManager dmgr = getDlgMgr();
			dmgr.showDialog(dmgr.getDialogConfig("del_bookmark_confirmation_dialog"));
			dmgr.updateAll();
			if (!bei.toc_mode)
				dmgr.showToast(getString(R.string.msg_n_bookmarks_deleted, count));
		}
	}
}
