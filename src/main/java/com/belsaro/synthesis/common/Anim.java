/*
 * One static call, made right after starting or finishing an activity, swaps in a pair of slide
 * animations chosen by direction.
 */
package com.belsaro.synthesis.common;

import android.app.Activity;

import com.belsaro.synthesis.R;

/**
 * Applies a slide transition to an activity for the given direction.
 */
public class Anim {

    public enum Directions{
        RIGHT,LEFT,UP, DOWN
    }

    /**
     * overridePendingTransition only affects the transition pending at that moment, so call this
     * right after startActivity or finish. Each direction pairs its own enter and exit resources;
     * DOWN, for example, enters with top_slide_in and exits with bottom_slide_out.
     */
    public static void applyTransition(Activity activity, Directions dir) {

        switch (dir) {
            case RIGHT:
                activity.overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                break;
            case LEFT:
                activity.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                break;
            case DOWN:
                activity.overridePendingTransition(R.anim.top_slide_in, R.anim.bottom_slide_out);
                break;
            case UP:
                activity.overridePendingTransition(R.anim.bottom_slide_in, R.anim.top_slide_out);
                break;
        }
    }
}
