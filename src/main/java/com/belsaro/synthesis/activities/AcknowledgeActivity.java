package com.belsaro.synthesis.activities;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.SwipeBackListener;

/**
 * Acknowledgements screen.
 *
 * Closes on back, on the home button or on a swipe to the right.
 */
public class AcknowledgeActivity extends BaseActivity {

    /**
     * Sets up the layout, the toolbar and the swipe-back gesture handling.
     *
     * @param savedInstanceState Bundle object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledge);

        setupToolbar();

        // The RIGHT direction matches onBackPressed and the home button, so every exit from this
        // screen uses the same transition.
        gestureDetector = new GestureDetector(this, new SwipeBackListener(this, Anim.Directions.RIGHT));
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        };
        // A parent's touch listener misses touches that its children consume, so
        // dispatchTouchEvent also feeds the detector.
        getWindow().getDecorView().findViewById(android.R.id.content).setOnTouchListener(onTouchListener);
    }

    private GestureDetector gestureDetector;

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called. The activity is closed by finish() directly.
        finish();
        Anim.applyTransition(this, Anim.Directions.RIGHT);
    }

    /**
     * Go back when home button is clicked in action bar.
     *
     * @param item MenuItem object.
     * @return true if completed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                Anim.applyTransition(this, Anim.Directions.RIGHT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through here before any child sees it, so swipes over scrolling
        // content still reach the detector. Dispatch then continues normally.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
