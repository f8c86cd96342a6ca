/*
 * Plays one video full screen. onCreate reads the address, a start offset and a title from the
 * launching intent, picks a progressive or DASH source over the application's shared cache
 * factory, and prepares a player that starts as soon as it is ready. The player reports back to
 * this class as its listener: buffering shows a spinner, the end of playback leaves through
 * onBackPressed, and errors show a toast and a log entry. System bars are hidden whenever the
 * window gets focus and hidden again two seconds after they come back. onPause pauses the player
 * and onDestroy releases it.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.data.CacheDataSourceFactory;

public class PlayerActivity extends BaseActivity implements Player.Listener {

    /**
     * Application object read when the activity is built; it holds the cache factory that every
     * player screen shares.
     */
    private final SynthesisApplication app = SynthesisApplication.getAppContext();
    private SimpleExoPlayer player;
    private View decorView;
    /**
     * Used only to delay hideUiRunnable; onWindowFocusChanged removes a pending run when focus is
     * lost.
     */
    private Handler handler = new Handler();
    private Runnable hideUiRunnable = new Runnable() {@Override public void run() {hideSystemUi();}};

    private void hideSystemUi() {
        // Plain immersive mode: a swipe brings the bars back and clears FULLSCREEN, which the
        // listener set in onCreate catches to hide them again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Only STATE_BUFFERING shows the spinner. Every other state hides it, including STATE_ENDED
     * after onBackPressed has been called.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            onBackPressed();
        }
        if (state == Player.STATE_BUFFERING) {
            findViewById(R.id.player_spinner).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.player_spinner).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A cleared FULLSCREEN bit means the bars are showing, so a re-hide is
                        // queued for 2000 ms later.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            handler.postDelayed(hideUiRunnable, 2000);
                        }
                    }
                });

        setContentView(R.layout.activity_player);

        Intent playIntent = getIntent();
        // The DASH_URL extra must be present; despite its key, an address whose last segment ends
        // in mp4 is accepted too.
        Uri uri = Uri.parse(playIntent.getStringExtra("DASH_URL"));
        // Offset in seconds, defaulting to 0; 0 or less plays from the start, and for example 90
        // seeks to 90000 ms below.
        int startTime = playIntent.getIntExtra("START_TIME", 0);
        String title = playIntent.getStringExtra("TITLE");

        ((TextView)findViewById(R.id.player_title)).setText(title);

        // Built on first use only and kept on the application, so later player screens reuse the
        // same cache.
        if (app.cacheDataSourceFactory == null) {
            //set up 50 mb cache
            app.cacheDataSourceFactory = new CacheDataSourceFactory(app, 52428800L, 5242880L);
        }
        MediaSource videoSource;
        // Only the last path segment picks the source type. A segment ending in "mp4" goes through
        // ProgressiveMediaSource, and anything else is read as DASH. The check has no dot, so "videomp4" also matches.
        String fileName = uri.getLastPathSegment();
        if (fileName.endsWith("mp4")) {
            videoSource = new ProgressiveMediaSource.Factory(app.cacheDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        } else {
            DefaultDashChunkSource.Factory dashFactory = new DefaultDashChunkSource.Factory(app.cacheDataSourceFactory);
            videoSource = new DashMediaSource.Factory(dashFactory, app.cacheDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }

        player = new SimpleExoPlayer.Builder(this).build();

        if (startTime > 0) {
            player.seekTo(startTime * 1000);
        }

        // With this set, playback begins once prepare has buffered enough, with no tap needed.
        player.setPlayWhenReady(true);

        player.addListener(this);

        PlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);

        // The title follows the controller. The int given to onVisibilityChange is passed straight to
        // setVisibility, so the title shows and hides with the controls.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                findViewById(R.id.player_title).setVisibility(visibility);
            }
        });

        // Passing false keeps the position set by the earlier seekTo instead of resetting to the
        // start; prepare then begins loading.
        player.setMediaSource(videoSource, false);
        player.prepare();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only paused, not released; nothing here sets it back to true, so after returning the
        // video waits for the play control.
        player.setPlayWhenReady(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus hides the bars at once; losing focus cancels any queued re-hide so it
        // cannot fire while the window lacks focus.
        if (hasFocus) {
            hideSystemUi();
        } else {
            handler.removeCallbacks(hideUiRunnable);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The screen stays open after the message; the toast uses the application context.
        Toast.makeText(app, "Jinkies! Video playback failed  :-(", Toast.LENGTH_LONG).show();
        Log.e("PlayerActivity", "Playback Error", error);
    }
}
