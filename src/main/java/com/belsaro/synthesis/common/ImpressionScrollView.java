/*
 * Tracks impressions for child views as the user scrolls. addImpression registers a view, and each
 * scroll event compares every registered view's visibility with whether a check is already pending
 * for it. A view entering sight gets one scheduled check and a view leaving has its check
 * cancelled, so repeated scroll events never schedule duplicates.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

// ScrollView that tracks which registered ImpressionViews are visible while scrolling.
public class ImpressionScrollView extends ScrollView {
    /**
     * Holds every registered view; nothing here removes entries, so each view is rechecked on
     * every scroll.
     */
    private ArrayList<ImpressionView> impressions = new ArrayList<>();
    // Keep track of all of the views with pending Impression checks
    private ArrayList<ImpressionView> impressedViews = new ArrayList<>();

    public ImpressionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l,t,oldl,oldt);

        // Schedule checks for views that became visible, cancel them for views that left view
        for (ImpressionView view: impressions) {
            if (!impressedViews.contains(view)) {
                if (view.isImpressionVisible()) {
                    impressedViews.add(view);
                    view.scheduleImpressionCheck();
                }
            } else {
                if (!view.isImpressionVisible()) {
                    impressedViews.remove(view);
                    view.cancelPendingCheck();
                }
            }
        }
    }

    /**
     * A view that is already visible when added gets its check scheduled at once instead of
     * waiting for the first scroll.
     */
    public void addImpression(ImpressionView view) {
        impressions.add(view);
        if (view.isImpressionVisible()) {
            impressedViews.add(view);
            view.scheduleImpressionCheck();
        }
    }
}
