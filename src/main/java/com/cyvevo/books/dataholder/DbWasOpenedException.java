package com.cyvevo.books.dataholder;

/**
 * Thrown by JniDbServer.openDb when its database is already open.
 */
public class DbWasOpenedException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbWasOpenedException(String message) {
		super(message);
	}
}
