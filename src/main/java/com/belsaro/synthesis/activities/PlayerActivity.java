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
import com.google.android.exoplayer2.g2;
import com.google.android.exoplayer2.i2;
import com.google.android.exoplayer2.j1;
import com.google.android.exoplayer2.k1;
import com.google.android.exoplayer2.p2.l;
import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.h;
import com.google.android.exoplayer2.source.j0;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.s0;
import com.google.android.exoplayer2.t1;
import com.google.android.exoplayer2.u1;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.o;
import com.google.android.exoplayer2.v1;
import com.google.android.exoplayer2.video.c0;
import com.google.android.exoplayer2.video.y;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.data.CacheDataSourceFactory;

import java.util.List;

/**
 * Full-screen player for one URL taken from the launching intent. It listens to its own player and
 * closes itself when playback ends.
 */
public class PlayerActivity extends BaseActivity implements t1.e {

    private final SynthesisApplication app = (SynthesisApplication) SynthesisApplication.getInstance();
    private g2 player;
    private View decorView;
    private Handler handler = new Handler();
    /**
     * This is the only runnable posted to handler, so removeCallbacks in onWindowFocusChanged
     * cancels exactly the pending delayed hide.
     */
    private Runnable hideUiRunnable = new Runnable() {@Override public void run() {hideSystemUi();}};

    /**
     * Hides both system bars and lays content out beneath them. The visibility listener in
     * onCreate re-applies this 2000 ms after the bars come back.
     */
    private void hideSystemUi() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Only state 2 shows the spinner. Every other state hides it, including 4 after onBackPressed
     * has been called.
     */
    @Override
    public void Q(int state) {
        // 4: playback ended
        if (state == 4) {
            onBackPressed();
        }
        // 2: buffering
        if (state == 2) {
            findViewById(R.id.player_spinner).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.player_spinner).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();
        // When the bars reappear (FULLSCREEN flag cleared), hiding is re-applied after 2000 ms
        // rather than at once.
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            handler.postDelayed(hideUiRunnable, 2000);
                        }
                    }
                });

        setContentView(R.layout.activity_player);

        Intent playIntent = getIntent();
        // DASH_URL must be set, and it is used for mp4 files as well as DASH manifests. START_TIME
        // defaults to 0, and TITLE may be absent.
        Uri uri = Uri.parse(playIntent.getStringExtra("DASH_URL"));
        int startTime = playIntent.getIntExtra("START_TIME", 0);
        String title = playIntent.getStringExtra("TITLE");

        ((TextView)findViewById(R.id.player_title)).setText(title);

        // The cache factory is kept on the application and built only once, so every player
        // instance shares it. 52428800 is 50 × 1024 × 1024, and 5242880 is a tenth of that.
        if (app.cacheDataSourceFactory == null) {
            //set up 50 mb cache
            app.cacheDataSourceFactory = new CacheDataSourceFactory(app, 52428800L, 5242880L);
        }
        m videoSource;
        // Only the last path segment picks the source type. A segment ending in "mp4" goes through
        // j0, and anything else is read as DASH. The check has no dot, so "videomp4" also matches.
        String fileName = uri.getLastPathSegment();
        if (fileName.endsWith("mp4")) {
            videoSource = new j0.b_2(app.cacheDataSourceFactory).a(j1.b(uri));
        } else {
            h.a_2 dashFactory = new h.a_2(app.cacheDataSourceFactory);
            videoSource = new DashMediaSource.Factory(dashFactory, app.cacheDataSourceFactory).a(j1.b(uri));
        }

        player = new g2.b_2(this).x();

        // A zero or negative START_TIME means no seek. The value is multiplied by 1000 as an int,
        // so 90 becomes 90000.
        if (startTime > 0) {
            player.V(startTime * 1000);
        }

        player.h(true);

        player.k(this);

        PlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);

        // The title follows the controller. The int given to c is passed straight to
        // setVisibility, so the title shows and hides with the controls.
        playerView.setControllerVisibilityListener(new o.d_2() {
            @Override
            public void c(int i) {
                findViewById(R.id.player_title).setVisibility(i);
            }
        });

        player.X0(videoSource);
        player.f();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.O0();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.h(false);
    }

    /**
     * Regaining focus hides the bars at once. Losing focus cancels any pending delayed hide.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        } else {
            handler.removeCallbacks(hideUiRunnable);
        }
    }

    /**
     * A playback error only shows a toast and logs; the activity stays open. The toast uses the
     * application context.
     */
    @Override
    public void u(ExoPlaybackException error) {
        Toast.makeText(app, "Jinkies! Video playback failed  :-(", Toast.LENGTH_LONG).show();
        Log.e("PlayerActivity", "Playback Error", error);
    }

    /**
     * The callbacks below forward their arguments unchanged to the u1, v1 and y helpers. Those
     * with empty bodies ignore the event.
     */
    @Override
    public void A() {
        u1.q(this);
    }

    @Override
    public void B(j1 mediaItem, int reason) {
        v1.h(this, mediaItem, reason);
    }

    @Override
    public void D(t1.b_2 commands) {
        v1.a(this, commands);
    }

    @Override
    public void F(List list) {
        v1.b(this, list);
    }

    @Override
    public void K(i2 timeline, int reason) {
        v1.v(this, timeline, reason);
    }

    @Override
    public void R(boolean playWhenReady, int reason) {
        v1.k(this, playWhenReady, reason);
    }

    @Override
    public void U(s0 trackGroups, l trackSelections) {

    }

    @Override
    public void W(k1 mediaMetadata) {
        v1.i(this, mediaMetadata);
    }

    @Override
    public void Z(boolean isLoading) {

    }

    @Override
    public void a(boolean enabled) {
        v1.s(this, enabled);
    }

    @Override
    public void a0(int width, int height) {
        v1.u(this, width, height);
    }

    @Override
    public void b(c0 videoSize) {
        v1.w(this, videoSize);
    }

    @Override
    public void b0(com.google.android.exoplayer2.o2.a_2 metadata) {
        v1.j(this, metadata);
    }

    @Override
    public void d(int reason) {

    }

    @Override
    public void e(r1 parameters) {

    }

    @Override
    public void e0(t1 eventPlayer, t1.d_2 events) {
        v1.e(this, eventPlayer, events);
    }

    @Override
    public void f(t1.f oldPosition, t1.f newPosition, int reason) {
        v1.o(this, oldPosition, newPosition, reason);
    }

    @Override
    public void g(int repeatMode) {
        v1.m(this, repeatMode);
    }

    @Override
    public void h(boolean playWhenReady, int playbackState) {
        u1.m(this, playWhenReady, playbackState);
    }

    @Override
    public void j(boolean isLoading) {
        u1.e(this, isLoading);
    }

    @Override
    public void j0(com.google.android.exoplayer2.m2.b_2 deviceInfo) {
        v1.c(this, deviceInfo);
    }

    @Override
    public void k0(int volume, boolean muted) {
        v1.d(this, volume, muted);
    }

    @Override
    public void m0(boolean isPlaying) {
        v1.g(this, isPlaying);
    }

    @Override
    public void n(int reason) {
        u1.n(this, reason);
    }

    @Override
    public void p(int width, int height, int rotation, float ratio) {
        y.a(this, width, height, rotation, ratio);
    }

    @Override
    public void q(List list) {
        v1.t(this, list);
    }

    @Override
    public void t(i2 timeline, Object manifest, int reason) {
        u1.u(this, timeline, manifest, reason);
    }

    @Override
    public void x(boolean enabled) {
        v1.f(this, enabled);
    }

    @Override
    public void z() {
        v1.p(this);
    }
}
