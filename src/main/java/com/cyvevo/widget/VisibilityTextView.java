/*
 * TextView that forwards its onVisibilityChanged callbacks to one optional listener, so outside
 * code can react when this view or one of its ancestors is shown or hidden.
 */
package com.cyvevo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class VisibilityTextView extends TextView {

    public VisibilityTextView(Context context) {
        super(context);
    }

    public VisibilityTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(View view, int visibility);
    }

    /**
     * Only one listener is held; each set call replaces it, and null stops the forwarding.
     */
    private OnVisibilityChangeListener vis_listener;

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        vis_listener = listener;
    }

    @TargetApi(8)
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (vis_listener != null) {
            // The listener always receives this view, not changedView, so it cannot tell whether
            // an ancestor caused the change; visibility is the new value of changedView.
            vis_listener.onVisibilityChanged(this, visibility);
        }
    }
}
