/*
 * Lists the open document's bookmarks, one row each, colored by the bookmark's color for the light
 * or dark theme. reload copies the document's bookmarks, loads them, drops deleted and temporary
 * ones, keeps those passing the filter chosen from the config name, and sorts them with
 * MyComparator by the current SortMode. getView recycles rows through a Helper kept in the row tag
 * and fills the check box, mark, icon, text and page number. setSortMode re-sorts the present
 * items when the mode changes.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.books.BaseMedia;
import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkElement;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.GUIObject;

class BookmarkArrayAdapter extends ArrayAdapter<BookmarkItem> {
	protected GUIObject cfg;
	protected boolean show_icons;
	protected boolean dark_theme;
	enum SortMode {None, Page, Date};
	protected SortMode sort = SortMode.None;
	protected int bookmarks_version;
	protected MyFilter filter;

	public BookmarkArrayAdapter(Activity context, GUIObject cfg, SortMode sort) {
		super(context, 0);
		this.cfg = cfg;
		this.sort = sort;
		show_icons = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.bookmarks.icons", false);
		Resources res = context.getResources();
		dark_theme = ((ProxyResources)res).isThemeDark();
		// The config named toc_marks_fragment lists only marks; any other config lists bookmarks
		// that are not marks, plus marks that carry text or elements.
		if (cfg.name == "toc_marks_fragment")
			filter = new MyMarkFilter();
		else
			filter = new MyNoMarkFilter();
		reload(ReaderContext.getDocument());
		setNotifyOnChange(true);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		BookmarkItem bm = getItem(position);
		return bm.index;
	}

	void reload(Document doc) {
		clear();
		if (doc != null && doc.isOpen()) {
			// The copy lets the iterator remove entries without touching the document's own list.
			ArrayList<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>(doc.getBookmarks());
			Iterator<BookmarkItem> it = bookmarks.iterator();
			while(it.hasNext()) {
				BookmarkItem bm = it.next();
				if (!bm.isLoaded())
					bm.load();
				if (bm.isDeleted() || bm.isTemporary()) {
					it.remove();
				}
			}
			for (BookmarkItem bm : bookmarks) {
				if (filter != null && !filter.match(bm))
					continue;
				add(bm);
			}
			// Sorting after all adds makes every reload end in the order of the current sort mode.
			sort(new MyComparator());
			bookmarks_version = doc.getBookmarksVersion();
			notifyDataSetChanged();
		}
	}

	public void setSortMode(SortMode sort) {
		if (sort == null)
			sort = SortMode.None;
		// Nothing is re-sorted when the mode is unchanged, including null while already None.
		if (this.sort != sort) {
			this.sort = sort;
			sort(new MyComparator());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkItem bm = getItem(position);
		BookmarkColor bm_color = bm.getColor();
		BookmarkIcon bm_icon = bm.getIcon();

		String bm_text = bm.getText();
		float bm_pageno = bm.getPageNo();
		long bm_time = bm.getTime();
		// The first element of type 3 holding TextMedia replaces the bookmark's own text.
		for (BookmarkElement el : bm.getElements()) {
			BaseMedia data = bm.getElementData(el);
			if (el.type == 3 && data instanceof TextMedia) {
				bm_text = ((TextMedia)data).getString();
				break;
			}
		}

		View row = convertView;
		// A recycled row is reused only if its tag is a Helper; new rows are inflated and styled
		// here once, so reuse skips the styling.
		if (row == null || !(row.getTag() instanceof Helper)) {
			Activity ract =  (Activity)getContext();
			LayoutInflater infl = ract.getLayoutInflater();
			row = infl.inflate(R.layout.bookmark_item_row, parent, false);
			// Mutating gives this row its own drawable state, so recoloring it below does not
			// change rows inflated from the same resource.
			row.getBackground().mutate();
			Helper h = new Helper(row);
			row.setTag(h);
			Utils.styleTextView(getContext(), cfg, "textview-pgno", "MarksItemPgNo", h.pgno);
			Utils.styleTextView(getContext(), cfg, "textview-text", "MarksItemText", h.text);
		}

		Helper hlp = (Helper)row.getTag();
		if (hlp.check != null) {
			BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
			// The check box shows only in TOC edit mode, checked when the bookmark is in the edit
			// set.
			if (bei != null && bei.toc_mode) {
				if (hlp.check instanceof Checkable)
					((Checkable)hlp.check).setChecked(bei.bookmarks.contains(bm));
				hlp.check.setVisibility(View.VISIBLE);
			} else if (hlp.check != null)
				hlp.check.setVisibility(View.GONE);
		}
		if (hlp.mark != null) {
			// INVISIBLE rather than GONE keeps the mark's space reserved in rows without a mark.
			hlp.mark.setVisibility(bm.isMark() ? View.VISIBLE : View.INVISIBLE);
		}

		if (!show_icons)
			hlp.icon.setVisibility(View.GONE);
		else if (bm_icon != null && bm_icon != BookmarkIcon.NONE) {
			// icon_name records which icon the row's drawable was built for, so a recycled row
			// with the same icon skips the rebuild.
			if (hlp.icon_name != bm_icon.name()) {
				Resources res = getContext().getResources();
				// Size order: 5 mm in pixels (about 31 px at 160 dpi), replaced by the ?szC
				// dimension when resources are ProxyResources, then by the smaller side of the
				// icon view once it has been laid out.
				int sz = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, res.getDisplayMetrics());
				if (res instanceof ProxyResources)
					sz = (int)((ProxyResources)res).stringToDimension("?szC");
				if (hlp.icon.getWidth() > 0 && hlp.icon.getHeight() > 0)
					sz = Math.min(hlp.icon.getWidth(), hlp.icon.getHeight());
				hlp.icon_name = bm_icon.name();
				hlp.icon.setImageDrawable(bm_icon.makeDrawable(res, sz, 0xFF00FF00));
			}
		} else
		{
			hlp.icon_name = BookmarkIcon.NONE.name();
			hlp.icon.setImageDrawable(null);
		}

		int bg_color = dark_theme ? bm_color.background_color_dark() : bm_color.background_color();
		Drawable background = row.getBackground();
		// Shape and gradient backgrounds are recolored so their outline stays; any other kind is
		// replaced by a plain color.
		if (background instanceof ShapeDrawable) {
			((ShapeDrawable)background).getPaint().setColor(bg_color);
		} else if (background instanceof GradientDrawable) {
			((GradientDrawable)background).setColor(bg_color);
		} else
			row.setBackgroundColor(bg_color);

		int fg_color = dark_theme ? bm_color.text_color_dark() : bm_color.text_color();
		// A bookmark without text shows its time value instead, in short date and time format.
		if (TextUtils.isEmpty(bm_text)) {
			DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
			bm_text = dateFormat.format(new Date(bm_time));
		}
		setTextAndVisibility(row, hlp.text, fg_color, bm_text);
		// Page numbers below 1 hide the field; others are truncated, so 12.7 shows as 12. Color 0
		// has zero alpha, so the styled color is kept.
		setTextAndVisibility(row, hlp.pgno, 0, bm_pageno >= 1 ? Integer.toString((int)bm_pageno) : null);
		return row;
	}

	private void setTextAndVisibility(View row, TextView tv, int color, String text) {
		if (tv != null) {
			// Only colors with a nonzero alpha byte are applied; values such as 0 leave the
			// current text color.
			if ((color & 0xFF000000) != 0) {
				tv.setTextColor(color);
			}
			if (text != null && text.length() != 0) {
				// Unicode line and paragraph separators become newlines, which TextView breaks on.
				text = text.replace('\u2028', '\n').replace('\u2029', '\n');
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
			else {
				tv.setText("");
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds one row's child views, looked up once at inflation and kept in the row tag; icon_name
	 * names the icon last drawn into the row.
	 */
	class Helper {
		View check;
		ImageView mark;
		ImageView icon;
		String icon_name;
		ViewGroup shots;
		ViewGroup notes;
		TextView text;
		TextView time;
		TextView pgno;

		Helper(View row) {
			check = row.findViewById(R.id.bookmark_check);
			mark = (ImageView)row.findViewById(R.id.bookmark_is_mark);
			icon = (ImageView)row.findViewById(R.id.bookmark_icon);
			shots = (ViewGroup)row.findViewById(R.id.bookmark_shots);
			notes = (ViewGroup)row.findViewById(R.id.bookmark_notes);
			text = (TextView)row.findViewById(R.id.bookmark_text);
			time = (TextView)row.findViewById(R.id.bookmark_time);
			pgno = (TextView)row.findViewById(R.id.bookmark_pageno);
		}
	}

	/**
	 * Base filter that accepts every bookmark; reload skips entries for which match returns false.
	 */
	static class MyFilter {
		public boolean match(BookmarkItem bm) {
			return true;
		}
	}

	static class MyNoMarkFilter extends MyFilter {
		@Override
		public boolean match(BookmarkItem bm) {
			// A non-mark is always kept, a mark only when it has text or elements, and null never
			// matches.
			return bm != null && (!bm.isMark() || bm.hasText() || bm.getElements().length != 0);
		}
	}

	static class MyMarkFilter extends MyFilter {
		@Override
		public boolean match(BookmarkItem bm) {
			return bm != null && bm.isMark();
		}
	}

	class MyComparator implements Comparator<BookmarkItem> {
		@Override
		public int compare(BookmarkItem lhs, BookmarkItem rhs) {
			// Page mode compares page numbers as floats, Date mode compares times, and None falls
			// back to the bookmark index, so the list returns to index order.
			if (sort == SortMode.Page)
				return Float.compare(lhs.getPageNo(), rhs.getPageNo());
			else if (sort == SortMode.Date) {
				long lt = lhs.getTime(), rt = rhs.getTime();
				return lt < rt ? -1 : (lt == rt ? 0 : 1);
			} else
				return lhs.index < rhs.index ? -1 : (lhs.index == rhs.index ? 0 : 1);
		}
	}
}
