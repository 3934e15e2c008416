/*
 * Switches the OPDS screen between the catalog list and the feed, book and web fragments.
 */
package com.cyvevo.opds.manager;

public interface IOpdsFragmentManager {
	void startCatalogFragment();

	void startBookFragment(long entryId, int pageId, long catalogId);

	void startFeedFragment(long[] catalogIds, String[] urls, String query, boolean addToBackStack, boolean parse);

	void startWebFragment(String url);
}
