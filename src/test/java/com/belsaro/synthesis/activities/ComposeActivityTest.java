/*
 * Robolectric tests of the post composer, each run on a fresh device after a sign-in and a first
 * sync against the stub server. They reach ComposeActivity the ways the app does: from a profile's
 * menu, from a share intent, or directly for the Home stream. Each test checks both the screen and
 * what the server stored. The helpers type into fields, trigger toolbar actions, pick suggestions
 * and post, and they wait on background work through Session.waitUntil.
 */
package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.adapters.SuggestionAdapter;
import com.belsaro.synthesis.common.StyledLinkSpan;
import com.belsaro.synthesis.objects.Media;
import com.belsaro.synthesis.objects.StreamContext;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        Session.signedIn();
        Session.sync(); // the directory and topics to tag
        // Read after signedIn, because Session.device restarts the server.
        server = host.Device.server();
    }

    private static ComposeActivity compose() {
        // A composer for the Home stream with no context id, as createArguments builds it.
        return Session.start(ComposeActivity.class, new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                .putExtras(ComposeActivity.createArguments(StreamContext.ContextTypes.Home, null)));
    }

    /** Text shared from another app, started as the system resolves it. */
    static ComposeActivity share(String text, String subject) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
        // resolveActivity finds the activity that declares the SEND filter for text/plain. The
        // explicit class name then keeps the action, type and extras intact.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo;
        return Session.start(ComposeActivity.class, send.setClassName(target.packageName, target.name));
    }

    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * append adds to the existing text as typing does, so the field's text watchers see each
     * addition.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).append(text);
    }

    /** Taps the attachment button labelled so. */
    static void tap(ComposeActivity compose, int label) {
        // The button is matched by its label text, so every child with that label is clicked; each
        // child must be a TextView.
        ViewGroup actions = compose.findViewById(R.id.compose_attachment_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (compose.getString(label).contentEquals(((TextView) actions.getChildAt(i)).getText())) actions.getChildAt(i).performClick();
        }
    }

    /** Posts and returns the new stream item as the server keeps it. */
    static JsonObject post(ComposeActivity compose, StubServer server) {
        // Posting must finish the composer with RESULT_OK. The item with the largest id is then
        // taken as the new one.
        menu(compose, R.id.action_post);
        Session.waitUntil(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        return server.store().streamItem("acme", Collections.max(server.store().streamItemIds("acme")));
    }

    /** Waits for the suggestion named so and taps it. */
    private static void choose(ComposeActivity compose, String name) {
        ListView list = compose.findViewById(R.id.compose_suggestions_list);
        // The list must be showing and contain the row before the tap, and it must be hidden after
        // it.
        Session.waitUntil(() -> list.getVisibility() == View.VISIBLE && row(list, name) != null);
        row(list, name).performClick();
        assertEquals(View.GONE, list.getVisibility());
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates a fresh row for each position, so looking up a name
            // leaves the list's own views untouched; the result is null while the name is absent.
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.sug_name)).getText())) return row;
        }
        return null;
    }

    private static String rowTitle(ViewGroup items) {
        // The title of the first item in the stream, or null while the stream is empty.
        return items.getChildCount() == 0 ? null : ((TextView) items.getChildAt(0).findViewById(R.id.row_stream_title)).getText().toString();
    }

    @Test
    public void aPostFromAProfileGoesToTheApiAndShowsInTheProfilesStream() {
        EmployeeDetailActivity profile = Session.start(EmployeeDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmployeeDetailActivity.class).putExtra("item_id", "E1003"));
        ViewGroup items = profile.findViewById(R.id.stream_container);
        Session.waitUntil(() -> items.getChildCount() == 3);
        shadowOf(profile).clickMenuItem(R.id.action_streamCompose);
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();

        // The request's intent carries the profile's context, so the composer starts as the app
        // would start it.
        ComposeActivity compose = Session.start(ComposeActivity.class, request.intent);
        type(compose, R.id.compose_title, "Lift plan approved");
        type(compose, R.id.compose_body, "Crane slots are booked.");
        JsonObject item = post(compose, server);
        assertEquals("Lift plan approved", item.get("title").getAsString());
        assertEquals("Crane slots are booked.", item.get("content").getAsString());
        assertEquals(Session.EMPLOYEE_ID, item.get("authorID").getAsString());
        // A post from a profile carries that employee as its only tag, in Type:ID form.
        assertEquals("[\"Employee:E1003\"]", item.get("tags").toString());

        // receiveResult delivers the composer's result as the system would, which makes the
        // profile show the new item.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        Session.waitUntil(() -> "Lift plan approved".equals(rowTitle(items)));
    }

    @Test
    public void sharedTextBecomesTheBodyAndASharedUrlAPreviewedLink() {
        ComposeActivity text = share("Lunch at noon", null);
        assertEquals("Lunch at noon", text(text, R.id.compose_body));

        ComposeActivity link = share("https://news.example/articles/bridge-opening", "Bridge news");
        // A shared URL is fetched for a preview instead of becoming body text. The page title
        // shows on the status line and the attachment buttons are hidden.
        Session.waitUntil(() -> text(link, R.id.compose_img_status).equals("Riverside Bridge opens to traffic"));
        assertEquals(View.GONE, link.findViewById(R.id.compose_attachment_actions).getVisibility());
        assertEquals("", text(link, R.id.compose_body));
        menu(link, R.id.action_preview);
        Session.waitUntil(() -> link.findViewById(R.id.subitem_title) != null);
        assertEquals("Riverside Bridge opens to traffic", text(link, R.id.subitem_title));
        // No tags were chosen, so the preview hides the tags label.
        assertEquals(View.GONE, link.findViewById(R.id.preview_lblTags).getVisibility());
        JsonObject item = post(link, server);
        // The link is posted as the item's subitem, with the page title and the site's name as
        // subtitle.
        assertEquals("Attached Link", item.get("itemType").getAsString());
        assertEquals("https://news.example/articles/bridge-opening", item.get("subItemProfileURL").getAsString());
        assertEquals("Riverside Bridge opens to traffic", item.get("subItemTitle").getAsString());
        assertEquals("News Example", item.get("subItemSubtitle").getAsString());
    }

    @Test
    public void tagsChosenWhileTypingArePreviewedKeptAndABrokenOneIsDropped() {
        ComposeActivity compose = compose();
        type(compose, R.id.compose_title, "Thanks");
        type(compose, R.id.compose_body, "Great work @Jo");
        // "@" and letters bring up people, and choosing one replaces "@Jo" with the full name; "#"
        // does the same for topics.
        choose(compose, "John Smith");
        type(compose, R.id.compose_body, "#inn");
        choose(compose, "#innovation");
        Editable body = ((EditText) compose.findViewById(R.id.compose_body)).getText();
        // Each chosen tag is followed by a space.
        assertEquals("Great work John Smith #innovation ", body.toString());
        StyledLinkSpan[] spans = body.getSpans(0, body.length(), StyledLinkSpan.class);
        assertEquals(2, spans.length);
        // The employee goes into getSelectedTags, while getTags holds one entry, the topic, as the
        // later Deleted check on it shows.
        assertEquals("E1002", compose.getSelectedTags().optJSONObject(0).optString("EntityID"));
        assertEquals(1, compose.getTags().length());

        // The preview shows the draft; back in the editor it is all still there.
        menu(compose, R.id.action_preview);
        Session.waitUntil(() -> compose.findViewById(R.id.preview_tags) != null);
        assertEquals("Jane Doe", text(compose, R.id.row_stream_subjectName));
        assertEquals("Thanks", text(compose, R.id.row_stream_title));
        assertEquals("Great work John Smith #innovation ", text(compose, R.id.row_stream_content));
        assertEquals("John Smith, #innovation", text(compose, R.id.preview_tags));
        compose.onBackPressed();
        Session.waitUntil(() -> compose.findViewById(R.id.compose_title) != null);
        assertEquals("Thanks", text(compose, R.id.compose_title));
        body = ((EditText) compose.findViewById(R.id.compose_body)).getText();
        assertEquals("Great work John Smith #innovation ", body.toString());

        // A backspace into the topic removes the whole tag.
        StyledLinkSpan topic = body.getSpans(0, body.length(), StyledLinkSpan.class)[1];
        body.delete(body.getSpanEnd(topic) - 1, body.getSpanEnd(topic));
        assertEquals("Great work John Smith  ", body.toString());
        // The topic stays in getTags but is marked Deleted.
        assertEquals(1, compose.getTags().optJSONObject(0).optInt("Deleted"));

        JsonObject item = post(compose, server);
        // The employee's name is posted as a {Type|ID} token, trailing spaces are dropped, and the
        // deleted topic leaves no hashtag.
        assertEquals("Great work {Employee|E1002}", item.get("content").getAsString());
        assertEquals("[\"Employee:E1002\"]", item.get("tags").toString());
        assertEquals("[]", item.get("hashtags").toString());
    }

    @Test
    public void aSuggestionRowReusedForAnItemWithoutAnImageKeepsItsIcon() {
        ComposeActivity compose = compose();
        MatrixCursor found = new MatrixCursor(new String[]{"_id", "entityType", "name", "subTitle", "subTitle2", "imageID", "id"});
        found.addRow(new Object[]{1, "Employee", "John Smith", "Architect", null, "img-john", "E1002"});
        found.addRow(new Object[]{2, "Company", "Northwind Construction", "Milwaukee", "WI", null, "CO4001"});
        SuggestionAdapter adapter = new SuggestionAdapter(compose, found, 0, null);
        ListView list = compose.findViewById(R.id.compose_suggestions_list);
        View reused = adapter.getView(0, null, list);
        // A second, separate view of row 0 shows when row 0's image load has finished.
        ImageView john = adapter.getView(0, null, list).findViewById(R.id.sug_img);
        adapter.getView(1, reused, list);
        // Once that image has arrived, the reused view must still show the icon for row 1.
        Session.waitUntil(() -> shadowOf(john.getDrawable()).getCreatedFromResId() != R.drawable.missingheadshot);
        assertEquals(Media.StreamTypeToIconRes("Company"),
                shadowOf(((ImageView) reused.findViewById(R.id.sug_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPhotoIsUploadedAndItsMediaGoesWithThePost() throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crane.png");
        // The stub image is copied into app storage so it can be picked by file URI.
        Files.copy(Paths.get("stubs/media/crane.png"), photo.toPath());
        ComposeActivity compose = compose();
        type(compose, R.id.compose_title, "Crane on site");
        tap(compose, R.string.compose_attach_photo);
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        // The photo button asks for any image through GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_img_box).getVisibility());
        // The status line hides once the upload completes.
        Session.waitUntil(() -> compose.findViewById(R.id.compose_img_status).getVisibility() == View.GONE);

        JsonObject item = post(compose, server);
        // The post refers to the uploaded media by id, and the server holds the file's exact bytes
        // with the file name as title.
        String mediaId = item.get("subItemImageID").getAsString();
        assertEquals("Attached Image", item.get("itemType").getAsString());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.store().mediaBytes("acme", mediaId));
        assertEquals("crane.png", server.store().mediaInfo("acme", mediaId).get("title").getAsString());
    }

    @Test
    public void nothingEnteredIsNotSentAndARefusedUploadDropsThePhoto() throws IOException {
        ComposeActivity compose = compose();
        // A title and body made only of whitespace count as nothing entered.
        type(compose, R.id.compose_title, "  ");
        type(compose, R.id.compose_body, "\n ");
        menu(compose, R.id.action_post);
        assertEquals("Enter a title or some text to post", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        // The refused post sent no stream request to the server.
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("POST /tenants/acme/stream")));

        File empty = new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.jpg");
        // A zero-byte file is sent to the server, and the upload fails with a toast.
        assertTrue(empty.createNewFile());
        tap(compose, R.string.compose_attach_photo);
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertNotNull(pick);
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        Session.waitUntil(() -> "Error uploading photo".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().contains("POST /tenants/acme/media"));
        // After the failure the image box hides and the attachment buttons come back.
        assertEquals(View.GONE, compose.findViewById(R.id.compose_img_box).getVisibility());
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_attachment_actions).getVisibility());
    }
}
