/*
 * Tests of the subscription list screens, CommunityListActivity and TopicListActivity, opened from
 * Home's navigation drawer. open signs in, optionally syncs, taps the drawer entry whose text
 * matches, and keeps the ActivityController so a test can recreate the screen. Pages are
 * ListFragments found by the view pager's "android:switcher" tags, and names waits until a page
 * has delivered and laid out a given number of rows. Following shows at once in the UI and the
 * local database, unfollowing goes through a confirmation dialog, and the server's store changes
 * only after a refresh or sync.
 */
package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.common.ToggleViewPager;
import com.belsaro.synthesis.data.NexusDBProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
public class SubscriptionListActivityTest {
    /**
     * Taken in open after sign-in; its store answers whether the employee follows an entity on the
     * server.
     */
    private StubServer server;
    /**
     * Kept so a test can recreate the activity and get the new instance.
     */
    private ActivityController<? extends SubscriptionListActivity> controller;

    /** Signs in, opens Home from the sign-in's intent and the screen from its drawer entry. */
    private <T extends SubscriptionListActivity> T open(Class<T> screen, int navText, boolean sync) {
        Intent homeIntent = Session.signedIn();
        server = Device.server();
        // Only the topics test syncs first; the community tests rely on the data present right
        // after sign-in.
        if (sync) Session.sync();
        HomeActivity home = Session.start(HomeActivity.class, homeIntent);
        // The drawer's entries are the children of nav_items' first child. Every entry whose text
        // equals the string is clicked, and exactly one started intent for the screen is then
        // expected.
        ViewGroup items = (ViewGroup) ((ViewGroup) home.findViewById(R.id.nav_items)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(home.getString(navText))) items.getChildAt(i).performClick();
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        // A condition that is true at once runs a single pass of Session.waitUntil, which gives
        // pending work a turn to settle.
        Session.waitUntil(() -> true);
        return screen.cast(controller.get());
    }

    private static ListView list(SubscriptionListActivity activity, int page) {
        // "android:switcher:<pager id>:<position>" is the tag the ViewPager fragment adapter gives
        // each page, so page 0 is the first tab.
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.subscription_pager + ":" + page)).getListView();
    }

    /** The row texts of a page, once its loader has delivered the given number of rows. */
    private static List<String> names(SubscriptionListActivity activity, int page, int count) {
        ListView list = list(activity, page);
        // All three must agree: the adapter exists, it holds count rows, and the list has laid out
        // that many children. names therefore reads only visible rows and relies on all rows
        // fitting on screen.
        Session.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_subscription_text)).getText().toString());
        return names;
    }

    private static View row(SubscriptionListActivity activity, int page, String name) {
        ListView list = list(activity, page);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.row_subscription_text)).getText().toString().equals(name)) return list.getChildAt(i);
        }
        // Fails the test instead of returning null when no visible row shows that text.
        throw new AssertionError(name + " not listed");
    }

    private static boolean followIcon(View row) {
        ImageView button = row.findViewById(R.id.row_subscription_btn);
        // The button's drawable resource carries the state: followingon means the row is followed.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.followingon;
    }

    private static void toggle(SubscriptionListActivity activity, int page, String name) {
        row(activity, page, name).findViewById(R.id.row_subscription_btn).performClick();
        Session.waitUntil(() -> true);
    }

    /** The unfollow dialog the row's toggle opened: its title, and a tap on one of its buttons. */
    private static String answerDialog(SubscriptionListActivity activity, int button) {
        // The dialog is found through the framework fragment manager under the tag
        // "SubscriptionListAdapter", not through the support manager that holds the pages.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SubscriptionListAdapter");
        // The title is read before the button click dismisses the dialog.
        String title = ((TextView) dialog.getDialog().findViewById(R.id.dialog_title)).getText().toString();
        dialog.getDialog().findViewById(button).performClick();
        Session.waitUntil(() -> true);
        return title;
    }

    private static String[] stored(Activity activity, String path, String idColumn, String id) {
        // Reads the following flag and the followChanged value of the row whose idColumn equals
        // id; the tests expect followChanged to be empty once no change is pending.
        try (Cursor c = activity.getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, path),
                new String[]{"following", "followChanged"}, idColumn + "=?", new String[]{id}, null)) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        }
    }

    private static SearchView search(SubscriptionListActivity activity, boolean expand) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the search item puts the screen in search mode, and collapsing it leaves that
        // mode.
        if (expand) item.expandActionView();
        else item.collapseActionView();
        Session.waitUntil(() -> true);
        return (SearchView) item.getActionView();
    }

    @Test
    public void communitiesShowFollowedAndPostableCommunitiesInTheirTabs() {
        CommunityListActivity activity = open(CommunityListActivity.class, R.string.nav_communities, false);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.subscription_tabs)).getChildAt(0);
        // Communities have two tabs, whereas the topics screen uses a third page, page 2, for
        // search results.
        assertEquals(2, tabs.getChildCount());
        assertEquals("Following", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("All", ((TextView) tabs.getChildAt(1)).getText().toString());

        // Followed and postable; then active and postable (not the archive nor the announcements)
        assertEquals(Arrays.asList("All Company", "Safety Committee"), names(activity, 0, 2));
        // Page 0 lists followed postable communities and page 1 every active postable one, so
        // Riverside Bridge Team appears only on page 1 while it is unfollowed.
        assertEquals(Arrays.asList("All Company", "Riverside Bridge Team", "Safety Committee"), names(activity, 1, 3));
        assertTrue(followIcon(row(activity, 1, "Safety Committee")));
        assertFalse(followIcon(row(activity, 1, "Riverside Bridge Team")));

        // Tapping the second tab moves the pager to item 1.
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ToggleViewPager) activity.findViewById(R.id.subscription_pager)).getCurrentItem());
    }

    @Test
    public void followIsAtOnceAndRefreshOrSyncPushesFollowAndConfirmedUnfollow() {
        CommunityListActivity activity = open(CommunityListActivity.class, R.string.nav_communities, false);
        // Waits for the All page's three rows before toggling a row on it.
        names(activity, 1, 3);

        // Following needs no confirmation: the toast, the three-row Following page and the icon
        // all change at once, while the server still shows community 3 as unfollowed.
        toggle(activity, 1, "Riverside Bridge Team");
        assertEquals("Followed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("All Company", "Riverside Bridge Team", "Safety Committee"), names(activity, 0, 3));
        assertTrue(followIcon(row(activity, 1, "Riverside Bridge Team")));
        assertFalse(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Community", "3"));

        // Pull to refresh pushes the pending follow and reads the communities again
        ListFragment page = (ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.subscription_pager + ":0");
        // The page's root view is the SwipeRefreshLayout and the fragment itself is the refresh
        // listener. setRefreshing(true) comes first so the wait below sees the spinner turned off.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView();
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        Session.waitUntil(() -> !swipe.isRefreshing());
        // After the refresh the server follows community 3, the local row reads following "1", and
        // followChanged is empty.
        assertTrue(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Community", "3"));
        assertEquals("1", stored(activity, "communities", "communityID", "3")[0]);
        assertTrue(TextUtils.isEmpty(stored(activity, "communities", "communityID", "3")[1]));

        // Unfollowing from page 0 opens a dialog titled with the row's name, and its positive
        // button confirms.
        toggle(activity, 0, "Safety Committee");
        assertEquals("Unfollow Safety Committee?", answerDialog(activity, R.id.dialog_positive));
        assertEquals("Unfollowed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("All Company", "Riverside Bridge Team"), names(activity, 0, 2));
        // A confirmed unfollow changes the list and shows the toast at once, but the server keeps
        // following community 2 until Session.sync pushes the change.
        assertTrue(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Community", "2"));
        Session.sync();
        assertFalse(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Community", "2"));
    }

    @Test
    public void unfollowCancelledInTheDialogChangesNothing() {
        CommunityListActivity activity = open(CommunityListActivity.class, R.string.nav_communities, false);
        names(activity, 0, 2);

        toggle(activity, 0, "Safety Committee");
        // Cancelling leaves no toast, keeps the followed icon, and leaves the stored row unchanged
        // with no pending marker.
        answerDialog(activity, R.id.dialog_cancel);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(followIcon(row(activity, 0, "Safety Committee")));
        assertEquals("1", stored(activity, "communities", "communityID", "2")[0]);
        assertTrue(TextUtils.isEmpty(stored(activity, "communities", "communityID", "2")[1]));
    }

    @Test
    public void searchFiltersTheAllPageAndHidesTheTabsWhileOpenAlsoAfterRecreation() {
        open(CommunityListActivity.class, R.string.nav_communities, false);
        // A recreated screen finds its restored pages again
        SubscriptionListActivity activity = controller.recreate().get();
        ToggleViewPager pager = activity.findViewById(R.id.subscription_pager);
        names(activity, 1, 3);

        SearchView searchView = search(activity, true);
        // While search is open the tabs are hidden, a shade covers the list until a query is
        // typed, and the pager refuses touch swipes.
        assertEquals(View.GONE, activity.findViewById(R.id.subscription_tabs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.window_shadow).getVisibility());
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // Typing moves the pager to the All page (item 1), clears the shade and filters by
        // substring, so "saf" leaves only Safety Committee.
        searchView.setQuery("saf", false);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.window_shadow).getVisibility());
        assertEquals(Arrays.asList("Safety Committee"), names(activity, 1, 1));

        // An emptied search shades the list again; a tap on the shade closes the search
        searchView.setQuery("", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.window_shadow).getVisibility());
        // Tapping the shade closes the search: the tabs come back and the pager accepts touch
        // again.
        activity.findViewById(R.id.window_shadow).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_tabs).getVisibility());
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void searchWithNoMatchEmptiesTheAllPage() {
        CommunityListActivity activity = open(CommunityListActivity.class, R.string.nav_communities, false);
        names(activity, 1, 3);

        // With no match the All page is empty, and names with a count of 0 still waits for the
        // adapter to exist.
        search(activity, true).setQuery("zz", false);
        assertEquals(Arrays.asList(), names(activity, 1, 0));
    }

    @Test
    public void aCommunityRowOpensItsStream() {
        CommunityListActivity activity = open(CommunityListActivity.class, R.string.nav_communities, false);
        names(activity, 0, 2);
        ListView list = list(activity, 0);

        // Position 1 is Safety Committee in page 0's order. The click starts StreamActivity with
        // the context type, id and title as extras.
        list.performItemClick(row(activity, 0, "Safety Committee"), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Community", intent.getStringExtra("contextType"));
        assertEquals("2", intent.getStringExtra("contextID"));
        assertEquals("Safety Committee", intent.getStringExtra("streamTitle"));

        Session.start(StreamActivity.class, intent);
        // The opened stream requests the community's posts filtered by entityType and entityID.
        Session.waitUntil(() -> server.requests().stream().anyMatch(r -> r.contains("entityType=Community&entityID=2")));
    }

    @Test
    public void topicsListFollowedTrendingAndSearchedTopicsAndFollowThroughTheSync() {
        // The topics test syncs first, and page 1 lists trending topics, most used first.
        TopicListActivity activity = open(TopicListActivity.class, R.string.nav_topics, true);

        assertEquals(Arrays.asList("#safety"), names(activity, 0, 1));
        // The most used first
        assertEquals(Arrays.asList("#milestone", "#safety", "#innovation", "#sustainability", "#wellness"), names(activity, 1, 5));

        // A topic search shows its results on a third page, item 2, and "ness" matches only
        // #wellness.
        search(activity, true).setQuery("ness", false);
        assertEquals(2, ((ToggleViewPager) activity.findViewById(R.id.subscription_pager)).getCurrentItem());
        assertEquals(Arrays.asList("#wellness"), names(activity, 2, 1));
        toggle(activity, 2, "#wellness");
        assertEquals("Followed", ShadowToast.getTextOfLatestToast());
        // Collapsing the search returns to the tabbed pages before the unfollow on page 0.
        search(activity, false);

        toggle(activity, 0, "#safety");
        assertEquals("Unfollow #safety?", answerDialog(activity, R.id.dialog_positive));
        assertEquals("Unfollowed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("#wellness"), names(activity, 0, 1));

        // A single sync pushes both pending changes: wellness becomes followed on the server and
        // safety unfollowed.
        Session.sync();
        assertTrue(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Hashtag", "wellness"));
        assertFalse(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Hashtag", "safety"));

        ListView list = list(activity, 0);
        // After the sync page 0 holds only #wellness. Clicking it sends contextType Topic and the
        // name with its hash prefix as contextID.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Topic", intent.getStringExtra("contextType"));
        assertEquals("#wellness", intent.getStringExtra("contextID"));
    }
}
