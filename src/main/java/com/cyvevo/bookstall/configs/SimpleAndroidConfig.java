/*
 * Config whose only answer is that the action bar is supported.
 */
package com.cyvevo.bookstall.configs;

public class SimpleAndroidConfig implements Config {
	@Override
	public boolean supportActionBar() {
		return true;
	}
}
