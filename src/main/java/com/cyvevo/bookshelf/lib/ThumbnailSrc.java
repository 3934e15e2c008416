package com.cyvevo.bookshelf.lib;

/**
 * Where a cover comes from: the stored one if any, else generated (SRC_ANY); always generated
 * (SRC_GENERATE); the cover store (SRC_CACHE).
 */
public enum ThumbnailSrc {
	SRC_ANY,
	SRC_GENERATE,
	SRC_CACHE
}
