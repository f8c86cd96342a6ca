/*
 * Robolectric tests of the entity profile screens against a stub server, plus static helpers that
 * other test classes import. start() sets up an activity, records its controller in the shared
 * STARTED list and idles the main looper. open() adds the item_id extra, and shown() polls until
 * the name view has text. finishAll() later tears down everything recorded in STARTED. section(),
 * row(), all() and dialogButton() find views by their visible label text rather than by a known
 * id, so they work on sections and dialogs built at run time. Tests check what is displayed, which
 * requests reached the server through requests(), and which Intents the activity started.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.activities.CompanyDetailActivity;
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.activities.ComposeActivity;
import com.belsaro.synthesis.activities.ContactDetailActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.EmployeeListActivity;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.activities.LocationListActivity;
import com.belsaro.synthesis.activities.LoginActivity;
import com.belsaro.synthesis.activities.OpportunityDetailActivity;
import com.belsaro.synthesis.activities.ProjectDetailActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.activities.StreamActivity;
import com.belsaro.synthesis.data.NexusDBProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntityDetailFragmentTest {
    /**
     * Static, so finishAll(), also called from other classes' teardowns, reaches every controller
     * any start() recorded. It is emptied on each teardown.
     */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();
    /**
     * Taken fresh per test from Device. It is used to change stored entities, make the server
     * unavailable and count the requests it received.
     */
    private StubServer server;

    @Before
    public void signedInAndSynced() {
        // A signed-in session and a completed sync come first, so open() finds each record locally
        // before any refresh.
        Session.signedIn();
        Session.sync();
        server = Device.server();
    }

    /**
     * Ends what a test started, as the system ends a closed screen: its activities are destroyed
     * (their loaders with them) and the background tasks they queued run out here, so nothing of
     * theirs reaches the next test's main looper.
     */
    @After
    public void finishStarted() throws InterruptedException {
        finishAll();
    }

    /**
     * Controllers go through pause, stop and destroy in the order they started. The serial
     * executor runs the latch task only after every task queued before it, so waiting on the latch
     * (for at most thirty seconds) outlasts their background work. The final idle then runs the
     * main-looper callbacks those tasks posted.
     */
    public static void finishAll() throws InterruptedException {
        for (ActivityController<?> controller : STARTED) controller.pause().stop().destroy();
        STARTED.clear();
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Session.start(), keeping the controller for finishAll(). */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() drives the activity through create, start and resume. Idling the main looper
        // afterwards runs whatever those callbacks posted before the activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        STARTED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens a profile as the lists do (item_id), waiting until its record is shown. */
    public static <T extends Activity> T open(Class<T> activityClass, String id, int nameView) {
        // Builds an explicit intent carrying the record id as "item_id", the extra the profiles
        // read, and hands the started activity to shown().
        return shown(start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass).putExtra("item_id", id)), nameView);
    }

    static <T extends Activity> T shown(T activity, int nameView) {
        // Polls until the name view has any text. It cannot tell the synced record from a
        // refreshed one, so tests that need refreshed fields wait again on a specific section.
        Session.waitUntil(() -> ((TextView) activity.findViewById(nameView)).length() > 0);
        return activity;
    }

    /** The text of the section (or grid row) labelled so, or null. */
    public static String section(View root, String label) {
        // Searches depth-first, returning the value of the first matching label whose parent holds
        // the partner view.
        for (View v : all(root)) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                // The partner view depends on the label's id: a section label pairs with its text,
                // a grid key with its value, and any other label with numCount. numCount is how
                // count rows such as Projects are read. When the parent lacks that view the search
                // goes on, and null comes back if no match has one.
                int id = v.getId() == R.id.section_entity_label ? R.id.section_entity_text
                        : v.getId() == R.id.grid_entity_key ? R.id.grid_entity_value : R.id.numCount;
                TextView value = ((View) v.getParent()).findViewById(id);
                if (value != null) return value.getText().toString();
            }
        }
        return null;
    }

    static View row(View root, String label) {
        for (View v : all(root)) {
            // Returns the label's parent, the row that takes the click. The cast assumes the
            // relationship-group id is on a TextView.
            if (v.getId() == R.id.lblRelationshipGroup && label.contentEquals(((TextView) v).getText())) return (View) v.getParent();
        }
        return null;
    }

    public static List<View> all(View v) {
        // Pre-order: the view itself, then each child's subtree in child order, so earlier and
        // outer views come first in the list.
        List<View> views = new ArrayList<>();
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return views;
    }

    static MenuItem followItem(Activity activity) {
        // findItem returns null when the menu has no follow item, which the own-profile check
        // allows for.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_follow);
    }

    public static Button dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches the latest dialog's whole decor view, so buttons outside the content layout,
        // cancel among them, are found too. The text must match exactly.
        for (View v : all(dialog.getWindow().getDecorView())) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + text);
    }

    private long requests(String prefix) {
        // Each recorded request is a line of method, space, path and query, and this counts the
        // lines starting with the prefix.
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void companyLinkShowsTheRefreshedRecordWithItsFlagsNotesCountsAndLocations() {
        // The status changes after the sync, so the first bound record shows the old value. The
        // awaited text can therefore come only from the refresh.
        server.store().updateEntity("acme", "Company", "CO4001", "relationshipStatus", "Preferred partner");
        // A deep link carrying the entity type and id in its path, sent explicitly to the company
        // activity, with no item_id extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ka-synthesis://Company/CO4001?name=Northwind"));
        link.setClass(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class);
        CompanyDetailActivity activity = shown(start(CompanyDetailActivity.class, link), R.id.compProf_name);
        View root = activity.findViewById(R.id.compProf_mainLayout);

        // The record from the sync first, then the one refreshed from companies/CO4001?$select=.
        Session.waitUntil(() -> "Preferred partner".equals(section(root, "RELATIONSHIP STATUS")));
        // Exactly one $select refresh reached the server for this company.
        assertEquals(1, requests("GET /tenants/acme/companies/CO4001?$select=companyID,"));
        assertEquals("Northwind Construction", ((TextView) activity.findViewById(R.id.compProf_name)).getText().toString());
        assertEquals("Milwaukee, WI", ((TextView) activity.findViewById(R.id.compProf_cityState)).getText().toString());
        assertEquals("Yes", section(root, "WOMAN-OWNED BUSINESS?"));
        assertEquals("No", section(root, "SMALL BUSINESS?"));
        assertEquals("Long-time partner on bridge work.", section(root, "NOTES").trim());
        assertEquals("$250M", section(root, "BONDING LIMIT"));

        // Who's connected: the one related employee, no More.
        Session.waitUntil(() -> ((ListView) activity.findViewById(R.id.compProf_listWhosConnected)).getCount() == 1);
        // With a single connected employee the More button stays gone.
        assertEquals(View.GONE, activity.findViewById(R.id.prof_btnWhoKnows_More).getVisibility());

        // The counts open the related lists; Locations hands on the addresses.
        assertEquals("1", section(root, "Projects"));
        // A count row opens the related list, filtered by the entity's type and id.
        row(root, "Projects").performClick();
        Intent projects = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), projects.getComponent().getClassName());
        assertEquals("Company", projects.getStringExtra("EXTRA_ENTITY_TYPE"));
        assertEquals("CO4001", projects.getStringExtra("EXTRA_ENTITY_ID"));
        assertEquals("2", section(root, "LOCATIONS"));
        row(root, "LOCATIONS").performClick();
        Intent locations = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationListActivity.class.getName(), locations.getComponent().getClassName());
        // All locations travel in one string extra.
        assertTrue(locations.getStringExtra("EXTRA_LOCATIONS").contains("Equipment Yard"));
    }

    @Test
    public void contactShowsWhoKnowsItsCountsAndOpensItsCompany() {
        ContactDetailActivity activity = open(ContactDetailActivity.class, "C2001", R.id.contProf_name);
        View root = activity.findViewById(R.id.contProf_mainLayout);

        assertEquals("Northwind Construction", ((TextView) activity.findViewById(R.id.contProf_company)).getText().toString());
        assertEquals("VP Operations", ((TextView) activity.findViewById(R.id.contProf_title)).getText().toString());
        Session.waitUntil(() -> "Email".equals(section(root, "PREFERRED CONTACT")));
        assertEquals("1", section(root, "Projects"));
        // No count row is labelled Opportunities, so section() returns null.
        assertNull(section(root, "Opportunities"));
        assertEquals("WHO KNOWS ALICE?", ((TextView) activity.findViewById(R.id.contProf_lblWhoKnows)).getText().toString());
        ListView whoKnows = activity.findViewById(R.id.contProf_listWhoKnows);
        Session.waitUntil(() -> whoKnows.getCount() == 2);
        // Position 1 is the second person in the list; clicking it opens that employee's profile
        // by item_id.
        whoKnows.performItemClick(null, 1, 1);
        Intent employee = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmployeeDetailActivity.class.getName(), employee.getComponent().getClassName());
        assertEquals("E1002", employee.getStringExtra("item_id"));

        activity.findViewById(R.id.contProf_company).performClick();
        Intent company = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("CO4001", company.getStringExtra("item_id"));
    }

    @Test
    public void contactWithoutPhoneOrEmailHasThoseButtonsOffAndAMapFromCityAndState() {
        ContactDetailActivity activity = open(ContactDetailActivity.class, "C2003", R.id.contProf_name);
        // Waiting for the map listener ensures the record is bound before the disabled buttons are
        // checked.
        Session.waitUntil(() -> activity.findViewById(R.id.contProf_map).hasOnClickListeners());
        for (int id : new int[]{R.id.contProf_email, R.id.contProf_phone, R.id.contProf_sms}) {
            // Without a phone or email these buttons are not clickable, performClick returns false
            // and no dialog is ever shown. The map button still acts, using the city and state.
            assertFalse(activity.findViewById(id).isClickable());
            assertFalse(activity.findViewById(id).performClick());
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.contProf_map).performClick());
        Session.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("View map?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void employeeShowsBiosGridsAndCountsThatOpenItsLists() {
        EmployeeDetailActivity activity = open(EmployeeDetailActivity.class, "E1001", R.id.empProf_name);
        View root = activity.findViewById(R.id.empProf_dynContent);
        // The personal bio is polled for first, so the fields checked below are the ones bound
        // with it.
        Session.waitUntil(() -> "Marathon runner and amateur photographer.".equals(section(root, "PERSONAL BIO")));

        assertEquals("Project Manager", ((TextView) activity.findViewById(R.id.empProf_title)).getText().toString());
        // The professional bio has no label, so it is sought by its exact text anywhere under the
        // root.
        assertTrue(all(root).stream().anyMatch(v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Jane leads bridge and transit projects across the Midwest.")));
        assertEquals("Marathon runner and amateur photographer.", section(root, "PERSONAL BIO"));
        assertEquals("12", section(root, "YEARS WITH FIRM"));
        // In grid rows a certification or degree is the key, and its number or school is the
        // value.
        assertEquals("Illinois 062-012345", section(root, "Professional Engineer"));
        assertEquals("Purdue University", section(root, "MS Civil Engineering"));
        assertEquals("English, Spanish", section(root, "LANGUAGES"));
        assertEquals("2", section(root, "Projects"));
        row(root, "Projects").performClick();
        Intent projects = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), projects.getComponent().getClassName());
        assertEquals("Jane's Projects", projects.getStringExtra("EXTRA_TITLE"));
        assertEquals("E1001", projects.getStringExtra("EXTRA_ENTITY_ID"));
    }

    @Test
    public void opportunityShowsItsFiguresAndWhoIsPursuingIt() {
        OpportunityDetailActivity activity = open(OpportunityDetailActivity.class, "O5001", R.id.oppProf_name);
        View root = activity.findViewById(R.id.oppProf_mainLayout);

        assertEquals("Contoso Engineering", ((TextView) activity.findViewById(R.id.oppProf_client)).getText().toString());
        Session.waitUntil(() -> "Aviation".equals(section(root, "OPPORTUNITY TYPE")));
        assertEquals("Prime", section(root, "OPPORTUNITY ROLE"));
        assertEquals("Proposal", section(root, "STAGE"));
        // Weighted revenue is revenue times probability: 2,500,000.00 × 60% = 1,500,000.00.
        assertEquals("$2,500,000.00", section(root, "REVENUE"));
        assertEquals("60%", section(root, "PROBABILITY"));
        assertEquals("$1,500,000.00", section(root, "WEIGHTED REVENUE"));
        assertEquals("Design-build of a twelve-gate terminal wing.", section(root, "DESCRIPTION"));
        Session.waitUntil(() -> ((ListView) activity.findViewById(R.id.oppProf_listWhosConnected)).getCount() == 1);
        row(root, "Companies").performClick();
        Intent companies = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyListActivity.class.getName(), companies.getComponent().getClassName());
        assertEquals("Opportunity", companies.getStringExtra("EXTRA_ENTITY_TYPE"));
    }

    @Test
    public void projectShowsDescriptionsAwardsCostsImagesAndThreeOfItsFourPeople() {
        ProjectDetailActivity activity = open(ProjectDetailActivity.class, "P3001", R.id.projProf_name);
        View root = activity.findViewById(R.id.projProf_mainLayout);

        assertEquals("Northwind Construction", ((TextView) activity.findViewById(R.id.projProf_client)).getText().toString());
        // The overview is polled for first, so the award, cost and funding checks below read the
        // record bound with it.
        Session.waitUntil(() -> "A four-lane cable-stayed bridge replacing the 1931 crossing.".equals(section(root, "OVERVIEW")));
        assertEquals("2025", section(root, "Engineering Excellence Award"));
        assertEquals("$48,000,000.00", section(root, "CONSTRUCTION COST"));
        assertEquals("State and federal", section(root, "FUNDING"));

        // The refresh stored the project's three images, which the image opens.
        Session.waitUntil(() -> {
            // Polls the content provider's media rows for the project until three exist, closing
            // the cursor on each poll.
            Cursor c = activity.getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "media/projects/P3001"), null, null, null, null);
            int n = c.getCount();
            c.close();
            return n == 3;
        });
        activity.findViewById(R.id.projProf_image).performClick();
        Intent images = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), images.getComponent().getClassName());
        assertEquals("P3001", images.getStringExtra("entityID"));

        ListView connected = activity.findViewById(R.id.projProf_listWhosConnected);
        // The list shows three of the four related people. More passes all four as a serializable
        // list extra.
        Session.waitUntil(() -> connected.getCount() == 3);
        activity.findViewById(R.id.prof_btnWhoKnows_More).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmployeeListActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(4, ((ArrayList<?>) more.getSerializableExtra("EXTRA_RELATIONSHIPS")).size());
    }

    @Test
    public void streamPreviewShowsThreeItemsOpensTheStreamAndRefreshesAfterAPost() {
        EmployeeDetailActivity activity = open(EmployeeDetailActivity.class, "E1003", R.id.empProf_name);
        ViewGroup items = activity.findViewById(R.id.stream_container);
        // The preview holds three stream rows, newest first.
        Session.waitUntil(() -> items.getChildCount() == 3);
        assertEquals("Crane lift rehearsal", ((TextView) items.getChildAt(0).findViewById(R.id.row_stream_title)).getText().toString());
        activity.findViewById(R.id.stream_more).performClick();
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("Employee", stream.getStringExtra("contextType"));
        assertEquals("E1003", stream.getStringExtra("contextID"));

        // Compose to the entity; its OK refreshes the profile's stream from the API.
        shadowOf(activity).clickMenuItem(R.id.action_streamCompose);
        ShadowActivity.IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ComposeActivity.class.getName(), compose.intent.getComponent().getClassName());
        assertEquals("Employee", compose.intent.getStringExtra("contextType"));
        assertEquals("E1003", compose.intent.getStringExtra("contextID"));
        // The request for the entity's first fifteen stream rows, counted before and after the
        // compose result.
        String streamCall = "GET /tenants/acme/stream?rowStart=1&rowEnd=15&enablePromotion=1&entityType=Employee&entityID=E1003";
        long before = requests(streamCall);
        // Delivering RESULT_OK for the compose request causes exactly one more stream request.
        shadowOf(activity).receiveResult(compose.intent, Activity.RESULT_OK, null);
        Session.waitUntil(() -> requests(streamCall) > before);
        assertEquals(before + 1, requests(streamCall));
    }

    @Test
    public void emptyStreamIsRefreshedOnceThenHidden() {
        ProjectDetailActivity activity = open(ProjectDetailActivity.class, "P3003", R.id.projProf_name);
        // An empty stream is requested once, then its section is hidden and not requested again.
        Session.waitUntil(() -> activity.findViewById(R.id.prof_stream).getVisibility() == View.GONE);
        assertEquals(1, requests("GET /tenants/acme/stream?rowStart=1&rowEnd=15&enablePromotion=1&entityType=Project&entityID=P3003"));
    }

    @Test
    public void followHappensAtOnceUnfollowAsksAndTheOwnProfileHasNone() {
        ContactDetailActivity activity = open(ContactDetailActivity.class, "C2001", R.id.contProf_name);
        assertEquals("Follow", followItem(activity).getTitle().toString());

        // Following takes effect at once, with no dialog: the title flips and a toast shows. The
        // sync then carries the follow to the server.
        shadowOf(activity).clickMenuItem(R.id.action_follow);
        assertEquals("Unfollow", followItem(activity).getTitle().toString());
        assertEquals("Followed", ShadowToast.getTextOfLatestToast());
        Session.sync();
        assertTrue(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Contact", "C2001"));

        // Unfollowing asks first, and the title stays Unfollow until the dialog's Unfollow is
        // pressed.
        shadowOf(activity).clickMenuItem(R.id.action_follow);
        Session.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unfollow Alice?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Unfollow", followItem(activity).getTitle().toString());
        dialogButton("Unfollow").performClick();
        Session.waitUntil(() -> "Follow".contentEquals(followItem(activity).getTitle()));
        assertEquals("Unfollowed", ShadowToast.getTextOfLatestToast());
        Session.sync();
        assertFalse(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Contact", "C2001"));

        // A followed employee shows Unfollow; the user's own profile has no follow at all.
        assertEquals("Unfollow", followItem(open(EmployeeDetailActivity.class, "E1002", R.id.empProf_name)).getTitle().toString());
        MenuItem own = followItem(open(EmployeeDetailActivity.class, Session.EMPLOYEE_ID, R.id.empProf_name));
        // On the user's own profile the item is either absent or hidden.
        assertTrue(own == null || !own.isVisible());
    }

    @Test
    public void failedRefreshKeepsTheSyncedRecordAndSaysSo() {
        // With the server unavailable the refresh fails. The profile keeps the synced name, shows
        // the toast and stays open.
        server.setUnavailable(true);
        EmployeeDetailActivity activity = open(EmployeeDetailActivity.class, "E1002", R.id.empProf_name);
        Session.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Problem getting updated details for this employee", ShadowToast.getTextOfLatestToast());
        assertEquals("John Smith", ((TextView) activity.findViewById(R.id.empProf_name)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshRefusedWith401SignsOutToLogin() {
        // The password changes on the server, so the stored credentials are refused. The refresh's
        // 401 finishes the activity, starts login and clears the account.
        server.store().changePassword("acme", Session.EMAIL, "Changed#9");
        ContactDetailActivity activity = open(ContactDetailActivity.class, "C2002", R.id.contProf_name);
        Session.waitUntil(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(Session.account());
    }
}
