/*
 * Catches an IllegalArgumentException thrown inside ViewPager's two touch entry points. That event
 * then counts as not handled, and paging carries on with the next one.
 */
package com.garvevel.view.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The photo pager. ViewPager throws IllegalArgumentException ("pointerIndex out of range") when
 * a PhotoView pinch lifts fingers in an order it does not expect; such an event is dropped here
 * instead of crashing the screen.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
