/*
 * Robolectric tests of the image gallery screen, opened from a stream post's pager, a project list
 * thumbnail, a project's detail image and a media link. Helpers scroll the stream to a post's row,
 * find the page the gallery's pager shows, tap it and draining the main looper, build a gallery
 * intent from comma-separated media ids, and slice the stub server's request log from a saved
 * size. Tests check the "n of m" title, which image sizes are requested, the bars' hide timer,
 * sharing through the file provider, a missing image and an unauthorized fetch that signs the user
 * out.
 */
package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.objects.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {
    /**
     * Robolectric's application instance, used as the context for intents, the package manager and
     * the content resolver.
     */
    private final SynthesisApplication app = (SynthesisApplication) RuntimeEnvironment.getApplication();

    /** The stream's row of the post, scrolled into view as a user would. */
    private static View row(ListView list, int itemId) {
        // Each pass first looks through the rows on screen for the post's tag_id, then scrolls one
        // position further and idles the main looper so the list lays out the new rows; after
        // every position has been tried it fails.
        for (int position = 0; position < list.getCount(); position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Integer.valueOf(itemId).equals(list.getChildAt(i).getTag(R.integer.tag_id))) return list.getChildAt(i);
            }
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no row for post " + itemId);
    }

    /** The gallery's page on screen. */
    private static ImageView shownPhoto(ImageDetailActivity activity) {
        ViewPager pager = activity.findViewById(R.id.image_detail_pager);
        // instantiateItem returns the fragment the adapter already made for that position, so this
        // is the page on screen, not a new one.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        // requireView fails if the page has no view yet, which keeps a premature check from
        // passing silently.
        return page.requireView().findViewById(R.id.image_page_full_img);
    }

    /** A tap on the page on screen; the window reports the bars' change as the device does, on the looper. */
    private static void tap(ImageDetailActivity activity) {
        shownPhoto(activity).performClick();
        // The bars' change is posted to the main looper, so idling it here lets the assertions
        // after a tap see the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent gallery(String mediaIds) {
        // The gallery reads its pages from the "mediaList" extra built from the ids.
        return new Intent(app, ImageDetailActivity.class).putExtra("mediaList", Media.BuildMediaList(mediaIds));
    }

    private static List<String> since(StubServer server, int from) {
        List<String> requests = server.requests();
        // Callers save the log size before an action, so only requests made after it are checked.
        return requests.subList(from, requests.size());
    }

    @Test
    public void streamGalleryOpensAtTheTappedPageAndTheStreamReturnsToThePageShown() {
        HomeActivity home = Session.start(HomeActivity.class, Session.signedIn());
        ListView list = home.findViewById(R.id.stream_list);
        Session.waitUntil(() -> list.getCount() > 4);
        // The row's pager carries the post id as its view tag.
        ViewPager streamPager = row(list, 104).findViewWithTag(104);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; advancing the looper 400 ms
        // lets any delayed handling of it run before the started intent is read.
        streamPager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        streamPager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Home starts the gallery for a result, which is how the chosen page comes back to the
        // stream.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();

        ImageDetailActivity detail = Session.start(ImageDetailActivity.class, opened.intent);
        Session.waitUntil(() -> shownPhoto(detail).getDrawable() != null);
        // The title counts pages from 1; the tapped pager was on its first page of three.
        assertEquals("1 of 3", detail.getTitle().toString());
        // Every page's image is requested at the 1920w1080h size.
        assertTrue(Device.server().requests().containsAll(Arrays.asList("GET /tenants/acme/media/img-bridge-1/data/1920w1080h",
                "GET /tenants/acme/media/img-bridge-2/data/1920w1080h", "GET /tenants/acme/media/img-bridge-3/data/1920w1080h")));

        ((ViewPager) detail.findViewById(R.id.image_detail_pager)).setCurrentItem(2, false);
        assertEquals("3 of 3", detail.getTitle().toString());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Robolectric does not deliver results by itself: the gallery's result code and intent are
        // handed to Home, and the looper idled so the row's pager moves to index 2.
        shadowOf(home).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) row(list, 104).findViewWithTag(104)).getCurrentItem());
    }

    @Test
    public void projectThumbnailShowsTheProvidersMediaElseFetchesTheProjectsMedia() {
        Session.signedIn();
        // The sync stores the projects in the provider, which the project list reads.
        Session.sync();
        StubServer server = Device.server();

        // The list's thumbnail of a project never opened: no media in the provider, so the API's <type>/<id>/media
        ProjectListActivity projects = Session.start(ProjectListActivity.class, new Intent(app, ProjectListActivity.class));
        ListView list = projects.findViewById(android.R.id.list);
        Session.waitUntil(() -> list.getChildCount() > 2);
        // The second row; its name is checked so a change in order fails here and not further
        // down.
        View harborTower = list.getChildAt(1);
        assertEquals("Harbor Tower", ((TextView) harborTower.findViewById(R.id.row_project_txtName)).getText().toString());
        harborTower.findViewById(R.id.row_project_img).performClick();
        // The size is saved after the click but before the gallery starts, so `since` holds the
        // gallery's requests only.
        int before = server.requests().size();
        ImageDetailActivity fetched = Session.start(ImageDetailActivity.class, shadowOf(projects).getNextStartedActivity());
        // The page count is known only once the fetched media list arrives, so the test waits for
        // the title to end in " of 1".
        Session.waitUntil(() -> fetched.getTitle().toString().endsWith(" of 1"));
        assertTrue(since(server, before).contains("GET /tenants/acme/projects/P3002/media"));
        assertEquals("1 of 1", fetched.getTitle().toString());

        // The detail screen's image, once the project's details (and its media) are stored
        ProjectDetailActivity project = Session.start(ProjectDetailActivity.class, new Intent(app, ProjectDetailActivity.class).putExtra("item_id", "P3001"));
        View image = project.findViewById(R.id.projProf_image);
        // The image becomes visible and clickable only once the project's details are stored, so
        // the click waits for both.
        Session.waitUntil(() -> image.getVisibility() == View.VISIBLE && image.hasOnClickListeners());
        image.performClick();
        before = server.requests().size();
        ImageDetailActivity stored = Session.start(ImageDetailActivity.class, shadowOf(project).getNextStartedActivity());
        // The title is right without any wait because the three media items come from the
        // provider; no media request for P3001 follows.
        assertEquals("1 of 3", stored.getTitle().toString());
        Session.waitUntil(() -> shownPhoto(stored).getDrawable() != null);
        assertFalse(since(server, before).contains("GET /tenants/acme/projects/P3001/media"));
    }

    @Test
    public void aMediaLinkOpensTheGalleryOfItsList() {
        Session.signedIn();
        // A post's synthesis://Media/<item>/<ids> link, as ItemActivity hands it on
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ka-synthesis://Media/104/img-bridge-3,img-tower"));
        // The manifest's intent filter resolves the link to the gallery.
        assertEquals(ImageDetailActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // setClassName makes Session.start launch the gallery directly with the link's data.
        ImageDetailActivity detail = Session.start(ImageDetailActivity.class, link.setClassName(app, ImageDetailActivity.class.getName()));
        // Two ids follow the item segment, so two pages.
        assertEquals("1 of 2", detail.getTitle().toString());
        Session.waitUntil(() -> shownPhoto(detail).getDrawable() != null);
        assertTrue(Device.server().requests().contains("GET /tenants/acme/media/img-bridge-3/data/1920w1080h"));
    }

    @Test
    public void barsHideAfterAWhileAndATapBringsThemBack() {
        Session.signedIn();
        ImageDetailActivity detail = Session.start(ImageDetailActivity.class, gallery("img-bridge-1,img-bridge-2"));
        assertTrue(detail.getSupportActionBar().isShowing());
        // With no tap the bars hide within a second of the screen opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(detail.getSupportActionBar().isShowing());

        tap(detail);
        assertTrue(detail.getSupportActionBar().isShowing());
        // After a tap that shows them, the bars hide again within three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(detail.getSupportActionBar().isShowing());

        tap(detail);
        assertTrue(detail.getSupportActionBar().isShowing());
        // A tap while the bars are showing hides them at once.
        tap(detail);
        assertFalse(detail.getSupportActionBar().isShowing());
    }

    @Test
    public void shareSendsTheOriginalThroughTheFileProvider() throws Exception {
        Session.signedIn();
        // currentIndex 1 opens the second id, so the share concerns img-bridge-2.
        ImageDetailActivity detail = Session.start(ImageDetailActivity.class, gallery("img-bridge-1,img-bridge-2").putExtra("currentIndex", 1));
        shadowOf(detail).clickMenuItem(R.id.action_share);
        Session.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);

        Intent share = shadowOf(detail).getNextStartedActivity();
        // Sharing downloads the original size, not the display size.
        assertTrue(Device.server().requests().contains("GET /tenants/acme/media/img-bridge-2/data/orig"));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The read grant is the only flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belsaro.synthesis.fileProvider", shared.getAuthority());
        // The file is named after the media id with .jpg, and reading it through the content
        // resolver gives back exactly the server's bytes.
        assertEquals("img-bridge-2.jpg", shared.getLastPathSegment());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Device.server().store().mediaBytes("acme", "img-bridge-2"), in.readAllBytes());
        }
    }

    @Test
    public void aMissingImageShowsItsToastAndCannotBeShared() {
        Session.signedIn();
        // An id the server has no image for.
        ImageDetailActivity detail = Session.start(ImageDetailActivity.class, gallery("img-gone"));
        Session.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Problem getting image. Try back soon.", ShadowToast.getTextOfLatestToast());
        // The page still counts even though its image failed.
        assertEquals("1 of 1", detail.getTitle().toString());

        shadowOf(detail).clickMenuItem(R.id.action_share);
        // Sharing the missing image shows its own error and starts no activity.
        Session.waitUntil(() -> "Error downloading image.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void anUnauthorizedMediaFetchSignsOutToTheLoginScreen() {
        Session.signedIn();
        // The password changes on the server, so the stored credentials are refused on the next
        // request.
        Device.server().store().changePassword("acme", Session.EMAIL, "Changed#1");
        // With an entity type and id and no media list, the gallery fetches the project's media
        // itself.
        Intent intent = new Intent(app, ImageDetailActivity.class)
                .putExtra("entityType", Types.EntityTypes.Project).putExtra("entityID", "P3002");
        Activity detail = Session.start(ImageDetailActivity.class, intent);
        Session.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The account is removed as well as the login screen being opened.
        assertNull(Session.account());
    }
}
