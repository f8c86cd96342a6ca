/*
 * Defines and maintains the schema of the local SQLite cache database. Each table is described by
 * arrays of column names, and buildCreateTableSql turns them into CREATE TABLE text with an _id
 * INTEGER column, INTEGER flag columns, TEXT columns and a composite primary key. onCreate builds
 * all tables, onOpen rebuilds everything when the Sync table is missing, and onUpgrade recreates
 * only the tables whose layout changed in a version range, or rebuilds everything for very old
 * versions. Any upgrade or downgrade ends by requesting a sync for each app account so the emptied
 * tables fill again. getColumns exposes the entity column lists to other code.
 */
package com.belsaro.synthesis.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;

public class NexusDatabaseHelper extends SQLiteOpenHelper {
	private static final String NEXUS_DATABASE_NAME = "Nexus.db";
	/**
	 * dropTables walks this list, so it must name every table createTables makes; both currently
	 * cover the same fifteen tables.
	 */
	private static final String[] TABLE_NAMES = {
            "Employee", "Contact", "Project", "Company", "Opportunity", "Media",
            "MediaReferences", "Sync", "AvailableEntities", "Communities", "Topics",
            "StreamItems", "StreamContexts", "StreamContextItems", "StreamLikeUpdate"
    };
	/**
	 * Used in onUpgrade to clear sync preferences and to look up the app's accounts.
	 */
	private final Context context;

	NexusDatabaseHelper(Context context) {
		// Raising this version number makes SQLiteOpenHelper call onUpgrade, whose version ranges
		// are written against it.
		super(context, NEXUS_DATABASE_NAME, null, 3119);
        this.context = context;
	}

	// The core entity tables.

    private static final String[] EMPLOYEE_KEY_COLUMNS = { "employeeID" };
    /**
     * Entity tables are built with buildSimpleCreateTableSql, so every column here, the ID
     * included, is TEXT. A key column must also appear in its column list, since SQLite rejects a
     * primary key naming a missing column.
     */
    private static final String[] EMPLOYEE_COLUMNS = { "employeeID", "affiliationInfo",
            "certificationInfo", "city", "country", "customInfo", "degreeInfo", "department", "email",
            "firmName", "firstName", "fullName", "lastName", "mobilePhone", "office",
            "opportunityCount", "org", "personalBio", "preferredName", "primaryImageID",
            "professionalBio", "projectCount", "projectRoles", "projectTypes",
            "registrationInfo", "resourceFor", "skills", "state", "status", "streetAddress1",
            "streetAddress2", "streetAddress3", "streetAddress4", "title", "workPhone",
            "workPhoneExtension", "yearsWithFirm", "zip", "showInCompanyDirectory", "modDate",
            "following", "followChanged"
    };

    private static final String[] CONTACT_KEY_COLUMNS = { "contactID" };
    private static final String[] CONTACT_COLUMNS = { "contactID", "customInfo", "city",
            "companyID", "companyName", "contactFirstName", "contactLastName", "contactName",
            "contactPreferredName", "country", "department", "email", "employeeCount",
            "mobilePhone", "opportunityCount", "projectCount", "showInContactDirectory", "state",
            "status", "streetAddress1", "streetAddress2", "streetAddress3", "streetAddress4", "title",
            "workPhone", "zip", "primaryImageID", "modDate", "following", "followChanged"
    };

    private static final String[] PROJECT_KEY_COLUMNS = { "projectID" };
    private static final String[] PROJECT_COLUMNS = { "projectID", "awardInfo",
            "customInfo", "descriptions", "contactCount", "employeeCount", "companyCount", "city",
            "clientID", "clientName", "constructionCompletionDate", "contractDate",
            "constructionCost", "totalProjectCost", "contractor", "country",
            "leedCertificationLevel", "leedCertificationStatus", "leedProgram", "marketingName",
            "org", "projectName", "projectNumberDisplay", "projectType", "projectDeliveryMethod",
            "showInProjectDirectory", "squareFootage", "state", "status", "streetAddress1",
            "streetAddress2", "streetAddress3", "streetAddress4", "zip", "primaryImageID", "modDate",
            "following", "followChanged"
    };

    private static final String[] COMPANY_KEY_COLUMNS = { "companyID" };
    private static final String[] COMPANY_COLUMNS = { "companyID",
            "customInfo", "addresses", "city", "companyName", "companyType", "contactCount",
            "country", "email", "employeeCount", "opportunityCount", "phone",
            "primaryDiscipline", "projectCount", "projectRoles", "showInDirectory",
            "state", "status", "streetAddress1", "streetAddress2", "streetAddress3",
            "streetAddress4", "website", "zip",
            "relationshipStatus", "priorWork", "recommend", "disadvBusiness", "hbcu",
            "minorityBusiness", "womanOwned", "smallBusiness", "vetOwnedSmallBusiness",
            "disabledVetOwnedSmallBusiness", "notes",
            "deleted", "modDate", "following", "followChanged"
    };

    private static final String[] OPPORTUNITY_KEY_COLUMNS = { "opportunityID" };
    private static final String[] OPPORTUNITY_COLUMNS = { "opportunityID", "city",
            "clientID", "clientName", "contactName", "country", "opportunityDescription",
            "opportunityName", "opportunityNumber", "opportunityType", "org", "probability",
            "revenue", "showInOpportunityDirectory", "stage", "state", "status", "streetAddress1",
            "streetAddress2", "streetAddress3", "streetAddress4", "weightedRevenue", "zip",
            "primaryImageID", "modDate", "employeeCount", "companyCount", "contactCount",
            "opportunityRole", "customInfo", "following", "followChanged"
    };

    /**
     * Public so other code can use it as a projection for the Media table.
     */
    private static final String[] MEDIA_KEY_COLUMNS = { "mediaID" };
    public static final String[] MEDIA_COLUMNS = { "mediaID", "mediaType", "title", "caption",
            "description", "dateUploaded", "modDate", "mimeType",
            "originalHeight", "originalWidth", "originalFilename", "uploadedBy", "sourceAssetHash"
    };

    /**
     * The key leaves out sortOrder, so the same media can be linked to one object only once,
     * whatever its position.
     */
    private static final String[] MEDIA_REFERENCES_KEY_COLUMNS = { "objectType", "objectID", "mediaID" };
    private static final String[] MEDIA_REFERENCES_COLUMNS = { "objectType", "objectID", "mediaID", "sortOrder" };

    // Additional tables.

    private static final String[] SYNC_KEY_COLUMNS = { "syncDate" };
    static final String[] SYNC_COLUMNS = { "syncDate", "success", "details" };

    private static final String[] AVAILABLE_ENTITIES_KEY_COLUMNS = { "entityType" };
    static final String[] AVAILABLE_ENTITIES_COLUMNS = { "entityType" };

    private static final String[] COMMUNITIES_KEY_COLUMNS = { "communityID" };
    /**
     * communityID, the key, is in the flag list, so it becomes INTEGER while the name and parent
     * site are TEXT.
     */
    private static final String[] COMMUNITIES_COLUMNS = { "communityName", "parentSiteID" };
    private static final String[] COMMUNITIES_FLAG_COLUMNS = { "communityID", "active",
            "allowPosting", "following", "followChanged",
            "isProjectCommunity", "isEmployeeCommunity", "isContactCommunity", "isCompanyCommunity",
            "isOpportunityCommunity"
    };
    /**
     * Lists text columns before flags, while the table itself stores flags first; this only
     * matters for positional reads, not for name-based projections.
     */
    public static final String[] COMMUNITIES_ALL_COLUMNS = Util.concatStringArrays(COMMUNITIES_COLUMNS,
            COMMUNITIES_FLAG_COLUMNS);

    private static final String[] TOPICS_ID_COLUMNS = { "hashtagID" };
    /**
     * The same array is key and column list, so hashtagID is stored as a TEXT column.
     */
    private static final String[] TOPICS_KEY_COLUMNS = TOPICS_ID_COLUMNS;
    private static final String[] TOPICS_COLUMNS = { "globalTrendRanking", "following", "followChanged" };
    static final String[] TOPICS_ALL_COLUMNS = Util.concatStringArrays(TOPICS_KEY_COLUMNS, TOPICS_COLUMNS);

    private static final String[] STREAM_ITEMS_KEY_COLUMNS = { "itemID" };
    /**
     * The trailing comma is allowed by Java and adds no empty element.
     */
    public static final String[] STREAM_ITEMS_COLUMNS = { "authorID", "subjectName", "subjectEntityID",
            "subjectEntityType", "subjectImageID", "itemType", "dateStamp", "modDate", "title",
            "lessContent", "promotedEndDate", "subItemImageID", "subItemImageURL",
            "galleryImageIDList", "subItemTitle", "subItemSubtitle", "subItemBody",
            "subItemDateStamp", "subItemProfileURL", "subItemCollections",
    };
    /**
     * itemID, the key, is among the INTEGER flag columns.
     */
    public static final String[] STREAM_ITEMS_FLAG_COLUMNS = { "itemID", "commentCount", "likeCount",
            "activityRank", "promoted", "likeStatus", "subItemImageOrigWidth",
            "subItemImageOrigHeight",
            "following", "followChanged"
    };
    public static final String[] STREAM_ITEMS_ALL_COLUMNS = Util.concatStringArrays(STREAM_ITEMS_COLUMNS,
            STREAM_ITEMS_FLAG_COLUMNS);

    private static final String[] STREAM_CONTEXTS_KEY_COLUMNS = { "contextType", "contextID" };
    private static final String[] STREAM_CONTEXTS_COLUMNS = { "contextType", "contextID",
            "contextModifier", "modDate", "lastRefresh", "latestModDate"
    };
    /**
     * The only INTEGER column in StreamContexts; the rest, including both key columns, are TEXT.
     */
    private static final String[] STREAM_CONTEXTS_EXTRA_COLUMNS = { "earliestItemID" };
    static final String[] STREAM_CONTEXTS_ALL_COLUMNS = Util.concatStringArrays(STREAM_CONTEXTS_COLUMNS,
            STREAM_CONTEXTS_EXTRA_COLUMNS);

    private static final String[] STREAM_CONTEXT_ITEMS_COLUMNS = { "contextType", "contextID",
            "contextModifier", "itemID"
    };
    /**
     * Every column is part of the key, so each row is a unique pairing of a context and an item.
     */
    private static final String[] STREAM_CONTEXT_ITEMS_KEY_COLUMNS = STREAM_CONTEXT_ITEMS_COLUMNS;

    /**
     * In the table, likedType is TEXT because it is passed as a column list, while likedID and
     * likeStatus are INTEGER because they are passed as flags.
     */
    private static final String[] STREAM_LIKE_UPDATE_KEY_COLUMNS = { "likedType", "likedID" };
    private static final String[] STREAM_LIKE_UPDATE_TYPE_COLUMNS = { "likedType" };
    private static final String[] STREAM_LIKE_UPDATE_COLUMNS = { "likedID", "likeStatus" };
    static final String[] STREAM_LIKE_UPDATE_ALL_COLUMNS = Util.concatStringArrays(STREAM_LIKE_UPDATE_TYPE_COLUMNS,
            STREAM_LIKE_UPDATE_COLUMNS);

    /**
     * Uses plain CREATE TABLE, which fails if a table already exists, so callers drop the tables
     * first or call it on a fresh database.
     */
    static void createTables(SQLiteDatabase db) {
        // The core entity tables.
        db.execSQL(buildSimpleCreateTableSql("Employee", EMPLOYEE_COLUMNS, EMPLOYEE_KEY_COLUMNS));
        db.execSQL(buildSimpleCreateTableSql("Contact", CONTACT_COLUMNS, CONTACT_KEY_COLUMNS));
        db.execSQL(buildSimpleCreateTableSql("Project", PROJECT_COLUMNS, PROJECT_KEY_COLUMNS));
        db.execSQL(buildSimpleCreateTableSql("Company", COMPANY_COLUMNS, COMPANY_KEY_COLUMNS));
        db.execSQL(buildSimpleCreateTableSql("Opportunity", OPPORTUNITY_COLUMNS, OPPORTUNITY_KEY_COLUMNS));
        db.execSQL(buildSimpleCreateTableSql("Media", MEDIA_COLUMNS, MEDIA_KEY_COLUMNS));
        db.execSQL(buildSimpleCreateTableSql("MediaReferences", MEDIA_REFERENCES_COLUMNS,
                MEDIA_REFERENCES_KEY_COLUMNS));

        // Additional tables.
        db.execSQL(buildSimpleCreateTableSql("Sync", SYNC_COLUMNS, SYNC_KEY_COLUMNS));
        db.execSQL(buildSimpleCreateTableSql("AvailableEntities", AVAILABLE_ENTITIES_COLUMNS,
                AVAILABLE_ENTITIES_KEY_COLUMNS));
        db.execSQL(buildCreateTableSql("Communities", COMMUNITIES_COLUMNS,
                COMMUNITIES_FLAG_COLUMNS, COMMUNITIES_KEY_COLUMNS));
        db.execSQL(buildCreateTableSql("Topics", TOPICS_KEY_COLUMNS, TOPICS_COLUMNS, TOPICS_ID_COLUMNS));
        db.execSQL(buildCreateTableSql("StreamItems", STREAM_ITEMS_COLUMNS,
                STREAM_ITEMS_FLAG_COLUMNS, STREAM_ITEMS_KEY_COLUMNS));
        db.execSQL(buildCreateTableSql("StreamContexts", STREAM_CONTEXTS_COLUMNS,
                STREAM_CONTEXTS_EXTRA_COLUMNS, STREAM_CONTEXTS_KEY_COLUMNS));
        // Column list and key list are the same array here, so passing them in either order builds
        // the same table.
        db.execSQL(buildSimpleCreateTableSql("StreamContextItems", STREAM_CONTEXT_ITEMS_KEY_COLUMNS,
                STREAM_CONTEXT_ITEMS_COLUMNS));
        db.execSQL(buildCreateTableSql("StreamLikeUpdate", STREAM_LIKE_UPDATE_TYPE_COLUMNS,
                STREAM_LIKE_UPDATE_COLUMNS, STREAM_LIKE_UPDATE_KEY_COLUMNS));
    }

    /**
     * IF EXISTS lets this run on a database where only some of the tables exist.
     */
    static void dropTables(SQLiteDatabase db) {
        for (String table : TABLE_NAMES)
            db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Project's list gains a relatedMedia name that is not a column of the Project table. Entity
     * types without a case get null, so callers must handle that.
     */
    public static String[] getColumns(Types.EntityTypes entity) {
        switch(entity) {
            case Employee:
                return EMPLOYEE_COLUMNS;
            case Contact:
                return CONTACT_COLUMNS;
            case Project:
                return Util.appendToArray(PROJECT_COLUMNS, "relatedMedia");
            case Company:
                return COMPANY_COLUMNS;
            case Opportunity:
                return OPPORTUNITY_COLUMNS;
        }

        return null;
    }

    private static String buildSimpleCreateTableSql(String tableName,
                                                    String[] columns,
                                                    String[] keyColumns) {
        return buildCreateTableSql(tableName, columns, null, keyColumns);
    }

    /**
     * Builds the SQL by string concatenation without quoting, so names must be plain identifiers
     * and keyColumns must be non-empty. For example Sync gives "CREATE TABLE Sync(_id
     * INTEGER,syncDate TEXT,success TEXT,details TEXT,PRIMARY KEY (syncDate));".
     */
    private static String buildCreateTableSql(String tableName, String[] columns, String[] flagColumns,
                                              String[] keyColumns) {
        String sql = "CREATE TABLE " + tableName + "(_id INTEGER";
        if (flagColumns != null)
            for (String column : flagColumns)
                sql += "," + column + " INTEGER";
        if (columns != null)
            for (String column : columns)
                sql += "," + column + " TEXT";
        sql += ",PRIMARY KEY (" + TextUtils.join(",", keyColumns) + ")";
        sql += ");";
        return sql;
    }

    /**
     * Clears all cached stream items, contexts and their links; StreamLikeUpdate is left
     * untouched.
     */
    private static void recreateStreamTables(final SQLiteDatabase db) {
        recreateTable(db, "StreamItems", STREAM_ITEMS_COLUMNS, STREAM_ITEMS_FLAG_COLUMNS,
                STREAM_ITEMS_KEY_COLUMNS);
        recreateTable(db, "StreamContexts", STREAM_CONTEXTS_COLUMNS, STREAM_CONTEXTS_EXTRA_COLUMNS,
                STREAM_CONTEXTS_KEY_COLUMNS);
        recreateTable(db, "StreamContextItems", STREAM_CONTEXT_ITEMS_COLUMNS, null,
                STREAM_CONTEXT_ITEMS_KEY_COLUMNS);
    }

    /**
     * The drop and create run before this returns, so the table exists again when the database
     * opens. Failures are only logged, and any rows in the table are discarded.
     */
    private static void recreateTable(final SQLiteDatabase db, final String tableName,
                                      final String[] columns, final String[] flagColumns,
                                      final String[] keyColumns) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.execSQL(buildCreateTableSql(tableName, columns, flagColumns, keyColumns));
        } catch (Exception e) {
            Log.e("NexusDB", null, e);
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; a later missing schema is handled in
        // onOpen.
        createTables(db);
	}

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade ranges all need oldVersion of at most 3018, so a downgrade from a higher
        // version, such as 3200 to 3119, recreates nothing and only requests a sync.
        Log.w(null, "DATABASE DOWNGRADE !!!");

        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Sync serves as the marker table: if it is gone, the schema is treated as unusable and
        // rebuilt, discarding all cached data.
        super.onOpen(db);

        // If the Sync table is missing, drop whatever tables exist and re-create them all.
        if (!tableExists(db, "Sync")) {
            dropTables(db);
            createTables(db);
        }
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
						  int newVersion) {
		Log.w(NexusDatabaseHelper.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion);

        // The ranges overlap so one upgrade applies every change it skipped. From 3010 all three
        // blocks run, from 3017 only MediaReferences and the entity tables are rebuilt, from 3018
        // only MediaReferences, and from 3100 nothing is rebuilt.
        if (oldVersion > 3000 && oldVersion <= 3018 && newVersion >= 3119) {
            recreateTable(db, "MediaReferences", MEDIA_REFERENCES_COLUMNS, null,
                    MEDIA_REFERENCES_KEY_COLUMNS);
        }

        if (oldVersion > 3000 && oldVersion <= 3017 && newVersion >= 3018) {
            recreateTable(db, "Project", PROJECT_COLUMNS, null, PROJECT_KEY_COLUMNS);
            recreateTable(db, "Company", COMPANY_COLUMNS, null, COMPANY_KEY_COLUMNS);
            recreateTable(db, "Opportunity", OPPORTUNITY_COLUMNS, null, OPPORTUNITY_KEY_COLUMNS);
        }

        if (oldVersion > 3000 && oldVersion <= 3016 && newVersion >= 3017) {
            recreateStreamTables(db);
        }

		// Versions up to 3000 are not migrated; all tables are rebuilt instead.
        boolean tooOldVersion = oldVersion <= 3000;
		// Versions at or below 3000 match none of the blocks above, which all require more than
		// 3000, so this full rebuild is their only migration.
		if (tooOldVersion) {
			dropTables(db);
            Util.clearSyncPreferences(context);
			onCreate(db);
		}

		// Request a sync for every account so the cache is filled again.
		AccountManager mgr = AccountManager.get(context);
		// Each account with this type gets a sync request with empty extras; with no accounts, no
		// sync is requested.
		Account[] accts = mgr.getAccountsByType("com.belsaro.synthesis");
		for (Account acct : accts)
			ContentResolver.requestSync(acct, NexusDBProvider.AUTHORITY, new Bundle());
	}

	/**
     * Checks whether a database table exists or not.
     *
     * @param db the database to check for the table's existence.
     * @param tablename the name of the table to check.
     * @return TRUE if the table exists in the database, FALSE otherwise.
     */
    boolean tableExists(SQLiteDatabase db, String tablename) {
        // A null name, null database or closed database counts as the table missing.
        if (tablename == null || db == null || !db.isOpen())
            return false;

        // The table name is bound as a query argument, so it is matched as a value rather than
        // inserted into the SQL text.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[] { "table", tablename });

        // The cursor is closed on both return paths so it does not stay open after the check.
        if (!c.moveToFirst()) {
            c.close();
            return false;
        }

        int count = c.getInt(0);
        c.close();

        return count > 0;
    }
}
