/*
 * Reads a saved payment card's id and label from a JSON object. Both fields are required, and
 * getString throws JSONException if either is missing.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.PayOnlineCardInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserCard extends BaseJSONParser<PayOnlineCardInfo> {
	/**
	 * Uses the same key as the inherited ID constant and hides it in this class.
	 */
	private static final String ID = "id";
	private static final String LABEL = "label";


	@Override
	protected PayOnlineCardInfo createFromJson(JSONObject object) throws JSONException {
		PayOnlineCardInfo payOnlineCardInfo = new PayOnlineCardInfo();
	
		payOnlineCardInfo.setId(object.getString(ID));
		payOnlineCardInfo.setLabel(object.getString(LABEL));
		
		
		return payOnlineCardInfo;
	}

	@Override
	protected JSONObject convertToJson(PayOnlineCardInfo object) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
