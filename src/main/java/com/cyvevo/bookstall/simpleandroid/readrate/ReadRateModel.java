/*
 * A process-wide singleton holds two saved WebView state bundles, one general and one for book
 * mode, so the state outlives fragment views. Empty bundles are never stored, and the getters
 * return null in place of an empty bundle.
 */
package com.cyvevo.bookstall.simpleandroid.readrate;

import android.os.Bundle;

public class ReadRateModel {
	
	private static ReadRateModel sInstance;
	private Bundle mState, mStateBook;

	private ReadRateModel() {
	}

	public static final ReadRateModel getInstance() {
		if (null == sInstance) {
			synchronized (ReadRateModel.class) {
				if (null == sInstance) {
					sInstance = new ReadRateModel();
				}
			}
		} 
		return sInstance;
	}

	public void setState(Bundle state) {
		// An empty bundle is ignored and the previous state kept, while null clears the slot.
		if (null == state || !state.isEmpty())
			mState = state;
	}
	
	public Bundle getState() {
		return !(null == mState || mState.isEmpty()) ? mState : null;
	}
	
	public void setStateBook(Bundle state) {
		if (null == state || !state.isEmpty())
			mStateBook = state;
	}
	
	public Bundle getStateBook() {
		return !(null == mStateBook || mStateBook.isEmpty()) ? mStateBook : null;
	}

}
