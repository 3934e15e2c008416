/*
 * Reads a file format's identifier, name and short name from a JSON object.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.FileFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserFileFormat  extends BaseJSONParser<FileFormat> {
	private static final String NAME = "name";
	private static final String SHORT_NAME = "short_name";
	
	@Override
	protected FileFormat createFromJson(JSONObject jo) throws JSONException {
		FileFormat f = new FileFormat();
		// The id is required and is read as a string even when sent as a number; a missing name or
		// short_name becomes an empty string.
		f.setIdentifier(jo.getString(ID));
		f.setName(jo.optString(NAME));
		f.setShortName(jo.optString(SHORT_NAME));
		return f;
	}
	
	@Override
	protected JSONObject convertToJson(FileFormat object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
