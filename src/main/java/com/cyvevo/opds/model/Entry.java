/*
 * Holds one parsed OPDS entry and turns it into a batch of content provider inserts. build() makes
 * the entry row first, then a Category row for each category and a Link row for each link. Each
 * child row is joined to the entry row by a back reference to operation 0, so the batch must be
 * applied as one list in this order.
 */
package com.cyvevo.opds.model;

import android.content.ContentProviderOperation;
import android.text.TextUtils;

import com.cyvevo.opds.db.data.DataTables;

import java.util.ArrayList;

/**
 * An OPDS entry with its categories and links.
 */
public class Entry {
	public String title;
	/**
	 * Stored as 1 or 0 in the row, like contentTagContains.
	 */
	public boolean titleTagContains;
	public String content;
	public boolean contentTagContains;
	public String thumbnail;
	public String image;
	public String host;
	public String language;
	public String rights;
	public String contributor;
	public String publisher;
	public String published;
	public String issued;
	/**
	 * Stays KIND_NONE unless the parser assigns a kind.
	 */
	public int kind = DataTables.Entry.KIND_NONE;
	public final ArrayList<String> authors = new ArrayList<String>();
	public final ArrayList<String> infoFormats = new ArrayList<String>();
	public final ArrayList<String> mimeTypeFormats = new ArrayList<String>();
	public final ArrayList<String> isbns = new ArrayList<String>();
	public final ArrayList<String> extents = new ArrayList<String>();
	/** label, term pairs */
	public final ArrayList<String[]> categories = new ArrayList<String[]>();
	public String price;
	/**
	 * The -1 defaults go into the row unless they are set first; CatalogManager sets feedId after
	 * inserting the feed.
	 */
	public long catalogId = -1;
	public long feedId = -1;
	public int pageId = -1;
	public final ArrayList<Link> links = new ArrayList<Link>();

	/**
	 * The entry row is operation 0; category and link rows refer to it.
	 */
	public ArrayList<ContentProviderOperation> build() {
		// Only the labels go into the entry's categories column; the terms are kept only in the
		// Category rows.
		ArrayList<String> labels = new ArrayList<String>();
		for (String[] c : categories)
			labels.add(c[0]);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(DataTables.Entry.CONTENT_URI)
				.withValue(DataTables.Entry.TITLE, title)
				.withValue(DataTables.Entry.TITLE_TAG_CONTAINS, titleTagContains ? 1 : 0)
				.withValue(DataTables.Entry.CONTENT, content)
				.withValue(DataTables.Entry.CONTENT_TAG_CONTAINS, contentTagContains ? 1 : 0)
				.withValue(DataTables.Entry.THUMBNAIL, thumbnail)
				.withValue(DataTables.Entry.IMAGE, image)
				.withValue(DataTables.Entry.HOST, host)
				.withValue(DataTables.Entry.LANGUAGE, language)
				.withValue(DataTables.Entry.RIGHTS, rights)
				.withValue(DataTables.Entry.CONTRIBUTOR, contributor)
				.withValue(DataTables.Entry.PUBLISHER, publisher)
				.withValue(DataTables.Entry.PUBLISHED, published)
				.withValue(DataTables.Entry.ISSUED, issued)
				.withValue(DataTables.Entry.KIND, kind)
				.withValue(DataTables.Entry.AUTHORS, join(authors))
				.withValue(DataTables.Entry.INFO_FORMATS, join(infoFormats))
				.withValue(DataTables.Entry.MIME_TYPE_FORMATS, join(mimeTypeFormats))
				.withValue(DataTables.Entry.ISBNS, join(isbns))
				.withValue(DataTables.Entry.EXTENTS, join(extents))
				.withValue(DataTables.Entry.CATEGORIES, join(labels))
				.withValue(DataTables.Entry.PRICE, price)
				.withValue(DataTables.Entry._CATALOG_ID, catalogId)
				.withValue(DataTables.Entry._FEED_ID, feedId)
				.withValue(DataTables.Entry._PAGE_ID, pageId)
				.build());
		// Example: 2 categories and 3 links give 6 operations, with the entry at 0, the categories
		// at 1 and 2 and the links at 3 to 5, each child taking the id inserted by operation 0.
		for (String[] c : categories)
			ops.add(ContentProviderOperation.newInsert(DataTables.Category.CONTENT_URI)
					.withValue(DataTables.Category.LABEL, c[0])
					.withValue(DataTables.Category.TERM, c[1])
					.withValue(DataTables.Category._PAGE_ID, pageId)
					.withValueBackReference(DataTables.Category._ENTRY_ID, 0)
					.build());
		for (Link link : links)
			ops.add(link.build(DataTables.Link._ENTRY_ID, pageId));
		return ops;
	}

	/** Joined with ", ": FragmentUtil.formatSearchTerm splits authors on it. */
	private static String join(ArrayList<String> list) {
		// An empty list stores null, and ["A", "B"] stores "A, B".
		return list.isEmpty() ? null : TextUtils.join(", ", list);
	}
}
