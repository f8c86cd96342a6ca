/*
 * A WebView subclass whose only addition is the two-argument constructor used for XML inflation,
 * which passes both arguments straight to WebView.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose page videos can go full screen through a VideoChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
