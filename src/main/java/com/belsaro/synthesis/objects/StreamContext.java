/*
 * Holds the stored load state of one stream and reads it from the provider. GetContext queries the
 * path that NexusDBProvider.makeStreamContextPath builds from the type, id and modifier, and hands
 * the first row to BuildContext. BrandNew makes the starting state for a stream that has no row.
 * Neither builder leaves latestModDate null, since a missing date becomes the epoch; lastRefresh
 * can stay null.
 */
package com.belsaro.synthesis.objects;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;

import java.text.ParseException;
import java.util.Date;

/**
 * A stream as the app shows it: whose stream (the context's type and id), which of its filters,
 * and how far it has been loaded (a row of the StreamContexts table).
 */
public class StreamContext {

    public enum ContextTypes {Home, Topic, Community, Company, Contact, Opportunity, Project, Employee}

    public enum ContextModifier {All, Following, Active}

    public ContextTypes contextType;
    public String contextID;
    public ContextModifier contextModifier;
    public Date lastRefresh;
    public Date latestModDate;
    public int earliestItemID;

    /** Reads the context at the cursor's current row of StreamContexts. */
    public static StreamContext BuildContext(Cursor cursor) {
        StreamContext context = new StreamContext();
        // valueOf throws for a stored name that matches no constant, and for null, so rows must
        // hold exact constant names.
        context.contextType = ContextTypes.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("contextType")));
        context.contextID = cursor.getString(cursor.getColumnIndexOrThrow("contextID"));
        context.contextModifier = ContextModifier.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("contextModifier")));
        context.lastRefresh = parseDate(cursor.getString(cursor.getColumnIndexOrThrow("lastRefresh")));
        context.latestModDate = parseDate(cursor.getString(cursor.getColumnIndexOrThrow("latestModDate")));
        // A missing or unreadable date starts from the epoch, as BrandNew does.
        if (context.latestModDate == null) context.latestModDate = new Date(0);
        context.earliestItemID = cursor.getInt(cursor.getColumnIndexOrThrow("earliestItemID"));
        return context;
    }

    /** The stored context, or null when none is stored. */
    public static StreamContext GetContext(ContentProviderClient client, ContextTypes contextType, String contextID,
                                           ContextModifier contextModifier) {
        Uri uri = Uri.withAppendedPath(NexusDBProvider.contentUri,
                NexusDBProvider.makeStreamContextPath(contextType, contextID, contextModifier));
        // try-with-resources closes the cursor on every path. A failed provider call is recorded
        // and treated as no row, but an exception thrown by BuildContext reaches the caller.
        try (Cursor cursor = client.query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? BuildContext(cursor) : null;
        } catch (RemoteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /** A context that has never been loaded: every item is newer than it. */
    public static StreamContext BrandNew(ContextTypes contextType, ContextModifier contextModifier, String contextID) {
        StreamContext context = new StreamContext();
        context.contextType = contextType;
        // Home has a single stream, so its id is always "Home" and the given contextID is ignored;
        // BrandNew(Home, All, "x") gets "Home".
        context.contextID = contextType == ContextTypes.Home ? ContextTypes.Home.toString() : contextID;
        context.contextModifier = contextModifier;
        context.latestModDate = new Date(0);
        context.earliestItemID = 0;
        return context;
    }

    /**
     * Null or empty text gives null. Text that Util.getIsoDateFormat() cannot parse is only
     * logged, not recorded as an exception, and also gives null.
     */
    private static Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) return null;
        try {
            return Util.getIsoDateFormat().parse(text);
        } catch (ParseException e) {
            FirebaseCrashlytics.getInstance().log("Unreadable stream context date: " + text);
            return null;
        }
    }
}
