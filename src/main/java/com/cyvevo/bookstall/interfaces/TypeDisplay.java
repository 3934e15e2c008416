package com.cyvevo.bookstall.interfaces;

/**
 * Look of the library screen. Only SIMPLE_ANDROID has a fabric; UNKNOWN means not chosen yet.
 */
public enum TypeDisplay {
	COLOR,
	SIMPLE_ANDROID,
	UNKNOWN
}
