/*
 * Lets the user choose an icon for the bookmarks in the shared edit info (bei) from two grids. The
 * upper grid lists NONE, REMARK, SCREENSHOT and then one representative icon for each BookmarkIcon
 * group. Picking one of the first three assigns it at once. Picking a group icon refills the lower
 * grid with that group's icons, built from their character strings, and picking there assigns the
 * icon. onClick, reached from the item views, and onItemClick follow the same path. assignIcon
 * creates a bookmark if the list is empty, sets the icon, then closes or returns to
 * "edit_bookmark_dialog".
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import net.lanlelin.ui.theme.android.ActivityDialogManager;
import net.lanlelin.ui.theme.android.IDialogManager;

public class EditBookmarkIcon extends BookmarkDialog implements AdapterView.OnItemClickListener {
	
	public EditBookmarkIcon() {
		super(R.layout.edit_bookmark_icon);
	}

	@Override
	public int getGravity() {
		return Gravity.CENTER;
	}

	@Override
	public int getDesiredWidth() {
		// Width is CELL_SIZE times the horizontal cut cells minus 4, but never under 10 cells;
		// with CELL_SIZE 48 and 18 cut cells that is 14*48 = 672. The cast requires an
		// ActivityDialogManager.
		ActivityDialogManager dmgr = (ActivityDialogManager)getDlgMgr();
		return dmgr.CELL_SIZE * Math.max(10, dmgr.HORZ_CUT_CELLS - 4);
	}

	@Override
	public int getDesiredHeight() {
		ActivityDialogManager dmgr = (ActivityDialogManager)getDlgMgr();
		return dmgr.CELL_SIZE * Math.max(10, dmgr.VERT_CUT_CELLS - 4);
	}
	
	@Override
	protected void setupBookmark() {
		// The color dialog uses 4; this dialog sets 5.
		bei.edit_mode = 5;
		for (BookmarkItem bm : bei.bookmarks) {
			bm.updateSelections();
		}
		IconAdapter grp_adapter = new IconAdapter(getActivity());
		// These three come first in the upper grid, and onClick and onItemClick check for them by
		// identity to assign them directly.
		grp_adapter.add(BookmarkIcon.NONE);
		grp_adapter.add(BookmarkIcon.REMARK);
		grp_adapter.add(BookmarkIcon.SCREENSHOT);
		GridView groups = (GridView)getContentView().findViewById(R.id.bookmark_icon_groups);
		for(BookmarkIcon.IconGroup group : BookmarkIcon.groups) {
			grp_adapter.add(group.icon);
		}
		groups.setAdapter(grp_adapter);
		groups.setOnItemClickListener(this);
		GridView icons = (GridView)getContentView().findViewById(R.id.bookmark_icons);
		// The lower grid starts empty and fills only once a group icon is chosen.
		icons.setAdapter(new IconAdapter(getActivity()));
		icons.setOnItemClickListener(this);
		if(getDlgMgr() instanceof DialogManager) {
			DialogManager dmgr = (DialogManager)getDlgMgr();
			ReaderContext.showSelectionControls(true);
			dmgr.requestRepaint(true);
		}
	}


	private void assignIcon(BookmarkIcon icon) {
		// If creation fails, only a toast is shown and the dialog stays open.
		if(bei.bookmarks.isEmpty() && !createBookmark(false, true)) {
			getDlgMgr().showToast(getString(R.string.msg_bookmark_failed));
		} else {
			setIcon(bei.bookmarks, icon);
			// Outside stick and toc modes the dialog just closes; otherwise the state is kept,
			// edit mode reset, and the main edit dialog reopened.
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
		}
	}
	
	
	@Override
	public void onClick(View view) {
		try {
			// Each item view carries its BookmarkIcon as its tag, and the parent's id tells which
			// grid was tapped.
			if(view.getTag() instanceof BookmarkIcon) {
				BookmarkIcon icon = (BookmarkIcon)view.getTag();
				if(view.getParent() instanceof ViewGroup 
						&& ((ViewGroup)view.getParent()).getId() == R.id.bookmark_icon_groups) {
					if(icon == BookmarkIcon.NONE || icon == BookmarkIcon.REMARK || icon == BookmarkIcon.SCREENSHOT) {
						assignIcon(icon);
					} else {
						GridView icons = (GridView)getContentView().findViewById(R.id.bookmark_icons);
						IconAdapter adapter = (IconAdapter)icons.getAdapter();
						adapter.clear();
						// The labeled break stops at the first matching group; if no group
						// matches, the lower grid stays empty.
						out: for(BookmarkIcon.IconGroup group : BookmarkIcon.groups) {
							if(icon == group.icon) {
								for(String iconChars : group.icons) {
									adapter.add(BookmarkIcon.makeFromChars(iconChars));
								}
								break out;
							}
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					assignIcon(icon);
				}
			}
		} catch (Throwable t) {
			Log.e("bookmarks", t, "Unexpected exception");
			try {
				close();
			} catch (Throwable e) {}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		try {
			if(view.getTag() instanceof BookmarkIcon) {
				BookmarkIcon icon = (BookmarkIcon)view.getTag();
				// Same flow as onClick, but the grid is identified through the AdapterView itself.
				if(parent.getId() == R.id.bookmark_icon_groups) {
					if(icon == BookmarkIcon.NONE || icon == BookmarkIcon.REMARK || icon == BookmarkIcon.SCREENSHOT) {
						assignIcon(icon);
					} else {
						GridView icons = (GridView)getContentView().findViewById(R.id.bookmark_icons);
						IconAdapter adapter = (IconAdapter)icons.getAdapter();
						adapter.clear();
						out: for(BookmarkIcon.IconGroup group : BookmarkIcon.groups) {
							if(icon == group.icon) {
								for(String iconChars : group.icons) {
									adapter.add(BookmarkIcon.makeFromChars(iconChars));
								}
								break out;
							}
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					assignIcon(icon);
				}
			}
		} catch (Throwable t) {
			Log.e("bookmarks", t, "Unexpected exception");
			try {
				close();
			} catch (Throwable e) {}
		}
	}
	
	class IconAdapter extends ArrayAdapter<BookmarkIcon> {
		
		IconAdapter(Context context) {
			super(context, 0);
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	BookmarkIcon bm = getItem(position);
	    	ImageView btn;
	    	btn = new ImageView(getContext());
			btn.setScaleType(ImageView.ScaleType.CENTER);
			btn.setTag(bm);
			int szIs = getDlgMgr().getIconSize();
			// The minimum cell side is the icon size plus a margin on each side, e.g. 32 + 2*4 =
			// 40.
			int szIw = szIs + getDlgMgr().getIconMarg() * 2;
	    	btn.setImageDrawable(bm.makeDrawable(EditBookmarkIcon.this.getResources(),
					szIs, 0xff00ff00));
			btn.setMinimumWidth(szIw);
			btn.setMinimumHeight(szIw);
			btn.setFocusable(false);
			btn.setFocusableInTouchMode(false);
			btn.setClickable(false);
			// Setting a click listener makes an Android view clickable again despite
			// setClickable(false) above, so taps reach onClick.
			btn.setOnClickListener(EditBookmarkIcon.this);
			return btn;
	    }
	}

}
