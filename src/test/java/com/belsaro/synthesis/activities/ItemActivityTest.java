/*
 * Robolectric tests of the post screen, whose content is an HTML page from the API loaded into a
 * WebView with a Basic Authorization header. `fetch` replays that load over HTTPS with the same
 * headers so a test can read the page and pull links from it with `link`; `request` builds
 * WebResourceRequests to drive the WebView client's interception directly. Other helpers read a
 * like's icon resource and the provider's likeStatus, click a confirmation dialog's button, and
 * read likes and comments from the stub server's store. Tests cover opening, interception, likes,
 * comments with mentions, deleting, page links, downloads, full-screen video and failures that
 * must change nothing.
 */
package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {
    /**
     * The header the app must send: "Basic " plus Base64 of "email:password"; NO_WRAP keeps the
     * trailing newline out of the header value.
     */
    private static final String AUTH = "Basic " + Base64.encodeToString((Session.EMAIL + ":" + Session.PASSWORD).getBytes(), Base64.NO_WRAP);
    private StubServer server;
    private Intent home;

    @Before
    public void setUp() {
        // Every test starts signed in; the returned Home intent is used by the first test.
        home = Session.signedIn();
        server = host.Device.server();
    }

    /** Opens a post as a stream row does. */
    private static ItemActivity open(int itemId, String authorId, String subItemBody) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class);
        // The same arguments a stream row passes, built by the activity's own factory.
        intent.putExtras(ItemActivity.createArguments(itemId, authorId, subItemBody));
        return Session.start(ItemActivity.class, intent);
    }

    private static ShadowWebView web(Activity item) {
        return shadowOf((WebView) item.findViewById(R.id.item_webView));
    }

    private static String baseUrl() {
        return ((SynthesisApplication) RuntimeEnvironment.getApplication()).baseUrl;
    }

    /** What the WebView would load: the page at the URL, with the headers the app hands it. */
    private static String fetch(String url, Map<String, String> headers) {
        try {
            // A real HTTPS request with the given headers; anything but 200 fails, and an
            // IOException becomes an AssertionError so tests need not declare it.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String link(String page, String prefix) {
        // Finds the first href whose value starts with the literal prefix and captures it up to
        // the closing quote; "&amp;" is turned back into "&", e.g. "a?b=1&amp;c=2" becomes
        // "a?b=1&c=2".
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(page);
        assertTrue(prefix, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    private static WebResourceRequest request(String url, String method, Map<String, String> headers) {
        // Fixed answers: never the main frame, a redirect or a gesture, so only URL, method and
        // headers decide the client's choice.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static void confirm(Activity item, int button) {
        // The confirmation dialog is a framework DialogFragment tagged "ItemActivity"; it appears
        // after the click is handled, so the lookup waits for it.
        Session.waitUntil(() -> item.getFragmentManager().findFragmentByTag("ItemActivity") != null);
        DialogFragment dialog = (DialogFragment) item.getFragmentManager().findFragmentByTag("ItemActivity");
        dialog.getDialog().findViewById(button).performClick();
    }

    private static int likeIcon(Activity item) {
        // getCreatedFromResId gives the drawable resource the like icon was set from, e.g.
        // R.drawable.likeon.
        return shadowOf(((ImageView) item.findViewById(R.id.item_like)).getDrawable()).getCreatedFromResId();
    }

    private static int likeStatus(int itemId) {
        // Reads the post's row in the provider; moveToFirst must succeed, so a missing row fails,
        // and the cursor is closed by try-with-resources.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(NexusDBProvider.contentUri, "streamItems/" + itemId), new String[]{"likeStatus"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    private boolean likedOnServer(int itemId) {
        // The server's likes array holds employee ids; the signed-in user counts only if his id is
        // among them.
        for (JsonElement who : server.store().streamItem("acme", itemId).getAsJsonArray("likes")) {
            if (who.getAsString().equals(Session.EMPLOYEE_ID)) return true;
        }
        return false;
    }

    private int comments(int itemId) {
        return server.store().streamItem("acme", itemId).getAsJsonArray("comments").size();
    }

    @Test
    public void aStreamRowOrAPostLinkOpensThePostPageWithTheCredentials() {
        HomeActivity homeActivity = Session.start(HomeActivity.class, home);
        ListView list = homeActivity.findViewById(R.id.stream_list);
        Session.waitUntil(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // The row carries the post id as its tag_id tag; performItemClick then opens the post as a
        // tap would.
        int itemId = (Integer) row.getTag(R.integer.tag_id);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        ItemActivity item = Session.start(ItemActivity.class, shadowOf(homeActivity).getNextStartedActivity());

        ShadowWebView web = web(item);
        // The page URL adds the zone's raw offset in minutes, e.g. UTC+5:30 gives 19800000 / 60000
        // = 330.
        String pageUrl = baseUrl() + "stream/" + itemId + "/html?tzOffsetMinutes=" + TimeZone.getDefault().getRawOffset() / 60000;
        assertEquals(pageUrl, web.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Authorization", AUTH), web.getLastAdditionalHttpHeaders());
        String title = server.store().streamItem("acme", itemId).get("title").getAsString();
        // Loading the page with the same headers proves they authorize it: the page shows the
        // post's title as its heading.
        assertTrue(fetch(pageUrl, web.getLastAdditionalHttpHeaders()).contains("<h1>" + title + "</h1>"));

        // A post link: the first path segment is the id.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ka-synthesis://Post/101"));
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(ItemActivity.class.getName(), target.name);
        // Starts the resolved activity directly with the link's data, the id 101.
        ItemActivity linked = Session.start(ItemActivity.class, view.setClassName(target.packageName, target.name));
        assertEquals(baseUrl() + "stream/101/html?tzOffsetMinutes=" + TimeZone.getDefault().getRawOffset() / 60000,
                web(linked).getLastLoadedUrl());
    }

    @Test
    public void onlyCredentialLessRequestsToTheApiHostsAreFetchedByTheApiClient() {
        ItemActivity item = open(101, "E1001", null);
        WebView webView = item.findViewById(R.id.item_webView);
        WebViewClient client = web(item).getWebViewClient();
        // The count is saved so any request made by the client in the next steps would show up.
        int requests = server.requests().size();
        Map<String, String> none = new HashMap<>();

        // Other hosts, preflights and requests that carry credentials go to the WebView itself.
        assertNull(client.shouldInterceptRequest(webView, request(baseUrl() + "media/img-jane/data/orig", "GET", none)));
        assertNull(client.shouldInterceptRequest(webView, request("https://app.vendor.example/x", "OPTIONS", none)));
        assertNull(client.shouldInterceptRequest(webView, request("https://app.vendor.example/x", "GET",
                Collections.singletonMap("Authorization", AUTH))));
        // The condition holds at once; the wait only gives queued work its chance before checking
        // that no toast and no request followed.
        Session.waitUntil(() -> true);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(requests, server.requests().size());

        // An API host without credentials is fetched by the APIClient; that host isn't reachable
        // here, so the client answers nothing and the page's error shows.
        assertNull(client.shouldInterceptRequest(webView, request("https://app.vendor.example/x", "GET", none)));
        Session.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error loading post. Try refreshing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeAndUnlikeShowAtOnceAndThePullToRefreshSendsThem() {
        ItemActivity item = open(101, "E1001", null);
        ShadowWebView web = web(item);
        SwipeRefreshLayout swipe = item.findViewById(R.id.refresh_swiper);
        assertEquals(R.drawable.likeoff, likeIcon(item));

        // The icon and the provider change at once and the page is told by a javascript call; the
        // server is not told yet.
        item.findViewById(R.id.item_like).performClick();
        Session.waitUntil(() -> likeIcon(item) == R.drawable.likeon);
        assertEquals(1, likeStatus(101));
        assertEquals("javascript:ka_mobile.addUserLike()", web.getLastLoadedUrl());
        // setRefreshing(true) stands for the user's pull; the refresh sends the pending like,
        // stops the spinner and reloads the page once.
        swipe.setRefreshing(true);
        item.onRefresh();
        Session.waitUntil(() -> !swipe.isRefreshing());
        assertTrue(likedOnServer(101));
        assertEquals(1, web.getReloadInvocations());

        item.findViewById(R.id.item_like).performClick();
        Session.waitUntil(() -> likeIcon(item) == R.drawable.likeoff);
        assertEquals("javascript:ka_mobile.removeUserLike()", web.getLastLoadedUrl());
        item.onRefresh();
        // The second refresh sends the unlike and makes the second reload.
        Session.waitUntil(() -> web.getReloadInvocations() == 2);
        assertFalse(likedOnServer(101));
    }

    @Test
    public void aCommentWithAMentionIsPostedAndAddedToThePage() throws InterruptedException {
        Session.sync(); // the directory, for the mentions
        ItemActivity item = open(101, "E1001", null);
        EditText box = item.findViewById(R.id.item_commentBox);
        ListView suggestions = item.findViewById(R.id.compose_suggestions_list);
        int before = comments(101);

        // "@" followed by letters opens the suggestion list, and while it is open the box turns
        // off the keyboard's suggestions.
        box.append("Thanks @Jo");
        Session.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getAdapter().getCount() > 0);
        Session.waitUntil(() -> (box.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
        View john = null;
        for (int i = 0; i < suggestions.getAdapter().getCount(); i++) {
            View row = suggestions.getAdapter().getView(i, null, suggestions);
            if (((TextView) row.findViewById(R.id.sug_name)).getText().toString().equals("John Smith")) john = row;
        }
        assertNotNull(john);
        john.performClick();
        // Choosing a suggestion replaces "@Jo" with the full name and a space, and hides the list.
        assertEquals("Thanks John Smith ", box.getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());
        // The keyboard's suggestions come back on the main thread, not from the timer's.
        Thread.sleep(200);
        // After 200 ms the flag is still set, so nothing off the main thread cleared it; it clears
        // only once the wait lets main-thread work run.
        assertTrue((box.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
        Session.waitUntil(() -> (box.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0);
        // The chosen person is kept as a selected tag with his entity id.
        assertEquals("E1002", item.getSelectedTags().optJSONObject(0).optString("EntityID"));

        item.findViewById(R.id.item_post).performClick();
        Session.waitUntil(() -> web(item).getLastLoadedUrl().startsWith("javascript:ka_mobile.addUserComment("));
        // The new comment sits at index `before`, right after the existing ones.
        JsonObject comment = server.store().streamItem("acme", 101).getAsJsonArray("comments").get(before).getAsJsonObject();
        // The server stores the mention as an {Employee|id} token while the page shows the name.
        assertEquals("Thanks {Employee|E1002}", comment.get("content").getAsString());
        assertTrue(web(item).getLastLoadedUrl().contains(">John Smith<"));
        // After posting, the box and the tags are cleared and the result is RESULT_OK.
        assertEquals("", box.getText().toString());
        assertNull(item.getSelectedTags());
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
    }

    @Test
    public void theAuthorDeletesHisCommentAndRemovesThePost() {
        ItemActivity item = open(101, "E1001", null);
        WebView webView = item.findViewById(R.id.item_webView);
        String page = fetch(web(item).getLastLoadedUrl(), web(item).getLastAdditionalHttpHeaders());
        String delete = link(page, "ka-synthesis-utility://comment/delete/");
        // The comment id is the link's last path segment.
        String commentId = Uri.parse(delete).getLastPathSegment();
        int before = comments(101);

        // true means the app handles the link itself; it asks for confirmation first.
        assertTrue(web(item).getWebViewClient().shouldOverrideUrlLoading(webView, delete));
        confirm(item, R.id.dialog_positive);
        Session.waitUntil(() -> ("javascript:ka_mobile.removeComment(" + commentId + ")").equals(web(item).getLastLoadedUrl()));
        assertEquals(before - 1, comments(101));

        Menu menu = ((Toolbar) item.findViewById(R.id.toolbar)).getMenu();
        // The post's author sees the remove action; it asks for confirmation, then finishes with
        // RESULT_OK and the server marks the post deleted.
        assertTrue(menu.findItem(R.id.action_remove).isVisible());
        menu.performIdentifierAction(R.id.action_remove, 0);
        confirm(item, R.id.dialog_positive);
        Session.waitUntil(item::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        assertEquals("1", server.store().streamItem("acme", 101).get("deleted").getAsString());

        ItemActivity others = open(102, "E1002", null);
        // Another author's post hides the remove action.
        assertFalse(((Toolbar) others.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_remove).isVisible());
    }

    @Test
    public void aPostScreenKeepsItsPostWhenAnotherOpens() {
        ItemActivity first = open(101, "E1001", null);
        open(102, "E1002", null);
        // Code 1 removes a post, 0 deletes a comment; the first screen must still act on its own
        // post 101 after 102 has opened.
        first.onConfirmed(1, "101");
        // Waiting for either outcome keeps a failure from hanging the test.
        Session.waitUntil(() -> first.isFinishing() || ShadowToast.getLatestToast() != null);
        assertTrue(first.isFinishing());
        assertEquals("1", server.store().streamItem("acme", 101).get("deleted").getAsString());
    }

    @Test
    public void thePageLinksOpenTheCalendarTheDocumentOrTheirViewer() {
        // The third argument becomes the calendar event's description.
        ItemActivity event = open(106, "E1001", "Toolbox talks");
        WebView webView = event.findViewById(R.id.item_webView);
        WebViewClient client = web(event).getWebViewClient();
        String page = fetch(web(event).getLastLoadedUrl(), web(event).getLastAdditionalHttpHeaders());
        // The post's own page URL is not taken over; the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(webView, web(event).getLastLoadedUrl()));

        // The link's dates are UTC, read the same on a device in another zone
        TimeZone zone = TimeZone.getDefault();
        // Restored in finally so other tests keep the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertTrue(client.shouldOverrideUrlLoading(webView, link(page, "ka-synthesis-utility://addevent/")));
        } finally {
            TimeZone.setDefault(zone);
        }
        Intent calendar = shadowOf(event).getNextStartedActivity();
        // The begin time is the UTC instant in epoch milliseconds whatever the device zone; 3 *
        // 3600_000 = 10,800,000 ms is the event's length.
        assertEquals(Instant.parse("2026-09-15T14:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Site Safety Day", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Riverside Yard", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Toolbox talks", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals(3 * 3600_000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The default true makes a missing extra fail.
        assertFalse(calendar.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
        // A duration in the calendar's own format isn't a number of seconds: the event goes without it.
        assertTrue(client.shouldOverrideUrlLoading(webView, link(page, "ka-synthesis-utility://addevent/").replaceAll("duration=\\d*", "duration=PT3H")));
        assertNull(shadowOf(event).getNextStartedActivity().getStringExtra(CalendarContract.Events.DURATION));

        assertTrue(client.shouldOverrideUrlLoading(webView, link(page, "synthesis://")));
        assertEquals("ka-synthesis", shadowOf(event).getNextStartedActivity().getData().getScheme());
        // Any other web link is handed to a viewer with ACTION_VIEW and the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/articles/bridge-opening"));
        Intent browse = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://news.example/articles/bridge-opening", browse.getDataString());
        // A link that no installed app opens leaves the post open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "webcal://calendar.acme.example/events/106"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());

        ItemActivity document = open(105, "E1001", null);
        page = fetch(web(document).getLastLoadedUrl(), web(document).getLastAdditionalHttpHeaders());
        assertTrue(web(document).getWebViewClient().shouldOverrideUrlLoading(document.findViewById(R.id.item_webView),
                link(page, "ka-synthesis-utility://document/")));
        // The document is downloaded through the website proxy, then opened by type.
        Session.waitUntil(() -> shadowOf(document).peekNextStartedActivity() != null);
        Intent open = shadowOf(document).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /tenants/acme/website/proxy?url=")
                && r.contains("Safety_Plan.pdf")));
    }

    @Test
    public void aDownloadCancelledBeforeItStartsReleasesItsWakeLock() throws Exception {
        ItemActivity document = open(105, "E1001", null);
        String page = fetch(web(document).getLastLoadedUrl(), web(document).getLastAdditionalHttpHeaders());
        // Earlier work holds the background queue, so the download waits behind it
        CountDownLatch earlier = new CountDownLatch(1);
        // This task holds AsyncTask.SERIAL_EXECUTOR until the latch is counted down, so the
        // download queued after it cannot start.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                earlier.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(web(document).getWebViewClient().shouldOverrideUrlLoading(document.findViewById(R.id.item_webView),
                link(page, "ka-synthesis-utility://document/")));
        // The wake lock is taken when the link is clicked, before the download runs; cancelling
        // the progress dialog and then freeing the queue must still end with the lock released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        earlier.countDown();
        Session.waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPageVideoGoesFullScreenAndBackLeavesIt() {
        ItemActivity item = open(107, "E1002", null);
        WebChromeClient chrome = web(item).getWebChromeClient();
        FrameLayout video = new FrameLayout(item);
        // An array so the lambda can record that the callback ran.
        boolean[] hidden = {false};
        // The custom view goes into the video layout, the main view turns invisible and the window
        // goes full screen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = item.findViewById(R.id.item_videoLayout);
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, item.findViewById(R.id.item_main).getVisibility());
        assertTrue((item.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Back leaves the video, calls the callback and keeps the post open, restoring the layout,
        // the portrait-sensor orientation and the window flags.
        item.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(item.isFinishing());
        assertEquals(View.GONE, videoLayout.getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_main).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, item.getRequestedOrientation());
        assertTrue((item.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
    }

    @Test
    public void anEmptyCommentAFailedDeleteAndAnOfflineRefreshChangeNothing() {
        ItemActivity item = open(101, "E1001", null);
        EditText box = item.findViewById(R.id.item_commentBox);
        TextView post = item.findViewById(R.id.item_post);
        // Whitespace alone leaves Post disabled; any non-blank text enables it, and clearing
        // disables it again.
        box.append("   \n ");
        assertFalse(post.isEnabled());
        box.append("ok");
        assertTrue(post.isEnabled());
        box.setText("");
        assertFalse(post.isEnabled());

        // The first comment is another user's: the server refuses its delete.
        String page = fetch(web(item).getLastLoadedUrl(), web(item).getLastAdditionalHttpHeaders());
        // The first comment's id comes from its list item's id attribute.
        Matcher first = Pattern.compile("<li id=\"comment-(\\d+)\">").matcher(page);
        assertTrue(first.find());
        int before = comments(101);
        // Calls the confirmed handler directly, without the dialog; the refused delete shows a
        // toast and leaves the count and the page unchanged.
        item.onConfirmed(0, first.group(1));
        Session.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Couldn't delete comment. Try refreshing.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, comments(101));
        assertFalse(web(item).getLastLoadedUrl().startsWith("javascript:ka_mobile.removeComment"));
        // A post already removed elsewhere: the server refuses its removal, and the screen stays.
        server.store().deleteStreamItem("acme", 101);
        item.onConfirmed(1, "101");
        // Either outcome ends the wait, then the screen must not be finishing.
        Session.waitUntil(() -> item.isFinishing() || "Error removing post. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(item.isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) item.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = item.findViewById(R.id.refresh_swiper);
        swipe.setRefreshing(true);
        int requests = server.requests().size();
        // Offline, the refresh stops the spinner at once and sends nothing: no reload and no new
        // request.
        item.onRefresh();
        assertFalse(swipe.isRefreshing());
        Session.waitUntil(() -> true);
        assertEquals(0, web(item).getReloadInvocations());
        assertEquals(requests, server.requests().size());
    }
}
