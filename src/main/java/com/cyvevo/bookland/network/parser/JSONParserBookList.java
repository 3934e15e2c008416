/*
 * Maps a labeled JSON object to a BookList and hands its items field to the items-list parser.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.BookList;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserBookList extends BaseJSONParser<BookList> {
	public static final String LABEL = "label";
	public static final String ITEMS = "items";
	
	@Override
	protected BookList createFromJson(JSONObject jo) throws JSONException {
		BookList bl = new BookList();
		
		// A missing label becomes an empty string.
		bl.setTitle(jo.optString(LABEL));

		// When items is absent, optString gives an empty string, and getObject then throws
		// JSONException on it.
		bl.setItemsList(new JSONParserItemsList().getObject(jo.optString(ITEMS)));
		return bl;
	}

	@Override
	protected JSONObject convertToJson(BookList object) throws JSONException {
		throw new UnsupportedOperationException();
	}
	
}
