/*
 * Reports each confirmed single tap to an OnTapListener while leaving the gesture stream open to
 * other detectors.
 */
package com.belsaro.synthesis.common;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface OnTapListener {
        void onTap();
    }

    private final TapGestureListener.OnTapListener listener;


    public TapGestureListener(TapGestureListener.OnTapListener onTapListener) {
        listener = onTapListener;
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        listener.onTap();

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Need this to not prevent other gestures from being captured (e.g. scroll, tap)
        return true;
    }

}
