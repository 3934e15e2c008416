/*
 * Parses the currency list, the user's currency and the fallback currency id. It then checks that
 * the fallback id matches one of the listed currencies and rejects the whole response if it does
 * not.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Currency;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserCurrencyResponse extends BaseJSONParser<CurrenciesResponse> {

	private static final String CURRRENCIES = "currencies";
	private static final String USER_CURRRENCY = "userCurrency";
	private static final String FALLBACKCURRENCY = "fallbackCurrency";

	@Override
	protected CurrenciesResponse createFromJson(JSONObject object) throws JSONException {
		CurrenciesResponse currenciesResponse = new CurrenciesResponse();
		JSONParserCurrency currenciesParser = new JSONParserCurrency();
		// The currencies array is read as text and parsed again by the single-currency parser,
		// which is reused below for the user currency.
		List<Currency> currencies = currenciesParser.getList(object.getString(CURRRENCIES));
		currenciesResponse.setCurrenciesList(currencies);

		currenciesResponse.setUserCurrency(currenciesParser.getObject(object.getString(USER_CURRRENCY)));
		currenciesResponse.setFallbackCurrency(object.getString(FALLBACKCURRENCY));

		boolean fallbackPresent = false;
		// Linear search using equals, so matching is case-sensitive, and an empty list always
		// fails. Example: fallback "USD" against ids "EUR" and "usd" finds no match.
		for (Currency currency : currencies) {
			if (currency.getId().equals(currenciesResponse.getFallbackCurrency())) {
				fallbackPresent = true;
				break;
			}
		}
		if (!fallbackPresent) {
			// Thrown as JSONException so callers handle it like any other malformed response.
			throw new JSONException("Fallback currency is absent");
		}
		return currenciesResponse;
	}

	@Override
	protected JSONObject convertToJson(CurrenciesResponse object) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
