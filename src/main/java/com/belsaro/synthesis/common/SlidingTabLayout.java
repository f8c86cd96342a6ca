/*
 * Builds a horizontally scrolling tab row for a ViewPager. setViewPager inflates one tab per
 * adapter page from the custom tab layout, sets its title and wires a click to select that page.
 * It then attaches a page-change listener that moves the strip's indicator as the pager scrolls.
 * setCustomTabView and setDistributeEvenly are read only while setViewPager builds the tabs, so
 * they must be called before it.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page title of a {@link ViewPager}. The tabs sit in a
 * {@link SlidingTabStrip}, which draws the indicator under the selected tab; the indicator follows
 * the pager while it scrolls, and clicking a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator color of the tab at a position.
     */
    public interface TabColorizer {
        /**
         * position is a tab index, counted from 0.
         */
        int getIndicatorColor(int position);
    }

    /**
     * The scroll view's only child, and the parent of every tab.
     */
    private final SlidingTabStrip tabStrip;
    private boolean distributeEvenly;
    /**
     * setViewPager inflates from this ID, so setCustomTabView must be called first.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width, so evenly distributed tabs share all of it.
        setFillViewport(true);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * When true every tab gets the same share of the width. Takes effect at setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Passed on to the strip, which draws the indicator.
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Builds one tab per page of the pager's adapter, which must be set before this is called.
     */
    public void setViewPager(final ViewPager viewPager) {
        // Tabs from an earlier call are cleared, so calling this again does not stack a second set
        // of tabs.
        tabStrip.removeAllViews();

        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // tabStrip supplies the layout params for inflation, and addView below attaches the
            // tab with its own params.
            View tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView title = (TextView) tab.findViewById(tabViewTextViewId);
            title.setText(adapter.getPageTitle(i));

            // A final copy of i that each tab's listener captures.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            // Zero width with weight 1 splits the strip evenly; three tabs on a 900-pixel strip
            // each get 300 pixels. Otherwise each tab is as wide as its content, and the row
            // scrolls when the tabs overflow.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, params);
        }

        // Places the indicator under the current page before any scroll events arrive.
        tabStrip.setIndicatorPosition(viewPager.getCurrentItem(), 0f);
        // Example: halfway from page 1 to page 2, the pager reports position 1 and offset 0.5, and
        // both go to the strip.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left edge; offset is the way to the next one.
                tabStrip.setIndicatorPosition(position, positionOffset);
            }
        });
    }
}
