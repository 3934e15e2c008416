package com.cyvevo.books.dataholder;

/**
 * Thrown by JniDbSocketServer when its socket server is already listening.
 */
public class DbSocketWasCreatedException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbSocketWasCreatedException() {
		super("Socket server was created");
	}
}
