/*
 * Builds list rows for bookmarks shown as notes. Each row shows the highlighted text in the
 * bookmark's colors, its time and page number, an optional icon, and the screenshots and text
 * notes attached to the bookmark. While bei.toc_mode is set, a row also shows a check box
 * reflecting membership in the shared edit selection. getView reuses rows tagged with a Helper and
 * recolors the row background. It delegates to setShots and setNotes, which rebuild child views
 * only when their count changes and otherwise refresh the existing children in place.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.books.BaseMedia;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkElement;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.GUIObject;

@SuppressWarnings("rawtypes")
class BooknoteArrayAdapter extends BookmarkArrayAdapter {
    public BooknoteArrayAdapter(Activity context, GUIObject cfg, SortMode sort) {
        super(context, cfg, sort);
    }

    @Override @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        BookmarkItem  bm         = getItem(position);

        int           bg_color   = 0;
        int           fg_color   = 0;

        BookmarkColor bm_color   = bm.getColor();
        BookmarkIcon  bm_icon    = bm.getIcon();
        String        bm_text    = bm.getText();
        float         bm_pageno  = bm.getPageNo();
        long          bm_time    = bm.getTime();

        ArrayList<TextMedia>  notes = new ArrayList<TextMedia>();
        ArrayList<ImageMedia> shots = new ArrayList<ImageMedia>();

        // Elements of other types, or whose data has the wrong class, are skipped. Notes and shots
        // keep element order.
        for (BookmarkElement el : bm.getElements()) {
            BaseMedia data = bm.getElementData(el);
            // element type 3: text note
            if (el.type == 3 && data instanceof TextMedia )
                notes.add((TextMedia    )data);

            // element type 1: screenshot
            if (el.type == 1 && data instanceof ImageMedia)
                shots.add((ImageMedia   )data);
        }

        View row = convertView;
        // A recycled view is reused only if it carries a Helper tag. Otherwise a fresh row is
        // inflated and its text views are styled once, and that styling is not repeated on reuse.
        if (row == null || !(row.getTag() instanceof Helper)) {
            Activity ract = (Activity) getContext();
            LayoutInflater infl =  ract.getLayoutInflater();
            row = infl.inflate(R.layout.booknote_item_row, parent, false);

            // The background drawable may be shared, isolate it before recoloring
            row.getBackground().mutate();

            Helper h = new Helper(row);
            row.setTag(h);

            Utils.styleTextView(getContext(), cfg, "textview-time", "NotesItemTime", h.time);
            Utils.styleTextView(getContext(), cfg, "textview-pgno", "NotesItemPgNo", h.pgno);
            Utils.styleTextView(getContext(), cfg, "textview-text", "NotesItemText", h.text);
        }

        Helper hlp = (Helper) row.getTag();
        // The check box is shown only while an edit state exists in toc_mode. It is checked when
        // bei.bookmarks contains this bookmark.
        if (hlp.check != null) {
                BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
                if (bei != null && bei.toc_mode) {
                    if (hlp.check instanceof Checkable)
                        ((Checkable)hlp.check).setChecked(bei.bookmarks.contains(bm));
                    hlp.check.setVisibility(View.VISIBLE);
                } else
                if (hlp.check != null)
                    hlp.check.setVisibility(View.GONE);
        }
        if (hlp.mark != null) {
            // INVISIBLE rather than GONE keeps the mark's space, so unmarked rows keep the same
            // layout.
            hlp.mark.setVisibility(bm.isMark() ? View.VISIBLE : View.INVISIBLE);
        }
        if (!show_icons) {
            hlp.icon.setVisibility(View.GONE);
        } else
        if (bm_icon == null || bm_icon == BookmarkIcon.NONE) {
            // icon_name records the icon last drawn into this row's view, so a reused row showing
            // the same icon skips rebuilding the drawable.
            hlp.icon_name = BookmarkIcon.NONE.name();
            hlp.icon.setImageDrawable(null);
        } else {
            if (hlp.icon_name != bm_icon.name()) {
                Resources res = getContext().getResources();
                // Icon size starts at 5 mm in pixels, is replaced by the theme size "?szC" under
                // ProxyResources, and then by the smaller side of the icon view once laid out. For
                // example, a 60x48 view gives 48.
                int icon_size = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_MM, 5, res.getDisplayMetrics());
                if (res instanceof ProxyResources)
                    icon_size = (int) ((ProxyResources)res).stringToDimension("?szC");

                if (hlp.icon.getWidth() > 0 && hlp.icon.getHeight() > 0)
                    icon_size =  Math.min( hlp.icon.getWidth(), hlp.icon.getHeight() );
                hlp.icon_name = bm_icon.name();
                hlp.icon.setImageDrawable(bm_icon.makeDrawable(res, icon_size, 0xFF00FF00));
            }
        }
        // The row background and text colors both come from the bookmark color, with dark variants
        // when dark_theme is set.
        if (dark_theme) {
            bg_color = bm_color.background_color_dark();
        } else {
            bg_color = bm_color.background_color();
        }
        // Recolor the row background drawable with the bookmark color
        final Drawable background = row.getBackground();
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable)background).getPaint().setColor(bg_color);
        } else
        if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setColor(bg_color);
        } else {
          // Fallback for other background types
          row.setBackgroundColor(bg_color);
        }
        setShots(row, hlp.shots, shots);
        setNotes(row, hlp.notes, notes);
        if (dark_theme) {
            fg_color = bm_color.text_color_dark();
        } else {
            fg_color = bm_color.text_color();
        }
        setTextAndVisibility(row, hlp.text, fg_color, bm_text);
        // A time of 0 means no time and hides the view. Otherwise the default locale's short
        // date-and-time format is used.
        setTextAndVisibility(row, hlp.time, 0, bm_time == 0 ? null :
            SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).
                format(new Date(bm_time)));
        // Page numbers below 1 are hidden, and fractions are truncated, so 12.7 shows as "12".
        setTextAndVisibility(row, hlp.pgno, 0, bm_pageno >= 1 ? Integer.toString((int)bm_pageno) : null);
        return row;
    }

    /**
     * A null view is ignored. A color whose alpha byte is zero, such as the 0 passed for time and
     * page, leaves the styled text color unchanged. Empty or null text hides the view.
     */
    private void setTextAndVisibility(View row, TextView tv, int color, String text) {
        if (tv != null) {
            // Apply color only if it has non-transparent bits; otherwise keep the current color.
            if ((color & 0xFF000000) != 0)
                tv.setTextColor(color);
            if (text == null || text.length() == 0) {
                tv.setText("");
                tv.setVisibility(View.GONE);
            } else {
                text = text.replace('\u2028', '\n').replace('\u2029','\n'); // replace line/paragraph separators with newline
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps one ImageView per shot. Children are recreated only when the count differs, so a
     * reused row with the same count keeps its children and their tags, while new children start
     * with a null tag and always load.
     */
    private void setShots(View row, ViewGroup grp, ArrayList<ImageMedia> shots) {
        if (grp != null) {
            if (grp.getChildCount() != shots.size()) {
                grp.removeAllViews();
                for (int i = 0; i < shots.size(); i ++) {
                    View child = new ImageView(grp.getContext());
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    grp.addView(child, lp);
                }
            }

            for (int i = 0; i < shots.size(); i ++) {
                ImageMedia img = shots.get(i);
                View child = grp.getChildAt(i);
                // Shots with an empty URI show no image. The tag holds the URI last loaded so the
                // bitmap is not decoded again.
                if (child instanceof ImageView && TextUtils.isEmpty(img.getUri())) {
                    ((ImageView)child).setImageDrawable(null);
                    child.setTag(null);
                } else
                if (child instanceof ImageView && child.getTag() != img.getUri()) {
                    ((ImageView)child).setImageBitmap(img.toBitmap());
                    child.setTag(img.getUri());
                }
            }
        }
    }

    /**
     * Keeps one TextView per note, recreated only when the count differs. Each new child is set to
     * grey italic text on the comment background and then passed to the theme's NotesItemNote
     * style.
     */
    private void setNotes(View row, ViewGroup grp, ArrayList<TextMedia> notes) {
        if (grp != null) {
            if (grp.getChildCount() != notes.size()) {
                grp.removeAllViews();
                for (int i = 0; i < notes.size(); i ++) {
                    TextView child = new TextView(grp.getContext());
                    child.setGravity(Gravity.FILL_HORIZONTAL);
                    child.setTextColor(0xFF666666);
                    child.setBackgroundResource(R.drawable.background_notes_comment);
                    child.setTypeface(child.getTypeface(), Typeface.ITALIC);
                    Utils.styleTextView(getContext(), cfg, "textview-note", "NotesItemNote", child);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    grp.addView(child, lp);
                }
            }

            for (int i = 0; i < notes.size(); i ++) {
                TextMedia note = notes.get(i);
                View child = grp.getChildAt(i);
                if (child instanceof TextView && child.getTag() != note) {
                    // Only plain String results get U+2029 replaced. Other CharSequence types are
                    // set unchanged.
                    CharSequence txt = note.toCharSequence();
                    if (txt instanceof String)
                        txt = ((String)txt).replace('\u2029','\n'); // U+2028 is not replaced
                    ((TextView)child).setText(txt);
                    child.setTag(note.getUri());
                }
            }
        }
    }
}
