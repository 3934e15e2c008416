/*
 * Contract for the per-layout binders the library adapter delegates to: create a view, fill it
 * from a book or a placeholder, set its cover, then adjust multi-choice state on the item bound
 * last.
 */
package com.cyvevo.bookstall.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

public interface IAdapterHelper {
	
	void setOrientation(int orientation);
	boolean isSameTypeViewContent(TypeViewContent typeViewContent);
	View newView(LayoutInflater inflater);
	void bindBook(int position, View view, BookT book);
	void bindBook(int position, View view);
	void bindCover(View view, Bitmap bitmap, boolean defaultCover);
	void enableMultiChoice(boolean enabled);
	void setMultiChoice(boolean isChecked);
	int getMultiChoicePressedColor();

}
