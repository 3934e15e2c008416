/*
 * Reads a currency's id and exchange rate from a JSON object; both are required.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserCurrency extends BaseJSONParser<Currency> {

	private static final String ID = "id";
	private static final String EXCHANGE_RATE = "exchangeRate";

	@Override
	protected Currency createFromJson(JSONObject object) throws JSONException {
		Currency currency = new Currency();
		currency.setId(object.getString(ID));
		// getDouble accepts a number or a numeric string and throws JSONException otherwise.
		currency.setExchangeRate(object.getDouble(EXCHANGE_RATE));
		return currency;

	}

	@Override
	protected JSONObject convertToJson(Currency object) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
