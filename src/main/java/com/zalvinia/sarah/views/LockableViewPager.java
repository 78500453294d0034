/*
 * A flag checked in both touch callbacks turns swiping off: while it is set, both return false
 * without calling ViewPager, so no drag ever starts.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still works while it is locked.
 */
public class LockableViewPager extends ViewPager {

    /**
     * False by default, so the pager behaves like a plain ViewPager until locked.
     */
    private boolean swipeLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked the touches go to the pages only.
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also reports the touch as unhandled to the parent.
        return !swipeLocked && super.onTouchEvent(ev);
    }
}
