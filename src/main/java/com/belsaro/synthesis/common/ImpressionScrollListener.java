/*
 * Tracks which list positions hold a pending impression check, starting checks for rows that
 * scroll into view and cancelling them for rows that leave. onScroll does this work only when the
 * first visible position or the visible count changes. It walks the union of the old and new
 * visible ranges against the impressedPositions list, which is kept across calls.
 */
package com.belsaro.synthesis.common;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import java.util.ArrayList;

public abstract class ImpressionScrollListener implements AbsListView.OnScrollListener {
    private int firstVisible = -1;
    private int visibleCount = 0;
    private int lastVisible = -1;
    private ArrayList<Integer> impressedPositions = new ArrayList<>();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: if the old range is 0..4 and the new one is 2..6, the loop walks 0..6, cancels
        // 0 and 1, schedules 5 and 6, and leaves 2..4 alone.
        if (firstVisibleItem != firstVisible || visibleItemCount != visibleCount) {
            int lastVisibleItem = firstVisibleItem+visibleItemCount-1;
            // On the first call the stored bounds are -1, so the walk starts at -1, where neither
            // branch acts.
            for (int i = Math.min(firstVisible, firstVisibleItem); i <= Math.max(lastVisible, lastVisibleItem); i++) {
                if ((i < firstVisibleItem || i > lastVisibleItem)
                        && impressedPositions.contains(i)) {
                    Adapter adapter = view.getAdapter();
                    if (adapter != null) {
                        // No recycled view is passed, so the adapter is asked for the view at
                        // position i afresh.
                        View v = adapter.getView(i, null, view);
                        if (v instanceof ImpressionView) {
                            ((ImpressionView)v).cancelPendingCheck();
                            // The Integer cast makes remove drop the value i rather than the
                            // element at index i.
                            impressedPositions.remove((Integer)i);
                        }
                    }
                }

                if (i >= firstVisibleItem && i <= lastVisibleItem && !impressedPositions.contains(i)) {
                    Adapter adapter = view.getAdapter();
                    if (adapter != null) {
                        View v = adapter.getView(i, null, view);
                        if (v instanceof ImpressionView) {
                            ((ImpressionView)v).scheduleImpressionCheck();
                            impressedPositions.add(i);
                        }
                    }
                }
            }
            firstVisible = firstVisibleItem;
            visibleCount = visibleItemCount;
            lastVisible = lastVisibleItem;
        }
    }
}
