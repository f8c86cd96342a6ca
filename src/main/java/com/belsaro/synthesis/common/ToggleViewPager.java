/*
 * A ViewPager whose swiping can be switched off at runtime through setPagingEnabled, with paging
 * on by default.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** ViewPager with the ability to disable swiping. */
public class ToggleViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ToggleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is off both handlers return false without calling ViewPager, so it neither
        // intercepts touches meant for child views nor consumes drags to change page.
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
