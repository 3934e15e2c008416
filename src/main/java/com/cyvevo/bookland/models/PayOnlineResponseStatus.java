/*
 * Holds the status, error code and message of a top-up answer. It is neither annotated for Gson
 * nor Parcelable.
 */
package com.cyvevo.bookland.models;

/**
 * The answer to a top-up order: status "ok" when paid, e.g. "not_paid" otherwise.
 */
public class PayOnlineResponseStatus {

	private String status;
	/**
	 * Stays 0 when it is never set.
	 */
	private int errorCode;
	private String message;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "PayOnlineResponseStatus [status=" + status + ", errorCode=" + errorCode + ", message=" + message + "]";
	}
}
