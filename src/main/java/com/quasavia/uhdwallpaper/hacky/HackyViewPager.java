/*
 * ViewPager whose onInterceptTouchEvent catches IllegalArgumentException from the superclass,
 * prints the trace and returns false. The event is then left to the children, such as a zoomable
 * image, and the pager does not crash. Both the code and XML constructors are kept.
 */
package com.quasavia.uhdwallpaper.hacky;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that survives multi-touch zoom gestures: ViewPager throws
 * IllegalArgumentException ("pointerIndex out of range") when a pointer it tracks goes away.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
