package com.belsaro.synthesis.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.entities.Company;
import com.belsaro.synthesis.entities.Contact;
import com.belsaro.synthesis.entities.Employee;
import com.belsaro.synthesis.entities.NexusEntity;
import com.belsaro.synthesis.entities.Opportunity;
import com.belsaro.synthesis.entities.Project;
import com.belsaro.synthesis.objects.StreamContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynthesisSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Set at the start of every onPerformSync and used by the instance helpers during that sync.
     */
    public ContentProviderClient providerClient;
    private APIClient apiClient = new APIClient();

    public SynthesisSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

    }

    /**
     * Removes stream contexts other than the home stream that have not been modified in the last 30 minutes.
     */
    private static void clearStaleContexts(ContentProviderClient providerClient){
        try {
            Uri deleteContextsUri = Util.withQueryParam(Uri.withAppendedPath( NexusDBProvider.contentUri, "streamContexts" ), "preventSync", true);
            // notify=false removes the contexts without notifying observers.
            deleteContextsUri = Util.withQueryParam(deleteContextsUri, "notify", false);
            // Home contexts are never removed. SQLite's datetime('now') is UTC, so modDate has to
            // be stored as a UTC time SQLite can parse. Any other format would make the comparison
            // fail and leave the row in place.
            providerClient.delete(deleteContextsUri, "contextType <> 'Home' AND datetime(modDate) < datetime('now','-30 Minute')", null);

        } catch (RemoteException e) {
            FirebaseCrashlytics.getInstance().log("Problem cleaning stream contexts");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //region Sync Helpers

    /**
     * Downloads the mini logo at a size picked by screen density and stores it in the files directory.
     */
    private boolean downloadMiniLogo(String logoID) {
        String miniLogoPath = "media/" + logoID + "/data/";
        // One of five fixed sizes is chosen by screen density. The file is always saved as
        // mobileMiniLogo.jpg, replacing any earlier logo.
        String miniLogoSize = Util.pickByDensity(getContext(), "32w32h_fxd", "48w48h_fxd", "64w64h_fxd", "96w96h_fxd", "128w128h_fxd" );
        APIClient logoClient = new APIClient();
        return logoClient.downloadFile(( miniLogoPath + miniLogoSize ), getContext().getFilesDir(), "mobileMiniLogo.jpg");
    }

    //endregion

    //region *********************** Stream Sync ********************************

    /**
     * Updates the latest stream model for the given StreamContext from the API
     * @return The number of records updated or added
     * @throws RemoteException
     * @throws APIClient.NexusAPIException
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    public static int refreshStream(StreamContext.ContextTypes contextType, StreamContext.ContextModifier contextModifier,
                                     String contextID, boolean isDeltaRefresh, int rowStart) throws RemoteException,
            APIClient.NexusAPIException, UnsupportedEncodingException, JSONException {

        // Each call acquires its own provider client and releases it in the finally block.
        ContentProviderClient streamClient = SynthesisApplication.getAppContext().getContentResolver()
                .acquireContentProviderClient(NexusDBProvider.contentUri);

        try {
            return refreshStreamContext(contextType, contextModifier, contextID, isDeltaRefresh, rowStart, new APIClient(), streamClient);
        }
        finally {
            if (streamClient != null) {
                streamClient.release();
            }
        }
    }

    private static int refreshStreamContext(StreamContext.ContextTypes contextType, StreamContext.ContextModifier contextModifier,
                                            String contextID, boolean isDeltaRefresh, int rowStart, APIClient client,
                                            ContentProviderClient streamClient) throws RemoteException,
            APIClient.NexusAPIException, UnsupportedEncodingException, JSONException {

        // Assemble the StreamContext
        StreamContext sc = StreamContext.GetContext(streamClient, contextType, contextID, contextModifier);
        // A context not yet stored locally is built fresh for this request.
        if (sc == null) {
            sc = StreamContext.BrandNew(contextType, contextModifier, contextID);
        }

        // Sync Stream Items
        return syncStreamItems(sc, isDeltaRefresh, rowStart, client, streamClient);
    }

    public static int syncStreamItems(StreamContext sc, boolean isDeltaRefresh, int rowStart, APIClient client,
                                      ContentProviderClient streamClient) throws RemoteException, APIClient.NexusAPIException,
            UnsupportedEncodingException, JSONException {

        // 25 is the insert chunk size. It is unrelated to the 15-item page size used for API
        // requests.
        final int STREAM_ITEM_BULK_CHUNK_SIZE = 25;
        ArrayList<ContentValues> cvs = new ArrayList<>();
        JSONArray streamItems = fetchStreamPage(sc, isDeltaRefresh, rowStart, client);

        // If it's a deltaRefresh then keep pulling until we've gotten all items modified since the context was created.
        // The result is that only extremely old records can still stick around.
        if (isDeltaRefresh) {
            // latestPage is seeded from the first page, so a first page shorter than 15 items ends
            // the delta loop before any further request.
            JSONArray latestPage = Util.concatJsonArrays(streamItems);

            // A full page (15 items) may be followed by more results, so keep requesting them
            // until we get an incomplete page.
            while (latestPage.length() == 15) {
                // The next page starts right after everything collected so far. After two full
                // pages (30 items) the next request starts at row 31.
                latestPage = fetchStreamPage(sc, isDeltaRefresh, streamItems.length() + 1, client);
                streamItems = Util.concatJsonArrays(streamItems, latestPage);
            }
        }




        // Collect the items to insert, deleting the ones the API reports as deleted
        int itemsReturned = 0;
        if (streamItems != null) {
            for (int i=0; i<streamItems.length(); i++) {
                JSONObject jo = streamItems.getJSONObject(i);

                // deal with deleted items
                if ( jo.optInt("deleted", 0) == 1 ){
                    Uri deletedItemUri = Util.withQueryParam(Uri.withAppendedPath(NexusDBProvider.contentUri, "streamItems/" + jo.getInt("itemID")), "preventSync", true);
                    streamClient.delete(deletedItemUri, null, null);
                }

                // insert or update
                else if (!isDeltaRefresh || jo.getInt("itemID") >= sc.earliestItemID ) { // in delta mode only items at or after the context's earliest item

                    ContentValues cv = new ContentValues();
                    for(String key: NexusDatabaseHelper.STREAM_ITEMS_FLAG_COLUMNS) {
                        cv.put(key, jo.optInt(key));
                    }
                    for (String key : NexusDatabaseHelper.STREAM_ITEMS_COLUMNS) {
                    cv.put(key, jo.optString(key));
                    }
                    cvs.add(cv);
                }
            }
        }
        if (cvs.size() > 0) {

            // Insert into database
            Uri bulkInsertUri = Uri.withAppendedPath(NexusDBProvider.contentUri,
                    NexusDBProvider.makeStreamContextPath(sc.contextType, sc.contextID, sc.contextModifier) + "/items");
            bulkInsertUri = Util.withQueryParam(bulkInsertUri, "preventSync", true);
            if (isDeltaRefresh) {
                bulkInsertUri = Util.withQueryParam(bulkInsertUri, "refresh", true);
            }
            try {
            itemsReturned = streamClient.bulkInsert(bulkInsertUri, cvs.toArray(new ContentValues[cvs.size()]));
            } catch (TransactionTooLargeException e) {

                // fall back to chunk inserts this transaction was too large for binder buffer.
                FirebaseCrashlytics.getInstance().log("Bulk insert too large during stream refresh. Trying in smaller batches. Exception was... ");
                FirebaseCrashlytics.getInstance().recordException(e);

                // Rows are inserted in slices of 25. For 60 rows the slices are [0,25), [25,50)
                // and [50,60).
                int i = 0;
                int toRow = cvs.size();
                while ( i < toRow ) {
                    int maxInsertOffset = i + STREAM_ITEM_BULK_CHUNK_SIZE;
                    streamClient.bulkInsert(bulkInsertUri, cvs.subList(i, maxInsertOffset < toRow ? maxInsertOffset : toRow).toArray(new ContentValues[0]));
                    i = i + STREAM_ITEM_BULK_CHUNK_SIZE;
                }

                // The count here is the number of rows sent, not the sum of bulkInsert return
                // values.
                itemsReturned = cvs.size();
            }
        } else {

            // Update last refresh time
            ContentValues cv = new ContentValues(1);
            cv.put("lastRefresh", Util.getIsoDateFormat().format(new Date()));

                Uri updateUri = Uri.withAppendedPath(NexusDBProvider.contentUri,
                        NexusDBProvider.makeStreamContextPath(sc.contextType, sc.contextID, sc.contextModifier));
                updateUri = Util.withQueryParam(updateUri, "preventSync", true);
                streamClient.update(updateUri, cv, null, null);

        }

        return itemsReturned;
    }

    //endregion

    //region *********************** Query Directory ********************************

    private Callable<Void> createEntitySyncTask(final boolean isDeltaRefresh, final Types.EntityTypes entityType) {
        return new Callable<Void>() {
            @Override
            public Void call() throws OperationApplicationException, RemoteException, APIClient.NexusAPIException, JSONException {
                // Only delta refreshes pass a minModDate. With null, no minModDate parameter is
                // sent and every record is requested.
                Date minModDate = isDeltaRefresh ? Util.getMinModDate(entityType) : null;
                syncEntities(entityType, minModDate, isDeltaRefresh, apiClient, providerClient);
                return null;
            }
        };
    }

    /**
     * Gets the comma delimited list of fields to be returned for a particular entity type.
     * Delta refreshes also request the deleted and directory visibility fields.
     */
    private static String getSelectFields(Types.EntityTypes entityType, boolean isDeltaRefresh) {
        // Delta refreshes add deleted and the type's directory visibility field. A type with no
        // case here gets an empty select list.
        String selectFields = "";
        switch (entityType) {
            case Company:
                selectFields = "companyID,companyName,email,modDate,addresses,following";
                if (isDeltaRefresh) {
                    selectFields += ",deleted,showInDirectory";
                }
                break;
            case Employee:
                selectFields = "employeeID,fullName,email,firstName,lastName,mobilePhone,workPhone,workPhoneExtension,preferredName,title,primaryImageID,office,modDate,following";
                if (isDeltaRefresh) {
                    selectFields += ",deleted,showInCompanyDirectory";
                }
                break;
            case Project:
                selectFields = "projectID,marketingName,projectNumberDisplay,primaryImageID,clientName,clientID,modDate,following";
                if (isDeltaRefresh) {
                    selectFields += ",deleted,showInProjectDirectory";
                }
                break;
            case Contact:
                selectFields = "contactID,contactName,contactFirstName,contactLastName,contactPreferredName,mobilePhone,workPhone,email,companyName,companyID,title,modDate,following";
                if (isDeltaRefresh) {
                    selectFields += ",deleted,showInContactDirectory";
                }
                break;
            case Opportunity:
                selectFields = "opportunityID,opportunityName,clientName,clientID,modDate,following";
                if (isDeltaRefresh) {
                    selectFields += ",deleted,showInOpportunityDirectory";
                }
                break;
        }
        return selectFields;
    }

    /**
     * Merges the entities with existing records or inserts them if they are not in the database
     */
    private static void applyEntities(ArrayList<NexusEntity> entities, boolean isDeltaRefresh, Types.EntityTypes entityType,
                                           ContentProviderClient streamClient) throws OperationApplicationException, RemoteException {

        // Constants for dynamic logic
        final int bulkChunkSize = 25; // bulk insert this many records at a time
        final int batchChunkSize = 100;  //apply batch operations this many at a time

        ArrayList<ContentValues> cvs = new ArrayList<>();
        ArrayList<ContentProviderOperation> deleteOps = new ArrayList<>();

        // Split new entity records into things to delete and things to add/update
        for (NexusEntity je: entities) {

            // If the returned record is deleted or hidden from the directory then remove it
                // Only delta refreshes honour deleted and hidden flags. Full refreshes do not
                // request those fields (see getSelectFields) and insert every record.
                if (isDeltaRefresh && ((!TextUtils.isEmpty(je.deleted()) && je.deleted().equals("1")) || "N".equals(je.showInDirectory()))) {

                    deleteOps.add(ContentProviderOperation.newDelete(Util.withQueryParam( Uri.withAppendedPath( NexusDBProvider.contentUri,
                            NexusDBProvider.UriPaths.getEntityPath(entityType) + "/" + je.entityID() ), "preventSync", true)).build());

                } else
                cvs.add(je.GetContentValues(NexusDatabaseHelper.getColumns(entityType)));

            // Bulk insert thus far in this batch and clean out the records in memory
            if (cvs.size() > bulkChunkSize) {
                try {
                bulkInsertEntities(entityType, streamClient, cvs);
                } catch (TransactionTooLargeException e) {

                    // Resort to individual transactions if that's what it takes
                    for (ContentValues cv: cvs){
                        FirebaseCrashlytics.getInstance().log("Single entity insert because of TransactionTooLargeException. EntityType:" + entityType + ", " +
                                "EntityID:" + cv.getAsString(NexusDBProvider.getEntityIdColumn(entityType)));
                        Uri singleInsertUri = Uri.withAppendedPath(NexusDBProvider.contentUri, NexusDBProvider.UriPaths.getEntityPath(entityType));
                        singleInsertUri = Util.withQueryParam(singleInsertUri, "preventSync", true);
                        streamClient.insert(singleInsertUri, cv);
                    }
                }
                cvs.clear();
            }

            // Batch up the delete operations too
            if (deleteOps.size() > batchChunkSize) {
                streamClient.applyBatch(deleteOps);
                deleteOps.clear();
            }
        }

        // Apply the delete operations
        if (!deleteOps.isEmpty()) {
            streamClient.applyBatch(deleteOps);
        }

        // Finalize with bulk insert of any additional entity records that haven't yet been added to the database
        if (!cvs.isEmpty()) {
            bulkInsertEntities(entityType, streamClient, cvs);
        }
    }


    private void logFailedSync(Date syncDate, Exception e) {

        ContentValues cv = new ContentValues();
        cv.put("syncDate", Util.getIsoDateFormat().format(syncDate));
        cv.put("success", "false");

        if (e != null) {
            cv.put("details", e.toString());
        }

        Uri syncLogUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "sync/" + Util.getIsoDateFormat().format(syncDate));
        syncLogUri = Util.withQueryParam(syncLogUri, "preventSync", true);
        try {
            providerClient.insert(syncLogUri, cv);
        } catch (RemoteException | SQLiteException ex) {
            Log.e("SyncAdapter", "Error logging failed sync.", ex);
        }
    }

    //endregion

    //region *********************** Stream Interactions ********************************

    /**
     * Syncs any likes that are present in the NexusDB but not yet present in the Api
     */
    public static void syncStreamLikes(ContentProviderClient client, APIClient apic) throws RemoteException, IOException {

        // Get pending like operations
        final Cursor c = client.query(Uri.withAppendedPath(NexusDBProvider.contentUri, "streamLikes"), null, null, null, null);

        try {
            // Walk through pending operations
            while (c.moveToNext()) {


                String likedType = c.getString(c.getColumnIndex("likedType"));
                int targetId = c.getInt(c.getColumnIndex("likedID"));
                int likeStatus = c.getInt(c.getColumnIndex("likeStatus"));
                boolean success = syncLike(targetId, likeStatus, apic);

                if (success) {
                    // Delete the pending operation
                    Uri likeUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "streamLikes/" + likedType + "/" + targetId + "/" + likeStatus);
                    likeUri = Util.withQueryParam(likeUri, "preventSync", true);
                    likeUri = Util.withQueryParam(likeUri, "notify", false);
                    client.delete(likeUri, null, null);
                }
            }
        } finally {
            c.close();
        }

    }

    //endregion

    //region *********************** Follow Interactions ********************************

    private void syncSubscriptions(Types.SubscriptionTypes subscriptionType) throws RemoteException, IOException, JSONException {
        syncFollows(subscriptionType, this.apiClient, this.providerClient);
    }

    public static void syncFollows(Types.SubscriptionTypes subscriptionType, APIClient apic, ContentProviderClient client)
            throws RemoteException, IOException, JSONException {
        String subscriptionPath = NexusDBProvider.UriPaths.getSubscriptionPath(subscriptionType);
        String idColumn = NexusDBProvider.getSubscriptionIdColumn(subscriptionType);
        // Only rows with a followChanged value that is not null, not empty and not '0' are
        // pending.
        final Cursor cur = client.query(Uri.withAppendedPath(NexusDBProvider.contentUri, subscriptionPath), new String[]{idColumn, "following"}, "followChanged IS NOT NULL AND followChanged <> '' AND followChanged <> '0'", null, null);

        try {
            if (null != cur && cur.getCount() > 0) {

                // Walk through pending operations
                int idColumnId = cur.getColumnIndex(idColumn);
                int followColumnId = cur.getColumnIndex("following");
                while (cur.moveToNext()) {

                    // Pull the next pending follow
                    String targetId = cur.getString(idColumnId);

                    // Push it to the API
                    JSONObject json = new JSONObject();
                    // Topic follows are sent as "Hashtag". Every other type is sent using the enum
                    // value itself.
                    Object entityType = (subscriptionType == Types.SubscriptionTypes.Topic) ?
                            "Hashtag" : subscriptionType;
                    json.put("EntityType", entityType);
                    json.put("EntityID", targetId);
                    json.put("Type", "Follow");
                    json.put("Enabled", cur.getInt(followColumnId));

                    // Clear the pending flag once the API accepts it
                    boolean success = apic.postJSON("Subscriptions", json);
                    if (success) {
                        Uri followUri = Util.withQueryParam(
                                Util.withQueryParam(Uri.withAppendedPath(NexusDBProvider.contentUri, subscriptionPath + "/" +
                                        Uri.encode(targetId)), "preventSync", true),
                                "notify", false);
                        ContentValues cv = new ContentValues(1);
                        // Clearing followChanged removes the row from the pending query. This happens
                        // only when postJSON succeeds.
                        cv.putNull("followChanged");
                        client.update(followUri, cv, null, null);
                    }
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

    }

    //endregion

    //region *********************** Communities and Topics ********************************

    /**
     * Records the sync time of the given type so it can be consulted later.
     */
    private static void recordSyncTime(String keyName) {
        SharedPreferences sync = SynthesisApplication.getAppContext().getSharedPreferences("SynthesisPreferencesSyncs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sync.edit();
        Date syncTimeDate = new Date();
        editor.putLong(keyName, syncTimeDate.getTime());
        editor.commit();
    }

    /**
     * Updates the list of communities available to the current user from the API
     */
    public static void syncCommunities(ContentProviderClient streamClient) {

            try {

            APIClient apiClient = new APIClient();
            // One page of at most 100 communities is requested. That page alone replaces the
            // table.
            JSONObject json = apiClient.getJSON("communities?perPage=100");
                if (json != null) {

            JSONArray items;
            items = json.getJSONArray("results");
            ArrayList<ContentValues> cvs = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                ContentValues cv = new ContentValues();
                JSONObject currentJo = items.getJSONObject(i);
                for (String key : NexusDatabaseHelper.COMMUNITIES_ALL_COLUMNS) {
                    cv.put(key, currentJo.optString(key));
                }
                cvs.add(cv);
            }

            // Replace the entire list in the database
            Uri deleteUri = Util.withQueryParam( Uri.withAppendedPath(NexusDBProvider.contentUri, "communities"),
                    "preventSync", true);
            // The table is emptied before the insert. A failure between the two leaves it empty
            // until the next community sync.
            streamClient.delete(deleteUri, null, null);
            Uri insertUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "communities");
            insertUri = Util.withQueryParam(insertUri, "preventSync", true);
            streamClient.bulkInsert(insertUri, cvs.toArray(new ContentValues[cvs.size()]));

            // Audit the event
            recordSyncTime("SyncCommunities");
                } else {
                    FirebaseCrashlytics.getInstance().log("Null response while getting available communities possibly caused by an acceptable API communication failure.");
                }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Error getting available communities.");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Variant of syncCommunities that acquires and releases its own provider client.
     */
    public static void syncCommunitiesFromResolver(ContentResolver resolver) {
        // The client is released after syncCommunities returns. syncCommunities catches all of its
        // exceptions.
        ContentProviderClient streamClient = resolver.acquireContentProviderClient(NexusDBProvider.contentUri);
        SynthesisSyncAdapter.syncCommunities(streamClient);

        if (streamClient != null) {
            streamClient.release();
        }
    }

    /**
     * Pulls entities of the given type from the API page by page and merges them into the local database.
     */
    public static void syncEntities( Types.EntityTypes entityType, Date minModDate, boolean isDeltaRefresh,
                                     APIClient client, ContentProviderClient streamClient)
            throws OperationApplicationException, RemoteException, APIClient.NexusAPIException, JSONException {

            final int pageSize = 1000;
            int currentPage = 1;
            int firstTotal = pageSize;
            String optionalParams = "";

            // Deal with the bulky delta refresh params
            if (isDeltaRefresh) {
                optionalParams += "&perPage=" + pageSize + "&directoryOnly=0&includeDeleted=1";
            } else {
                optionalParams += "&perPage=" + pageSize;
            }

            // Add a list of fields to be returned
            optionalParams += "&$select=" + getSelectFields(entityType, isDeltaRefresh);

        // Pages are requested while the row offset of the next page is within totalResults.
        // firstTotal starts at pageSize, so page 1 is always fetched (0 <= 1000). With
        // totalResults 2500, pages 2 and 3 follow (offsets 1000 and 2000), and page 4 is skipped
        // (3000 > 2500). With totalResults exactly 2000, page 3 is still requested (2000 <= 2000).
        while ((currentPage - 1) * pageSize <= firstTotal) {

            ArrayList<NexusEntity> currentResults = new ArrayList<>();
            String url = NexusDBProvider.UriPaths.getEntityPath(entityType) + "?pageNum=" + currentPage + optionalParams;
            if (minModDate != null) {
                try {
                    // The ISO date is URL-encoded because it goes into the query string.
                    url += "&minModDate=" + URLEncoder.encode(Util.getIsoDateFormat().format(minModDate), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                }
            }
            JSONObject json;
            JSONArray items;
            try {
                json = client.getJSON(url);

                // Returning here leaves earlier pages applied and skips all later pages. The sync
                // as a whole still continues.
                if (json == null) { //null means API communication failed but we should not throw an exception
                    return;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Failed sync during entity sync with API");

                // Transient network failures end the sync quietly; all other errors are rethrown
                if (!Util.transientNetworkErrors.contains(e.getClass())) {
                    throw e;
                }
                return;
            }
            items = json.getJSONArray("results");
            for (int i = 0; i < items.length(); i++) {
                JSONObject currentJo = items.getJSONObject(i);
                switch (entityType) {
                    case Employee:
                        currentResults.add(new Employee(currentJo));
                        break;
                    case Company:
                        currentResults.add(new Company(currentJo));
                        break;
                    case Project:
                        currentResults.add(new Project(currentJo));
                        break;
                    case Contact:
                        currentResults.add(new Contact(currentJo));
                        break;
                    case Opportunity:
                        currentResults.add(new Opportunity(currentJo));
                        break;
                    default:
                        Log.e("SyncAdapter", "Employee type not configured in SyncAdapter.SyncEntities");
                }
            }
            // The next page number comes from the server's resultsPage, not from a local counter.
            // A response without resultsPage makes the next request page 2.
            currentPage = json.optInt("resultsPage", 1) + 1;
            firstTotal = json.getInt("totalResults");

            // Update the database with all of the results we got this time around.
            applyEntities(currentResults, isDeltaRefresh, entityType, streamClient);
        }
    }

    /**
     * Updates the list of Topics from the API
     */
    public static void syncTopics(ContentProviderClient streamClient) {

        final int pageSize = 1000;
            int currentPage = 1;
            int firstTotal = pageSize;
            boolean errorOccurred = false;

        try {

        // Call the API repeatedly and collect the topics from every page
        ArrayList<ContentValues> allItems = new ArrayList<>();
        // All pages are gathered before the table is touched. A null page stops paging and leaves
        // the existing topics unchanged.
        while ((currentPage - 1) * pageSize <= firstTotal && !errorOccurred) {

            APIClient apiClient = new APIClient();
            JSONObject json = apiClient.getJSON("hashtags?pageNum=" + currentPage + "&perPage=" + pageSize);
            if (json != null) {
                JSONArray items;
                items = json.getJSONArray("results");
                for (int i = 0; i < items.length(); i++) {
                    ContentValues cv = new ContentValues();
                    JSONObject currentJo = items.getJSONObject(i);
                    for (String key : NexusDatabaseHelper.TOPICS_ALL_COLUMNS) {
                        cv.put(key, currentJo.optString(key));
                    }
                    allItems.add(cv);
                }
                // Paging follows the same rule as in syncEntities.
                currentPage = json.optInt("resultsPage", 1) + 1;
                firstTotal = json.getInt("totalResults");
            } else {
                FirebaseCrashlytics.getInstance().log("Null response while getting available topics possibly caused by an acceptable API communication failure.");
                errorOccurred = true;
            }
        }

        if (!errorOccurred) {

            // Replace the entire list in the database
            Uri deleteUri = Util.withQueryParam(Uri.withAppendedPath(NexusDBProvider.contentUri, "topics"),
                    "preventSync", true);
            streamClient.delete(deleteUri, null, null);
            Uri insertUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "topics");
            insertUri = Util.withQueryParam(insertUri, "preventSync", true);
            streamClient.bulkInsert(insertUri, allItems.toArray(new ContentValues[allItems.size()]));

            // Audit the event
            recordSyncTime("SyncTopics");
        }
    }
        catch (Exception e) {
        FirebaseCrashlytics.getInstance().log("Error getting available topics.");
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    }


    private static void bulkInsertEntities(Types.EntityTypes entityType, ContentProviderClient streamClient, ArrayList<ContentValues> cvs) throws RemoteException {
        // Every insert in this class carries preventSync=true.
        Uri uri = Uri.withAppendedPath(NexusDBProvider.contentUri, NexusDBProvider.UriPaths.getEntityPath(entityType));
        uri = Util.withQueryParam(uri, "preventSync", true);
        streamClient.bulkInsert(uri, cvs.toArray(new ContentValues[cvs.size()]));
    }

    //endregion


    //region *********************** Static Stream Utilities ********************************

    /**
     * Requests a page of the stream for the given context without a search string.
     */
    private static JSONArray fetchStreamPage(StreamContext sc, boolean isDeltaRefresh, int rowStart, APIClient client) throws APIClient.NexusAPIException, UnsupportedEncodingException, JSONException {
        return requestStreamPage(sc, isDeltaRefresh, rowStart, client, null);
    }

    private static JSONArray requestStreamPage(StreamContext sc, boolean isDeltaRefresh, int rowStart, APIClient client, String searchString) throws APIClient.NexusAPIException, UnsupportedEncodingException, JSONException {

        final int STREAM_PAGE_SIZE = 15;
        String optionalParams = "";

        // Decorate path according to context type
        switch (sc.contextType) {
            case Home:
                break;
            case Topic:
                optionalParams += "&hashtag=" + URLEncoder.encode(sc.contextID, "UTF-8");
                break;
            case Community:
            case Company:
            case Contact:
            case Opportunity:
            case Project:
            case Employee:
                // Entity contexts pass the enum name as entityType. Home adds no filter.
                optionalParams += "&entityType=" + sc.contextType + "&entityID=" + URLEncoder.encode(sc.contextID, "UTF-8");
        }

        // Decorate path according to context modifier
        switch (sc.contextModifier) {
            case All:
                break;
            case Following:
                optionalParams += "&following=1";
                break;
            case Active:
                optionalParams += "&sort=activityrank&filter=active";
                break;

        }

        // Form final string according to different use cases
        String cacheQuery = "stream?rowStart=" + rowStart + "&rowEnd=" + (rowStart + STREAM_PAGE_SIZE - 1)
                + "&enablePromotion=1" + optionalParams;
        if (isDeltaRefresh) {
            // Delta requests include deleted items and filter on the context's latestModDate.
            cacheQuery += "&enableDeleted=1&filterModDate=" + Util.getIsoDateFormat().format(sc.latestModDate) + "&filter=defaultwithdeleted";
        }
        if (!TextUtils.isEmpty(searchString)) {
            cacheQuery += "&searchStr=" + URLEncoder.encode(searchString, "UTF-8");
        }

        // Make API request
        FirebaseCrashlytics.getInstance().log("Stream API request at .../" + cacheQuery);
        JSONObject json = client.getJSON(cacheQuery);
        if (json == null) {
            // A null response becomes an empty page. That ends the delta loop in syncStreamItems
            // and takes its no-items branch.
            return new JSONArray();
        } else {
            return json.getJSONArray("results");
        }
    }

    /**
     * Requests a page of stream items from the API for the given context, optionally filtered by a search string.
     * @return A JSON Array containing the stream items from the API
     * @throws APIClient.NexusAPIException
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    public static JSONArray queryStream(StreamContext.ContextTypes contextType, StreamContext.ContextModifier contextModifier,
                                     String contextID, int rowStart, APIClient client, String searchString)
            throws APIClient.NexusAPIException, UnsupportedEncodingException, JSONException {

        ContentProviderClient streamClient = SynthesisApplication.getAppContext().getContentResolver()
                .acquireContentProviderClient(NexusDBProvider.contentUri);

        try {
            // Assemble the StreamContext
            StreamContext sc = StreamContext.GetContext(streamClient, contextType, contextID, contextModifier);
            if (sc == null) {
                sc = StreamContext.BrandNew(contextType, contextModifier, contextID);
            }
            // Search queries are never delta requests. The context is read but no stream item rows
            // are written.
            return requestStreamPage(sc, false, rowStart, client, searchString);
        }
        finally {
            if (streamClient != null) {
                streamClient.release();
            }
        }
    }

    //endregion


    //region *********************** Static Sync Methods ********************************

    /**
     * Executes the like operation against the API
     * @return a boolean indicating whether the operation was successful
     * @throws IOException
     */
    private static boolean syncLike(int targetID, int likeStatus,APIClient apic) throws IOException {
        boolean success = true;
        if (likeStatus == 1) {

            JSONObject json = new JSONObject();
            success = false;
            try {
                json.put("TargetID", targetID);
                json.put("CommentLike", 0);
                success = apic.postJSON("likes", json);
            } catch (JSONException e) {
                // the like stays pending
            }

        } else {
            try {
                success = apic.delete("likes/" + targetID);
            } catch(FileNotFoundException e) {
                //it's already been deleted... this isn't an issue
            }
        }
        return success;
    }

    /**
     * Calls the API for the available entities list and then updates the local list as well.
     * @return Indicator of success
     */
    public boolean syncAvailableEntities() {
        try {
            APIClient apiClient = new APIClient();
            JSONObject json = apiClient.getJSON("settings/availableEntities");
            JSONArray items = json.getJSONArray("results");

            Uri deleteUri = Util.withQueryParam(Uri.withAppendedPath(NexusDBProvider.contentUri, "settings/availableEntities"),
                    "preventSync", true);
            providerClient.delete(deleteUri, null, null);

            ArrayList<ContentValues> cvs = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("entityType", items.getString(i));
                cvs.add(cv);
            }

            Uri insertUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "settings/availableEntities");
            insertUri = Util.withQueryParam(insertUri, "preventSync", true);
            providerClient.bulkInsert(insertUri, cvs.toArray(new ContentValues[cvs.size()]));

            // Audit the event
            recordSyncTime("SyncAvailEnt");

            return true;
        } catch (Exception e) {
            Log.e("SyncAdapter", "Error getting available entities.", e);
            return false;
        }
    }

    /**
     * Looks up the client API settings for the domain of the account name and stores them in the account's user data.
     * @param account The account whose domain is looked up and whose AccountManager user data is updated.
     * @throws APIClient.NexusAPIException
     * @throws JSONException
     */
    public void syncClientSettings(Account account) throws APIClient.NexusAPIException, JSONException {

        if (account != null && account.name != null) {


        // Ask the API directory for the endpoint and settings of the account's domain
        APIClient directoryClient = new APIClient(null,null, Uri.parse(APIClient.getDirectoryUrl()));
        // The domain is the part of the account name after the first "@".
        JSONObject baseUrlJSON = directoryClient.getJSON("/mobile/?domain=" + account.name.split("@")[1]);
        JSONArray endpoints = baseUrlJSON.getJSONArray("endpoints");
        String baseUrl = ((JSONObject) endpoints.get(0)).getString("baseURL");
        boolean externalAccessEnabled = baseUrlJSON.optInt("externalAccessEnabled") == 1;
        String externalAccessUrl = baseUrlJSON.optString("externalAccessURL");
        String miniLogoID = baseUrlJSON.optString("mobileMiniLogoID");

        // Save the new information in the account user data
        AccountManager am = AccountManager.get(getContext());
        am.setUserData(account, "clientApiBaseUrl", baseUrl);
        am.setUserData(account, "externalAccessEnabled", String.valueOf(externalAccessEnabled));
        am.setUserData(account, "externalAccessURL", externalAccessUrl);

        // Download the new mini logo if needed.
        if (TextUtils.isEmpty(miniLogoID)) {
            am.setUserData(account, "mobileMiniLogoID", null);
            File currentMiniLogoFile = new File(getContext().getFilesDir(), "mobileMiniLogo.jpg");
            currentMiniLogoFile.delete();
        } else if ((!miniLogoID.equalsIgnoreCase(am.getUserData(account, "mobileMiniLogoID")))) {
            if (downloadMiniLogo(miniLogoID)) {
                // The stored id is updated only after a successful download, so a failed download
                // is retried on the next settings sync.
                am.setUserData(account, "mobileMiniLogoID", miniLogoID);
            }
        }

        SynthesisApplication.getAppContext().reloadClientSettings();

        // Audit the event
        recordSyncTime("SyncBaseUrl");

        // Create a new API client with the new url that we just got so it can be the one used from here forward
        apiClient = new APIClient();
        }else
            FirebaseCrashlytics.getInstance().log("Account argument passed to SyncClientSettings or its name is null");
    }

    /**
     * The main function that is triggered for syncing data between local storage and the cloud. It pushes
     * pending local changes to the API and pulls the current data into the local content provider.
     *
     * @param account The user account
     * @param extras
     * @param authority
     * @param providerClient
     * @param syncResult
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient providerClient, SyncResult syncResult) {

        this.providerClient = providerClient;
        Date syncDate = new Date();
        ExecutorService executor = Executors.newCachedThreadPool();
        Cursor supportedEntitiesCursor = null;

        try {

            // Disable sync when we're offline.
            if (!Util.isNetworkConnected(getContext())) {
                return;
            }

            // We check the periodic events once per day
            SharedPreferences syncPreferences = getContext().getSharedPreferences("SynthesisPreferencesSyncs", Context.MODE_MULTI_PROCESS);
            // expiration is this moment minus one day. Once-per-day checks compare their last run
            // time against it.
            Calendar dailyCal = Calendar.getInstance();
            dailyCal.add(Calendar.DATE, -1);
            Date expiration = dailyCal.getTime();
            Calendar weeklyCal = Calendar.getInstance();
            weeklyCal.add(Calendar.DATE, -7);

            // Sync client state like the API-ID and available entity types... but not too often (max of once per day).
            Date lastBaseUrlSyncDate = new Date(syncPreferences.getLong("SyncBaseUrl", 1));
            if (lastBaseUrlSyncDate.before(expiration)) {
                syncClientSettings(account);
            }
            Date lastAvailDate = new Date(syncPreferences.getLong("SyncAvailEnt", 1));
            if (lastAvailDate.before(expiration)) {
                syncAvailableEntities();
            }

            // Load the list of available entity types
            supportedEntitiesCursor = Util.getAvailableEntitiesCursor();

            // Different logic for first sync that seeds the data vs. consequent ones that just update it after that

            Date currentSyncTime = Util.readLastSyncDate(getContext().getContentResolver());
            // readLastSyncDate returning null marks the first sync. Entity syncs then run as full
            // refreshes and subscription and like pushes are skipped.
            boolean subsequentSync = currentSyncTime != null;

            // On the first sync, load the first page of the home stream.
            if (!subsequentSync){
                refreshStreamContext(StreamContext.ContextTypes.Home, StreamContext.ContextModifier.All, null, false, 1, this.apiClient, providerClient);
            }

            // Sync the subscriptions (follows) with the API
            if (subsequentSync) {
                for (Types.SubscriptionTypes subscriptionType : Types.SubscriptionTypes.values()) {
                    syncSubscriptions(subscriptionType);
                }
            }

            // Sync communities once per day and topics on every sync. Both lists are replaced with the current list.
            boolean communitiesSyncRequired = new Date(syncPreferences.getLong("SyncCommunities", 1)).before(expiration);
            if (communitiesSyncRequired) {
                syncCommunities(providerClient);
            }
            syncTopics(providerClient);

            // Sync the pending likes with the API
            if (subsequentSync) {
                syncStreamLikes(providerClient, this.apiClient);
            }

            List<Future<Void>> results = new ArrayList<>();

            // Run the entity syncs in parallel but do not continue until it's complete
            for (Types.EntityTypes eType : Types.EntityTypes.values()) {
                // Only entity types listed in the available-entities table are synced.
                if ( Util.cursorContainsValue(supportedEntitiesCursor, "entityType", eType.toString() )) {
                    // subsequentSync is passed as isDeltaRefresh, so only the first sync does full
                    // entity loads. All tasks share this.apiClient and this.providerClient.
                    results.add(executor.submit(createEntitySyncTask(subsequentSync, eType)));
                }
            }

            // shutdown accepts no new tasks. The polling loop then waits every 500 ms until all
            // submitted tasks have finished.
            executor.shutdown();
            while (!executor.isTerminated()) {
                Thread.sleep(500);
            }
            supportedEntitiesCursor.close();

            // Rethrow any exceptions from the entity syncs
            for (Future<Void> future : results) {
                try {
                    future.get();
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    if (cause instanceof RemoteException) {
                        throw (RemoteException) cause;
                    } else if (cause instanceof APIClient.NexusAPIException) {
                        throw (APIClient.NexusAPIException) cause;
                    } else if (cause instanceof JSONException) {
                        throw (JSONException) cause;
                    } else if (cause instanceof OperationApplicationException) {
                        throw (OperationApplicationException) cause;
                    } else {
                        // Any other cause is wrapped so that it takes the generic failure path
                        // below.
                        throw new Exception(cause);
                    }
                }
            }

            // Clear stale stream contexts, then delta-refresh the remaining ones
            clearStaleContexts(providerClient);
            Cursor contextCursor = providerClient.query(
                    Uri.withAppendedPath(NexusDBProvider.contentUri, "streamContexts"), null, null, null, null);
            try {
                while (contextCursor.moveToNext()) {
                    StreamContext sc = StreamContext.BuildContext(contextCursor);
                    // Each remaining context is delta-refreshed from row 1, with paging handled inside
                    // syncStreamItems.
                    syncStreamItems(sc, true, 1, this.apiClient, providerClient);
                }
            } finally {
                contextCursor.close();
            }

            // Record the successful sync
            Uri logSyncUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "sync/" + Uri.encode(Util.getIsoDateFormat().format(syncDate)));
            logSyncUri = Util.withQueryParam(logSyncUri, "preventSync", true);
            // An insert with empty values records a successful sync under the encoded timestamp.
            providerClient.insert(logSyncUri, new ContentValues());

        } catch (InterruptedException e) {
            //nothing to do
        }

        catch (Exception e) {

            // Respond to 401 Unauthorized sync failures by wiping everything.
            if (e instanceof APIClient.NexusAPIException && ((APIClient.NexusAPIException) e).responseCode == 401) {
                // A 401 removes the accounts and returns without writing a failed-sync log entry.
                FirebaseCrashlytics.getInstance().log("Received 401 Unauthorized from API. Wiping data and account.");
                Util.removeAccounts();
                return;
            }
            else if (e instanceof APIClient.NexusAPIException && ((APIClient.NexusAPIException) e).responseCode == 503) {
                // 503 comes from the onsite auth service
                FirebaseCrashlytics.getInstance().log("Failed sync during API call (onsite auth service)");
                FirebaseCrashlytics.getInstance().recordException(e);
                logFailedSync(syncDate, e);
                return;
            }

            // Transient network failures are only logged to Crashlytics
            else if ( (e instanceof APIClient.NexusAPIException
                    && ((APIClient.NexusAPIException)e).cause != null
                    && Util.transientNetworkErrors.contains( ((APIClient.NexusAPIException)e).cause.getClass())) ||
                    Util.transientNetworkErrors.contains(e.getClass())) {
                FirebaseCrashlytics.getInstance().log("Failed sync during API call");
                FirebaseCrashlytics.getInstance().recordException(e);
                logFailedSync(syncDate, e);
                return;
            }

            else {
                Log.e("SyncAdapter", null, e);
            }

            // If the previous sync also failed then report it along with this exception
            try (Cursor syncCursor = providerClient.query(Uri.withAppendedPath(NexusDBProvider.contentUri,
                    "sync"), null, null, null, null)) {
                if (syncCursor != null && syncCursor.getCount() > 0) {
                    // Only the first row the provider returns is inspected.
                    syncCursor.moveToFirst();
                    // Failed entries are written with success "false" (see logFailedSync), so they
                    // never compare equal to "1" here.
                    boolean success = syncCursor.getString(syncCursor.getColumnIndex("success")).equals("1");
                    if (!success) {
                        String errorDate = Util.displayDateFormat.format(Util.getIsoDateFormat().parse(syncCursor.getString(syncCursor.getColumnIndex("syncDate"))));
                        String errorDetails = syncCursor.getString(syncCursor.getColumnIndex("details"));

                        FirebaseCrashlytics.getInstance().log("Previous sync failed at " + errorDate + ": " + errorDetails);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            logFailedSync(syncDate, e);
            return;
        }
        finally {

            // This covers the early returns and exceptions that occur before shutdown is reached
            // above.
            if (!executor.isShutdown()) {
                executor.shutdown();
            }

            if (supportedEntitiesCursor != null && !supportedEntitiesCursor.isClosed()) {
                supportedEntitiesCursor.close();
            }
        }
    }
    //endregion
}
