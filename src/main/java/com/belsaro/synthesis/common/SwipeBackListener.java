/*
 * Turns a roughly horizontal fling in the configured direction into a back key press on the
 * activity.
 */
package com.belsaro.synthesis.common;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SwipeBackListener extends GestureDetector.SimpleOnGestureListener {
    private final Activity activity;
    private final Anim.Directions direction;

    public SwipeBackListener(Activity activity, Anim.Directions swipeDirection) {
        this.activity = activity;
        this.direction = swipeDirection;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // The thresholds are raw pixels: vertical drift of at most 250, horizontal travel over
            // 120 and horizontal speed over 200 px/s. For example, a 150 px rightward fling with
            // 40 px of drift at 500 px/s goes back when the direction is RIGHT.
            if (Math.abs(e1.getY() - e2.getY()) <= 250) {
                // Left to right swipe
                if (direction == Anim.Directions.RIGHT && e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    sendBackKey();
                    return true;
                }

                // Right to left swipe
                if (direction == Anim.Directions.LEFT && e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    sendBackKey();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception from the events, such as one from a null starting event, ends up here, and
        // the fling is left unhandled.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Need this to not prevent other gestures from being captured (e.g. scroll, tap)
        return true;
    }

    /**
     * Sends a down event and then an up event, so the activity sees one complete back press.
     */
    private void sendBackKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
