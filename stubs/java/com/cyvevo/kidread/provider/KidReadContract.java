package com.cyvevo.kidread.provider;

import android.net.Uri;

/**
 * Stands for the contract of the KidRead app's content provider (an outside app, not served by any
 * registry): the statistics table that quiz points of interactive books are added to. Only the
 * member the reader calls.
 */
public final class KidReadContract {
	public static final String AUTHORITY = "com.cyvevo.kidread.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	private KidReadContract() {
	}

	public static final class Statistics {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "statistics");

		private Statistics() {
		}
	}
}
