/*
 * Robolectric tests of the home stream's rows, run on Home after a signed-in first sync against a
 * stub server. Each test finds an item's list position through the adapter's cursor and scrolls
 * there. It then picks the laid-out row whose R.integer.tag_id tag holds that item id, and checks
 * the row's text, icons and media and the activities its taps start. Started activities are taken
 * one at a time through next(). The visible-window system property is set before Home starts and
 * cleared after every test.
 */
package com.belsaro.synthesis.adapters;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.activities.HomeActivity;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.activities.ProjectDetailActivity;
import com.belsaro.synthesis.objects.Media;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamAdapterTest {
    /**
     * Stub backend from Device.server(); tests read its stored items and request log to see what
     * the app sent.
     */
    private StubServer server;
    private HomeActivity home;
    private ListView list;

    /**
     * System properties are JVM-wide, so the visible-window setting made in openHome is cleared
     * after each test rather than left for the next one.
     */
    @After
    public void hideWindows() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    /** Home, opened from the intent the login screen started, after its first-run sync. */
    @Before
    public void openHome() {
        // The intent returned by signing in is the one Home is started with.
        Intent intent = Session.signedIn();
        server = Device.server();
        // Home's window is shown, as on a device, so its drawables become visible (a gif plays).
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        home = Session.start(HomeActivity.class, intent);
        View status = home.findViewById(R.id.status_page);
        // Waiting for the status page to go away means the first sync is over and the stream
        // cursor is filled before any row is looked up.
        Session.waitUntil(() -> status.getVisibility() == View.GONE);
        list = home.findViewById(R.id.stream_list);
    }

    /**
     * Walks the adapter's cursor from row 0 until moveToPosition fails past the end, comparing
     * itemID; the index found is the list position for setSelection. An item not yet in the cursor
     * fails the test instead of giving -1.
     */
    private int position(int itemId) {
        Cursor c = ((StreamAdapter) list.getAdapter()).getCursor();
        for (int i = 0; c.moveToPosition(i); i++) if (c.getInt(c.getColumnIndex("itemID")) == itemId) return i;
        throw new AssertionError("item " + itemId + " not in the stream");
    }

    /**
     * Only children the ListView has laid out are searched, so an item that is in the cursor but
     * off screen yields null. Integer.equals is false for a null or non-Integer tag, so untagged
     * children never match.
     */
    private View shownRow(int itemId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Integer.valueOf(itemId).equals(list.getChildAt(i).getTag(R.integer.tag_id))) return list.getChildAt(i);
        }
        return null;
    }

    /** Scrolls the item's row into view, as a user does, and returns it. */
    private View row(int itemId) {
        // setSelection only asks for the scroll and layout comes later, so the row is found again
        // after the wait instead of right away.
        list.setSelection(position(itemId));
        Session.waitUntil(() -> shownRow(itemId) != null);
        return shownRow(itemId);
    }

    /**
     * The id must name a TextView inside the row, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Images arrive after the row is shown, so tests wait on this until a drawable is set.
     */
    private static boolean hasImage(View view, int id) {
        return ((ImageView) view.findViewById(id)).getDrawable() != null;
    }

    /**
     * Peeking lets the wait run without taking the intent; each call then removes one started
     * activity, so calls must follow the taps in order.
     */
    private Intent next() {
        Session.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The media ids of the pages a gallery pager holds. */
    private static List<String> pages(ViewPager pager) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child is a fragment's view; the fragment's "media" argument holds the
            // Media whose id is collected, in child order.
            ids.add(((Media) FragmentManager.findFragment(pager.getChildAt(i)).getArguments().getSerializable("media")).mediaID);
        }
        return ids;
    }

    @Test
    public void rowsShowSubjectDateOrPromotedTitleCutContentAndCounts() {
        // Item 109 is promoted: its marker shows in place of the date, and with no likes or
        // comments the counters read the bare labels.
        View promoted = row(109);
        assertEquals("John Smith", text(promoted, R.id.row_stream_subjectName));
        assertEquals(View.VISIBLE, promoted.findViewById(R.id.row_stream_promoted).getVisibility());
        assertEquals(View.GONE, promoted.findViewById(R.id.row_stream_date).getVisibility());
        assertEquals("Like", text(promoted, R.id.row_stream_likeTxt));
        assertEquals("Comment", text(promoted, R.id.row_stream_commentTxt));

        View welcome = row(101);
        assertEquals("Jane Doe", text(welcome, R.id.row_stream_subjectName));
        assertEquals(View.GONE, welcome.findViewById(R.id.row_stream_promoted).getVisibility());
        assertTrue(text(welcome, R.id.row_stream_date).startsWith("Jun 2"));
        assertEquals("Welcome to the new project portal", text(welcome, R.id.row_stream_title));
        assertEquals("Thanks to John Smith for setting it up. #innovation", text(welcome, R.id.row_stream_content));
        // Counts pick singular or plural, so one like reads "1 like" and two comments "2
        // comments".
        assertEquals("1 like", text(welcome, R.id.row_stream_likeTxt));
        assertEquals("2 comments", text(welcome, R.id.row_stream_commentTxt));

        // Long content is cut at 225 characters
        String content = text(row(115), R.id.row_stream_content);
        assertEquals(225, content.length());
        // The cut keeps exactly 225 characters, so the text ends mid-content at that boundary.
        assertTrue(content.endsWith("and the curing blankets"));

        // The subject opens its profile
        View deck = row(102);
        assertEquals("2 likes", text(deck, R.id.row_stream_likeTxt));
        // getCreatedFromResId gives the resource the like icon was built from; likeon marks item
        // 102 as liked by this account.
        assertEquals(R.drawable.likeon, shadowOf(((ImageView) deck.findViewById(R.id.row_stream_likeImg)).getDrawable()).getCreatedFromResId());
        deck.findViewById(R.id.row_stream_subjectName).performClick();
        Intent profile = next();
        // Item 102's subject is project P3001, so its name opens ProjectDetailActivity with that
        // id in item_id.
        assertEquals(ProjectDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("P3001", profile.getStringExtra("item_id"));
    }

    @Test
    public void likeTogglesOnTheRowAndTheNextSyncPushesIt() {
        // Tapping the like icon adds this user's like; the row is fetched again inside the wait
        // because the list may bind item 101 to a different view.
        row(101).findViewById(R.id.row_stream_likeImg).performClick();
        Session.waitUntil(() -> "2 likes".equals(text(row(101), R.id.row_stream_likeTxt)));
        Session.sync();
        // The like reaches the server only at the next sync, after which the stored item's likes
        // array holds the user id E1001.
        assertTrue(server.store().streamItem("acme", 101).getAsJsonArray("likes").toString().contains("E1001"));

        // The like text toggles too: tapping it on a liked row removes the like, taking the count
        // from 2 back to 1.
        row(101).findViewById(R.id.row_stream_likeTxt).performClick();
        Session.waitUntil(() -> "1 like".equals(text(row(101), R.id.row_stream_likeTxt)));
        Session.sync();
        assertFalse(server.store().streamItem("acme", 101).getAsJsonArray("likes").toString().contains("E1001"));
    }

    @Test
    public void imageGifAndGalleriesShowTheirMedia() {
        // An image opens the image gallery on itself
        Session.waitUntil(() -> hasImage(row(102), R.id.subitem_image));
        row(102).findViewById(R.id.subitem_image).performClick();
        Intent image = next();
        assertEquals(ImageDetailActivity.class.getName(), image.getComponent().getClassName());
        // The first entry of the mediaList extra is the tapped image, so the gallery opens on it.
        assertEquals("img-bridge-2", ((Media) ((ArrayList<?>) image.getSerializableExtra("mediaList")).get(0)).mediaID);

        // A gif shows its still frame until tapped, then plays; a tap pauses it
        Session.waitUntil(() -> hasImage(row(103), R.id.subitem_gif) && hasImage(row(103), R.id.subitem_image));
        View gif = row(103);
        // The gif view holds a Glide GifDrawable; its isRunning tells whether the animation plays.
        GifDrawable animation = (GifDrawable) ((ImageView) gif.findViewById(R.id.subitem_gif)).getDrawable();
        assertFalse(animation.isRunning());
        // Tapping the still frame shows the gif view, hides the play badge and starts the
        // animation; tapping the gif view brings the badge back and stops it.
        gif.findViewById(R.id.subitem_image).performClick();
        assertEquals(View.VISIBLE, gif.findViewById(R.id.subitem_gif).getVisibility());
        assertEquals(View.GONE, gif.findViewById(R.id.subitem_image_play).getVisibility());
        assertTrue(animation.isRunning());
        gif.findViewById(R.id.subitem_gif).performClick();
        assertEquals(View.VISIBLE, gif.findViewById(R.id.subitem_image_play).getVisibility());
        assertFalse(animation.isRunning());

        // Two galleries on screen each hold their own pages
        list.setSelection(list.getAdapter().getCount() - 1);
        Session.waitUntil(() -> ((StreamAdapter) list.getAdapter()).getCursor().getCount() == 19);
        row(119);
        // Half a screen past item 119 brings item 120 into view too, so both galleries are laid
        // out together.
        list.scrollListBy(list.getHeight() / 2);
        Session.waitUntil(() -> shownRow(119) != null && shownRow(120) != null);
        // Each gallery's pager is tagged with its item id, which tells the two pagers apart.
        ViewPager week16 = shownRow(119).findViewWithTag(119);
        ViewPager week15 = shownRow(120).findViewWithTag(120);
        // Four children in all means each pager has built its two fragments. img-tower shows up in
        // both, so each pager holds its own copy of that page.
        Session.waitUntil(() -> week16.getChildCount() + week15.getChildCount() == 4);
        assertEquals(Arrays.asList("img-bridge-3", "img-tower"), pages(week16));
        assertEquals(Arrays.asList("img-tower", "img-bridge-1"), pages(week15));
    }

    @Test
    public void documentAndEventOpenTheirTargets() {
        // A document is fetched through the server's proxy and handed to a viewer
        row(105).findViewById(R.id.subitem_title).performClick();
        Intent document = next();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("application/pdf", document.getType());
        // The request log must hold the proxy path, showing the document was fetched through the
        // server.
        assertTrue(server.requests().toString().contains("website/proxy?url="));

        // An event adds a calendar entry at its place
        View event = row(106);
        assertEquals("Riverside Yard", text(event, R.id.subItem_subTitle));
        event.findViewById(R.id.subitem_event_box).performClick();
        Intent calendar = next();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Site Safety Day", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Riverside Yard", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // A video's length drops its leading zeros
        assertEquals("0:02", text(row(107), R.id.subItem_subTitle));
    }

    @Test
    public void aLinkToastsWhenNoAppCanOpenItElseOpens() {
        String link = "https://news.example/articles/bridge-opening";
        ((View) row(108).findViewById(R.id.subitem_title).getParent()).performClick();
        // With nothing resolving the link, a toast names it after a CRLF, and no activity is
        // started.
        assertEquals("No app found for\r\n" + link, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering an app for this exact ACTION_VIEW intent makes the package manager find a
        // handler, so the same tap now starts the view intent for the link.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        ((View) row(108).findViewById(R.id.subitem_title).getParent()).performClick();
        assertEquals(link, next().getDataString());
    }
}
