package com.cyvevo.bookland.models;

/**
 * The answer to a sign-up: a token and the password the server generated, or the status of the
 * refusal.
 */
public class RegistrationResponse extends AuthorizationResponse {

	/**
	 * Matched with case-sensitive contains() against the server's status description.
	 */
	protected static final String EMAIL_TAKEN = "already exists";
	public static final int STATUS_EMAIL_TAKEN = 1;
	public static final int STATUS_OTHER = 2;

	private String password;
	private String statusText;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	/**
	 * A token present means STATUS_OK. Otherwise a description telling the email is taken gives
	 * STATUS_EMAIL_TAKEN, and anything else STATUS_OTHER.
	 */
	@Override
	public int getStatusCode() {
		if (accessToken != null) {
			return STATUS_OK;
		}
		if (statusDescription != null && statusDescription.contains(EMAIL_TAKEN)) {
			return STATUS_EMAIL_TAKEN;
		}
		return STATUS_OTHER;
	}
}
