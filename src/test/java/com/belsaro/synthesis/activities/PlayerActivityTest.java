/*
 * Robolectric tests that drive PlayerActivity against the server from Device.server(). setUp
 * registers an AVC decoder so the player can select and read a video track. playUntil advances the
 * main looper in 100 ms steps until a condition holds. videoRequests slices the server's request
 * log from a count taken before the activity starts, so only that playback's requests are
 * compared. The tests cover DASH playback opened from a Home stream row, progressive MP4 playback
 * repeated from the disk cache at a start time, and a failing URL that reports through a toast
 * while the screen stays open.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.data.CacheDataSourceFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The application instance shared with the activities under test: its baseUrl builds the video
     * URLs, and its cacheDataSourceFactory is checked to be created once and then reused.
     */
    private final SynthesisApplication app = (SynthesisApplication) RuntimeEnvironment.getApplication();
    /**
     * Set after sign-in by the tests that read the request log, so videoRequests has a server to
     * read; the failure test never sets it because it compares no requests.
     */
    private StubServer server;

    /**
     * A device's H.264 decoder (Robolectric has none): it hands the samples on as they come, so the
     * player selects the video track and reads its segments; nothing is drawn.
     */
    @Before
    public void setUp() {
        // The format names only the AVC MIME type. Together with the High profile at level 6.2 and
        // the flexible YUV 4:2:0 color format, it is what the codec list advertises for this
        // decoder.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        // Registering the codec info is what lets the player's codec query find an AVC decoder at
        // all; without it the video track could not be selected.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The name must match the one registered above. Input and output buffers are 100,000 bytes
        // each, and the codec function copies every input buffer unchanged into the output.
        ShadowMediaCodec.addDecoder("device.avc.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** Lets time pass until the condition holds: the player's clock is the device's, which moves as the test lets it. */
    private static void playUntil(BooleanSupplier condition) {
        // Each poll idles the main looper by 100 ms of device time before it tests the condition,
        // so even a condition that is already true costs one step; Session.waitUntil decides when
        // polling stops.
        Session.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * The player is reached through the layout's PlayerView rather than through a field of the
     * activity.
     */
    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /** The requests for the video's files (not its stream thumbnail) since the given count of requests. */
    private List<String> videoRequests(int from) {
        // from is an index into the whole log. With 10 requests before and 13 after, subList(10,
        // 13) keeps the last three; the filter then keeps paths with /video/ but without
        // /preview/.
        List<String> requests = server.requests();
        return requests.subList(from, requests.size()).stream().filter(r -> r.contains("/video/") && !r.contains("/preview/")).collect(Collectors.toList());
    }

    private Intent video(String file) {
        // Every test video lives under video/vid-site/ relative to the app's baseUrl, and the
        // activity reads the URL from the DASH_URL extra even for a plain MP4 file.
        return new Intent(app, PlayerActivity.class).putExtra("DASH_URL", app.baseUrl + "video/vid-site/" + file);
    }

    @Test
    public void streamVideoPlaysItsDashThroughTheCacheWithTheControlsAndClosesAtTheEnd() {
        // Home is started signed in before the server handle is taken, and the stream list must
        // hold more than six rows before scrolling starts.
        HomeActivity home = Session.start(HomeActivity.class, Session.signedIn());
        server = Device.server();
        ListView list = home.findViewById(R.id.stream_list);
        Session.waitUntil(() -> list.getCount() > 6);
        View row = null;
        // Rows are recycled views, so the loop scrolls one position at a time and idles the looper
        // to lay out the visible children. It stops once a child's tag_id tag equals 107 and keeps
        // going while no such row appears.
        for (int position = 0; row == null; position++) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Integer.valueOf(107).equals(list.getChildAt(i).getTag(R.integer.tag_id))) row = list.getChildAt(i);
            }
        }
        // Tapping the row's image requests the player. The intent is captured instead of launched,
        // so its DASH_URL can be checked before it is handed to buildActivity.
        row.findViewById(R.id.subitem_image).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(app.baseUrl + "video/vid-site/site.mpd", intent.getStringExtra("DASH_URL"));

        // Counted before the activity is built, so the manifest and media requests it triggers
        // fall inside videoRequests(before).
        int before = server.requests().size();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals("Site walk-through", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        // The spinner shows while the player buffers and must be gone once the player reaches
        // STATE_READY.
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_spinner).getVisibility());
        playUntil(() -> player(player).getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, player.findViewById(R.id.player_spinner).getVisibility());
        assertNotNull(app.cacheDataSourceFactory);

        View title = player.findViewById(R.id.player_title);
        // Each tap on the player view toggles the controls, and the title follows them: the first
        // tap hides it and the second shows it again.
        player.findViewById(R.id.player_view).performClick();
        assertEquals(View.GONE, title.getVisibility());
        player.findViewById(R.id.player_view).performClick();
        assertEquals(View.VISIBLE, title.getVisibility());

        // The activity finishes on its own when playback ends, so isFinishing serves as the
        // end-of-video signal.
        playUntil(player::isFinishing);
        // The manifest, then the representation's initialization and media ranges of site.mp4
        assertEquals(Arrays.asList("GET /tenants/acme/video/vid-site/site.mpd", "GET /tenants/acme/video/vid-site/site.mp4",
                "GET /tenants/acme/video/vid-site/site.mp4"), videoRequests(before));
        // No toast means no playback error was reported along the way.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mp4PlaysProgressivelyThenAgainFromTheAppWideCacheAtItsStartTime() throws IOException {
        Session.signedIn();
        server = Device.server();
        int before = server.requests().size();
        // A plain MP4 URL plays progressively, which shows as a single request for the whole file.
        PlayerActivity first = Session.start(PlayerActivity.class, video("site.mp4"));
        playUntil(first::isFinishing);
        assertEquals(Arrays.asList("GET /tenants/acme/video/vid-site/site.mp4"), videoRequests(before));
        // Kept so the second playback can be checked to reuse this same factory instance.
        CacheDataSourceFactory factory = app.cacheDataSourceFactory;
        // Cached media is stored as .exo files under cacheDir/media, and their summed length must
        // be exactly 9615 bytes after the first playback.
        try (Stream<Path> cached = Files.walk(new File(app.getCacheDir(), "media").toPath())) {
            assertEquals(9615, cached.filter(p -> p.toString().endsWith(".exo")).mapToLong(p -> p.toFile().length()).sum());
        }

        before = server.requests().size();
        // A START_TIME of 1 is expected to put the position at 1000 ms or later as soon as the
        // activity has started.
        PlayerActivity again = Session.start(PlayerActivity.class, video("site.mp4").putExtra("START_TIME", 1));
        assertTrue(player(again).getCurrentPosition() >= 1000);
        playUntil(again::isFinishing);
        assertSame(factory, app.cacheDataSourceFactory);
        // The second playback makes no video request at all, because the whole file is read from
        // the app-wide cache.
        assertTrue(videoRequests(before).isEmpty());
    }

    @Test
    public void aVideoThatFailsShowsItsToastAndLeavesTheScreenOpen() {
        Session.signedIn();
        // A file the server does not have; no server handle is taken because no requests are
        // compared.
        PlayerActivity player = Session.start(PlayerActivity.class, video("missing.mp4"));
        playUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Jinkies! Video playback failed  :-(", ShadowToast.getTextOfLatestToast());
        // On failure the activity stays open and hides its spinner, unlike the end of playback,
        // which finishes it.
        assertFalse(player.isFinishing());
        assertEquals(View.GONE, player.findViewById(R.id.player_spinner).getVisibility());
    }
}
