package com.cyvevo.bookviewer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.io.File;

/**
 * Hands the open book to the Flex reader, an outside app that takes it through its open-book
 * action, at the current location.
 */
public class ReaderFlex {
	private static final String TAG = "ReaderFlex";
	public static final String ACTION_OPEN_BOOK = "com.fentaria.reader.flex.intent.action.OPEN_BOOK";
	public static final String EXTRA_LOCATION = "launch.reader.location";

	private static boolean accessible;

	public ReaderFlex() {
		PackageManager pm = GlobalUtils.getApplication().getPackageManager();
		accessible = !pm.queryIntentActivities(new Intent(ACTION_OPEN_BOOK), 0).isEmpty();
	}

	public static boolean isAccessible() {
		return accessible;
	}

	public void openBook(String path, String location) {
		if (!accessible || path == null)
			return;
		Intent intent = new Intent(ACTION_OPEN_BOOK, Uri.fromFile(new File(path)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (location != null)
			intent.putExtra(EXTRA_LOCATION, location);
		try {
			GlobalUtils.getApplication().startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, e, "Flex reader not started");
		}
	}

	public void shutdown() {
		accessible = false;
	}
}
