/*
 * Builds a FileModel from a JSON file description. The id and filename are required, size and
 * caption are optional, and format goes to the format parser. The URL comes from url or, if that
 * key is absent, from url_for_rent.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserFile extends BaseJSONParser<FileModel> {
	
	private static final String SIZE = "size";
	private static final String FILE_NAME = "filename";
	private static final String CAPTION = "caption";
	private static final String FORMAT = "format";
	private static final String DIRECT_URL = "direct_download_url";
	private static final String URL = "url";
	private static final String RENT_URL = "url_for_rent";

	@Override
	protected FileModel createFromJson(JSONObject jo) throws JSONException {
		FileModel fileModel = new FileModel();
		// ID is the inherited key; getLong throws JSONException if it is missing.
		fileModel.setId(jo.getLong(ID));
		// optLong gives 0 when size is absent.
		fileModel.setSize(jo.optLong(SIZE));
		fileModel.setFileName(jo.getString(FILE_NAME));
		fileModel.setCaption(jo.optString(CAPTION));
		
		// The format key must be present or getString throws, but an empty value leaves the format
		// unset.
		String s = jo.getString(FORMAT);
		if (!StringUtils.isEmptyOrNull(s)) {
			fileModel.setFileFormat(new JSONParserFileFormat().getObject(s));
		}
		
		// The null fallback stores null, not an empty string, when the direct URL is absent.
		fileModel.setDirectDownloadUrl(jo.optString(DIRECT_URL, null));
		// url wins when both keys are present; with neither, the URL stays unset.
		if (jo.has(URL)) {
			fileModel.setUrl(jo.getString(URL));			
		} else if (jo.has(RENT_URL)) {
			fileModel.setUrl(jo.getString(RENT_URL));
		}
		
		return fileModel;
	}

	@Override
	protected JSONObject convertToJson(FileModel object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
