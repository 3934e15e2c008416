/*
 * Shows the open document's bookmarks or its notes in a list, picking the layout and empty message
 * by comparing the config name with "toc_marks_fragment", and lets the user jump to an entry or
 * select several for batch edits. update() reloads the adapter whenever the document's bookmark
 * version differs from the adapter's copy. Taps in selection mode and long-presses go through
 * toggleBookmarksSelection, which starts an ActionMode and keeps the selection in the shared
 * ReaderContext.bookmarkEditInfo. onPrepareActionMode shows commands by selection size, and
 * onCommand runs them for both menu items and edit-bar buttons. onDestroyActionMode then either
 * stops bookmarking or, when a command opened a dialog, keeps the selection for that dialog.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.util.Utils;

import java.util.Collection;
import java.util.Locale;

import net.lanlelin.ui.theme.android.AndroidFragment;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.view.IconButton;

public class NotesListFragment extends AndroidFragment implements
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, 
	AdapterView.OnItemSelectedListener, ActionMode.Callback, View.OnClickListener
{
	private ListView lst_notes;
	/**
	 * Set to null in onDestroyView, which makes update() hide both bars and
	 * toggleBookmarksSelection return early.
	 */
	private BookmarkArrayAdapter bm_adapter;
	/**
	 * Visible only while no action mode is running and the list has entries.
	 */
	private View notes_toolbar;
	/**
	 * Shown during the action mode, but only in portrait.
	 */
	private View notes_editbar;
	/**
	 * Looked up in the activity rather than the fragment's own layout, so it can be null; it is
	 * hidden while the action mode runs and shown again afterwards.
	 */
	private View toc_toolbar;

	/**
	 * Kept so onItemSelected and onNothingSelected can tell the sort spinner apart from other
	 * adapter views.
	 */
	private ArrayAdapter sort_adapter;

	/**
	 * Non-null exactly while multi-selection is active: set when toggleBookmarksSelection starts
	 * the mode, cleared in onDestroyActionMode.
	 */
	private ActionMode action_mode;
	/**
	 * Set to true just before finishing the mode when a dialog will work on the selection, so
	 * onDestroyActionMode keeps bookmarkEditInfo instead of stopping bookmarking. It is reset to
	 * false after that use.
	 */
	private boolean keep_bookmarking;
	/**
	 * Controls whether the set-icon command is offered in onPrepareActionMode.
	 */
	private boolean show_icons;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) 
	{
		if (getActivity() == null)
			return null;

		show_icons = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.bookmarks.icons", false);

		View content_frame = getActivity().getLayoutInflater().inflate(getConfig().name == "toc_marks_fragment" ? R.layout.toc_marks : R.layout.toc_notes, container, false);
        setBackground(content_frame, getConfig());
		
		// Read Layout
		{
			View btn_export_notes = content_frame.findViewById(R.id.cmd_export);
			if (btn_export_notes != null)
				btn_export_notes.setOnClickListener(this);
			// The spinner is optional, so sort_adapter stays null for layouts without it.
			Spinner spn_sort_notes = (Spinner)content_frame.findViewById(R.id.spn_sort);
			if (spn_sort_notes != null) 
			{
				sort_adapter = ArrayAdapter.createFromResource( getActivity(), R.array.notes_sort_array, 
						R.layout.notes_sort_spinner_item);
				sort_adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
				spn_sort_notes.setAdapter(sort_adapter);
				spn_sort_notes.setOnItemSelectedListener(this);
			}
			// This can be null, and every later use checks for that.
			toc_toolbar = getActivity().findViewById(R.id.ll_toolbar);
			notes_toolbar = content_frame.findViewById(R.id.notes_toolbar);
			notes_editbar = content_frame.findViewById(R.id.notes_editbar);
			
			TextView tv_empty = (TextView)content_frame.findViewById(android.R.id.empty);
			tv_empty.setText(getConfig().name == "toc_marks_fragment" ? R.string.msg_no_bookmarks_yet : R.string.msg_no_notes_yet);
			
			lst_notes = (ListView)content_frame.findViewById(R.id.lst_notes);
			lst_notes.setChoiceMode(ListView.CHOICE_MODE_NONE);
			lst_notes.setOnItemClickListener(this);
			lst_notes.setOnItemLongClickListener(this);
			
			// The footer is added before setAdapter and marked not selectable, so clicks on it
			// give no BookmarkItem.
			View footer = getActivity().getLayoutInflater().inflate(R.layout.toc_notes_footer, lst_notes, false);
			lst_notes.addFooterView(footer, null, false);

			lst_notes.setEmptyView(tv_empty);

			// The list starts sorted by page until the spinner reports a selection.
			bm_adapter = new BooknoteArrayAdapter(getActivity(), getConfig(), BookmarkArrayAdapter.SortMode.Page);
			lst_notes.setAdapter(bm_adapter);
			
			notes_toolbar.setVisibility( bm_adapter.isEmpty()?View.GONE:View.VISIBLE);
			notes_editbar.setVisibility(View.GONE);
		}
		
		return content_frame;
	}

	@Override
	public void onStart() {
		// Zeroing the cached version forces the next update() to reload, unless the document's
		// version is itself 0.
		if(bm_adapter != null) bm_adapter.bookmarks_version = 0;
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Finishing with keep_bookmarking false makes onDestroyActionMode stop bookmarking, so the
		// selection does not outlive the visible fragment.
		if (action_mode != null) {
			keep_bookmarking = false;
			action_mode.finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		lst_notes = null;
		bm_adapter = null;
	}

	@Override
	public void update() 
	{
		super.update();
		// The do/while(false) lets break skip the rest of the work after close().
		do
		{
			if (getActivity() == null) {
				close();
				break;
			}
			Document doc = ReaderContext.getDocument();
			if (doc == null) {
				close();
				break;
			}
			if(bm_adapter != null)
			{
				if(doc.getBookmarksVersion() != bm_adapter.bookmarks_version) {
					bm_adapter.reload(doc);
				}
				// The mode ends when the shared edit info is gone or has left toc mode.
				if(!(ReaderContext.bookmarkEditInfo != null && ReaderContext.bookmarkEditInfo.toc_mode) && action_mode != null) {
					action_mode.finish();
				}
				notes_toolbar.setVisibility(action_mode == null && !bm_adapter.isEmpty() ? View.VISIBLE : View.GONE);
				notes_editbar.setVisibility(action_mode != null ? View.VISIBLE : View.GONE);
			}else
			{
				notes_toolbar.setVisibility( View.GONE);
				notes_editbar.setVisibility(View.GONE);
			}
	    	
		} while (false);
		
	}

	/**
	 * Resolves the item and its list position, then flips that item in and out of the shared
	 * selection, starting the action mode on first use.
	 */
	public void toggleBookmarksSelection(BookmarkItem selitem, int selpos) 
	{
		if (lst_notes == null) return;
		if (action_mode == null) {
			action_mode = ((SherlockFragmentActivity)getActivity()).startActionMode(this);
		}
		// With no item given, the item is taken from the position; for example, selpos 3 yields
		// getItem(3).
		if (selitem == null && selpos >= 0 && selpos < bm_adapter.getCount()) 
		{
			selitem = bm_adapter.getItem(selpos);
		}
		if (selitem != null) 
		{
			// A position that does not hold the given item is discarded and found again by a
			// linear search. If the item is absent, selpos ends equal to getCount().
			if (selpos < 0 || selpos >= bm_adapter.getCount() || selitem != bm_adapter.getItem(selpos)) 
				selpos = -1;
			if (selpos < 0 || selpos >= bm_adapter.getCount()) 
			{
				selpos = 0;
				while(selpos < bm_adapter.getCount() && bm_adapter.getItem(selpos) != selitem)
					selpos++;
			}
		}
		// onCreateActionMode normally creates this, so null here means the selection was dropped
		// elsewhere.
		BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
		if(bei == null) {
			action_mode.finish();
			return;
		}
		
		if (bei.bookmarks.contains(selitem)) {
			bei.bookmarks.remove(selitem);
			lst_notes.setItemChecked(selpos, false);
		} else {
			bei.bookmarks.add(selitem);
			lst_notes.setItemChecked(selpos, true);
		}
		// Invalidating runs onPrepareActionMode again, refreshing the title count and the visible
		// commands.
		action_mode.invalidate();
	} // toggleBookmarksSelection
	
	@Override
	public boolean interceptBackPressed() 
	{
		// While visible, back is consumed only to end selection mode; otherwise false lets the
		// default handling run.
		if (isVisible() && lst_notes != null) {
			if (action_mode != null) {
				keep_bookmarking = false;
				action_mode.finish();
				return true;
			}
		} else {
			return super.interceptBackPressed();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) 
	{
		try {
			Object itm = parent.getItemAtPosition(position);
			if (itm instanceof BookmarkItem) {
				BookmarkItem bm = (BookmarkItem)itm;

				BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;

				// In selection mode a tap toggles the entry instead of navigating.
				if (bei != null && bei.toc_mode && action_mode != null) 
				{
					toggleBookmarksSelection(bm, position);
				} else 
				{
					Activity act = getActivity();
					// An existing primary reader scrolls in place. Without one, the reader is
					// launched at the entry's URI, and a non-reader host finishes after launching
					// it.
					if (act instanceof ReaderActivity) {
						ReaderActivity ract = (ReaderActivity)act;
						ReaderView rw = ract.frame.getPrimaryReader();
						if (rw != null) {
							rw.smgr.scrollToUriAndSetCurrent(bm.getUri(), true);
						} else {
							Utils.launchReader(ReaderContext.getDocPath(), act, null, bm.getUri());
						}
					} else {
						Utils.launchReader(ReaderContext.getDocPath(), act, null, bm.getUri());
						act.finish();
					}
					// Closes the enclosing UI fragment when there is one, so the whole panel goes
					// away, not just this list.
					Fragment pfr = this.getParentFragment();
					if(pfr instanceof IAndroidUiFragment) {
						((IAndroidUiFragment)pfr).close();
					}else {
						this.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // onItemClick

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) 
	{
		boolean res = false;
		try {
			Object itm = parent.getItemAtPosition(position);
			if(itm instanceof BookmarkItem) {
				toggleBookmarksSelection((BookmarkItem)itm, position);
			}
			// The long-press counts as handled even when the position holds no bookmark, such as
			// the footer.
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	} // onItemLongClick

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getAdapter() == sort_adapter) 
		{
			// Position 0 sorts by date and 1 by page, matching the order of the spinner entries;
			// other positions are ignored.
			switch(position) {
			case 0: bm_adapter.setSortMode(BookmarkArrayAdapter.SortMode.Date); break;
			case 1: bm_adapter.setSortMode(BookmarkArrayAdapter.SortMode.Page); break;
			}
		}
	} 

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		if (parent.getAdapter() == sort_adapter) {
			bm_adapter.setSortMode(BookmarkArrayAdapter.SortMode.None);
		}
	}


	/**
	 * Applies one visibility to both the action-menu item and the edit-bar button with the same
	 * id. It also routes the button's clicks to onCommand.
	 */
	private void setActionVisible(Menu menu, int id, boolean on) 
	{
		MenuItem mi = menu.findItem(id);
		View btn = notes_editbar.findViewById(id);
		if (mi != null) {
			mi.setVisible(on);
			if(id == R.id.cmd_set_mark) {
				// all_bookmarks is true only when every selected item is a mark, or the selection
				// is empty. For example, one mark plus one note gives false and the "set bookmark"
				// icon.
				boolean all_bookmarks = true;
				BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
				if(bei != null && bei.bookmarks.size() > 0)
					for(BookmarkItem bm : bei.bookmarks) {
						all_bookmarks &= bm.isMark();
					}
				mi.setIcon(all_bookmarks ? R.drawable.icon_not_bookmark :R.drawable.icon_set_bookmark);
			}
		}
		if (btn != null) 
		{
			btn.setVisibility(on ? View.VISIBLE : View.GONE);
			btn.setOnClickListener(this);
			if(id == R.id.cmd_set_mark) {
				boolean all_bookmarks = true;
				BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
				if(bei != null && bei.bookmarks.size() > 0)
					for(BookmarkItem bm : bei.bookmarks) {
						all_bookmarks &= bm.isMark();
				}
				((IconButton)btn).setViewActivated(all_bookmarks);
			}
		}
	}	

	@Override
	public void onClick(View v) {
		onCommand(v.getId());
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return onCommand(item.getItemId());
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// toc_mode is the flag update() checks to keep the mode alive; edit info is created here
		// if it is absent.
		if (ReaderContext.bookmarkEditInfo == null) {
			ReaderContext.bookmarkEditInfo = new BookmarkEditInfo();
		}
		ReaderContext.bookmarkEditInfo.toc_mode = true;
		ReaderContext.bookmarkEditInfo.stick_mode = false;
		// Multiple choice is needed for setItemChecked to show the selection.
		lst_notes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		if(toc_toolbar != null) toc_toolbar.setVisibility(View.GONE);
		notes_toolbar.setVisibility(View.GONE);
		notes_editbar.setVisibility( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);

		BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
		// The title shows the selected count and the total, e.g. 2 of 7.
		mode.setTitle( getResources().getQuantityString(R.plurals.bookmarks_selected, bei.bookmarks.size(), bei.bookmarks.size(), bm_adapter.getCount()) );

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.notes_multiselect_menu, menu);
		return true;
	} // onCreateActionMode

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
	    if(bei == null) {
	    	mode.finish();
	    	return true;
	    }
		mode.setTitle( getResources().getQuantityString(R.plurals.bookmarks_selected, bei.bookmarks.size(), bei.bookmarks.size(), bm_adapter.getCount()) );
		// Select-all is offered only while something is unselected; with 5 entries and 2 selected,
		// it is shown.
		setActionVisible(menu, R.id.cmd_select_all, bm_adapter.getCount() > bei.bookmarks.size());
		setActionVisible(menu, R.id.cmd_delete, bei.bookmarks.size() > 0);
		setActionVisible(menu, R.id.cmd_erase, bei.bookmarks.size() > 0);
		// Adding or editing a note needs exactly one selected entry.
		setActionVisible(menu, R.id.cmd_note_add, bei.bookmarks.size() == 1);
		setActionVisible(menu, R.id.cmd_note_edit, bei.bookmarks.size() == 1);
		setActionVisible(menu, R.id.cmd_set_color, bei.bookmarks.size() > 0);
		setActionVisible(menu, R.id.cmd_set_icon, bei.bookmarks.size() > 0 && show_icons);
		setActionVisible(menu, R.id.cmd_set_mark, bei.bookmarks.size() > 0);
		return false;
	} // onPrepareActionMode
	
	private boolean onCommand(int cmd) 
	{
		final IDialogManager dmgr = getDlgMgr();

		if (cmd == R.id.cmd_export) 
		{ // Export bookmarks
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesExport);
			Document doc = ReaderContext.getDocument();
			if (doc != null && doc.isOpen())
				doc.exportBookmarks(null, Locale.getDefault().getLanguage());
			return true;
		} else if (cmd == R.id.cmd_select_all) 
		{ // Select all
			// Adds only the entries not yet selected and checks their rows, so existing selections
			// are kept.
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			int cnt = bm_adapter.getCount();
		    if(bei != null && bei.bookmarks.size() < cnt)
		    {
		    	for(int i = 0; i < cnt; i++)
		    	{
		    		BookmarkItem bm = bm_adapter.getItem(i);
		    		if(!bei.bookmarks.contains(bm)) {
		    			bei.bookmarks.add(bm);
		    			lst_notes.setItemChecked(i, true);
		    		}
		    	}
		    }
		    if(action_mode != null) action_mode.invalidate();
		    return true;
		} else if(cmd == R.id.cmd_delete || cmd == R.id.cmd_erase) 
		{
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Erase);
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			// Deletion happens at once, then the selection is cleared and the mode ends with
			// bookmarking stopped. An empty selection falls through to return false.
			if(bei != null && bei.bookmarks.size() > 0) {
				askBookmarkDelete(bei.bookmarks);
				bei.bookmarks.clear();
				if(action_mode != null) {
					keep_bookmarking = false;
					action_mode.finish();
				}
				return true;
			}
		} else if(cmd == R.id.cmd_note_add || cmd == R.id.cmd_note_edit) 
		{
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Comment);
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			if(bei != null && bei.bookmarks.size() == 1) {
				dmgr.showDialog( dmgr.getDialogConfig("edit_bookmark_note_dialog") );
				if(action_mode != null) {
					// keep_bookmarking keeps the single selected entry in bookmarkEditInfo for the
					// note dialog after the mode closes.
					keep_bookmarking = true;
					action_mode.finish();
				}
				return true;
			}
		} else if(cmd == R.id.cmd_set_color) 
		{
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Highlight);
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			if(bei != null && bei.bookmarks.size() > 0) {
				dmgr.showDialog( dmgr.getDialogConfig("edit_bookmark_color_dialog") );
				if(action_mode != null) {
					keep_bookmarking = true;
					action_mode.finish();
				}
				return true;
			}
		} else if(cmd == R.id.cmd_set_icon) 
		{
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			if(bei != null && bei.bookmarks.size() > 0) {
				dmgr.showDialog( dmgr.getDialogConfig("edit_bookmark_icon_dialog") );
				if(action_mode != null) {
					keep_bookmarking = true;
					action_mode.finish();
				}
				return true;
			}
		} else if(cmd == R.id.cmd_set_mark) 
		{
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			if(bei != null && bei.bookmarks.size() > 0) {
				// If any selected item is a mark, all are unmarked; otherwise all become marks.
				// For example, a mark and a note both end unmarked. Each save bumps the document
				// version, so update() reloads the list.
				boolean is_bookmark = false;
				for(BookmarkItem bm : bei.bookmarks) {
					is_bookmark |= bm.isMark();
				}
				for(BookmarkItem bm : bei.bookmarks) {
					bm.setMark(!is_bookmark);
					bm.save();
					bm.doc.incrBookmarksVersion();
				}
				if(action_mode != null) {
					action_mode.finish();
				}
				return true;
			}
		}
		return false;
	} // onCommand

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Cleared first so the visibility checks in update() see that the mode is over.
		action_mode = null;
		
		if (!keep_bookmarking) {
			ReaderContext.stopBookmarking();
		} else {
			// Leaving toc mode keeps the selection for the dialog while update() no longer treats
			// the list as in selection mode.
			if (ReaderContext.bookmarkEditInfo.toc_mode) {
				ReaderContext.bookmarkEditInfo.toc_mode = false;
			}
			keep_bookmarking = false;
		}

		View tbar = getActivity().findViewById(R.id.ll_toolbar);
		if(tbar != null) tbar.setVisibility(View.GONE);
		if(toc_toolbar != null) toc_toolbar.setVisibility(View.VISIBLE);
		if(notes_editbar != null) notes_editbar.setVisibility(View.GONE);

		// Returns the list to plain mode and clears the checked rows so no stale highlights
		// remain.
		if(lst_notes != null && bm_adapter != null) {
			if(notes_toolbar != null) notes_toolbar.setVisibility( bm_adapter.isEmpty()?View.GONE:View.VISIBLE);
			lst_notes.setChoiceMode(ListView.CHOICE_MODE_NONE);
			lst_notes.clearChoices();
			lst_notes.invalidateViews();
			lst_notes.invalidate();
			bm_adapter.notifyDataSetChanged();
		}
		
	} // onDestroyActionMode

	/**
	 * In the marks list, a mark that also has text or elements is only unmarked, so its note
	 * survives. A bare mark, or any entry that is not a mark, is removed through delBookmark and
	 * skips the save. In the notes list, entries are flagged deleted and a confirmation dialog is
	 * shown afterwards.
	 */
	private void askBookmarkDelete(Collection<BookmarkItem> bookmarks)
	{
		boolean is_marks = getConfig().name == "toc_marks_fragment";
		boolean has_deleted = false;
		for (BookmarkItem bm : bookmarks) {
			Document doc = bm.doc;
			if(is_marks) {
				if(bm.isMark() && !(!bm.hasText() && bm.getElements().length <= 0)) {
					bm.setMark(false);
				} else {
					bm.doc.delBookmark(bm);
					continue;
				}
			} else {
				bm.setDeleted(true);
				has_deleted = true;
			}
			bm.save();
			bm.updateSelections();
			doc.incrBookmarksVersion();
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Notes_NoteDelete);
		}
		IDialogManager dmgr = getDlgMgr();
		if (has_deleted) {
			dmgr.showDialog( dmgr.getDialogConfig("del_bookmark_confirmation_dialog") );
		}
		// Refreshes the open dialogs so they reflect the changed bookmarks.
		dmgr.updateAll();
	}

}
