package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's tabs of a ViewPager: the same widget as the store's, one title per page, a tap
 * on a tab shows its page.
 */
public class PagerSlidingTabStrip extends com.cyvevo.bookland.mvc.controller.fragment.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
