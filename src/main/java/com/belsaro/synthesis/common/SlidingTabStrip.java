/*
 * Draws a colored indicator bar under a row of tab views; the bar slides and blends color between
 * the selected tab and the next one as the scroll offset changes. The owner feeds in the selection
 * through setIndicatorPosition. Colors come either from a custom TabColorizer or from an internal
 * default colorizer that cycles through an array of colors. onDraw picks the colorizer, places the
 * bar using the children's left and right edges, then draws a bottom border across the full width.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A custom {@link android.widget.LinearLayout} which draws a bar along the bottom of selected tabs.
 */
class SlidingTabStrip extends LinearLayout {
    private final int bottomBorderHeight;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorHeight;
    private final Paint indicatorPaint;

    private SlidingTabLayout.TabColorizer tabColorizer;
    private final DefaultTabColorizer defaultColorizer;

    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    private SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this call the indicator would never be
        // drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        // resolveAttribute with resolveRefs set to true follows references, so data holds the
        // final color value.
        final int themeForegroundColor = outValue.data;

        // Keeps the RGB of the theme foreground color with an alpha of 38 out of 255.
        final int defaultBottomBorderColor = setColorAlpha(themeForegroundColor, (byte) 38);

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setIndicatorColors(0xFF33B5E5);

        // Multiplying by zero gives a border zero pixels high, so its rect in onDraw spans no
        // rows.
        bottomBorderHeight = (int) (0.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        // Converts 3 dp to pixels; at density 2.0 the bar is 6 px tall.
        selectedIndicatorHeight = (int) (density * 3.0f);
        indicatorPaint = new Paint();
    }

    /**
     * position is the tab at the leading edge of the scroll, and positionOffset is the fraction of
     * the way toward the next tab; invalidate queues a redraw.
     */
    void setIndicatorPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        tabColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer =
                this.tabColorizer != null ? this.tabColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index here; nothing checks it beyond
            // childCount being positive.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only mid-scroll and only when a next tab exists, so the last
            // tab always gets a bar under itself alone.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Example: with left at 0, the next tab's left at 100 and an offset of 0.25, left
                // becomes 25, a quarter of the way across.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorHeight,
                    right, height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderHeight, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Weights color1 by ratio and color2 by the remainder in each channel; red values of 200 and
     * 100 at a ratio of 0.25 give 125. The result is always opaque because alpha is dropped.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Cycles through the array: with two colors, position 3 uses colors[1]; an empty array
            // throws ArithmeticException from the modulo.
            return indicatorColors[position % indicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }
}
