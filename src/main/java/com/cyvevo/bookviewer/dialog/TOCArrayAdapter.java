/*
 * Flattens a book's table-of-contents tree into the rows of a list, listing only children of open
 * nodes in depth-first order, and marks the row that holds the page after the last drawn one. The
 * constructor takes the tree from the current document and builds the rows. expand and collapse
 * change the open flags of a whole subtree and rebuild the rows. Each row is drawn by a
 * TOCItemView styled from two template text views that are made once from the theme config.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.TOCItem;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.GUIObject;

class TOCArrayAdapter extends ArrayAdapter<TOCItem> implements View.OnTouchListener {

    /**
     * that is root of TOC
     */
    TOCItem root;

    /**
     * Row index of the current item, or -1 when no row's page range holds the page.
     */
    int curr_position;

    /**
     * Styled once here and handed to every row view, so rows need no styling of their own.
     */
    TextView template_text, template_pgno;

    /**
     * X of the last touch-down on a row, or NaN after a cancelled gesture.
     */
    float touch_x;

    GUIObject cfg;

    TOCArrayAdapter(Context context, GUIObject cfg) {
        super(context, R.layout.toc_item_row, R.id.toc_item_view);
        this.cfg = cfg;

        template_text = new TextView(context);
        Utils.styleTextView(context, cfg, "textview-text", "TOCItemText", template_text);
        template_pgno = new TextView(context);
        Utils.styleTextView(context, cfg, "textview-pgno", "TOCItemPgNo", template_pgno);

        Document doc = ReaderContext.getDocument();
        if (doc != null && doc.isOpen()) {
            root = doc.getTOC();
            // The root itself is never listed; opening it makes its top-level children the first
            // rows.
            root.show_open = true;
            doc.toc_modified = false;
        }
        // Passing true opens the current chapter on first show, so its subentries are in view.
        setupTOCTree(true);
        setNotifyOnChange(true);
    }

    private void setupTOCTree(boolean autoOpenCurrent) {
        boolean there_is_open = true;
        while (there_is_open) {
            clear();
            // Rebuilds all rows from scratch, so the list matches the open flags after every call.
            addTOCChildren(root);
            int cnt = getCount();
            // Each row ends where the next row starts, and the last row ends one past the final
            // page; with rows at pages 1, 5 and 9 in a 12-page book, the ends are 5, 9 and 13.
            for (int k = 0; k < cnt; k++) {
                TOCItem ti = getItem(k);
                if (k == cnt - 1)
                    ti.next_pageno = ti.doc.getPageCount() + 1;
                else
                    ti.next_pageno = getItem(k + 1).getPageNo();
            }
            curr_position = -1;
            int first_virt_page = ReaderContext.last_drawn_vpage + 1;
            // Both bounds are inclusive and the last match wins, so with the rows above, page 5
            // selects row 1, not row 0.
            for (int k = 0; k < cnt; k++) {
                TOCItem ti = getItem(k);
                if (first_virt_page >= ti.getPageNo() && first_virt_page <= ti.next_pageno) curr_position = k;
            }
            // repeat only when the current item had to be opened
            there_is_open = false;
            if (autoOpenCurrent) {
                autoOpenCurrent = false;
                if (curr_position >= 0 && curr_position <= cnt) {
                    TOCItem ti = getItem(curr_position);
                    // Opening a closed branch adds its children, so a second pass can move the
                    // mark to a deeper row; autoOpenCurrent is reset above, so at most two passes
                    // run.
                    if (!ti.isLeaf() && !ti.show_open) {
                        ti.show_open = true;
                        there_is_open = true;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    private void addTOCChildren(TOCItem toc) {
        if (toc == null || toc.isLeaf() || !toc.show_open) return;
        for (TOCItem ti : toc.getChildren()) {
            add(ti);
            addTOCChildren(ti);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.toc_item_row, parent, false);
            convertView.setOnTouchListener(this);
        }
        // The row layout is expected to hold a TOCItemView with this id.
        TOCItemView tv = ((TOCItemView) convertView.findViewById(R.id.toc_item_view));
        tv.setTemplate(template_text, template_pgno);
        tv.setTOCItem(getItem(position), curr_position == position);
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(lp);
        }
        // Forces each row to the list's current width.
        lp.width = parent.getWidth();
        convertView.requestLayout();
        return convertView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
            touch_x = Float.NaN;
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
            touch_x = event.getX();
        // Returning false lets the list still handle the touch as a click or scroll.
        return false;
    }

    /**
     * Works with expand in mutual recursion, so every branch below the item ends up open.
     */
    private void expand_children(TOCItem ti) {
        if (ti.isLeaf()) return;
        ti.show_open = true;
        for (TOCItem t : ti.getChildren())
            expand(t);
    }

    /**
     * Opens the item and every branch under it, then rebuilds the rows; each nested expand call
     * also rebuilds on the way down.
     */
    void expand(TOCItem ti) {
        if (!ti.isLeaf()) {
            ti.show_open = true;
            for (TOCItem t : ti.getChildren())
                expand_children(t);
        }
        setupTOCTree(false);
    }

    /**
     * Paired with collapse so that every node below ends up closed, leaves included.
     */
    void collapse_children(TOCItem ti) {
        ti.show_open = false;
        if (ti.isLeaf()) return;
        for (TOCItem t : ti.getChildren())
            collapse(t);
    }

    /**
     * Closes the item and all its descendants, so reopening it later shows only its direct
     * children.
     */
    void collapse(TOCItem ti) {
        ti.show_open = false;
        if (!ti.isLeaf()) {
            for (TOCItem t : ti.getChildren())
                collapse_children(t);
        }
        setupTOCTree(false);
    }


    /**
     * Rebuilds rows from the root already held, without auto-opening the current item; clearing
     * the flag marks the list as in step with the document.
     */
    void reload(Document doc) {
        doc.toc_modified = false;
        setupTOCTree(false);
    }

}
