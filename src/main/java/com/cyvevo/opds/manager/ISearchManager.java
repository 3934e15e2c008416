/*
 * Holds the catalogs and search templates a search runs over, and turns search terms into URLs.
 */
package com.cyvevo.opds.manager;

public interface ISearchManager {
	long[] getSearchCatalogIds();

	String[] getSearchOpenSearches();

	String[] getSearchTermSearches();

	String[] getSearchUrls(String searchTerms);

	void setSearchArguments(long[] catalogIds, String[] openSearches, String[] termSearches);

	boolean hasAnySearchPath();
}
