/*
 * Checked exception carrying an integer error code next to the usual message and cause.
 */
package com.cyvevo.books;

/**
 * Each constructor takes err_code, so every instance has one.
 */
public
class NativeServiceException extends Exception {

	public final int err_code;

	public NativeServiceException(final int err_code) {
		this.err_code = err_code;
	}

	public NativeServiceException(final String detailMessage, final int err_code) {
		super(detailMessage);
		this.err_code = err_code;
	}

	public NativeServiceException(final String detailMessage, final Throwable throwable, final int err_code) {
		super(detailMessage, throwable);
		this.err_code = err_code;
	}

	public NativeServiceException(final Throwable throwable, final int err_code) {
		super(throwable);
		this.err_code = err_code;
	}

	/**
	 * Throwable.printStackTrace and string concatenation use this form, so the code shows up in
	 * logs.
	 */
	@Override public String toString() {
		final String msg = getMessage(), name = getClass().getName();
		// With code 5 and message "busy" this gives "com.cyvevo.books.NativeServiceException[5]:
		// busy".
		return msg == null ? name + "[" + err_code + "]" : name + "[" + err_code + "]: " +  msg;
	}
}
