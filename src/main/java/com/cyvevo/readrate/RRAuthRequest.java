package com.cyvevo.readrate;

/**
 * Asks for the login page; the answer's "url" is opened in a WebView, which ends on a page with
 * api_login_status=ok and the access_token.
 */
public class RRAuthRequest extends RRRequest {

	public RRAuthRequest() {
		super("/api/auth", false);
	}
}
