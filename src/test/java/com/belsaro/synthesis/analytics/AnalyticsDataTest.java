/*
 * Robolectric tests of the analytics events the app posts: impressions of rows that stay on
 * screen, opens of a post and clickthroughs on its subject. They also check that a failing or
 * silent analytics server does not stop later events. Home starts after a signed-in sync against
 * the stub server, whose analyticsPosts gives the raw bodies in arrival order. posted() parses and
 * filters them by EventType, and impressed() takes each impression's item id. Time moves only when
 * the main looper is idled, which is when delayed impression checks run.
 */
package com.belsaro.synthesis.analytics;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.activities.HomeActivity;
import com.belsaro.synthesis.adapters.StreamAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.ImpressionView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDataTest {
    private StubServer server;
    private HomeActivity home;
    private ListView list;

    /** Home, opened from the intent the login screen started, after its first-run sync. */
    @Before
    public void openHome() {
        Intent intent = Session.signedIn();
        server = Device.server();
        home = Session.start(HomeActivity.class, intent);
        View status = home.findViewById(R.id.status_page);
        // Waits for rows as well, since impression checks need rows on screen.
        Session.waitUntil(() -> status.getVisibility() == View.GONE && list().getChildCount() > 0);
        list = list();
    }

    /**
     * Looked up each time because the list field is still unset while the wait in openHome runs.
     */
    private ListView list() {
        return home.findViewById(R.id.stream_list);
    }

    /** The events the analytics endpoint received of one type, in order. */
    private List<JsonObject> posted(String eventType) {
        // Bodies are taken in arrival order; one with no EventType makes get() return null and the
        // call throw.
        List<JsonObject> events = new ArrayList<>();
        for (String body : server.analyticsPosts()) {
            JsonObject event = JsonParser.parseString(body).getAsJsonObject();
            if (event.get("EventType").getAsString().equals(eventType)) events.add(event);
        }
        return events;
    }

    /**
     * An item impressed more than once is listed that many times, in posted order.
     */
    private List<Integer> impressed() {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject event : posted("Impression")) ids.add(post(event).get("ItemID").getAsInt());
        return ids;
    }

    /**
     * If EventData or Post is absent, getAsJsonObject returns null and the next call throws.
     */
    private static JsonObject post(JsonObject event) {
        return event.getAsJsonObject("EventData").getAsJsonObject("Post");
    }

    private int position(int itemId) {
        Cursor c = ((StreamAdapter) list.getAdapter()).getCursor();
        for (int i = 0; c.moveToPosition(i); i++) if (c.getInt(c.getColumnIndex("itemID")) == itemId) return i;
        throw new AssertionError("item " + itemId + " not in the stream");
    }

    /**
     * Scrolls the item to the top and waits until the first child carries its id, so the view
     * returned is the top row.
     */
    private View shownRow(int itemId) {
        list.setSelection(position(itemId));
        Session.waitUntil(() -> list.getChildAt(0) != null && Integer.valueOf(itemId).equals(list.getChildAt(0).getTag(R.integer.tag_id)));
        return list.getChildAt(0);
    }

    @Test
    public void impressionsOfRowsThatStayInViewOpensAndClickthroughsArePosted() {
        // The rows on screen stay for their delay: each is counted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Session.waitUntil(() -> impressed().contains(109) && impressed().contains(101));
        // indexOf in impressed() lines up with posted("Impression") because both list the same
        // events in the same order.
        JsonObject promoted = posted("Impression").get(impressed().indexOf(109));
        assertEquals(1, post(promoted).get("Promoted").getAsInt());
        assertEquals("acme", promoted.get("Client").getAsString());
        assertEquals("E1001", promoted.get("User").getAsString());
        // Home's location is the home community, the one with no parent
        assertEquals("ka-synthesis://Community/1?name=All%20Company",
                promoted.getAsJsonObject("EventData").getAsJsonObject("Location").get("Url").getAsString());

        // A row scrolled past before its delay is not
        list.setSelection(position(113));
        // idle() runs only tasks already due, so item 113 is on screen with no time passing before
        // the list goes back to the top.
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(0);
        // Time passes only after the return to the top, so any check left pending for item 113
        // runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // Opening a post, then tapping a post's subject
        View welcome = shownRow(101);
        // The item click uses the row, position and id of item 101 and must post one Open for it.
        list.performItemClick(welcome, position(101), 101);
        Session.waitUntil(() -> posted("Open").size() == 1);
        assertEquals(101, post(posted("Open").get(0)).get("ItemID").getAsInt());
        shownRow(102).findViewById(R.id.row_stream_subjectName).performClick();
        Session.waitUntil(() -> posted("Clickthrough").size() == 1);
        JsonObject target = posted("Clickthrough").get(0).getAsJsonObject("EventData").getAsJsonObject("Target");
        assertEquals("Project", target.get("EntityType").getAsString());
        assertEquals("P3001", target.get("EntityID").getAsString());
        assertEquals("PostAuthor", target.get("Context").getAsString());

        // Checked last, after the looper has run past every delay, so a late impression for item
        // 113 would already be listed.
        assertFalse(impressed().contains(113));
    }

    @Test
    public void theRowOfItemZeroReportsItsImpression() {
        // A view built directly, outside the list, to test item id 0 on its own.
        ImpressionView row = new ImpressionView(home, null);
        boolean[] reported = {false};
        // The callback reports no pending check, and only onImpressionCheck records anything.
        row.configure(0, new Handler(Looper.getMainLooper()), list, list.getFirstVisiblePosition(), new ImpressionView.ImpressionCallback() {
            public boolean replacePendingCheck(Runnable runnable) { return false; }
            public Runnable getPendingCheck() { return null; }
            public void onImpressionCheck() { reported[0] = true; }
        });
        row.scheduleImpressionCheck();
        // idle() runs only tasks already due, so the check has to be posted without delay for this
        // to pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reported[0]);
    }

    @Test
    public void aFailedPostIsRecordedAndTheNextEventsStillGo() {
        // Counting the recorded exceptions first tells the new failure apart from any earlier one.
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().exceptions;
        int before = recorded.size();
        // While failing, the stub still logs the Open body but answers 500, which the app records
        // as a NexusAPIException.
        server.setAnalyticsFailing(true);
        list.performItemClick(shownRow(101), position(101), 101);
        Session.waitUntil(() -> posted("Open").size() == 1 && recorded.size() > before);
        Throwable failure = recorded.get(recorded.size() - 1);
        assertTrue(failure instanceof APIClient.NexusAPIException);
        assertEquals(500, ((APIClient.NexusAPIException) failure).responseCode);

        server.setAnalyticsFailing(false);
        list.performItemClick(shownRow(102), position(102), 102);
        // The Open for item 102 must still arrive once posts succeed again, so the earlier failure
        // did not block the queue.
        Session.waitUntil(() -> posted("Open").size() == 2);
        assertEquals(102, post(posted("Open").get(1)).get("ItemID").getAsInt());
    }

    @Test
    public void aServerThatNeverAnswersDoesNotHoldBackTheNextEvents() throws Exception {
        // The analytics server takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            View welcome = shownRow(101);
            // Only the first click's event is sent to the silent socket; the URL is pointed back
            // at the stub once that connection is accepted.
            System.setProperty("synthesis.analyticsUrl", "https://127.0.0.1:" + silent.getLocalPort() + "/analytics");
            list.performItemClick(welcome, position(101), 101);
            // accept waits at most 30 seconds for the app to connect, then throws and fails the
            // test.
            silent.setSoTimeout(30_000);
            // The held connection stays open and unanswered while item 102 is clicked, so its Open
            // must go out while the first request still waits.
            try (Socket held = silent.accept()) {
                System.setProperty("synthesis.analyticsUrl", server.analyticsUrl());
                list.performItemClick(shownRow(102), position(102), 102);
                Session.waitUntil(() -> posted("Open").size() == 1);
                // The single Open the stub receives is item 102's, because item 101's went to the
                // silent socket.
                assertEquals(102, post(posted("Open").get(0)).get("ItemID").getAsInt());
            }
        }
    }
}
