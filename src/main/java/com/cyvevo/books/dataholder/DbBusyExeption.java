package com.cyvevo.books.dataholder;

/**
 * Thrown by JniDbServer when another call holds the database and the caller chose not to wait.
 */
public class DbBusyExeption extends Exception {
	private static final long serialVersionUID = 1L;

	public DbBusyExeption() {
		super("Database is busy");
	}
}
