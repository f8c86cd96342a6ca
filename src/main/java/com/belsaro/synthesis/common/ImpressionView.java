/*
 * Reports an "impression" when this view stays visible for a configured delay, then lets a
 * callback decide what to record. A check is a Runnable posted on the caller's Handler; the
 * callback keeps the one pending check so a new one can replace it and a hidden view can cancel
 * it. Visibility is judged by the item's position among a ListView's visible rows when a list is
 * configured, otherwise by the view's on-screen rectangle. Nothing is scheduled or cancelled until
 * configure has supplied a listener.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belsaro.synthesis.R;

public class ImpressionView extends LinearLayout {
    // Time required before declaring a view an impression
    // value is in milliseconds
    private int delayMillis;

    private ImpressionCallback listener;
    private Handler handler;
    private ListView listView;
    /**
     * listPosition starts at -1 so the first configure call always stores its arguments.
     */
    private int listPosition = -1, itemPosition;

    public interface ImpressionCallback {
        boolean replacePendingCheck(Runnable runnable);
        Runnable getPendingCheck();
        void onImpressionCheck();
    }

    private boolean isCurrentPosition(int position) {
        return listPosition == position;
    }

    private static boolean isPositionVisible(AbsListView list, int position) {
        int firstVisible = list.getFirstVisiblePosition();
        int lastVisible = list.getLastVisiblePosition();
        return position >= firstVisible && position <= lastVisible;
    }

    private static boolean isViewVisible(View view) {
        return view.getGlobalVisibleRect(new Rect()) && view.getVisibility() == View.VISIBLE;
    }

    public void cancelPendingCheck() {
        if (listener != null) {
            Runnable pendingCheck = listener.getPendingCheck();
            if (pendingCheck != null) {
                handler.removeCallbacks(pendingCheck);
            }
        }
    }

    /**
     * The posted Runnable tests visibility again when it fires, so a view scrolled away during the
     * delay produces no callback.
     */
    public void scheduleImpressionCheck() {
        Runnable pendingCheck = new Runnable() {
            @Override
            public void run() {
                if (isImpressionVisible()) {
                    listener.onImpressionCheck();
                }
            }
        };

        if (listener != null) {
            listener.replacePendingCheck(pendingCheck);
            handler.postDelayed(pendingCheck, delayMillis);
        }
    }

    public ImpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ImpressionView);
        try {
            delayMillis = arr.getInteger(R.styleable.ImpressionView_delayMillis, delayMillis);
        } finally {
            arr.recycle();
        }
    }

    public void configure(int listPosition, Handler handler, ListView listView, int itemPosition, ImpressionCallback listener) {
        // When the view is reused for the same list position, the earlier handler, list, item
        // position and listener are kept and the new ones are ignored.
        if (!isCurrentPosition(listPosition)) {
            this.listPosition = listPosition;
            this.handler = handler;
            this.listener = listener;
            this.listView = listView;
            this.itemPosition = itemPosition;
        }
    }

    public boolean isImpressionVisible() {
        if (listView != null)
            return isPositionVisible(listView, itemPosition);
        else
            return isViewVisible(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible schedules a delayed check; any other visibility cancels the check the
        // listener holds.
        if (visibility == View.VISIBLE) {
            if (isImpressionVisible()) {
                scheduleImpressionCheck();
            }
        } else {
            cancelPendingCheck();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
