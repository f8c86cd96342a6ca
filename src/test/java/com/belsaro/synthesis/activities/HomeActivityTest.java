/*
 * Robolectric tests of the home screen against the stub server: each test builds a signed-in
 * intent, opens Home through openHome, which waits for the status page to disappear, and then
 * checks what the list shows and what the server recorded. `shown` reads the item ids straight
 * from the stream adapter's cursor, so the order the assertions expect is the cursor's order.
 * `requested` searches the server's request log by substring. The tests cover the first sync,
 * paging, pull to refresh, the filter and search, an empty stream and the drawer's entries.
 */
package com.belsaro.synthesis.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.adapters.StreamAdapter;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.fragments.StreamFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Opens Home from the intent the login screen started and waits out its first-run sync. */
    private static HomeActivity openHome(Intent intent) {
        // The status page covers the screen during the first-run sync, so waiting for it to be
        // GONE means the list and the sync date are in place before any assertion reads them.
        HomeActivity home = Session.start(HomeActivity.class, intent);
        View status = home.findViewById(R.id.status_page);
        Session.waitUntil(() -> status.getVisibility() == View.GONE);
        return home;
    }

    private static ListView list(HomeActivity home) {
        return home.findViewById(R.id.stream_list);
    }

    /** The item ids the list shows, in order. */
    private static List<Integer> shown(HomeActivity home) {
        List<Integer> ids = new ArrayList<>();
        Cursor c = ((StreamAdapter) list(home).getAdapter()).getCursor();
        // Rows are read by position until moveToPosition fails, so the loop stops at the cursor's
        // end; a null cursor, before the adapter has data, gives an empty list instead of a
        // failure.
        for (int i = 0; c != null && c.moveToPosition(i); i++) ids.add(c.getInt(c.getColumnIndex("itemID")));
        return ids;
    }

    private static boolean requested(StubServer server, String part) {
        // Substring match over every recorded request line, so a query parameter is found wherever
        // it sits in the request, e.g. "&following=1" anywhere after the path.
        for (String r : server.requests()) if (r.contains(part)) return true;
        return false;
    }

    @Test
    public void homeRunsTheFirstSyncThenShowsPromotedAndNewestFirstPagesAndRefreshes() {
        Intent intent = Session.signedIn();
        StubServer server = Device.server();
        HomeActivity home = openHome(intent);
        // The first-run sync ran behind the status page: it loaded the directory
        assertEquals(home.getString(R.string.login_progress_settings),
                ((TextView) home.findViewById(R.id.progress_status_message)).getText().toString());
        // The directory request goes out with query parameters; matching up to the "?" checks the
        // employees endpoint without tying the test to the parameters.
        assertTrue(requested(server, "GET /tenants/acme/employees?"));
        assertTrue(Util.getLastSyncDate() != null);
        // Item 109 leads the first page ahead of the others, as the promoted post, and the page
        // holds 15 rows.
        assertEquals(Arrays.asList(109, 101, 102, 103, 104, 105, 106, 107, 108, 110, 111, 113, 114, 115, 116), shown(home));

        // The loading row at the end of the list brings the next page
        ListView list = list(home);
        // Selecting the last position shows the loading row, which asks for the next page; 19 is
        // the 15 rows already shown plus the 4 the server has left.
        list.setSelection(list.getAdapter().getCount() - 1);
        Session.waitUntil(() -> shown(home).size() == 19);
        // The next window starts at row 16 and asks for 15 more (16 to 30), but only 117 to 120
        // come back.
        assertTrue(requested(server, "stream?rowStart=16&rowEnd=30&enablePromotion=1"));
        assertEquals(Arrays.asList(117, 118, 119, 120), shown(home).subList(15, 19));

        // Pull to refresh asks for what changed: a post removed on the server leaves the list
        server.store().deleteStreamItem("acme", 115);
        StreamFragment fragment = (StreamFragment) home.getSupportFragmentManager().findFragmentByTag("StreamFragment");
        // Calls the fragment's refresh handler directly instead of simulating the pull gesture.
        fragment.onRefresh();
        Session.waitUntil(() -> !shown(home).contains(115));
        assertEquals(18, shown(home).size());
        assertTrue(requested(server, "&enableDeleted=1&filterModDate="));
    }

    @Test
    public void filterFollowingAndSearchAskTheServer() {
        Intent intent = Session.signedIn();
        StubServer server = Device.server();
        HomeActivity home = openHome(intent);

        // The filter dialog's Following choice shows the posts of what the user follows
        shadowOf(home).clickMenuItem(R.id.action_filter);
        // The dialog appears after the menu click has been handled, so the test waits for it
        // before looking up its button.
        Session.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.filterBtn_following).performClick();
        // Both conditions are needed: the request proves the filter reached the server, the
        // non-empty list that its answer is shown.
        Session.waitUntil(() -> requested(server, "&following=1") && !shown(home).isEmpty());
        // Fourteen posts; 107, 110, 111, 113 and 114 are not among those the user follows.
        assertEquals(Arrays.asList(109, 101, 102, 103, 104, 105, 106, 108, 115, 116, 117, 118, 119, 120), shown(home));

        // A search runs on the server over the filtered stream
        MenuItem search = home.toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bridge", true);
        Session.waitUntil(() -> requested(server, "&searchStr=bridge") && shown(home).size() > 0);
        assertEquals(Arrays.asList(102, 104, 108), shown(home));

        // Clearing it shows the stored stream again
        ((SearchView) search.getActionView()).setQuery("", false);
        // An empty query, not submitted, is enough to bring back the 14 followed posts shown
        // before the search.
        Session.waitUntil(() -> shown(home).size() == 14);
    }

    @Test
    public void anEmptyStreamIsReportedToHome() {
        StubServer server = Session.device();
        // Every post of the tenant is removed before sign-in, so the first sync has nothing to
        // load.
        for (int id : server.store().streamItemIds("acme")) server.store().deleteStreamItem("acme", id);
        // The login screen starts Home; the intent it started is what openHome is given.
        Intent intent = shadowOf(Session.signIn(Session.EMAIL, Session.PASSWORD)).getNextStartedActivity();
        HomeActivity home = openHome(intent);

        Session.waitUntil(() -> "Stream Empty".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(home).getAdapter().getCount());
    }

    @Test
    public void drawerShowsTheTenantsEntityTypesAndOpensTheirScreens() {
        Session.device();
        // An account of a tenant whose entity types are employees and projects only.
        Intent intent = shadowOf(Session.signIn("developer.one@mail.example", "DevOnly#1")).getNextStartedActivity();
        HomeActivity home = openHome(intent);

        // The developer tenant has employees and projects only
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_employees).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_projects).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.nav_contacts).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.nav_companies).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.nav_opportunities).getVisibility());

        // The drawer is opened first, as a user would, before its entries are clicked.
        home.drawerLayout.openDrawer(home.navItems);
        home.findViewById(R.id.nav_projects).performClick();
        // getNextStartedActivity consumes the intent, so the next assertion sees only the one
        // started by the employees click.
        assertEquals(ProjectListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.nav_employees).performClick();
        assertEquals(EmployeeListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Home's own entry only closes the drawer
        home.goHome(null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
