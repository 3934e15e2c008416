package com.cyvevo.opds.model;

import android.content.ContentProviderOperation;

import com.cyvevo.opds.db.data.DataTables;

import java.util.ArrayList;

/**
 * An OPDS feed (Atom &lt;feed&gt;) with its feed-level links.
 */
public class Feed {
	public String url;
	public String title;
	public boolean titleTagContains;
	public int pageId;
	public final ArrayList<Link> links = new ArrayList<Link>();

	/**
	 * The feed row is operation 0; the link rows refer to it.
	 */
	public ArrayList<ContentProviderOperation> build() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(DataTables.Feed.CONTENT_URI)
				.withValue(DataTables.Feed.URL, url)
				.withValue(DataTables.Feed.TITLE, title)
				.withValue(DataTables.Feed.TITLE_TAG_CONTAINS, titleTagContains ? 1 : 0)
				.withValue(DataTables.Feed._PAGE_ID, pageId)
				.build());
		for (Link link : links)
			ops.add(link.build(DataTables.Link._FEED_ID, pageId));
		return ops;
	}
}
