/*
 * DrawerLayout whose onInterceptTouchEvent catches an IllegalArgumentException from the framework,
 * prints the trace and returns false. The touch is then not intercepted and goes on to the
 * children instead of crashing the screen. The two constructors cover creation in code and
 * inflation from XML.
 */
package com.quasavia.uhdwallpaper.hacky;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The root of each wallpaper page: a DrawerLayout that, like HackyViewPager, ignores the
 * IllegalArgumentException a zoom gesture can raise while it intercepts touches.
 */
public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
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
