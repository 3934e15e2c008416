/*
 * Mutable holder of bookmark editing state: mode flags and counters, the current highlight color
 * defaulting to NONE, and bookmarks kept in TreeSet order.
 */
package com.cyvevo.bookviewer.lib;

import java.util.TreeSet;

public class BookmarkEditInfo {
    public boolean toc_mode;
    public boolean stick_mode;
    public int edit_mode;
    public int auto_id;
    public BookmarkColor highlight_color = BookmarkColor.NONE;
    public TreeSet<BookmarkItem> bookmarks = new TreeSet<BookmarkItem>();
}
