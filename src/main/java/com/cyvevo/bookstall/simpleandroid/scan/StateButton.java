package com.cyvevo.bookstall.simpleandroid.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An image button with an int state shown as the image level (see the level-list drawable it is
 * given). A click asks the listener which state follows the current one; a different answer
 * becomes the state and is reported back. setState only shows a state and reports nothing.
 */
public class StateButton extends ImageView implements View.OnClickListener {

	public interface OnStateButtonStateChangeListener {
		/** @return the state to take after a click in state newState */
		int onStateButtonStateClicked(View view, int newState);

		void onStatesButtonStateChanged(View view, int newState);
	}

	private int mState;
	private OnStateButtonStateChangeListener mListener;

	public StateButton(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setState(int state) {
		mState = state;
		setImageLevel(state);
	}

	public int getState() {
		return mState;
	}

	public void setOnStateButtonStateChangeListener(OnStateButtonStateChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			final int state = mListener.onStateButtonStateClicked(this, mState);
			if (state != mState) {
				setState(state);
				mListener.onStatesButtonStateChanged(this, state);
			}
		}
	}
}
