package com.cyvevo.opds.model;

import android.content.ContentProviderOperation;

import com.cyvevo.opds.db.data.DataTables;

/**
 * One link of a feed or an entry, as it goes into the Link table.
 */
public class Link {
	public String href;
	public HrefType hrefType = HrefType.EMPTY;
	public LinkType linkType = LinkType.UNKNOWN;
	public String dataType;
	public String title;
	public String facetGroup;
	public String prices;

	/**
	 * @param backKey the column that takes the id of the row inserted by operation 0
	 */
	ContentProviderOperation build(String backKey, int pageId) {
		return ContentProviderOperation.newInsert(DataTables.Link.CONTENT_URI)
				.withValue(DataTables.Link.HREF, href)
				.withValue(DataTables.Link.HREF_TYPE, hrefType.ordinal())
				.withValue(DataTables.Link.LINK_TYPE, linkType.ordinal())
				.withValue(DataTables.Link.DATA_TYPE, dataType)
				.withValue(DataTables.Link.TITLE, title)
				.withValue(DataTables.Link.FACET_GROUP, facetGroup)
				.withValue(DataTables.Link.PRICES, prices)
				.withValue(DataTables.Link._PAGE_ID, pageId)
				.withValueBackReference(backKey, 0)
				.build();
	}
}
