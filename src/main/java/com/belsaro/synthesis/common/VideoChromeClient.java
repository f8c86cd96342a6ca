/*
 * Moves a WebView's full-screen video between layouts. onShowCustomView hides the non-video layout
 * and puts the WebView's custom view into the video layout. onHideCustomView or exitFullscreen
 * reverses this, tells the WebView through its callback and returns focus to it. customView is
 * non-null only while full screen is active, and every method checks it. An optional listener
 * hears each change.
 */
package com.belsaro.synthesis.common;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Shows a page's full-screen video (the WebView's custom view) inside the video layout while the
 * rest of the screen hides, and puts everything back when the video leaves full screen.
 */
public class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener {

    /**
     * Called with true after the video is shown and with false after the page is restored.
     */
    public interface FullscreenListener {
        void onFullscreenChanged(boolean isFullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final VideoEnabledWebView webView;
    /**
     * Non-null only while a video is full screen; onHideCustomView clears it.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;

    /**
     * loadingView may be null; the WebView's own progress view is used then.
     */
    public VideoChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;

        nonVideoLayout.setVisibility(View.INVISIBLE);
        // The custom view fills the whole video layout.
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        // A video played by a VideoView reports its end here.
        if (view instanceof FrameLayout && ((FrameLayout) view).getFocusedChild() instanceof VideoView) {
            ((VideoView) ((FrameLayout) view).getFocusedChild()).setOnCompletionListener(this);
        }

        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Not in full screen, so the layouts, the callback and the listener are left untouched.
        if (customView == null) {
            return;
        }
        // Kept in a local because the field is cleared before the callback runs.
        CustomViewCallback callback = customViewCallback;

        videoLayout.removeView(customView);
        videoLayout.setVisibility(View.GONE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        customView = null;
        customViewCallback = null;

        // Tells the WebView that its custom view is gone; the fields are cleared first, so a
        // second onHideCustomView from it does nothing.
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        // Focus goes back to the WebView once the video view is removed.
        webView.requestFocus();

        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            // Shown each time the WebView asks for a loading view; onCompletion hides it again.
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * The end of a video only takes away the loading view; full screen stays until the host calls
     * exitFullscreen.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves full screen; returns false when no video was full screen.
     */
    public boolean exitFullscreen() {
        if (customView == null) {
            return false;
        }
        // Takes the same path as an exit started by the WebView, so the callback and the listener
        // each run once.
        onHideCustomView();
        return true;
    }
}
