package com.cyvevo.readrate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP code and body of one ReadRate call. The API answers with a JSON object.
 */
public class RRResponse {

	private final int mResponseCode;
	private final String mResponseBody;

	RRResponse(int responseCode, String responseBody) {
		mResponseCode = responseCode;
		mResponseBody = responseBody;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseBody() {
		return mResponseBody;
	}

	/** A value of the body's JSON object, or null when the body or the key is missing. */
	public String getParam(String name) {
		if (mResponseBody == null)
			return null;
		try {
			return new JSONObject(mResponseBody).optString(name, null);
		} catch (JSONException e) {
			return null;
		}
	}
}
