/*
 * Turns taps on URLSpans of a TextView into calls to a listener with the URL of the first span
 * under the finger. Other touches go to LinkMovementMethod's own handling.
 */
package com.cyvevo.opds.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands the tapped link's URL to a listener instead of opening a browser.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

	private final OnCustomLinkMovementMethodListener mListener;

	public CustomLinkMovementMethod(OnCustomLinkMovementMethodListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// Only finger-up is resolved here; other actions go straight to super.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Moves the touch point into layout coordinates by subtracting padding and adding
			// scroll.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
			if (links.length != 0) {
				if (mListener != null)
					mListener.onCustomLinkClicked(widget, links[0].getURL());
				// Consumed even with no listener, so super never acts on the link.
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	public interface OnCustomLinkMovementMethodListener {
		void onCustomLinkClicked(TextView view, String url);
	}
}
