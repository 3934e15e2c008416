package com.cyvevo.bookland.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the store's recent search queries, which SearchActivity saves and the action bar's search
 * view offers as suggestions.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.fentaria.reader.bookland.searchSuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
