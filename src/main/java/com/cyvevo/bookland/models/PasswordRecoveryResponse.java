package com.cyvevo.bookland.models;

/**
 * The answer to a step of password recovery. serverResponseStatusCode is 0 when the step passed,
 * 1 for a bad request (incorrect email) and 2 when refused (unknown email, incorrect code).
 */
public class PasswordRecoveryResponse extends AuthorizationResponse {

	private int serverResponseStatusCode;

	public int getServerResponseStatusCode() {
		return serverResponseStatusCode;
	}

	public void setServerResponseStatusCode(int serverResponseStatusCode) {
		this.serverResponseStatusCode = serverResponseStatusCode;
	}
}
