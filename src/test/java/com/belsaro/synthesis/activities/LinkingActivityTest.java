/*
 * Drives the link-attaching screen under Robolectric against a stub server. It checks that a link
 * on the clipboard and one typed into the address field each get a preview row, and that tapping a
 * row hands the link back to the compose screen and into the posted item. It also checks that an
 * edit made while a preview loads leaves only the edited address shown, and that plain text, or an
 * address with no preview, produces no row. Each test starts signed in; the helpers fill the
 * clipboard, type one key at a time, read a row's title and count the preview lookups the server
 * received.
 */
package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.objects.StreamContext;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkingActivityTest {
    /**
     * Stub server whose recorded request lines the tests inspect; it is taken anew before every
     * test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Runs before each test, so every screen opens with a signed-in session.
        Session.signedIn();
        server = host.Device.server();
    }

    /**
     * Puts text on the system clipboard before a screen starts, so the linking screen already
     * finds it when it opens, as the first and third tests rely on.
     */
    private static void clip(String text) {
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    /** Types the text a key at a time, as the keyboard does. */
    private static void type(LinkingActivity linking, String text) {
        EditText url = linking.findViewById(R.id.linking_url);
        // Appending one character at a time fires one text change per key, so the screen sees the
        // same stream of edits as real typing rather than a single setText.
        for (char c : text.toCharArray()) url.append(String.valueOf(c));
    }

    private static String title(ViewGroup previews) {
        // Reads only the first row's title; callers check the row count themselves.
        return ((TextView) previews.getChildAt(0).findViewById(R.id.subitem_title)).getText().toString();
    }

    private long previewRequests() {
        // Counts only website lookups for the acme tenant by request-line prefix, so sync and post
        // traffic does not change the number.
        return server.requests().stream().filter(r -> r.startsWith("GET /tenants/acme/website?url=")).count();
    }

    @Test
    public void clipboardAndTypedLinksArePreviewedAndTheTappedOneIsAttached() {
        clip("https://news.example/articles/bridge-opening");
        // The clipboard was filled before the compose screen starts, so the link is there when
        // linking opens from it.
        ActivityController<ComposeActivity> controller = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                        .putExtras(ComposeActivity.createArguments(StreamContext.ContextTypes.Home, null))).setup();
        ComposeActivity compose = controller.get();
        ComposeActivityTest.tap(compose, R.string.compose_attach_link);
        // Tapping attach-link starts linking for a result; the recorded intent starts the screen
        // for real and later matches the delivered result.
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        LinkingActivity linking = Session.start(LinkingActivity.class, pick.intent);

        ViewGroup clipboard = linking.findViewById(R.id.linking_clip_preview);
        // The preview loads in the background, so wait for its row before checking visibility.
        Session.waitUntil(() -> clipboard.getChildCount() == 1);
        assertEquals(View.VISIBLE, clipboard.getVisibility());
        assertEquals(View.VISIBLE, linking.findViewById(R.id.linking_lblClipboard).getVisibility());
        assertEquals("Riverside Bridge opens to traffic", title(clipboard));

        // Typed without a scheme: one preview once the typing pauses, of the address with http://.
        ViewGroup typed = linking.findViewById(R.id.linking_url_preview);
        type(linking, "blog.example");
        Session.waitUntil(() -> typed.getChildCount() == 1);
        assertEquals("Building Better Blog", title(typed));
        // Two lookups in total, one for the clipboard link and one for the typed text, so the
        // twelve keystrokes of blog.example did not each send a request.
        assertEquals(2, previewRequests());
        assertTrue(server.requests().contains("GET /tenants/acme/website?url=http%3A%2F%2Fblog.example"));

        typed.getChildAt(0).performClick();
        assertTrue(linking.isFinishing());
        // Compose is paused, given linking's result and resumed, as it would be on returning from
        // another activity.
        controller.pause();
        shadowOf(compose).receiveResult(pick.intent, shadowOf(linking).getResultCode(), shadowOf(linking).getResultIntent());
        controller.resume();
        assertEquals("Building Better Blog", ComposeActivityTest.text(compose, R.id.compose_img_status));

        // Posting the draft through the server yields the item, whose sub-item fields carry the
        // link's URL, title, host and description.
        JsonObject item = ComposeActivityTest.post(compose, server);
        assertEquals("http://blog.example", item.get("subItemProfileURL").getAsString());
        assertEquals("Building Better Blog", item.get("subItemTitle").getAsString());
        assertEquals("blog.example", item.get("subItemSubtitle").getAsString());
        assertEquals("Notes on sustainable construction and site practice.", item.get("subItemBody").getAsString());
    }

    @Test
    public void anEditWhileAPreviewLoadsShowsOnlyTheEditedAddress() {
        LinkingActivity linking = Session.start(LinkingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LinkingActivity.class));
        View progress = linking.findViewById(R.id.linking_progress);
        ViewGroup typed = linking.findViewById(R.id.linking_url_preview);
        // Background work ahead of it keeps the first preview loading until the address is edited.
        CountDownLatch busy = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this task holds back every AsyncTask queued
        // after it until the latch opens, including the first preview's lookup.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        type(linking, "blog.example");
        // The visible progress bar means the lookup for blog.example has started and is stuck
        // behind the latch.
        Session.waitUntil(() -> progress.getVisibility() == View.VISIBLE);
        ((EditText) linking.findViewById(R.id.linking_url)).setText("news.example/articles/bridge-opening");
        busy.countDown();
        Session.waitUntil(() -> typed.getChildCount() > 0);
        assertEquals("Riverside Bridge opens to traffic", title(typed));
        // Exactly one row: the stale blog.example result was not added beside the edited address's
        // row.
        assertEquals(1, typed.getChildCount());
    }

    @Test
    public void aLinkThatCannotBePreviewedShowsNoRowAndPlainClipboardTextNoSection() {
        // Plain words on the clipboard: neither the label nor the section is shown, and no lookup
        // is sent.
        clip("see you at lunch");
        LinkingActivity linking = Session.start(LinkingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LinkingActivity.class));
        assertEquals(View.GONE, linking.findViewById(R.id.linking_lblClipboard).getVisibility());
        assertEquals(View.GONE, linking.findViewById(R.id.linking_clip_preview).getVisibility());
        assertEquals(0, previewRequests());

        View progress = linking.findViewById(R.id.linking_progress);
        type(linking, "nowhere.example/missing");
        // Waiting for both the request and the progress bar to hide ensures the failed lookup has
        // fully finished before the row count is read.
        Session.waitUntil(() -> previewRequests() == 1 && progress.getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) linking.findViewById(R.id.linking_url_preview)).getChildCount());
        // The screen stays open with no result set, so the caller would see a cancel.
        assertFalse(linking.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(linking).getResultCode());
    }
}
