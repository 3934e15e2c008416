package com.cyvevo.bookviewer.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a document's table of contents: its text, target location and 1-based page
 * number. The root (depth 0) only holds the top entries and is always open. Entries with a native
 * handle read themselves from the native table; the others are made on the Java side.
 */
public final class TOCItem {
	public final Document doc;
	public final int ti_ptr;
	public boolean show_open;
	public float next_pageno;
	private TOCItem parent;
	private final List<TOCItem> children = new ArrayList<TOCItem>();
	private String text;
	private String uri;
	private float pageno;

	TOCItem(Document doc, int ti_ptr) {
		this.doc = doc;
		this.ti_ptr = ti_ptr;
		this.show_open = true;
		if (ti_ptr != 0)
			load();
	}

	TOCItem(Document doc, String text, String uri, float pageno) {
		this.doc = doc;
		this.ti_ptr = 0;
		this.text = text;
		this.uri = uri;
		this.pageno = pageno;
	}

	private TOCItem(TOCItem parent, int ti_ptr) {
		this.doc = parent.doc;
		this.ti_ptr = ti_ptr;
		this.parent = parent;
		load();
	}

	private void load() {
		text = getText0(doc.getObjPtr(), ti_ptr);
		uri = getUri0(doc.getObjPtr(), ti_ptr);
		pageno = getPageNo0(doc.getObjPtr(), ti_ptr);
		int[] items = getChildren0(doc.getObjPtr(), ti_ptr);
		if (items != null)
			for (int ptr : items)
				children.add(new TOCItem(this, ptr));
	}

	void addChild(TOCItem child) {
		child.parent = this;
		children.add(child);
	}

	/** Native entries take their page numbers again, as the layout goes on. */
	void update() {
		if (ti_ptr != 0 && parent != null)
			pageno = getPageNo0(doc.getObjPtr(), ti_ptr);
		for (TOCItem ti : children)
			ti.update();
	}

	public List<TOCItem> getChildren() { return children; }
	public boolean isLeaf() { return children.isEmpty(); }
	public int getDepth() { return parent == null ? 0 : parent.getDepth() + 1; }
	public String getText() { return text; }
	public String getUri() { return uri; }
	public float getPageNo() { return pageno; }

	@Override
	public String toString() {
		return text;
	}

	private static native String getText0(int doc_ptr, int ti_ptr);
	private static native String getUri0(int doc_ptr, int ti_ptr);
	private static native float getPageNo0(int doc_ptr, int ti_ptr);
	private static native int[] getChildren0(int doc_ptr, int ti_ptr);
}
