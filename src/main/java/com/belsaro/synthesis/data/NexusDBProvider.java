/*
 * Exposes the app's local SQLite store through Android's content-provider interface. A static
 * UriMatcher turns each content URI under AUTHORITY into an integer code. query, insert,
 * bulkInsert, update, delete and getType switch on that code to pick a table, a WHERE clause and
 * its arguments, which usually come from the last path segment. onCreate opens one writable
 * database that every later call shares. Stream data spans StreamItems, StreamContextItems (links
 * from an item to a type/id/modifier context) and StreamContexts (per-context bookkeeping), so
 * stream inserts and deletes touch all three. After most writes, observers of the URI are
 * notified, controlled by the notify and preventSync query parameters.
 */
package com.belsaro.synthesis.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.entities.NexusEntity;
import com.belsaro.synthesis.objects.StreamContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class NexusDBProvider extends ContentProvider {

    private static final String logTag = NexusDBProvider.class.getSimpleName();


    /**
     * Prefix for the MIME strings built in getType; a ".dir" or ".item" suffix is added there to
     * mark a collection or a single row.
     */
    public final static String MIME_VND_CURSOR = "vnd.android.cursor";
    /**
     * Every registered pattern and every URI built from contentUri uses this authority. The
     * content resolver routes calls here only when it equals the authority the provider is
     * declared under.
     */
    public final static String AUTHORITY = "com.belsaro.synthesis.data.NexusDBProvider";

    /**
     * Base URI that paths such as "streamContexts" or "streamItems/42" are appended to when the
     * stream cases send extra change notifications.
     */
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY);

    /**
     * Filled lazily by getCurrentEmployeeId and read only for the excludeSelf filter of the app
     * search. An empty value makes the next call ask the application again.
     */
    private String cachedEmployeeId;

    /**
     * Assigned once in onCreate and shared by every operation, each of which copies it into a
     * local dbHandle. A method called before onCreate would find it null.
     */
    private SQLiteDatabase database;

    /**
     * Match codes returned by uriMatcher. The shown code only compares them in switch statements,
     * so only their distinctness matters. They come in per-entity groups: ALL for the collection,
     * SEARCH for substring lookup, MINMOD for the newest modDate, and SINGLE for one row keyed by
     * the last path segment.
     */
    private static final int EMPLOYEES_ALL = 1;
    private static final int CONTACTS_ALL = 11;
    private static final int PROJECTS_ALL = 21;
    private static final int COMPANIES_ALL = 31;
    private static final int OPPORTUNITIES_ALL = 41;
    private static final int COMMUNITIES_ALL = 51;
    private static final int TOPICS_ALL = 53;
    private static final int EMPLOYEES_SEARCH = 2;
    private static final int CONTACTS_SEARCH = 12;
    private static final int PROJECTS_SEARCH = 22;
    private static final int COMPANIES_SEARCH = 32;
    private static final int OPPORTUNITIES_SEARCH = 42;
    private static final int COMMUNITIES_SEARCH = 52;
    private static final int TOPICS_SEARCH = 54;
    private static final int MINMOD_EMPLOYEES = 9;
    private static final int MINMOD_CONTACTS = 19;
    private static final int MINMOD_PROJECTS = 29;
    private static final int MINMOD_COMPANIES = 39;
    private static final int MINMOD_OPPORTUNITIES = 49;
    private static final int EMPLOYEES_SINGLE = 3;
    private static final int CONTACTS_SINGLE = 13;
    private static final int PROJECTS_SINGLE = 23;
    private static final int COMPANIES_SINGLE = 33;
    private static final int OPPORTUNITIES_SINGLE = 43;
    private static final int MEDIA_ALL = 90;
    private static final int MEDIAREFS_ENTITY = 91;
    private static final int MEDIAREFS_ENTITY_REL = 92;
    private static final int PROJECTS_MEDIA = 93;
    private static final int SYNC_ALL = 200;
    private static final int SYNC_SPECIFIC = 201;
    private static final int AVAILABLE_ENTITIES_ALL = 202;
    private static final int AVAILABLE_ENTITIES_SINGLE = 203;
    /**
     * One code serves three patterns. query accepts the bare "streamLikes" form, but insert and
     * delete read path segments 1 to 3, so they need the streamLikes/{item|comment}/{id}/{status}
     * form.
     */
    private static final int STREAM_LIKE_UPDATE_ALL = 310;
    private static final int STREAM_ITEMS_ALL = 300;
    private static final int STREAM_ITEMS_SINGLE = 301;
    private static final int STREAM_CONTEXTS_SINGLE = 302;
    private static final int STREAM_CONTEXTS_ALL = 303;
    private static final int STREAM_CONTEXT_ITEMS_ALL = 304;
    // For app search:
    private static final int TAG_SEARCH = 400;
    /**
     * Codes for the combined app search, built as a single UNION in query; the search text is the
     * last path segment.
     */
    private static final int MENTION_SEARCH = 401;
    private static final int TOPIC_SEARCH = 402;

    /**These Uri matchers will allow us to determine the intended action on the data based solely on a URI*/
    private static final UriMatcher uriMatcher;
    static{
        // Any URI not registered below matches NO_MATCH (-1), which falls to the default branch of
        // every switch and throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, null, 0);
        uriMatcher.addURI(AUTHORITY, "employees", EMPLOYEES_ALL);
        uriMatcher.addURI(AUTHORITY, "search/employees/*", EMPLOYEES_SEARCH);
        uriMatcher.addURI(AUTHORITY, "minMod/employees", MINMOD_EMPLOYEES);
        uriMatcher.addURI(AUTHORITY, "employees/*", EMPLOYEES_SINGLE);

        uriMatcher.addURI(AUTHORITY, "contacts", CONTACTS_ALL);
        uriMatcher.addURI(AUTHORITY, "search/contacts/*", CONTACTS_SEARCH);
        uriMatcher.addURI(AUTHORITY, "minMod/contacts", MINMOD_CONTACTS);
        uriMatcher.addURI(AUTHORITY, "contacts/*", CONTACTS_SINGLE);

        uriMatcher.addURI(AUTHORITY, "projects", PROJECTS_ALL);
        uriMatcher.addURI(AUTHORITY, "search/projects/*", PROJECTS_SEARCH);
        uriMatcher.addURI(AUTHORITY, "minMod/projects", MINMOD_PROJECTS);
        uriMatcher.addURI(AUTHORITY, "projects/*", PROJECTS_SINGLE);

        uriMatcher.addURI(AUTHORITY, "companies", COMPANIES_ALL);
        uriMatcher.addURI(AUTHORITY, "search/companies/*", COMPANIES_SEARCH);
        uriMatcher.addURI(AUTHORITY, "minMod/companies", MINMOD_COMPANIES);
        uriMatcher.addURI(AUTHORITY, "companies/*", COMPANIES_SINGLE);

        uriMatcher.addURI(AUTHORITY, "opportunities", OPPORTUNITIES_ALL);
        uriMatcher.addURI(AUTHORITY, "search/opportunities/*", OPPORTUNITIES_SEARCH);
        uriMatcher.addURI(AUTHORITY, "minMod/opportunities", MINMOD_OPPORTUNITIES);
        uriMatcher.addURI(AUTHORITY, "opportunities/*", OPPORTUNITIES_SINGLE);

        uriMatcher.addURI(AUTHORITY, "communities", COMMUNITIES_ALL);
        // Although named SEARCH, this code is used everywhere as the single-community lookup keyed
        // by communityID; "Home" gets special handling in query.
        uriMatcher.addURI(AUTHORITY, "communities/*", COMMUNITIES_SEARCH);

        uriMatcher.addURI(AUTHORITY, "topics", TOPICS_ALL);
        // Like communities, this SEARCH code means one topic keyed by hashtagID in query, update
        // and delete.
        uriMatcher.addURI(AUTHORITY, "topics/*", TOPICS_SEARCH);

        uriMatcher.addURI(AUTHORITY, "media", MEDIA_ALL);
        uriMatcher.addURI(AUTHORITY, "media/projects/*", MEDIAREFS_ENTITY_REL);
        uriMatcher.addURI(AUTHORITY, "media/projects", PROJECTS_MEDIA);
        // Matches media/{mediaID} for any id other than "projects"; update uses it to edit a
        // single Media row.
        uriMatcher.addURI(AUTHORITY, "media/*", MEDIAREFS_ENTITY);

        uriMatcher.addURI(AUTHORITY, "sync", SYNC_ALL);
        // The last segment is an ISO date for insert; see SYNC_SPECIFIC there.
        uriMatcher.addURI(AUTHORITY, "sync/*", SYNC_SPECIFIC);

        uriMatcher.addURI(AUTHORITY, "settings/availableEntities", AVAILABLE_ENTITIES_ALL);
        uriMatcher.addURI(AUTHORITY, "settings/availableEntities/*", AVAILABLE_ENTITIES_SINGLE);

        uriMatcher.addURI(AUTHORITY, "streamItems", STREAM_ITEMS_ALL);
        uriMatcher.addURI(AUTHORITY, "streamItems/*", STREAM_ITEMS_SINGLE);
        // A context path holds three segments for type, id and modifier, optionally followed by
        // "items". The getContext helpers count from the end so they work with and without that
        // suffix. The two patterns differ in length, so they never clash.
        uriMatcher.addURI(AUTHORITY, "streamContexts/*/*/*/items", STREAM_CONTEXT_ITEMS_ALL);
        uriMatcher.addURI(AUTHORITY, "streamContexts/*/*/*", STREAM_CONTEXTS_SINGLE);
        // The bare collection of contexts; delete here uses the caller's selection and then cleans
        // up orphaned links and items.
        uriMatcher.addURI(AUTHORITY, "streamContexts", STREAM_CONTEXTS_ALL);

        uriMatcher.addURI(AUTHORITY, "streamLikes", STREAM_LIKE_UPDATE_ALL);
        uriMatcher.addURI(AUTHORITY, "streamLikes/item/*/*", STREAM_LIKE_UPDATE_ALL);
        uriMatcher.addURI(AUTHORITY, "streamLikes/comment/*/*", STREAM_LIKE_UPDATE_ALL);

        // The search text is the single last segment. query URL-decodes it again and splices it
        // into literal SQL strings.
        uriMatcher.addURI(AUTHORITY, "tagSearch/*", TAG_SEARCH);
        uriMatcher.addURI(AUTHORITY, "mentionSearch/*", MENTION_SEARCH);
        uriMatcher.addURI(AUTHORITY, "topicSearch/*", TOPIC_SEARCH);
    }

    /**
     * Qualifies each column with a table name so a join with shared column names stays
     * unambiguous. For example, {"mediaID"} with prefix "Media" gives {"Media.mediaID"}. The media
     * join in query needs this because both Media and MediaReferences have mediaID.
     */
    public static String[] prefixEach(String[] stringList, String prefix)
    {
        String[] prefixedList = new String[stringList.length];
        for (int i = 0; i < stringList.length; i++)
            prefixedList[i] = prefix + "." + stringList[i];
        return prefixedList;
    }

    // Returns the given selection arguments followed by the extra ones
    private static String[] appendSelectionArgs(String[] selectionArgs, String[] extraArgs)
    {
        // The caller's own arguments must come first because the caller's selection is placed
        // before the provider's clause in the WHERE text, and placeholders bind in order. For
        // example, {"1"} plus {"%ann%","%ann%"} gives {"1","%ann%","%ann%"}.
        String[] combined = new String[selectionArgs.length + extraArgs.length];
        System.arraycopy(selectionArgs, 0, combined, 0, selectionArgs.length);
        System.arraycopy(extraArgs, 0, combined, selectionArgs.length, extraArgs.length);
        return combined;
    }

    // Stream context paths are streamContexts/{type}/{id}/{modifier}[/items]
    private static String getContextId(Uri uri)
    {
        // Counts from the end of the decoded segments. streamContexts/T/42/M/items has five
        // segments ending in "items", so the id is at 5-3=2, giving "42". streamContexts/T/42/M
        // has four, so the id is at 4-2=2.
        List<String> pathSegments = uri.getPathSegments();
        boolean hasItemsSegment = pathSegments.get(pathSegments.size() - 1).equals("items");
        return pathSegments.get(pathSegments.size() - (hasItemsSegment ? 3 : 2));
    }

    /**
     * The modifier is the segment just before "items", or the last one: for
     * streamContexts/T/42/M/items, 5-2=3 gives "M"; without "items", 4-1=3 also gives "M".
     */
    private static String getContextModifier(Uri uri)
    {
        List<String> pathSegments = uri.getPathSegments();
        boolean hasItemsSegment = pathSegments.get(pathSegments.size() - 1).equals("items");
        return pathSegments.get(pathSegments.size() - (hasItemsSegment ? 2 : 1));
    }

    /**
     * The type is the first segment after "streamContexts": 5-4=1 with the "items" suffix, 4-3=1
     * without.
     */
    private static String getContextType(Uri uri)
    {
        List<String> pathSegments = uri.getPathSegments();
        boolean hasItemsSegment = pathSegments.get(pathSegments.size() - 1).equals("items");
        return pathSegments.get(pathSegments.size() - (hasItemsSegment ? 4 : 3));
    }

    /**
     * Builds the path that getContextType, getContextId and getContextModifier later take apart.
     * For Home the given id is ignored and replaced by the type name, so every Home context shares
     * one key. The id is URL-encoded so characters such as "/" stay inside a single segment.
     */
    public static String makeStreamContextPath(StreamContext.ContextTypes contextType, String contextID, StreamContext.ContextModifier contextModifier)
    {
        if (contextType == StreamContext.ContextTypes.Home)
            contextID = StreamContext.ContextTypes.Home.toString();
        try
        {
            return "streamContexts/" + contextType + "/" + URLEncoder.encode(contextID, "UTF-8") + "/" + contextModifier;
        }
        catch (UnsupportedEncodingException e)
        {
            FirebaseCrashlytics.getInstance().log("Error url encoding streamContextID: " + contextID);
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it does, the error is reported and null is returned.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * Asks the application for the id only while the cache is empty, so a null or empty answer is
     * retried on the next call. It returns "" instead of null because the result is concatenated
     * into the excludeSelf SQL text.
     */
    private String getCurrentEmployeeId()
    {
        if (TextUtils.isEmpty(this.cachedEmployeeId))
            this.cachedEmployeeId = SynthesisApplication.getAppContext().getCurrentEmployeeId();
        if (this.cachedEmployeeId == null)
            return "";
        return this.cachedEmployeeId;
    }

    /**
     * Maps type enums to the first path segment the matcher recognizes, so callers can build URIs
     * such as contentUri + "/" + getEntityPath(Employee).
     */
    public static class UriPaths
    {
        public static String getEntityPath(Types.EntityTypes entityType)
        {
            switch (entityType)
            {
                case Employee:
                    return "employees";
                case Contact:
                    return "contacts";
                case Project:
                    return "projects";
                case Company:
                    return "companies";
                case Opportunity:
                    return "opportunities";
            }
            // "ERROR" matches no registered pattern, so a URI built from it reaches a default
            // branch and throws IllegalArgumentException.
            Log.e(logTag, "Type not recognized: " + entityType);
            return "ERROR";
        }

        /**
         * Every subscription type except StreamItem is converted by constant name to a TagTypes
         * value, and then, if needed, to an EntityTypes value. A name with no counterpart makes
         * valueOf throw IllegalArgumentException.
         */
        public static String getSubscriptionPath(Types.SubscriptionTypes subscriptionType)
        {
            switch (subscriptionType) {
                case StreamItem:
                    return "streamItems";
                default:
                    return getTagPath(Types.TagTypes.valueOf(subscriptionType.toString()));
            }
        }

        /**
         * Topic and Community have their own paths; every other tag type goes to getEntityPath
         * under the same constant name.
         */
        static String getTagPath(Types.TagTypes tagType)
        {
            switch (tagType)
            {
                case Topic:
                    return "topics";
                case Community:
                    return "communities";
                default:
                    return getEntityPath(Types.EntityTypes.valueOf(tagType.toString()));
            }
        }
    }

    /**
     * Returns the key column that the SINGLE cases of query, update and delete filter on, or null
     * for any other entity type.
     */
    public static String getEntityIdColumn(Types.EntityTypes entityType)
    {
        switch (entityType)
        {
            case Employee:
                return "employeeID";
            case Contact:
                return "contactID";
            case Project:
                return "projectID";
            case Company:
                return "companyID";
            case Opportunity:
                return "opportunityID";
        }
        return null;
    }

    /**
     * Same chain as getSubscriptionPath: StreamItem maps to itemID, and other types go by name
     * through getTagIdColumn to getEntityIdColumn.
     */
    public static String getSubscriptionIdColumn(Types.SubscriptionTypes subscriptionType)
    {
        switch (subscriptionType)
        {
            case StreamItem:
                return "itemID";
        }
        return getTagIdColumn(Types.TagTypes.valueOf(subscriptionType.toString()));
    }

    /**
     * Topic and Community have their own key columns; others must share a constant name with
     * EntityTypes or valueOf throws.
     */
    private static String getTagIdColumn(Types.TagTypes tagType)
    {
        switch (tagType)
        {
            case Topic:
                return "hashtagID";
            case Community:
                return "communityID";
        }
        return getEntityIdColumn(Types.EntityTypes.valueOf(tagType.toString()));
    }

    /**
     * Notification is on by default. With the parameter present, only the exact strings "1" or
     * "true" keep it on, so notify=0, notify=false or notify=TRUE all suppress it.
     */
    private static boolean shouldNotify(Uri uri)
    {
        String queryParameter = uri.getQueryParameter("notify");
        return queryParameter == null || queryParameter.equals("1") || queryParameter.equals("true");
    }

    /**
     * Returns the syncToNetwork flag passed to notifyChange. It is true when preventSync is
     * absent, "0" or "false"; any other value, such as preventSync=1, turns it off.
     */
    private static boolean shouldSyncChanges(Uri uri)
    {
        String queryParameter = uri.getQueryParameter("preventSync");
        return queryParameter == null || queryParameter.equals("0") || queryParameter.equals("false");
    }

    /**
     * Inserts many rows in one transaction, replacing rows whose key already exists. Collection
     * URIs write straight into one table. A stream context items URI writes each item plus its
     * link row, then merges the batch into that context's StreamContexts row. An unsupported URI
     * throws before the transaction starts. Any exception inside is logged and the method returns
     * 0. When the work succeeds it returns the number of input rows, not a count of changed rows.
     */
    @Override
    public int bulkInsert(Uri uri,
                          ContentValues[] valuesArray)
    {
        SQLiteDatabase dbHandle = this.database;

        String table = null;

        String contextType = null;
        String contextID = null;
        String contextModifier = null;

        // For a stream context items URI, table stays null; the three context key parts are read
        // here instead and decide which branch of the transaction runs.
        switch (uriMatcher.match(uri)) {
            case EMPLOYEES_ALL:
                table = "Employee";
                break;
            case CONTACTS_ALL:
                table = "Contact";
                break;
            case PROJECTS_ALL:
                table = "Project";
                break;
            case COMPANIES_ALL:
                table = "Company";
                break;
            case OPPORTUNITIES_ALL:
                table = "Opportunity";
                break;
            case COMMUNITIES_ALL:
                table = "Communities";
                break;
            case TOPICS_ALL:
                table = "Topics";
                break;
            case MEDIA_ALL:
                table = "Media";
                break;
            case PROJECTS_MEDIA:
                table = "MediaReferences";
                break;
            case AVAILABLE_ENTITIES_ALL:
                table = "AvailableEntities";
                break;
            case STREAM_CONTEXT_ITEMS_ALL:
                contextType = getContextType(uri);
                contextID = getContextId(uri);
                contextModifier = getContextModifier(uri);
                break;
            default:
                throw new IllegalArgumentException("Uri not supported: " + uri);
        }

        dbHandle.beginTransaction();
        try
        {
            // A null contextType means a plain table was matched above.
            if (contextType == null)
            {
                for (ContentValues values : valuesArray)
                {
                    // CONFLICT_REPLACE deletes any row that would violate a uniqueness constraint
                    // before inserting, so re-sending a row with the same key overwrites it. A
                    // return of -1 signals failure and is turned into an exception so the whole
                    // batch rolls back.
                    long id = dbHandle.insertWithOnConflict(table,
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if (id < 0)
                        throw new SQLException("Failed to insert row into " + table + " for " + uri);
                }
            }
            else
            {
                ContentValues contextValues = new ContentValues();

                // Starts at the extremes so the first row always replaces them. If the batch is
                // empty, these raw values reach the merge below; with no existing context, the row
                // is written with Integer.MAX_VALUE and the epoch.
                int earliestItemID = Integer.MAX_VALUE;
                Date latestModDate = new Date(0);
                for (ContentValues values : valuesArray)
                {
                    long id = dbHandle.insertWithOnConflict("StreamItems",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if (id < 0)
                        throw new SQLException("Failed to insert row into StreamItems for " + uri);

                    // One ContentValues object is reused for every link row, so it is cleared each
                    // time to avoid carrying keys over.
                    contextValues.clear();
                    contextValues.put("contextType", contextType);
                    contextValues.put("contextID", contextID);
                    contextValues.put("contextModifier", contextModifier);
                    contextValues.put("itemID", values.getAsString("itemID"));
                    id = dbHandle.insertWithOnConflict("StreamContextItems",
                            null,
                            contextValues,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if (id < 0)
                        throw new SQLException("Failed to insert row into StreamContextItems for " + uri);

                    // Each row must carry an integer itemID and an ISO modDate. A missing or
                    // unparsable value throws, which rolls back the entire batch and returns 0.
                    int itemID = values.getAsInteger("itemID");
                    if (itemID < earliestItemID)
                        earliestItemID = itemID;
                    Date modDate = Util.getIsoDateFormat().parse(values.getAsString("modDate"));
                    if (modDate.after(latestModDate))
                        latestModDate =  modDate;
                }

                // Update the current context information
                Cursor currentStreamContext = dbHandle.query("StreamContexts",
                        NexusDatabaseHelper.STREAM_CONTEXTS_ALL_COLUMNS,
                        "contextType=? AND contextID=? AND contextModifier=?",
                        new String[]{contextType, contextID, contextModifier},
                        null,
                        null,
                        null,
                        "1");
                StreamContext existingContext = null;
                if (currentStreamContext != null && currentStreamContext.moveToFirst())
                {
                    existingContext = StreamContext.BuildContext(currentStreamContext);
                }
                // Closed as soon as it has been read, because the same table is rewritten further
                // down within this transaction.
                if (currentStreamContext != null) currentStreamContext.close();
                String nowDate = Util.getIsoDateFormat().format(new Date());
                contextValues.clear();
                contextValues.put("contextType",contextType);
                contextValues.put("contextModifier",contextModifier);
                contextValues.put("contextID",contextID);
                contextValues.put("modDate",nowDate);
                // Any refresh parameter, even an empty one, stamps lastRefresh with the current
                // time. Otherwise the old value is copied forward. This is needed because the
                // REPLACE below deletes the old row, and columns left out of contextValues would
                // lose their stored values.
                if (uri.getQueryParameter("refresh") != null)
                    contextValues.put("lastRefresh", nowDate);
                else if (existingContext == null || existingContext.lastRefresh == null)
                {
                    // Do nothing
                }
                else
                {
                    contextValues.put("lastRefresh", Util.getIsoDateFormat().format(existingContext.lastRefresh));
                }
                // Choose the oldest earliestItemID
                if (existingContext != null && existingContext.earliestItemID <= earliestItemID)
                    contextValues.put("earliestItemID", existingContext.earliestItemID);
                else
                    contextValues.put("earliestItemID", earliestItemID);
                // Choose the latest latestModDate
                if (existingContext != null && !existingContext.latestModDate.before(latestModDate))
                    contextValues.put("latestModDate", Util.getIsoDateFormat().format(existingContext.latestModDate));
                else
                    contextValues.put("latestModDate", Util.getIsoDateFormat().format(latestModDate));

                // Insert / update the context
                long id = dbHandle.insertWithOnConflict("StreamContexts",
                        null,
                        contextValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id < 0)
                    throw new SQLException("Failed to insert row into StreamContextItems for " + uri);
            }
            // Marks the transaction for commit; endTransaction in the finally block then commits
            // it, or rolls it back if this line was never reached.
            dbHandle.setTransactionSuccessful();

            // The change is announced on the original URI, so observers of a context items path or
            // a table collection are told once per batch rather than once per row.
            if (shouldNotify(uri))
            {
                getContext().getContentResolver().notifyChange(uri,
                        null,
                        shouldSyncChanges(uri));
            }
            return valuesArray.length;
        }
        catch (Exception e)
        {
            Log.e(logTag, null, e);
        }
        finally
        {
            dbHandle.endTransaction();
        }
        return 0;
    }

    /**
     * Deletes by URI with no surrounding transaction. SINGLE codes delete one row keyed by the
     * last path segment and ignore the caller's selection. Only the COMMUNITIES_ALL, TOPICS_ALL
     * and STREAM_CONTEXTS_ALL collection codes apply the caller's selection. Stream cases also
     * remove link rows and items left without a context. The return value counts only rows removed
     * from the primary table of each case.
     */
    @Override
    public int delete(Uri uri,
                      String selection,
                      String[] selectionArgs)
    {
        SQLiteDatabase dbHandle = this.database;

        int deletedCount = 0;
        switch (uriMatcher.match(uri)) {
            case EMPLOYEES_SINGLE:
                deletedCount = dbHandle.delete("Employee",
                        "employeeID=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            case CONTACTS_SINGLE:
                deletedCount = dbHandle.delete("Contact",
                        "contactID=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            // Deleting a project also deletes its media references and any Media row that no
            // remaining reference points to. The returned count covers only the Project rows.
            case PROJECTS_SINGLE:
                Cursor mediaRefs = dbHandle.query("MediaReferences",
                        new String[]{"mediaID"},
                        "objectType=? AND objectID=?",
                        new String[] {"Project", uri.getLastPathSegment()},
                        null,
                        null,
                        null);
                dbHandle.delete("MediaReferences",
                        "objectType=? AND objectID=?",
                        new String[] {"Project", uri.getLastPathSegment()});
                try
                {
                    while (mediaRefs.moveToNext())
                    {
                        // LIMIT 1 is enough, because the only question is whether any reference to
                        // this mediaID still exists.
                        Cursor remainingRefs = dbHandle.query("MediaReferences",
                                new String[]{"mediaID"},
                                "mediaID=?",
                                new String[] {mediaRefs.getString(0)},
                                null,
                                null,
                                null,
                                "1");
                        try
                        {
                            // Remove media no longer referenced by anything
                            if (remainingRefs == null || remainingRefs.getCount() == 0)
                            {
                                dbHandle.delete("Media",
                                        "mediaID=?",
                                        new String[] {mediaRefs.getString(0)});
                            }
                        }
                        finally
                        {
                            if (remainingRefs != null) remainingRefs.close();
                        }
                    }
                }
                finally
                {
                    if (mediaRefs != null) mediaRefs.close();
                }

                // The project row itself is deleted last; its count is what the method reports.
                deletedCount = dbHandle.delete("Project",
                        "projectID=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            case COMPANIES_SINGLE:
                deletedCount = dbHandle.delete("Company",
                        "companyID=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            case OPPORTUNITIES_SINGLE:
                deletedCount = dbHandle.delete("Opportunity",
                        "opportunityID=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            // Clears the whole sync history; the count reports how many rows were removed.
            case SYNC_ALL:
                deletedCount = dbHandle.delete("Sync",
                        null,
                        null);
                break;

            case AVAILABLE_ENTITIES_ALL:
                deletedCount = dbHandle.delete("AvailableEntities",
                        null,
                        null);
                break;
            case AVAILABLE_ENTITIES_SINGLE:
                // The key is the entity type name taken from the last segment, the same value
                // insert stores for this URI.
                deletedCount = dbHandle.delete("AvailableEntities",
                        "entityType=?",
                        new String[] {uri.getLastPathSegment()});
                break;

            // Passes the caller's selection through; a null selection makes SQLiteDatabase.delete
            // remove every row in the table.
            case COMMUNITIES_ALL:
                deletedCount = dbHandle.delete("Communities",
                        selection,
                        selectionArgs);
                break;
            case COMMUNITIES_SEARCH:
                deletedCount = dbHandle.delete("Communities",
                        "communityID=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            case TOPICS_ALL:
                deletedCount = dbHandle.delete("Topics",
                        selection,
                        selectionArgs);
                break;
            case TOPICS_SEARCH:
                deletedCount = dbHandle.delete("Topics",
                        "hashtagID=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            case MEDIAREFS_ENTITY_REL:
                // For media/projects/{id}, the segment before the last ("projects") is converted
                // by NexusEntity.PathToType and stored as objectType, the same way insert writes
                // these rows.
                String entityType = NexusEntity.PathToType(uri.getPathSegments().get(uri.getPathSegments().size() - 2)).toString();
                deletedCount = dbHandle.delete("MediaReferences",
                        "objectType=? AND objectID=?",
                        new String[] {entityType, uri.getLastPathSegment()});
                break;
            case STREAM_LIKE_UPDATE_ALL:
                // For streamLikes/item/42/1 the segments are [streamLikes, item, 42, 1], so
                // indices 1 to 3 give likedType "item", likedID "42" and likeStatus "1". The bare
                // streamLikes path has too few segments for this.
                List<String> pathSegments = uri.getPathSegments();
                deletedCount = dbHandle.delete("StreamLikeUpdate",
                        "likedType=? AND likedID=? AND likeStatus=?",
                        new String[] {pathSegments.get(1), pathSegments.get(2), pathSegments.get(3)});
                break;

            // Removes the item and every link to it, then announces a change on the streamContexts
            // base URI because any context list may have shown the item. The generic notification
            // on the item URI still follows after the switch.
            case STREAM_ITEMS_SINGLE:
                deletedCount = dbHandle.delete("StreamItems",
                        "itemID=?",
                        new String[] {uri.getLastPathSegment()});
                dbHandle.delete("StreamContextItems",
                        "itemID=?",
                        new String[] {uri.getLastPathSegment()});
                if (shouldNotify(uri))
                {
                    getContext().getContentResolver().notifyChange(Uri.withAppendedPath(contentUri, "streamContexts"),
                            null,
                            false);
                }
                break;
            // Deletes contexts matching the caller's selection, then cascades. Links whose context
            // no longer exists go first, then items no longer linked from any remaining context.
            // The order matters: the item cleanup relies on the link cleanup, so items still
            // linked from another context survive.
            case STREAM_CONTEXTS_ALL:
                deletedCount = dbHandle.delete("StreamContexts",
                        selection,
                        selectionArgs);
                dbHandle.delete("StreamContextItems",
                        "NOT EXISTS (SELECT 1 FROM StreamContexts " +
                                "WHERE StreamContexts.contextType" +
                                "=StreamContextItems.contextType AND " +
                                "StreamContexts.contextID" +
                                "=StreamContextItems.contextID AND " +
                                "StreamContexts.contextModifier" +
                                "=StreamContextItems.contextModifier)",
                        null);
                dbHandle.delete("StreamItems",
                        "NOT EXISTS (SELECT 1 FROM StreamContextItems " +
                                "WHERE StreamItems.itemID" +
                                "=StreamContextItems.itemID)",
                        null);
                break;
            case STREAM_CONTEXTS_SINGLE:
                // Deletes one context keyed by the three path parts, then runs the same two-step
                // cleanup of orphaned links and items as the collection case.
                deletedCount = dbHandle.delete("StreamContexts",
                        "contextType=? AND contextID=? AND contextModifier=?",
                        new String[] {getContextType(uri), getContextId(uri), getContextModifier(uri)});
                dbHandle.delete("StreamContextItems",
                        "NOT EXISTS (SELECT 1 FROM StreamContexts " +
                        "WHERE StreamContexts.contextType" +
                        "=StreamContextItems.contextType AND " +
                                "StreamContexts.contextID" +
                                "=StreamContextItems.contextID AND " +
                                "StreamContexts.contextModifier" +
                                "=StreamContextItems.contextModifier)",
                        null);
                dbHandle.delete("StreamItems",
                        "NOT EXISTS (SELECT 1 FROM StreamContextItems " +
                                "WHERE StreamItems.itemID" +
                                "=StreamContextItems.itemID)",
                        null);
                break;

            // The bare authority URI wipes all data by dropping and recreating every table through
            // NexusDatabaseHelper. deletedCount stays 0 in this case.
            case 0:
                FirebaseCrashlytics.getInstance().log("Destroying ALL Nexus data");
                NexusDatabaseHelper.dropTables(dbHandle);
                NexusDatabaseHelper.createTables(dbHandle);
                break;
            default:
                throw new IllegalArgumentException("Uri not supported: " + uri);
        }

        // Notifies on the URI as given; observers registered for descendants of an ancestor path
        // also hear of it.
        if (shouldNotify(uri))
        {
            getContext().getContentResolver().notifyChange(uri,
                    null,
                    shouldSyncChanges(uri));
        }
        return deletedCount;
    }

    @Override
    public String getType(Uri uri)
    {
        String typeID = null;
        String subType = null;
        switch (uriMatcher.match(uri)) {
            case EMPLOYEES_ALL:
            case CONTACTS_ALL:
            case PROJECTS_ALL:
            case COMPANIES_ALL:
            case OPPORTUNITIES_ALL:
            case MEDIA_ALL:
            case STREAM_LIKE_UPDATE_ALL:
            case STREAM_CONTEXTS_ALL:
            case STREAM_CONTEXT_ITEMS_ALL:
                // For STREAM_CONTEXT_ITEMS_ALL the last segment is always "items", so every
                // context item list reports the same type.
                typeID = uri.getLastPathSegment();
                subType = "dir";
                break;

            case EMPLOYEES_SINGLE:
            case CONTACTS_SINGLE:
            case PROJECTS_SINGLE:
            case COMPANIES_SINGLE:
            case OPPORTUNITIES_SINGLE:
            case MEDIAREFS_ENTITY:
            case STREAM_ITEMS_SINGLE:
            case STREAM_CONTEXTS_SINGLE:
                List<String> pathSegments = uri.getPathSegments();
                // For STREAM_CONTEXTS_SINGLE the segment before the last is the context id, so the
                // type name varies with the context.
                typeID = pathSegments.get(pathSegments.size() - 2);
                subType = "item";
                break;
            default:
                throw new IllegalArgumentException("Uri not supported");
        }
        return MIME_VND_CURSOR + "." + subType + "/" + "vnd." + AUTHORITY + "." + typeID;
    }

    /**
     * Inserts one row chosen by the URI, replacing any row with the same key. It returns the new
     * row's URI only for the entity collections and a successful sync insert; the other cases
     * return null. The generic change notification after the switch runs for every supported URI.
     */
    @Override
    public Uri insert(Uri uri,
                      ContentValues values)
    {
        SQLiteDatabase dbHandle = this.database;

        Uri resultUri = null;

        switch (uriMatcher.match(uri)) {

            case EMPLOYEES_ALL:
                dbHandle.insertWithOnConflict("Employee",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = Uri.withAppendedPath(uri, Uri.encode(values.getAsString("employeeID")));
                break;
            case CONTACTS_ALL:
                dbHandle.insertWithOnConflict("Contact",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = Uri.withAppendedPath(uri, Uri.encode(values.getAsString("contactID")));
                break;
            case PROJECTS_ALL:
                dbHandle.insertWithOnConflict("Project",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = Uri.withAppendedPath(uri, Uri.encode(values.getAsString("projectID")));
                break;
            case COMPANIES_ALL:
                dbHandle.insertWithOnConflict("Company",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = Uri.withAppendedPath(uri, Uri.encode(values.getAsString("companyID")));
                break;

            case OPPORTUNITIES_ALL:
                dbHandle.insertWithOnConflict("Opportunity",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = Uri.withAppendedPath(uri, Uri.encode(values.getAsString("opportunityID")));
                break;

            case SYNC_SPECIFIC:
                try
                {
                    // With no values given, the last segment must be an ISO date. It is parsed and
                    // reformatted by the same formatter, so the stored syncDate is in canonical
                    // form, and the row is marked successful.
                    if (values == null || values.size() == 0)
                    {
                        values = new ContentValues();
                        values.put("syncDate", Util.getIsoDateFormat().format(Util.getIsoDateFormat().parse(uri.getLastPathSegment())));
                        values.put("success", true);
                    }
                    long id = dbHandle.insertWithOnConflict("Sync",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    // The result URI is set only when SQLite returned a positive row id; a failure
                    // or a parse error leaves the result null.
                    if (id > 0)
                        resultUri = uri;
                }
                catch (ParseException e)
                {
                    // A date that cannot be parsed writes nothing; the null result is the caller's
                    // only sign of it.
                    Log.e(logTag, "Cannot parse syncDate for insertion.", e);
                }
                break;
            case MEDIA_ALL:
                dbHandle.insertWithOnConflict("Media",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case MEDIAREFS_ENTITY_REL:
                String entityType = NexusEntity.PathToType(uri.getPathSegments().get(uri.getPathSegments().size() - 2)).toString();
                // The reference row is built from the path (object type and id) plus only mediaID
                // and sortOrder from values; any other keys in values are ignored.
                ContentValues refValues = new ContentValues();
                refValues.put("objectType", entityType);
                refValues.put("objectID", uri.getLastPathSegment());
                refValues.put("mediaID", values.getAsString("mediaID"));
                refValues.put("sortOrder", values.getAsString("sortOrder"));
                dbHandle.insertWithOnConflict("MediaReferences",
                        null,
                        refValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case AVAILABLE_ENTITIES_SINGLE:
                // Only the entity type from the path is stored; the given values are not used.
                ContentValues entityValues = new ContentValues();
                entityValues.put("entityType", uri.getLastPathSegment());
                dbHandle.insertWithOnConflict("AvailableEntities",
                        null,
                        entityValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case STREAM_LIKE_UPDATE_ALL:
            {
                String likedType = uri.getPathSegments().get(1);
                // parseInt throws NumberFormatException for a non-numeric id or status, and this
                // exception is not caught here. Because both values are ints, only digits reach
                // the SQL text built below.
                int likedID = Integer.parseInt(uri.getPathSegments().get(2));
                int likeStatus = Integer.parseInt(uri.getPathSegments().get(3));
                // Item likes are applied to StreamItems at once so the UI shows them. A status of
                // 0 decrements likeCount; any other status increments it. For
                // streamLikes/item/42/1 this runs "UPDATE StreamItems SET likeStatus =
                // 1,likeCount=likeCount + 1 WHERE itemID=42". Comment likes are only recorded.
                if (likedType.equalsIgnoreCase("item"))
                {
                    String incrementStr = likeStatus == 0 ? "-" : "+";
                    dbHandle.execSQL("UPDATE StreamItems SET " +
                            "likeStatus = " + likeStatus + "," +
                            "likeCount=" +
                            "likeCount " + incrementStr + " 1" +
                            " WHERE itemID=" + String.valueOf(likedID));
                    if (shouldNotify(uri))
                    {
                        // Both the context lists and the single item are notified, because each
                        // may show the changed count; these calls always pass false for
                        // syncToNetwork.
                        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(contentUri, "streamContexts"),
                                null,
                                false);
                        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(contentUri, "streamItems/" + likedID),
                                null,
                                false);
                    }
                }
                // Every like, for items or comments, is also recorded in StreamLikeUpdate, which
                // query can later return as a whole for STREAM_LIKE_UPDATE_ALL.
                ContentValues likeValues = new ContentValues(3);
                likeValues.put("likedType", likedType);
                likeValues.put("likedID", likedID);
                likeValues.put("likeStatus", likeStatus);
                dbHandle.insertWithOnConflict("StreamLikeUpdate",
                        null,
                        likeValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            default:
                throw new IllegalArgumentException("Uri not supported: " + uri);
        }

        if (shouldNotify(uri))
        {
            getContext().getContentResolver().notifyChange(uri,
                    null,
                    shouldSyncChanges(uri));
        }

        return resultUri;
    }

    /**
     * Opens the writable database once, when the provider is created. All later operations rely on
     * the stored handle. Returning true tells Android the provider loaded.
     */
    @Override
    public boolean onCreate()
    {
        NexusDatabaseHelper databaseHelper = new NexusDatabaseHelper(getContext());
        this.database = databaseHelper.getWritableDatabase();
        return true;
    }

    /**
     * Returns a cursor for the matched URI. Collection codes pass the caller's projection,
     * selection and sort straight through. SEARCH codes AND the caller's selection with a
     * substring LIKE on the last segment. SINGLE codes filter on the key. MINMOD codes return only
     * the newest modDate. Several codes ignore some caller arguments or supply default columns and
     * sort. Every supported case assigns the cursor and an unsupported URI throws. The caller owns
     * the returned cursor and must close it.
     */
    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder)
    {
        SQLiteDatabase dbHandle = this.database;

        Cursor resultCursor = null;

        switch (uriMatcher.match(uri)) {

            case EMPLOYEES_ALL:
                resultCursor = dbHandle.query("Employee",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case EMPLOYEES_SEARCH:
                // The caller's selection is wrapped in parentheses and ANDed in front. For
                // example, selection "active=?" with args {"1"} on search/employees/ann gives
                // "(active=?) AND (fullName LIKE ? OR title LIKE ?)" with args
                // {"1","%ann%","%ann%"}.
                String search = "";
                if (!TextUtils.isEmpty(selection))
                    search += "(" + selection + ") AND ";
                search += "(fullName LIKE ? " +
                            "OR title LIKE ?" +
                          ")";
                // Each placeholder needs its own copy of the pattern, so the array length must
                // equal the number of LIKE clauses above. SQLite's LIKE ignores ASCII case, so
                // "ann" also matches "Ann".
                String[] searchArgs = new String[] {"%" + uri.getLastPathSegment() + "%",
                                                    "%" + uri.getLastPathSegment() + "%"};
                if (selectionArgs == null)
                    selectionArgs = searchArgs;
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, searchArgs);
                resultCursor = dbHandle.query("Employee",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            // Returns at most one row holding only the newest modDate, ordered through datetime()
            // so it sorts by date rather than by raw text. The caller's projection and sort order
            // are ignored.
            case MINMOD_EMPLOYEES:
                resultCursor = dbHandle.query("Employee",
                        new String[] {"modDate"},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "datetime(modDate) DESC",
                        "1");

                break;
            case EMPLOYEES_SINGLE:
                // The key clause comes after any caller selection, so the key argument is appended
                // last to bind to the final placeholder. The caller's sort order is not used for
                // single-row lookups.
                search = "employeeID=?";
                if (selection != null && !selection.isEmpty())
                    search = "(" + selection + ") AND " + search;
                if (selectionArgs == null)
                    selectionArgs = new String[] {uri.getLastPathSegment()};
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                resultCursor = dbHandle.query("Employee",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        null);
                break;


            case CONTACTS_ALL:
                resultCursor = dbHandle.query("Contact",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case CONTACTS_SEARCH:
                // Contacts match on name, company or title; three LIKE placeholders, so three
                // copies of the pattern.
                search = "";
                if (!TextUtils.isEmpty(selection))
                    search += "(" + selection + ") AND ";
                search += "(contactName LIKE ? " +
                        "OR companyName LIKE ? " +
                        "OR title LIKE ?" +
                        ")";
                searchArgs = new String[] {"%" + uri.getLastPathSegment() + "%",
                        "%" + uri.getLastPathSegment() + "%",
                        "%" + uri.getLastPathSegment() + "%"};
                if (selectionArgs == null)
                    selectionArgs = searchArgs;
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, searchArgs);
                resultCursor = dbHandle.query("Contact",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case MINMOD_CONTACTS:
                // Same newest-modDate lookup as for employees, applied to Contact.
                resultCursor = dbHandle.query("Contact",
                        new String[] {"modDate"},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "datetime(modDate) DESC",
                        "1");

                break;
            case CONTACTS_SINGLE:
                // The caller's selection and args go first, and the contactID from the path binds
                // to the last placeholder.
                search = "contactID=?";
                if (selection != null && !selection.isEmpty())
                    search = "(" + selection + ") AND " + search;
                if (selectionArgs == null)
                    selectionArgs = new String[] {uri.getLastPathSegment()};
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                resultCursor = dbHandle.query("Contact",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        null);
                break;


            case PROJECTS_ALL:
                resultCursor = dbHandle.query("Project",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case PROJECTS_SEARCH:
                search = "";
                if (!TextUtils.isEmpty(selection))
                    search += "(" + selection + ") AND ";
                // Projects match on four columns, so the pattern array below has four entries in
                // the same order.
                search += "(marketingName LIKE ? " +
                            "OR projectName LIKE ? " +
                            "OR projectNumberDisplay LIKE ? " +
                                "OR clientName LIKE ?" +
                          ")";
                searchArgs = new String[] {"%" + uri.getLastPathSegment() + "%",
                        "%" + uri.getLastPathSegment() + "%",
                        "%" + uri.getLastPathSegment() + "%",
                        "%" + uri.getLastPathSegment() + "%",};
                if (selectionArgs == null)
                    selectionArgs = searchArgs;
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, searchArgs);
                resultCursor = dbHandle.query("Project",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case MINMOD_PROJECTS:
                // Newest modDate in Project; at most one row, caller projection and sort ignored.
                resultCursor = dbHandle.query("Project",
                        new String[] {"modDate"},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "datetime(modDate) DESC",
                        "1");

                break;
            case PROJECTS_SINGLE:
                // The caller's selection and args go first, and the projectID from the path binds
                // to the last placeholder.
                search = "projectID=?";
                if (selection != null && !selection.isEmpty())
                    search = "(" + selection + ") AND " + search;
                if (selectionArgs == null)
                    selectionArgs = new String[] {uri.getLastPathSegment()};
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                resultCursor = dbHandle.query("Project",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        null);
                break;
            case MEDIAREFS_ENTITY_REL:
                // Returns the Media rows attached to one object, in reference sortOrder. The
                // object type and id are placed in the join condition, so the caller's projection,
                // selection and sort are ignored. The id is quoted with sqlEscapeString, and
                // prefixEach qualifies the columns so the shared mediaID column is not ambiguous.
                String entityType = NexusEntity.PathToType(uri.getPathSegments().get(uri.getPathSegments().size() - 2)).toString();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Media INNER JOIN MediaReferences ON " +
                        "Media.mediaID=MediaReferences.mediaID AND " +
                        "MediaReferences.objectType='" + entityType + "' AND " +
                        "MediaReferences.objectID=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                resultCursor = qb.query(dbHandle, prefixEach(NexusDatabaseHelper.MEDIA_COLUMNS, "Media"), null, null, null, null, "sortOrder ASC");
                break;

            case COMPANIES_ALL:
                resultCursor = dbHandle.query("Company",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case COMPANIES_SEARCH:
                search = "";
                if (!TextUtils.isEmpty(selection))
                    search += "(" + selection + ") AND ";
                // Companies match on name only, so a single pattern is bound.
                search += "(companyName LIKE ?)";
                searchArgs = new String[] {"%" + uri.getLastPathSegment() + "%"};
                if (selectionArgs == null)
                    selectionArgs = searchArgs;
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, searchArgs);
                resultCursor = dbHandle.query("Company",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case MINMOD_COMPANIES:
                // Newest modDate in Company; at most one row, caller projection and sort ignored.
                resultCursor = dbHandle.query("Company",
                        new String[] {"modDate"},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "datetime(modDate) DESC",
                        "1");

                break;
            case COMPANIES_SINGLE:
                // The caller's selection and args go first, and the companyID from the path binds
                // to the last placeholder.
                search = "companyID=?";
                if (selection != null && !selection.isEmpty())
                    search = "(" + selection + ") AND " + search;
                if (selectionArgs == null)
                    selectionArgs = new String[] {uri.getLastPathSegment()};
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                resultCursor = dbHandle.query("Company",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        null);
                break;

            case OPPORTUNITIES_ALL:
                resultCursor = dbHandle.query("Opportunity",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case OPPORTUNITIES_SEARCH:
                search = "";
                if (!TextUtils.isEmpty(selection))
                    search += "(" + selection + ") AND ";
                // Opportunities match on name, number or client, three patterns in that order.
                search += "(opportunityName LIKE ? " +
                            "OR opportunityNumber LIKE ? " +
                            "OR clientName LIKE ?" +
                          ")";
                searchArgs = new String[] {"%" + uri.getLastPathSegment() + "%",
                                            "%" + uri.getLastPathSegment() + "%",
                                            "%" + uri.getLastPathSegment() + "%"};
                if (selectionArgs == null)
                    selectionArgs = searchArgs;
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, searchArgs);
                resultCursor = dbHandle.query("Opportunity",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case MINMOD_OPPORTUNITIES:
                // Newest modDate in Opportunity; at most one row, caller projection and sort
                // ignored.
                resultCursor = dbHandle.query("Opportunity",
                        new String[] {"modDate"},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "datetime(modDate) DESC",
                        "1");

                break;
            case OPPORTUNITIES_SINGLE:
                // The caller's selection and args go first, and the opportunityID from the path
                // binds to the last placeholder.
                search = "opportunityID=?";
                if (selection != null && !selection.isEmpty())
                    search = "(" + selection + ") AND " + search;
                if (selectionArgs == null)
                    selectionArgs = new String[] {uri.getLastPathSegment()};
                else
                    selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                resultCursor = dbHandle.query("Opportunity",
                        projection,
                        search,
                        selectionArgs,
                        null,
                        null,
                        null);
                break;

            case AVAILABLE_ENTITIES_ALL:
                // Always returns the fixed column set for every row; the caller's projection and
                // selection are ignored, and only the sort order is applied.
                resultCursor = dbHandle.query("AvailableEntities",
                        NexusDatabaseHelper.AVAILABLE_ENTITIES_COLUMNS,
                        null,
                        null,
                        null,
                        null,
                        sortOrder);
                break;
            case AVAILABLE_ENTITIES_SINGLE:
                // Looks up one entity type by name; LIMIT 1 gives an empty cursor when the type is
                // not stored.
                resultCursor = dbHandle.query("AvailableEntities",
                        NexusDatabaseHelper.AVAILABLE_ENTITIES_COLUMNS,
                        "entityType=?",
                        new String[] { uri.getLastPathSegment() },
                        null,
                        null,
                        sortOrder,
                        "1");
                break;

            case SYNC_ALL:
                // Returns the sync history newest first, regardless of any sort order the caller
                // passes.
                resultCursor = dbHandle.query("Sync",
                        NexusDatabaseHelper.SYNC_COLUMNS,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "datetime(syncDate) DESC");
                break;

            case COMMUNITIES_ALL:
                // A null projection is replaced by the full column list, and an empty sort order
                // falls back to community name.
                if (projection == null) projection = NexusDatabaseHelper.COMMUNITIES_ALL_COLUMNS;
                resultCursor = dbHandle.query("Communities",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        TextUtils.isEmpty(sortOrder) ? "communityName ASC" : sortOrder);

                break;

            case COMMUNITIES_SEARCH:
                String communityID = uri.getLastPathSegment();
                // "Home", in any letter case, returns one top-level community: a row whose
                // parentSiteID is null or empty. No ORDER BY is given, so if several rows qualify,
                // which one is returned is not fixed.
                if (communityID.equalsIgnoreCase("Home"))
                {
                    if (projection == null) projection = NexusDatabaseHelper.COMMUNITIES_ALL_COLUMNS;
                    resultCursor = dbHandle.query("Communities",
                            projection,
                            "parentSiteID IS NULL OR parentSiteID == ''",
                            null,
                            null,
                            null,
                            null,
                            "1");
                    break;
                }

                if (projection == null) projection = NexusDatabaseHelper.COMMUNITIES_ALL_COLUMNS;
                resultCursor = dbHandle.query("Communities",
                        projection,
                        "communityID=?",
                        new String[] {communityID},
                        null,
                        null,
                        null,
                        "1");
                break;

            case TOPICS_ALL:
                // The default sort orders hashtags without regard to letter case, so "#Alpha" and
                // "#alpha" sort together.
                resultCursor = dbHandle.query("Topics",
                        projection == null ? NexusDatabaseHelper.TOPICS_ALL_COLUMNS : projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        TextUtils.isEmpty(sortOrder) ? "hashtagID COLLATE NOCASE ASC" : sortOrder);

                break;

            case TOPICS_SEARCH:
                // One topic by its hashtagID. LIMIT 1 returns at most a single row even if
                // duplicates exist.
                resultCursor = dbHandle.query("Topics",
                        projection == null ? NexusDatabaseHelper.TOPICS_ALL_COLUMNS : projection,
                        "hashtagID=?",
                        new String[] {uri.getLastPathSegment()},
                        null,
                        null,
                        sortOrder,
                        "1");
                break;

            case STREAM_ITEMS_ALL:
                resultCursor = dbHandle.query("StreamItems",
                        projection == null ? NexusDatabaseHelper.STREAM_ITEMS_ALL_COLUMNS : projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case STREAM_ITEMS_SINGLE:
                // A null projection returns all columns, and the caller's sort order hardly
                // matters for a lookup by itemID.
                resultCursor = dbHandle.query("StreamItems",
                        projection,
                        "itemID=?",
                        new String[]{uri.getLastPathSegment()},
                        null,
                        null,
                        sortOrder);
                break;
            case STREAM_CONTEXTS_SINGLE:
                // Returns one context's bookkeeping row, the same fixed columns that bulkInsert
                // reads back before merging.
                resultCursor = dbHandle.query("StreamContexts",
                        NexusDatabaseHelper.STREAM_CONTEXTS_ALL_COLUMNS,
                        "contextType=? AND contextID=? AND contextModifier=?",
                        new String[] {getContextType(uri),
                                getContextId(uri),
                                getContextModifier(uri)},
                        null,
                        null,
                        null,
                        "1");
                break;
            case STREAM_CONTEXTS_ALL:
                resultCursor = dbHandle.query("StreamContexts",
                        NexusDatabaseHelper.STREAM_CONTEXTS_ALL_COLUMNS,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case STREAM_CONTEXT_ITEMS_ALL:
                SQLiteQueryBuilder contextItemsBuilder = new SQLiteQueryBuilder();
                // The context key is part of the join condition, so only items linked to this
                // context come back. The caller's selection and sort then apply to the joined
                // rows. Both tables have itemID, so a caller projection or selection naming it
                // must qualify it with a table name.
                String tables = "StreamItems INNER JOIN StreamContextItems ON " +
                        "StreamItems.itemID=StreamContextItems.itemID AND " +
                        "StreamContextItems.contextType=" + DatabaseUtils.sqlEscapeString(getContextType(uri)) + " AND " +
                        "StreamContextItems.contextID=" + DatabaseUtils.sqlEscapeString(getContextId(uri)) + " AND " +
                        "StreamContextItems.contextModifier=" + DatabaseUtils.sqlEscapeString(getContextModifier(uri));
                contextItemsBuilder.setTables(tables);
                resultCursor = contextItemsBuilder.query(dbHandle, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case STREAM_LIKE_UPDATE_ALL:
                // Returns every recorded like with fixed columns; no selection or ordering is
                // applied.
                resultCursor = dbHandle.query("StreamLikeUpdate",
                        NexusDatabaseHelper.STREAM_LIKE_UPDATE_ALL_COLUMNS,
                        null,
                        null,
                        null,
                        null,
                        null);
                break;

            case TAG_SEARCH:
            case MENTION_SEARCH:
            case TOPIC_SEARCH:
                // Topic search returns only topics, mention search only entities, tag search both
                boolean includeEntities = uriMatcher.match(uri) != TOPIC_SEARCH;
                boolean includeTopics = uriMatcher.match(uri) != MENTION_SEARCH;
                // Every subquery yields the same seven columns in the same order so they can be
                // joined by UNION ALL. A compound SELECT takes its column names from its leftmost
                // member, which is why the first query and the topic query, each of which can come
                // first, alias typeSort. Each type is capped at 20 rows, and communities are
                // limited to those that allow posting.
                String[] searchResultsQueries = {
                        "SELECT 1 typeSort," +
                        "'Employee' entityType," +
                        "fullName name," +
                        "title subTitle," +
                        "null subTitle2," +
                        "primaryImageID imageID," +
                        "employeeID id" +
                        " FROM Employee" +
                        " WHERE (fullName LIKE '%?%' OR " +
                        "title LIKE '%?%') ORDER BY lastName LIMIT 20",
                        "SELECT 2," +
                        "'Company' entityType," +
                        "companyName name," +
                        "city subTitle," +
                        "state subTitle2," +
                        "null imageID," +
                        "companyID id" +
                        " FROM Company" +
                        " WHERE (companyName LIKE '%?%')" +
                                " ORDER BY companyName LIMIT 20",
                        "SELECT 3," +
                        "'Project' entityType," +
                        "marketingName name," +
                        "clientName subTitle," +
                        "null subTitle2," +
                        "primaryImageID imageID," +
                        "projectID id" +
                        " FROM Project" +
                        " WHERE (marketingName LIKE '%?%' OR " +
                        "projectName LIKE '%?%' OR " +
                        "projectNumberDisplay LIKE '%?%' OR " +
                        "clientName LIKE '%?%')" +
                        " ORDER BY marketingName LIMIT 20",
                        "SELECT 4," +
                        "'Contact' entityType," +
                        "contactName name," +
                        "companyName subTitle," +
                        "null subTitle2," +
                        "null imageID," +
                        "contactID id" +
                        " FROM Contact" +
                        " WHERE (contactName LIKE '%?%' OR " +
                        "companyName LIKE '%?%' OR " +
                        "title LIKE '%?%')" +
                        " ORDER BY contactLastName LIMIT 20",
                        "SELECT 5," +
                        "'Opportunity' entityType," +
                        "opportunityName name," +
                        "clientName subTitle," +
                        "null subTitle2," +
                        "null imageID," +
                        "opportunityID id" +
                        " FROM Opportunity" +
                        " WHERE (opportunityName LIKE '%?%' OR " +
                        "opportunityNumber LIKE '%?%' OR " +
                        "clientName LIKE '%?%')" +
                        " ORDER BY opportunityName LIMIT 20",
                        "SELECT 0," +
                                "'Community' entityType," +
                                "communityName name," +
                                "null subTitle," +
                                "null subTitle2," +
                                "null imageID," +
                                "communityID id" +
                                " FROM Communities" +
                                " WHERE (allowPosting=1 AND communityName LIKE '%?%')" +
                                " ORDER BY communityName LIMIT 20"};
                // With entities excluded, the topic query below is the only member of the UNION.
                if (!includeEntities) searchResultsQueries = new String[0];
                // Each member is wrapped as its own subquery because SQLite forbids ORDER BY and
                // LIMIT on individual members of a compound SELECT. For members q1 and q2 the text
                // becomes "(q1) UNION ALL SELECT 0 _id,* FROM (q2)". Read after "SELECT 0 _id,...
                // FROM", every member gets a leading constant _id column, which Android's
                // CursorAdapter requires.
                tables = "(" + TextUtils.join(") UNION ALL SELECT 0 _id,* FROM (",
                        includeTopics ? Util.appendToArray(searchResultsQueries,
                        "SELECT 6 typeSort," +
                        "'Topic' entityType," +
                        "hashtagID name," +
                        "null subTitle," +
                        "null subTitle2," +
                        "null imageID," +
                        "hashtagID id" +
                        " FROM Topics" +
                        " WHERE (hashtagID LIKE '#%?%')" +
                        " ORDER BY globalTrendRanking DESC, hashtagID LIMIT 20") : searchResultsQueries) + ")";
                // Every ? in the queries is replaced by the escaped search text
                try
                {
                    // The ? marks here sit inside quoted literals such as '%?%', so they are
                    // replaced as text rather than bound. Single quotes in the search text are
                    // doubled: O'Neil gives '%O''Neil%'. URLDecoder also turns a "+" into a space,
                    // matching text encoded with URLEncoder. Every ? in the template is replaced
                    // in one pass, so a ? inside the search text stays as it is.
                    tables = tables.replace("?", URLDecoder.decode(uri.getLastPathSegment(), "UTF-8").replace("'", "''"));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                SQLiteQueryBuilder searchBuilder = new SQLiteQueryBuilder();
                searchBuilder.setTables(tables);
                search = "";
                // Any non-empty excludeSelf value removes the current employee's row from the
                // results, using the id from getCurrentEmployeeId.
                if (!TextUtils.isEmpty(uri.getQueryParameter("excludeSelf")))
                {
                    search = "NOT (entityType='Employee' AND " +
                            "id='" + getCurrentEmployeeId() + "')";
                }
                // excludeTheseTags is a comma-separated list of type|id pairs. For example,
                // "Employee|7,Topic|#news" adds NOT (entityType='Employee' AND id='7') AND NOT
                // (entityType='Topic' AND id='#news'). A pair without exactly one "|" is skipped.
                String queryParameter = uri.getQueryParameter("excludeTheseTags");
                if (!TextUtils.isEmpty(queryParameter))
                {
                    String[] excludeTheseTags = queryParameter.split(",");
                    for (String tag : excludeTheseTags)
                    {
                        String[] parts = tag.split("\\|");
                        if (parts.length == 2)
                        {
                            if (!TextUtils.isEmpty(search))
                                search += " AND ";
                            search += "NOT (entityType=" + DatabaseUtils.sqlEscapeString(parts[0]) + " AND " +
                                    "id=" + DatabaseUtils.sqlEscapeString(parts[1]) + ")";
                        }
                    }
                }
                // Without a filter, the query builder prepends the selected columns, which supply
                // _id for the first member of the UNION.
                if (TextUtils.isEmpty(search))
                {
                    resultCursor = searchBuilder.query(dbHandle,
                            new String[]{
                                    "0 _id",
                                    "typeSort",
                                    "entityType",
                                    "name",
                                    "subTitle",
                                    "subTitle2",
                                    "imageID",
                                    "id"},
                            null,
                            null,
                            null,
                            null,
                            "typeSort");
                    break;
                }
                // With a filter, the whole UNION is wrapped as a derived table x. This lets a
                // single WHERE on the aliased entityType and id columns apply to rows from every
                // member at once, before the final ordering by type.
                resultCursor = dbHandle.rawQuery("SELECT * FROM (SELECT 0 _id,* FROM " + tables +
                                ") as x WHERE (" + search + ") ORDER BY typeSort",
                        null);
                break;

            default:
                throw new IllegalArgumentException("Uri not supported: " + uri);
        }

        // make sure that potential listeners are getting notified
        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The cursor has been registered for notifications on the requested URI, so a later
        // notifyChange on that URI marks it for re-query.
        return resultCursor;
    }

    /**
     * Updates one row keyed by the last path segment; the caller's selection and selectionArgs are
     * ignored in every case. Most cases use CONFLICT_REPLACE, so rows that would break a
     * uniqueness constraint after the update are removed. The Media and StreamContexts cases use a
     * plain update, which aborts on such a conflict. It returns the number of rows updated and
     * notifies under the same rules as insert and delete.
     */
    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs)
    {
        SQLiteDatabase dbHandle = this.database;

        int updatedCount = 0;

        switch (uriMatcher.match(uri)) {

            case EMPLOYEES_SINGLE:
                updatedCount = dbHandle.updateWithOnConflict("Employee",
                        values,
                        "employeeID=?",
                        new String[]{uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);

                break;

            case CONTACTS_SINGLE:
                updatedCount = dbHandle.updateWithOnConflict("Contact",
                        values,
                        "contactID=?",
                        new String[]{uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);

                break;

            case PROJECTS_SINGLE:
                updatedCount = dbHandle.updateWithOnConflict("Project",
                        values,
                        "projectID=?",
                        new String[]{uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);

                break;

            case COMPANIES_SINGLE:
                updatedCount = dbHandle.updateWithOnConflict("Company",
                        values,
                        "companyID=?",
                        new String[]{uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);

                break;

            case OPPORTUNITIES_SINGLE:
                updatedCount = dbHandle.updateWithOnConflict("Opportunity",
                        values,
                        "opportunityID=?",
                        new String[]{uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);

                break;
            case COMMUNITIES_SEARCH:
                // Keyed by communityID, the same single-community path that delete and query use.
                updatedCount = dbHandle.updateWithOnConflict("Communities",
                        values,
                        "communityID=?",
                        new String[]{uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case TOPICS_SEARCH:
                updatedCount = dbHandle.updateWithOnConflict("Topics",
                        values,
                        "hashtagID=?",
                        new String[]{uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case MEDIAREFS_ENTITY:
                // Media rows are addressed as media/{mediaID}, the path the matcher sends to
                // MEDIAREFS_ENTITY.
                updatedCount = dbHandle.update("Media",
                        values,
                        "mediaID=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case STREAM_ITEMS_SINGLE:
                // Only StreamItems changes; StreamContexts bookkeeping such as latestModDate is
                // not recomputed here.
                updatedCount = dbHandle.updateWithOnConflict("StreamItems",
                        values,
                        "itemID=?",
                        new String[] {uri.getLastPathSegment()},
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case STREAM_CONTEXTS_SINGLE:
                // The three key parts come from the path, so values may change the other columns
                // of the context row, such as lastRefresh.
                updatedCount = dbHandle.update("StreamContexts",
                        values,
                        "contextType=? AND contextID=? AND contextModifier=?",
                        new String[] {getContextType(uri),
                                      getContextId(uri),
                                      getContextModifier(uri)});

                break;
            default:
                throw new IllegalArgumentException("Uri not supported: " + uri);
        }

        // Same notification rules as insert and delete: on unless notify says otherwise, with the
        // preventSync parameter setting the sync flag.
        if (shouldNotify(uri))
        {
            getContext().getContentResolver().notifyChange(uri,
                    null,
                    shouldSyncChanges(uri));
        }
        return updatedCount;
    }
}
