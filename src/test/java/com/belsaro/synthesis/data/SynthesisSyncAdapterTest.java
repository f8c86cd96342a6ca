/*
 * Tests the sync adapter and the content provider it fills, against the stub server after sign-in.
 * Tests run Session.sync() and read tables back through NexusDBProvider URIs made of contentUri
 * plus a path. column() collects one column from every row, and syncRow() reads the first row of
 * the sync log. Cases cover a first full load and a later sync that pulls server edits and pushes
 * local follows and likes. They also cover search and stream-context URIs, a database reopened at
 * another version while background work is busy, and failed syncs.
 */
package com.belsaro.synthesis.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SynthesisSyncAdapterTest {
    private StubServer server;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Session.signedIn();
        server = Device.server();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private List<String> column(String path, String column) {
        List<String> values = new ArrayList<>();
        // Closed by try-with-resources; a null cursor would throw at moveToNext, and a missing
        // column throws from getColumnIndexOrThrow.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(NexusDBProvider.contentUri, path), null, null, null, null)) {
            while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    private String syncRow(String column) {
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(NexusDBProvider.contentUri, "sync"), null, null, null, null)) {
            // An empty sync log reads as null instead of throwing.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    @Test
    public void firstSyncLoadsEveryDirectoryAndLogsTheSync() {
        Session.sync();

        List<String> employees = column("employees", "employeeID");
        assertTrue(employees.containsAll(List.of("E1001", "E1002", "E1003")));
        assertFalse(employees.contains("E1004"));
        assertFalse(employees.contains("E1005"));
        assertEquals(3, column("companies", "companyID").size());
        assertTrue(column("contacts", "contactID").contains("C2001"));
        assertTrue(column("projects", "projectID").contains("P3001"));
        assertTrue(column("opportunities", "opportunityID").contains("O5001"));
        assertTrue(column("topics", "hashtagID").contains("#safety"));
        // success reads "1" after a good sync but "false" after an outage, so both checks compare
        // the exact string.
        assertEquals("1", syncRow("success"));
        assertNotNull(Util.getLastSyncDate());
    }

    @Test
    public void laterSyncAppliesChangesAndPushesFollowsAndLikes() {
        Session.sync();
        // Server edits and local changes are made together between two syncs, so the second sync
        // must both pull and push.
        server.store().updateEntity("acme", "Employee", "E1002", "title", "Chief Architect");
        server.store().deleteEntity("acme", "Employee", "E1003");
        Util.updateFollowing(RuntimeEnvironment.getApplication(), Types.SubscriptionTypes.Company, "CO4001", false);
        // The URI alone, with no values, queues a like for item 102.
        resolver.insert(Uri.withAppendedPath(NexusDBProvider.contentUri, "streamLikes/item/102/1"), null);

        Session.sync();

        try (Cursor cursor = resolver.query(Uri.withAppendedPath(NexusDBProvider.contentUri, "employees/E1002"), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Chief Architect", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        assertFalse(column("employees", "employeeID").contains("E1003"));
        assertTrue(server.store().isFollowing("acme", Session.EMPLOYEE_ID, "Company", "CO4001"));
        assertTrue(server.store().streamItem("acme", 102).getAsJsonArray("likes").toString().contains(Session.EMPLOYEE_ID));
        // Once the sync has sent it, the queued like is gone from streamLikes.
        assertTrue(column("streamLikes", "likedID").isEmpty());
        // The second sync's employees request must carry a minModDate parameter.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /tenants/acme/employees") && r.contains("minModDate=")));
    }

    @Test
    public void providerAnswersSearchAndStreamContextUris() {
        Session.sync();

        assertEquals(List.of("John Smith"), column("search/employees/Archit", "fullName"));
        // Lowercase north finds Northwind Construction, so the match ignores case.
        assertEquals(List.of("Northwind Construction"), column("search/companies/north", "companyName"));
        assertTrue(column("mentionSearch/Jo", "name").contains("John Smith"));
        List<String> home = column("streamContexts/Home/Home/All/items", "itemID");
        assertTrue(home.contains("109"));
        assertTrue(home.size() >= 15);
        // Without /items the same context path lists the context row itself, one row here.
        assertEquals(1, column("streamContexts/Home/Home/All", "contextType").size());
    }

    @Test
    public void deletedStreamContextTakesItsItemsAlongWhileTheStreamIsStoredWithAnotherFilter() {
        Session.sync();
        assertFalse(column("streamContexts/Home/Home/All/items", "itemID").isEmpty());
        ContentValues item = new ContentValues();
        item.put("itemID", "101");
        item.put("modDate", "2025-04-01T09:00:00");
        // Item 101 is stored under the Following filter of the same Home context before the All
        // context is deleted.
        resolver.bulkInsert(Uri.withAppendedPath(NexusDBProvider.contentUri, "streamContexts/Home/Home/Following/items"), new ContentValues[]{item});

        // Deleting the All context must drop its items while the Following items stay.
        resolver.delete(Uri.withAppendedPath(NexusDBProvider.contentUri, "streamContexts/Home/Home/All"), null, null);

        assertTrue(column("streamContexts/Home/Home/All/items", "itemID").isEmpty());
        assertEquals(List.of("101"), column("streamContexts/Home/Home/Following/items", "itemID"));
    }

    @Test
    public void upgradedDatabaseKeepsRowsWrittenRightAfterItOpens() throws Exception {
        NexusDatabaseHelper helper = new NexusDatabaseHelper(RuntimeEnvironment.getApplication());
        // The stored version is set to 3016 and the helper closed, so the next open finds a
        // version to upgrade from.
        helper.getWritableDatabase().setVersion(3016);
        helper.close();
        // The app's other background work is still running while the upgraded database opens.
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the serial executor until busy is released, so any task the upgrade queues there
        // waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        SQLiteDatabase db = helper.getWritableDatabase();
        // The row is written right after opening, while queued work is still held back.
        db.execSQL("INSERT INTO Project(projectID, projectName) VALUES ('P3009', 'Harbor Pier')");
        busy.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        // A task queued after the blocker runs only when all earlier tasks on the serial executor
        // are done, so the count is checked after the upgrade's queued work.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(30, TimeUnit.SECONDS));

        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Project", "projectID=?", new String[]{"P3009"}));
        helper.close();
    }

    @Test
    public void refusedSessionRemovesTheAccountAndAnOutageLogsAFailedSync() {
        // With the server unavailable the sync fails and logs "false" with 503 in its details, yet
        // the account stays.
        server.setUnavailable(true);
        Session.sync();
        assertEquals("false", syncRow("success"));
        assertTrue(syncRow("details").contains("503"));
        assertNotNull(Session.account());

        server.setUnavailable(false);
        RuntimeEnvironment.getApplication().getSharedPreferences("SynthesisPreferencesSyncs", 0).edit().clear().commit();
        // Changing the password on the server makes the stored session refused, and that sync must
        // remove the account.
        server.store().changePassword("acme", Session.EMAIL, "changed elsewhere");
        Session.sync();
        assertNull(Session.account());
    }
}
