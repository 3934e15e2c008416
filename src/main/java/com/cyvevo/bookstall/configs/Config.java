package com.cyvevo.bookstall.configs;

/**
 * Static settings of a library look.
 */
public interface Config {
	boolean supportActionBar();
}
