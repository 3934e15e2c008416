/*
 * Wraps ViewPager so paging by finger can be turned off, either from the layout's swipeEnabled
 * attribute or at runtime through setSwipeEnabled. When it is off, both touch hooks return false
 * instead of reaching the ViewPager code, so user swipes never move the pages.
 */
package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyvevo.bookstall.R;

public class NoSwipeViewPager extends ViewPager {
    
    private boolean mSwipeEnabled;
    
    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NoSwipeViewPager);
        // Defaults to true, so the pager swipes normally unless the layout sets the attribute to
        // false.
        mSwipeEnabled = a.getBoolean(R.styleable.NoSwipeViewPager_swipeEnabled, true);
        a.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        
        // Returning false never claims the gesture from child views, so children still get their
        // touches.
        return mSwipeEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        return mSwipeEnabled ? super.onTouchEvent(event) : false;
    }
    
    public void setSwipeEnabled(boolean swipeEnabled) {
        
        // Read on each touch event, so a change applies from the next event on.
        mSwipeEnabled = swipeEnabled;
    }
}
