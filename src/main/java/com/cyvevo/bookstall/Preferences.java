/*
 * Reads and writes library view choices in a private SharedPreferences file named library, storing
 * each enum by its name and the view type under one key per content context.
 */
package com.cyvevo.bookstall;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeDisplay;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * Library view settings kept in the "library" preferences: the display type and, per content
 * context, list or grid view.
 */
public class Preferences {
	private static final String KEY_TYPE_DISPLAY = "typeDisplay";
	/**
	 * Prefix only: the content context's name is appended, giving each context a key of its own.
	 */
	private static final String KEY_TYPE_VIEW_CONTENT = "typeViewContent.";

	private final SharedPreferences mPrefs;

	public Preferences(Context context) {
		mPrefs = context.getSharedPreferences("library", Context.MODE_PRIVATE);
	}

	public void setTypeDisplay(TypeDisplay typeDisplay) {
		mPrefs.edit().putString(KEY_TYPE_DISPLAY, typeDisplay.name()).commit();
	}

	public TypeViewContent getTypeViewContent(ContentContext contentContext) {
		// Falls back to LIST when nothing is stored; valueOf throws IllegalArgumentException if
		// the stored text names no TypeViewContent constant.
		return TypeViewContent.valueOf(mPrefs.getString(KEY_TYPE_VIEW_CONTENT + contentContext.name(),
				TypeViewContent.LIST.name()));
	}

	public void setTypeViewContent(TypeViewContent typeViewContent, ContentContext contentContext) {
		mPrefs.edit().putString(KEY_TYPE_VIEW_CONTENT + contentContext.name(), typeViewContent.name()).commit();
	}
}
