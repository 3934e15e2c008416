/*
 * Copies four string fields from a DRM authorization JSON object into a DrmAuthorizationResponse:
 * the private key, the public key, the value under xor_dev_priv_key_pass, and the user id. All are
 * required, and getString throws JSONException if any is missing. Values are stored exactly as
 * received.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.DrmAuthorizationResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserDrmAuthorizationResponse extends BaseJSONParser<DrmAuthorizationResponse> {

	private static final String PRIVAT_KEY = "dev_priv_key";
	private static final String PUBLIC_KEY = "serv_pub_key";
	private static final String XOR_KEY = "xor_dev_priv_key_pass";
	private static final String USER_ID = "user_id";

	@Override
	protected DrmAuthorizationResponse createFromJson(JSONObject object) throws JSONException {
		DrmAuthorizationResponse response = new DrmAuthorizationResponse();
		response.setPrivateKey(object.getString(PRIVAT_KEY));
		response.setPublicKey(object.getString(PUBLIC_KEY));
		response.setXorKey(object.getString(XOR_KEY));
		response.setUserId(object.getString(USER_ID));
		return response;
	}

	@Override
	protected JSONObject convertToJson(DrmAuthorizationResponse object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
