/*
 * Scroll view that measures itself as a square whose side is the width offered by its parent: both
 * specs are rebuilt as EXACTLY with that width, so any height constraint is ignored, and a width
 * of 720 gives 720 × 720.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class TOCScrollView extends ScrollView {
    public TOCScrollView(Context context) {
        super(context);
    }

    public TOCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TOCScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
    }
}
