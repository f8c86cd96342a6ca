/*
 * A FrameLayout subclass that only adds the two-argument constructor used for inflating it from
 * XML layouts.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingFrameLayout extends FrameLayout {
    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
