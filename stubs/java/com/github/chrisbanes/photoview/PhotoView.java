/*
 * Stand-in for PhotoView, which is not served here: a plain ImageView with no zooming that
 * reports a tap to its OnPhotoTapListener as the tap's place in fractions of the view.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private OnPhotoTapListener photoTapListener;
    private float lastX;
    private float lastY;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener((view, event) -> {
            lastX = event.getX();
            lastY = event.getY();
            return false;
        });
        setOnClickListener((View view) -> {
            if (photoTapListener != null) {
                float width = Math.max(1, getWidth());
                float height = Math.max(1, getHeight());
                // Gives fractions of the view's size; PhotoView gives them relative to the
                // displayed image instead.
                photoTapListener.onPhotoTap(this, lastX / width, lastY / height);
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }
}
