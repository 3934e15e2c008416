/*
 * Builds an AccountInfo from a JSON object. The balance is a nested JSON value parsed by the money
 * parser, and the username is cleaned before it is stored.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserAccountInfo extends BaseJSONParser<AccountInfo> {

	private static final String USER_NAME = "username";
	private static final String BALANCE = "balance";

	@Override
	protected AccountInfo createFromJson(JSONObject object) throws JSONException {

		AccountInfo account = new AccountInfo();

		// getString returns the nested balance as text, which JSONParserMoney then parses again as
		// an object.
		account.setBalance(new JSONParserMoney().getObject(object.getString(BALANCE)));
		String userName = object.getString(USER_NAME);
		// Empty or null names skip the cleanup and are stored unchanged.
		if(!StringUtils.isEmptyOrNull(userName)){
			userName = StringUtils.removeDashFromNameEnd(userName);
		}
		account.setUsername(userName);

		return account;
	}

	@Override
	protected JSONObject convertToJson(AccountInfo object) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
