/*
 * Robolectric tests that drive the entity list screens end to end against a stub server, from the
 * drawer, from profile counts and from related-entity extras. Each test signs in, usually syncs,
 * opens an activity through Session.start, then uses rows() to wait until the list adapter holds
 * an exact count and is laid out before reading row views. tap(), dialog(), openCount() and
 * filterDialog() each perform one user action and return what it started or showed, read back from
 * Robolectric shadows and the support fragment manager. pull() fires the refresh listener directly
 * and reports the API requests logged in between. The stub server's request log is shared across a
 * test, so helpers compare its size before and after an action.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.activities.CompanyDetailActivity;
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.activities.ContactDetailActivity;
import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.EmployeeListActivity;
import com.belsaro.synthesis.activities.HomeActivity;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.activities.OpportunityDetailActivity;
import com.belsaro.synthesis.activities.OpportunityListActivity;
import com.belsaro.synthesis.activities.ProjectDetailActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.activities.SearchActivity;
import com.belsaro.synthesis.adapters.CompanyAdapter;
import com.belsaro.synthesis.adapters.EmployeeAdapter;
import com.belsaro.synthesis.adapters.RelatedProjectAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.entities.RelatedCompany;
import com.belsaro.synthesis.entities.RelatedEmployee;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.entities.RelatedProject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test calls Session.signedIn first, either directly or through signedInAndSynced, because
 * the lists and profiles are only opened for a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityListFragmentTest {

    /** Signs the seed's first user in and syncs the directories into the provider; returns Home's intent. */
    private static Intent signedInAndSynced() {
        // The sync runs after sign-in and before any list opens, so callers can expect the synced
        // rows on first layout. The Home intent is returned for callers that open Home, and most
        // ignore it.
        Intent home = Session.signedIn();
        Session.sync();
        return home;
    }

    /**
     * Keeps the screen's type, so callers get the typed activity back without a cast.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Session.start(screen, intent);
    }

    /**
     * Carries no extras, so the list opens as the plain directory. Tests add EXTRA_ENTITY_TYPE
     * with EXTRA_ENTITY_ID, or EXTRA_RELATIONSHIPS, to open a related list instead.
     */
    private static Intent listIntent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Every helper finds the list by the platform id android.R.id.list. An activity without that
     * view gives null here, and the helpers then throw NullPointerException.
     */
    private static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Waits until the list holds count rows (headers included) and is laid out; returns the row
     * views, those on screen as shown and the others as the adapter makes them.
     */
    private static List<View> rows(Activity activity, int count) {
        ListView list = list(activity);
        // All three conditions are needed. A null adapter never passes, so rows() cannot wait on a
        // list whose adapter stays unset. The exact count lets count 0 wait for an emptied list.
        // The layout check keeps the child views from being stale, for example after a query cuts
        // the list from 3 rows to 1.
        Session.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && !list.isLayoutRequested());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Child indexes match adapter positions only while the list is unscrolled. Positions
            // past the laid-out children get a detached view built with a null convertView, so
            // assertions on those rows check the adapter's binding, not what is on screen.
            rows.add(i < list.getChildCount() ? list.getChildAt(i) : list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /**
     * Rows without the id are skipped, so header rows drop out of a name list. findViewById also
     * matches views that are GONE or INVISIBLE, so a hidden view with the id still counts.
     */
    private static List<String> texts(List<View> rows, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            TextView text = row.findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static String backgroundText(Activity activity) {
        TextView text = activity.findViewById(R.id.background_text);
        // Null means the text is not visible, not that it is empty, so
        // assertNull(backgroundText(...)) asserts that the list shows rows.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Taps the row at the list position and returns the activity it started, if any. */
    private static Intent tap(Activity activity, int position) {
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        // The click passes a freshly built view for the position, along with the adapter's
        // position and id, to the list's item-click listener. getNextStartedActivity consumes the
        // recorded intent, so each tap sees only its own start. A null return proves the row
        // started nothing.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the button and returns the arguments of the dialog it shows under the tag. */
    private static Bundle dialog(FragmentActivity activity, View button, String tag) {
        // Asserting clickability first makes a disabled button fail here at once, instead of
        // hanging in the wait that follows.
        assertTrue(button.isClickable());
        button.performClick();
        // The fragment may not be in the manager right after the click, so the lookup waits for
        // it.
        Session.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Bundle args = dialog.getArguments();
        // Dismissing and then waiting for removal matters when the same tag is used again. The
        // companies checks open CallDialog twice, and without this wait the second lookup could
        // find the first fragment and return its arguments.
        dialog.dismiss();
        Session.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return args;
    }

    private static int drawableRes(ImageView image) {
        // The shadow records the resource id the drawable was loaded from, which lets tests
        // compare an image or button icon against R.drawable constants.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** A related entity as the API lists it, from key, value pairs. */
    private static JSONObject related(String... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        // Pairs must come as key then value, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. Every value is stored as a string, so
        // related("relatedEntityID", "P3003") yields {"relatedEntityID":"P3003"}, and flags such
        // as "Y" stay strings.
        for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]);
        return json;
    }

    @Test
    public void browseEachDirectoryFromTheDrawerInTheCodesOrderAndOpenAProfile() throws Exception {
        // Sign-in is done without the sync, so that the follow posted next is on the server before
        // the sync pulls the subscriptions down.
        Intent homeIntent = Session.signedIn();
        // An opportunity the user follows on the server (followed elsewhere) comes with the sync
        new APIClient().postJSON("Subscriptions", new JSONObject().put("EntityType", "Opportunity")
                .put("EntityID", "O5002").put("Type", "Follow").put("Enabled", 1));
        Session.sync();
        HomeActivity home = open(HomeActivity.class, homeIntent);
        // Each entry holds the drawer item id, the row's name TextView id, the profile activity
        // class, the item_id expected for row 0, then the names in list order. For example, the
        // opportunities entry expects two rows, with O5001 first.
        Object[][] directories = {
                {R.id.nav_employees, R.id.row_employee_txtName, EmployeeDetailActivity.class, "E1001",
                        "Jane Doe", "Maria Garcia", "John Smith"},
                {R.id.nav_contacts, R.id.row_contact_txtName, ContactDetailActivity.class, "C2001",
                        "Alice Brown", "Bob Lee", "Carol White"},
                {R.id.nav_companies, R.id.row_company_txtName, CompanyDetailActivity.class, "CO4002",
                        "Contoso Engineering", "Fabrikam Supplies", "Northwind Construction"},
                {R.id.nav_projects, R.id.row_project_txtName, ProjectDetailActivity.class, "P3003",
                        "City Library", "Harbor Tower", "Riverside Bridge"},
                {R.id.nav_opportunities, R.id.row_opportunity_txtName, OpportunityDetailActivity.class, "O5001",
                        "Airport Terminal Expansion", "Metro Rail Depot"}};
        for (Object[] directory : directories) {
            // The drawer click only records the started intent. The class is read from that intent
            // and loaded by reflection so one loop serves all five screens.
            home.findViewById((Integer) directory[0]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<SearchActivity> screen = (Class<SearchActivity>) Class.forName(intent.getComponent().getClassName());
            // Each list screen must extend SearchActivity, or the assignment here throws
            // ClassCastException.
            SearchActivity activity = open(screen, intent);
            // Copying from index 4 with String[].class turns the trailing Object entries into the
            // expected names. A non-String entry would throw ArrayStoreException.
            List<String> expected = Arrays.asList(Arrays.copyOfRange(directory, 4, directory.length, String[].class));
            assertEquals(expected, texts(rows(activity, expected.size()), (Integer) directory[1]));
            assertNull(backgroundText(activity));

            // Tapping position 0 must open the profile of the first row, whose id is directory[3].
            Intent profile = tap(activity, 0);
            assertEquals(((Class<?>) directory[2]).getName(), profile.getComponent().getClassName());
            assertEquals(directory[3], profile.getStringExtra("item_id"));
        }

        // Waiting for both rows before filtering means the Following filter acts on the loaded
        // list. Only the opportunity followed through the subscription posted at the start should
        // remain, which shows the sync brought that follow down.
        OpportunityListActivity opportunities = open(OpportunityListActivity.class, listIntent(OpportunityListActivity.class));
        rows(opportunities, 2);
        filterDialog(opportunities).findViewById(R.id.filterBtn_following).performClick();
        assertEquals(Arrays.asList("Metro Rail Depot"), texts(rows(opportunities, 1), R.id.row_opportunity_txtName));
    }

    @Test
    public void eachRowTypesButtonsCallEmailMapOrOpenTheGallery() {
        signedInAndSynced();
        StubServer server = Device.server();

        // Employees: headshot fetched from the media API (or the placeholder), email and call.
        EmployeeListActivity employees = open(EmployeeListActivity.class, listIntent(EmployeeListActivity.class));
        // The count of three must be reached before any button is clicked, so the rows are bound.
        List<View> rows = rows(employees, 3);
        assertEquals(Arrays.asList("jane.doe@acme.example"),
                dialog(employees, rows.get(0).findViewById(R.id.row_employee_btnEmail), "EmailDialog").getStringArrayList("emails"));
        Bundle call = dialog(employees, rows.get(0).findViewById(R.id.row_employee_btnPhone), "CallDialog");
        // The call dialog's arguments are checked in the order name, work phone, extension,
        // mobile.
        assertEquals(Arrays.asList("Jane Doe", "312-555-0101", "101", "312-555-0199"), Arrays.asList(call.getString("calleeName"),
                call.getString("workPhone"), call.getString("workPhoneExtension"), call.getString("mobilePhone")));
        // The first row's headshot is fetched from the media path. The second row gets the
        // placeholder resource instead.
        Session.waitUntil(() -> server.requests().stream().anyMatch(r -> r.contains("/media/img-jane/data/")));
        assertEquals(R.drawable.missingheadshot, drawableRes(rows.get(1).findViewById(R.id.row_employee_imgHeadshot)));

        // Contacts: email and call (work and mobile); a contact with neither has both off.
        ContactListActivity contacts = open(ContactListActivity.class, listIntent(ContactListActivity.class));
        rows = rows(contacts, 3);
        assertEquals(Arrays.asList("alice.brown@northwind.example"),
                dialog(contacts, rows.get(0).findViewById(R.id.row_contact_btnEmail), "EmailDialog").getStringArrayList("emails"));
        call = dialog(contacts, rows.get(0).findViewById(R.id.row_contact_btnPhone), "CallDialog");
        assertEquals(Arrays.asList("414-555-0111", "414-555-0112"), Arrays.asList(call.getString("workPhone"), call.getString("mobilePhone")));
        // This contact has neither email nor phone, so both buttons show the no-email and no-phone
        // icons and are not clickable. dialog() would fail its clickability assertion on them.
        ImageButton noEmail = rows.get(2).findViewById(R.id.row_contact_btnEmail);
        ImageButton noPhone = rows.get(2).findViewById(R.id.row_contact_btnPhone);
        assertEquals(Arrays.asList(R.drawable.noemail, R.drawable.nophone), Arrays.asList(drawableRes(noEmail), drawableRes(noPhone)));
        assertFalse(noEmail.isClickable() || noPhone.isClickable());

        // Companies: the primary location's city, call and map; a company without phone or address has both off.
        CompanyListActivity companies = open(CompanyListActivity.class, listIntent(CompanyListActivity.class));
        rows = rows(companies, 3);
        View northwind = rows.get(2);
        // The directory row shows the primary location's city as "City, ST".
        assertEquals("Milwaukee, WI", ((TextView) northwind.findViewById(R.id.row_company_txtCity)).getText().toString());
        assertEquals("414-555-0100", dialog(companies, northwind.findViewById(R.id.row_company_btnPhone), "CallDialog").getString("workPhone"));
        Bundle map = dialog(companies, northwind.findViewById(R.id.row_company_btnMap), "MapDialog");
        // In the directory list, the map dialog receives the address split into five separate
        // fields.
        assertEquals(Arrays.asList("200 Lake Drive", "Floor 3", "Milwaukee", "WI", "53202"), Arrays.asList(map.getString("streetAddress1"),
                map.getString("streetAddress2"), map.getString("city"), map.getString("state"), map.getString("zip")));
        // This company has no phone and no address, so the call and map buttons show disabled
        // icons and do not respond to taps.
        ImageButton noCall = rows.get(1).findViewById(R.id.row_company_btnPhone);
        ImageButton noMap = rows.get(1).findViewById(R.id.row_company_btnMap);
        assertEquals(Arrays.asList(R.drawable.nophone, R.drawable.nomap), Arrays.asList(drawableRes(noCall), drawableRes(noMap)));
        assertFalse(noCall.isClickable() || noMap.isClickable());

        // Projects: the thumbnail opens the project's images; a project without an image shows none.
        ProjectListActivity projects = open(ProjectListActivity.class, listIntent(ProjectListActivity.class));
        rows = rows(projects, 3);
        // A project without an image keeps its thumbnail INVISIBLE, which still reserves its
        // space. Row 2's thumbnail starts the gallery, with the entity type and id passed as
        // extras.
        assertEquals(View.INVISIBLE, rows.get(0).findViewById(R.id.row_project_img).getVisibility());
        rows.get(2).findViewById(R.id.row_project_img).performClick();
        Intent gallery = shadowOf(projects).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Types.EntityTypes.Project, gallery.getSerializableExtra("entityType"));
        assertEquals("P3001", gallery.getStringExtra("entityID"));
    }

    @Test
    public void searchFiltersOnEachKeystrokeWithTheTypesHintAndSaysWhenNothingMatches() {
        Session.signedIn();
        EmployeeListActivity employees = open(EmployeeListActivity.class, listIntent(EmployeeListActivity.class));
        // The list is opened before the sync so that the empty, still-loading state can be seen.
        // The loading text must then hide once the synced rows arrive.
        Session.waitUntil(() -> "Loading...".equals(backgroundText(employees)));
        Session.sync();
        rows(employees, 3);
        assertNull(backgroundText(employees));

        // searchMenuItem is read as a field of the activity, so the test reaches the search action
        // without going through the toolbar menu.
        employees.searchMenuItem.expandActionView();
        SearchView search = (SearchView) employees.searchMenuItem.getActionView();
        assertEquals(employees.getString(R.string.search_employees_hint),
                ((TextView) search.findViewById(R.id.search_src_text)).getHint().toString());
        // The window shadow is visible while search is open with an empty query, and goes away
        // once a query is typed.
        View shadow = employees.findViewById(R.id.window_shadow);
        assertEquals(View.VISIBLE, shadow.getVisibility());

        // Passing false does not submit, so filtering happens on each keystroke. "m" keeps all
        // three rows, "mi" keeps one, and "mix" keeps none.
        search.setQuery("m", false);
        assertEquals(3, rows(employees, 3).size());
        assertEquals(View.GONE, shadow.getVisibility());
        search.setQuery("mi", false);
        assertEquals(Arrays.asList("John Smith"), texts(rows(employees, 1), R.id.row_employee_txtName));
        search.setQuery("mix", false);
        rows(employees, 0);
        // An empty search result shows No_Results, which is distinct from the None_Followed text
        // an empty Following filter shows.
        assertEquals(employees.getString(R.string.No_Results), backgroundText(employees));

        // Collapsing the search clears the filter. All three rows return and the shadow stays
        // gone.
        employees.searchMenuItem.collapseActionView();
        rows(employees, 3);
        assertNull(backgroundText(employees));
        assertEquals(View.GONE, shadow.getVisibility());
    }

    @Test
    public void filterFollowingAndPullToRefreshPushFollowsThenSyncDeltaThenFull() throws Exception {
        signedInAndSynced();
        StubServer server = Device.server();
        EmployeeListActivity employees = open(EmployeeListActivity.class, listIntent(EmployeeListActivity.class));
        rows(employees, 3);

        // The filter icon changes from streamfilter to streamfilter_tinted while a filter other
        // than All is applied.
        MenuItem filter = ((Toolbar) employees.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter);
        assertEquals(R.drawable.streamfilter, shadowOf(filter.getIcon()).getCreatedFromResId());
        Dialog dialog = filterDialog(employees);
        RadioButton all = dialog.findViewById(R.id.filterBtn_all);
        assertTrue(all.isChecked());
        // The All option's label is built from the activity title, and the Active option is hidden
        // on the employee list.
        assertEquals("All " + employees.getTitle(), all.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.filterBtn_active).getVisibility());
        dialog.findViewById(R.id.filterBtn_following).performClick();
        assertEquals(Arrays.asList("John Smith"), texts(rows(employees, 1), R.id.row_employee_txtName));
        assertEquals(R.drawable.streamfilter_tinted, shadowOf(filter.getIcon()).getCreatedFromResId());

        // Unfollowed here (pending until the next push): the Following list has no one left.
        Util.updateFollowing(employees, Types.SubscriptionTypes.Employee, "E1002", true);
        rows(employees, 0);
        // With the Following filter on, an empty list shows None_Followed rather than the search
        // text.
        assertEquals(employees.getString(R.string.None_Followed), backgroundText(employees));

        // A pull pushes the pending unfollow, then asks for the changes since the newest record.
        server.store().updateEntity("acme", "Employee", "E1003", "title", "Chief Engineer");
        // The list fragment's root view must be the SwipeRefreshLayout. If it is not, this cast
        // throws.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) employees.getSupportFragmentManager().findFragmentById(R.id.employee_list).getView();
        List<String> requests = pull(refresh, server);
        // The first request pushes the pending unfollow. The second is a delta GET that carries
        // both includeDeleted and minModDate. Each assertion uses the request as its message, so a
        // failure prints the request.
        assertFalse(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Employee", "E1002"));
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /tenants/acme/Subscriptions"));
        assertTrue(requests.get(1), requests.get(1).contains("includeDeleted=1") && requests.get(1).contains("minModDate="));

        // A second pull within 5 s resyncs the whole directory.
        requests = pull(refresh, server);
        // Nothing is left to push, so the second pull makes only one request: a GET of the
        // employee directory with neither delta parameter.
        assertEquals(1, requests.size());
        String full = requests.get(0);
        assertTrue(full, full.startsWith("GET /tenants/acme/employees?") && !full.contains("minModDate") && !full.contains("includeDeleted"));

        filterDialog(employees).findViewById(R.id.filterBtn_all).performClick();
        // The titles come in list order after the full resync, with E1003's new title in the
        // middle row.
        assertEquals(Arrays.asList("Project Manager", "Chief Engineer", "Architect"), texts(rows(employees, 3), R.id.row_employee_txtTitle));
        assertEquals(R.drawable.streamfilter, shadowOf(filter.getIcon()).getCreatedFromResId());
    }

    /** Taps the profile's relationship count under the label and returns the list it starts. */
    private static Intent openCount(Activity profile, String label) {
        // The profile builds its count rows only after its fetch finishes, so the wait retries the
        // search until the labelled row exists.
        Session.waitUntil(() -> countRow(profile.getWindow().getDecorView(), label) != null);
        countRow(profile.getWindow().getDecorView(), label).performClick();
        return shadowOf(profile).getNextStartedActivity();
    }

    private static View countRow(View view, String label) {
        // This is a depth-first search in child order that returns the first match. It matches a
        // view with the id lblRelationshipGroup whose text equals the label, and returns that
        // view's parent so the click lands on the whole row. The cast assumes the id sits only on
        // TextViews.
        if (view.getId() == R.id.lblRelationshipGroup && label.equals(((TextView) view).getText().toString())) return (View) view.getParent();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = countRow(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void relatedListsFromAProfileShowTheFetchedRelationsGroupedWithOnlyDirectoryMembersTappable() throws Exception {
        signedInAndSynced();
        ProjectDetailActivity project = open(ProjectDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectDetailActivity.class).putExtra("item_id", "P3001"));

        // Who's connected, More: the relationships the profile fetched, under its header.
        View more = project.findViewById(R.id.prof_btnWhoKnows_More);
        // The More button becomes visible only once the profile has fetched its relationships.
        Session.waitUntil(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        EmployeeListActivity team = open(EmployeeListActivity.class, shadowOf(project).getNextStartedActivity());
        // Five rows: a header at position 0, which is a plain TextView, then four people, each
        // with a role or relationship line.
        List<View> rows = rows(team, 5);
        assertEquals("Relationships", team.getSupportActionBar().getTitle());
        assertEquals("WHO'S CONNECTED TO Riverside Bridge Replacement?", ((TextView) rows.get(0)).getText().toString());
        assertEquals(Arrays.asList("Jane Doe", "John Smith", "Maria Garcia", "Wei Chen"), texts(rows, R.id.row_employee_txtName).subList(0, 4));
        assertEquals(Arrays.asList("Project Manager", "Lead Architect", "Structural Engineer", "Intern"), texts(rows, R.id.row_employee_txtRoleOrRel));
        // A relationship list has no search action.
        assertNull(((Toolbar) team.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        // The header row and row 4 start nothing, while row 1 opens profile E1001. Only rows for
        // directory members should be tappable.
        assertNull(tap(team, 0));
        assertNull(tap(team, 4));
        assertEquals("E1001", tap(team, 1).getStringExtra("item_id"));
        assertEquals(Arrays.asList("jane.doe@acme.example"),
                dialog(team, rows.get(1).findViewById(R.id.row_employee_btnEmail), "EmailDialog").getStringArrayList("emails"));

        // The companies count: the related companies fetched, grouped under their role, with call and map.
        CompanyListActivity companies = open(CompanyListActivity.class, openCount(project, project.getString(R.string.Companies)));
        // Here the group header sits inside row 0, not in a row of its own, so the count is 1.
        rows = rows(companies, 1);
        assertEquals(companies.getString(R.string.Project_Companies), companies.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Client"), texts(rows, R.id.row_header_groupName));
        assertEquals("414-555-0100", dialog(companies, rows.get(0).findViewById(R.id.row_company_btnPhone), "CallDialog").getString("workPhone"));
        // In a related list, the map dialog receives the whole address joined into streetAddress1,
        // unlike the directory list, which passes five separate fields.
        assertEquals("200 Lake Drive, Floor 3, Milwaukee, WI 53202",
                dialog(companies, rows.get(0).findViewById(R.id.row_company_btnMap), "MapDialog").getString("streetAddress1"));
        assertEquals("CO4001", tap(companies, 0).getStringExtra("item_id"));
        // Two companies in one role, from different cities, come under one header.
        CompanyAdapter oneRole = new CompanyAdapter(companies, new ArrayList<>(Arrays.asList(
                new RelatedCompany(related("roleOrRelationship", "Subcontractor", "relatedEntitySecondaryLabel", "Madison, WI")),
                new RelatedCompany(related("roleOrRelationship", "Subcontractor", "relatedEntitySecondaryLabel", "Gary, IN")))));
        // texts() reads any view with the id, visible or not, so getting a single entry requires
        // the second row to carry no header view at all. Different secondary labels do not split
        // the group.
        assertEquals(Arrays.asList("Subcontractor"), texts(Arrays.asList(oneRole.getView(0, null, list(companies)),
                oneRole.getView(1, null, list(companies))), R.id.row_header_groupName));

        // The contacts count: grouped under the company line, the role on the row; a company's
        // contacts are asked for without grouping, the line then on the row.
        ContactListActivity contacts = open(ContactListActivity.class, openCount(project, project.getString(R.string.Contacts)));
        rows = rows(contacts, 1);
        // For a project's contacts, the header holds the title-and-company line and the row holds
        // the role. For a company's contacts there is no header, and that line moves onto the row.
        assertEquals(Arrays.asList("VP Operations, Northwind Construction"), texts(rows, R.id.row_header_groupName));
        assertEquals(Arrays.asList("Client Representative"), texts(rows, R.id.row_contact_txtTitleOrRole));
        CompanyDetailActivity northwind = open(CompanyDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class).putExtra("item_id", "CO4001"));
        contacts = open(ContactListActivity.class, openCount(northwind, northwind.getString(R.string.title_contact_list)));
        rows = rows(contacts, 1);
        assertEquals(Arrays.asList(), texts(rows, R.id.row_header_groupName));
        assertEquals(Arrays.asList("VP Operations, Northwind Construction"), texts(rows, R.id.row_contact_txtTitleOrRole));

        // An employee's projects count: each project's image is looked up and opens its gallery.
        EmployeeDetailActivity jane = open(EmployeeDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmployeeDetailActivity.class).putExtra("item_id", "E1001"));
        ProjectListActivity projects = open(ProjectListActivity.class, openCount(jane, jane.getString(R.string.title_project_list)));
        rows = rows(projects, 2);
        // Each related project's details are looked up after the list shows, and the thumbnail
        // becomes visible only when its image is known.
        assertEquals(Arrays.asList("Riverside Bridge", "Harbor Tower"), texts(rows, R.id.row_project_txtName));
        View thumbnail = rows.get(0).findViewById(R.id.row_project_img);
        Session.waitUntil(() -> thumbnail.getVisibility() == View.VISIBLE);
        thumbnail.performClick();
        assertEquals("P3001", shadowOf(projects).getNextStartedActivity().getStringExtra("entityID"));

        // A row reused for projects whose details are still being fetched has no image meanwhile,
        // and details that come after a further reuse leave the row's project as it is.
        RelatedProject library = new RelatedProject(related("relatedEntityID", "P3003"));
        RelatedProject harbor = new RelatedProject(related("relatedEntityID", "P3002"));
        RelatedProjectAdapter reused = new RelatedProjectAdapter(projects, new ArrayList<>(Arrays.asList(
                ((RelatedProjectAdapter) list(projects).getAdapter()).getItem(0), library, harbor)));
        // One row view is bound to position 0, then rebound to 1 while P3003's details are still
        // being fetched. The image is hidden in the meantime.
        View row = reused.getView(0, null, list(projects));
        reused.getView(1, row, list(projects));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.row_project_img).getVisibility());
        // The row is rebound to position 2 and then back to 0. After both pending lookups finish,
        // the row must still show position 0's project, because their late results may not
        // overwrite it.
        reused.getView(2, row, list(projects));
        reused.getView(0, row, list(projects));
        // Non-null projectNumberDisplay on both items signals that their details have arrived.
        Session.waitUntil(() -> library.projectNumberDisplay != null && harbor.projectNumberDisplay != null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_project_img).getVisibility());
        row.findViewById(R.id.row_project_img).performClick();
        assertEquals("P3001", shadowOf(projects).getNextStartedActivity().getStringExtra("entityID"));
    }

    @Test
    public void aRowReusedForAnEmployeeWithoutAHeadshotDropsTheOneStillLoading() throws Exception {
        signedInAndSynced();
        // Both employees are marked as directory members. The activity is opened with only the
        // second one as its relationships, just to host a list for the hand-built adapter.
        ArrayList<RelatedEntity> people = new ArrayList<>(Arrays.asList(
                new RelatedEmployee(related("relatedEntityID", "E1001", "relatedEntityInDirectory", "Y")),
                new RelatedEmployee(related("relatedEntityID", "E1003", "relatedEntityInDirectory", "Y"))));
        EmployeeListActivity team = open(EmployeeListActivity.class, listIntent(EmployeeListActivity.class)
                .putExtra("EXTRA_RELATIONSHIPS", new ArrayList<>(people.subList(1, 2))));
        EmployeeAdapter adapter = new EmployeeAdapter(team, people, 0, true, false);
        // This row starts the first employee's headshot load. A second, separate row for position
        // 0 serves as a control whose image shows when that load completes.
        View reused = adapter.getView(0, null, list(team));
        ImageView jane = adapter.getView(0, null, list(team)).findViewById(R.id.row_employee_imgHeadshot);
        // Rebinding the first row to E1003, who has no headshot, must drop the load still in
        // flight. Once the control row's image changes, the reused row must still show the
        // placeholder.
        adapter.getView(1, reused, list(team));
        Session.waitUntil(() -> drawableRes(jane) != R.drawable.missingheadshot);
        assertEquals(R.drawable.missingheadshot, drawableRes(reused.findViewById(R.id.row_employee_imgHeadshot)));
    }

    @Test
    public void relatedListThatComesBackEmptySaysSoAndAnUnknownTypeNameLoadsNothing() {
        Session.signedIn();
        StubServer server = Device.server();
        // The related project list for CO4003 comes back empty. The only signs are the "All found"
        // toast and the request path, and the adapter is never set, so rows() cannot be used here.
        Intent empty = listIntent(ProjectListActivity.class).putExtra("EXTRA_ENTITY_TYPE", "Company").putExtra("EXTRA_ENTITY_ID", "CO4003");
        ProjectListActivity projects = open(ProjectListActivity.class, empty);
        Session.waitUntil(() -> "All found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().contains("GET /tenants/acme/companies/CO4003/projects"));
        assertNull(list(projects).getAdapter());

        // The company list records an unknown type name and loads nothing; the other lists let valueOf throw.
        int before = server.requests().size();
        Intent unknown = listIntent(CompanyListActivity.class).putExtra("EXTRA_ENTITY_TYPE", "Vendor").putExtra("EXTRA_ENTITY_ID", "V1");
        CompanyListActivity companies = open(CompanyListActivity.class, unknown);
        assertNull(list(companies).getAdapter());
        assertEquals(before, server.requests().size());
        try {
            // Here the unknown name reaches Enum.valueOf. The failure surfaces while views are
            // inflated, so it arrives wrapped in an InflateException.
            open(ContactListActivity.class, listIntent(ContactListActivity.class).putExtra("EXTRA_ENTITY_TYPE", "Vendor"));
            fail("an unknown type name starts a contact list");
        } catch (InflateException expected) {
            Throwable cause = expected;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("No enum constant " + Types.EntityTypes.class.getCanonicalName() + ".Vendor", cause.getMessage());
        }
    }

    private static Dialog filterDialog(FragmentActivity activity) {
        // The shadow's menu click triggers option selection for the filter action. The method
        // waits for the FilterDialog fragment and returns its Dialog without dismissing it.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        Session.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("FilterDialog") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FilterDialog")).getDialog();
    }

    /**
     * Pulls the list down as the gesture ends (the spinner shows and the layout's listener runs),
     * waits for the spinner to stop and returns the API calls made meanwhile, images left out.
     */
    private static List<String> pull(SwipeRefreshLayout refresh, StubServer server) throws Exception {
        // Taking the size first means only the requests made by this pull are returned.
        int before = server.requests().size();
        // The private listener field is read by reflection because the layout offers no public way
        // to fire it. If the library renames the field, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) does not call the listener, so the listener is invoked by hand.
        // Setting it first means isRefreshing turns false only when the app's refresh code stops
        // the spinner, which marks the end of its work.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Session.waitUntil(() -> !refresh.isRefreshing());
        // Media requests are left out because headshot and thumbnail loads can interleave with the
        // API calls in any order.
        return server.requests().subList(before, server.requests().size()).stream()
                .filter(request -> !request.contains("/media/")).collect(Collectors.toList());
    }
}
