/*
 * Parses a category tree. Each JSON object becomes a Category with a name, path and url, optional
 * subcategories parsed recursively by this same parser, and optional items parsed by the
 * items-list parser.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.util.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserCategory  extends BaseJSONParser<Category>{
	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String URL = "url";
	public static final String SUBCATEGORIES = "subcategories";
	public static final String ITEMS = "items";

	@Override
	protected Category createFromJson(JSONObject jo) throws JSONException {
		Category cat= new Category();
		
		// A missing name, path or url becomes an empty string.
		cat.setName(jo.optString(NAME));
		cat.setPath(jo.optString(PATH));
		cat.setUrl(jo.optString(URL));
		
		// Subcategories arrive as an array; getList calls createFromJson for each element, so the
		// depth follows the JSON nesting.
		String subcat = jo.optString(SUBCATEGORIES);
		if (!StringUtils.isBlank(subcat)) {
			List<Category> subCatList = getList(subcat);
			// Each child records this category as its parent. Blank or missing fields leave the
			// subcategories and items unset.
			for (Category categ : subCatList) {
				categ.setParent(cat);
			}
			cat.setSubCategories(subCatList);
		}
		
		String items = jo.optString(ITEMS);
		if (!StringUtils.isBlank(items)) {
			cat.setItems(new JSONParserItemsList().getObject(items));
		}
		
		return cat;
	}
	
	@Override
	protected JSONObject convertToJson(Category object) throws JSONException {
		throw new UnsupportedOperationException();
	}
	
}
