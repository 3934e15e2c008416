/*
 * Reads an access token and its lifetime from a server JSON object into an AccessToken; converting
 * back to JSON is not supported.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.AccessToken;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserAccessToken extends BaseJSONParser<AccessToken> {

	private static final String EXPIRES_IN = "expires_in";
	private static final String ACCESS_TOKEN = "access_token";

	@Override
	protected AccessToken createFromJson(JSONObject object) throws JSONException {
		AccessToken accessToken = new AccessToken();

		// getInt throws JSONException if expires_in is missing or not numeric. The 1000L factor
		// below makes the multiplication long, so large delays do not overflow int; 3600 becomes
		// now plus 3,600,000 ms.
		int expirationDelay = object.getInt(EXPIRES_IN);
		// Server sends expiration delay in seconds starting from now; 0 is stored as is
		accessToken.setExparationDate(expirationDelay == 0 ? expirationDelay : new Date().getTime() + expirationDelay * 1000L);

		accessToken.setToken(object.getString(ACCESS_TOKEN));

		return accessToken;

	}

	@Override
	protected JSONObject convertToJson(AccessToken object) throws JSONException {
		// Parsing only; any call to convert this type back to JSON throws.
		throw new UnsupportedOperationException();
	}

}
