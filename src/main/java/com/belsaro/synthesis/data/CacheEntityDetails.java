/*
 * Copies one entity from the API into the local content provider, or deletes it there, on a
 * background thread. run builds the entity object from its ID unless the transaction is a delete,
 * then uses reflection to turn its String, JSONArray and Media-list fields into ContentValues. A
 * non-empty media list first deletes the entity's media references and then inserts each Media row
 * and a join row with its list position. The entity's own insert, update or delete runs last.
 * Every write carries preventSync=true, failed writes are only recorded in Crashlytics, and an API
 * failure is passed to the optional ErrorCallback.
 */
package com.belsaro.synthesis.data;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.entities.Company;
import com.belsaro.synthesis.entities.Contact;
import com.belsaro.synthesis.entities.Employee;
import com.belsaro.synthesis.entities.NexusEntity;
import com.belsaro.synthesis.entities.Opportunity;
import com.belsaro.synthesis.entities.Project;
import com.belsaro.synthesis.objects.Media;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A Runnable used to update a single {@link NexusEntity} in the SQLiteDatabase.
 */
public class CacheEntityDetails implements Runnable {
    /**
     * The type of entity this CacheEntityDetails object is configured to update.
     */
    private final Types.EntityTypes entityType;

    /**
     * The unique database ID of the entity this CacheEntityDetails object is configured to update.
     */
    private String entityId;

    /**
     * The object representing the entity in the cache database. NULL when the TransactionType is
     * Delete.
     */
    private NexusEntity entity;

    /**
     * Chooses both the provider call made for the entity row and whether run builds an entity at
     * all.
     */
    private final TransactionTypes transactionType;
    private final ContentResolver resolver;

    /**
     * May be null; run checks before calling it.
     */
    private ErrorCallback listener;

    /**
     * The SQLite operations supported.
     */
    public enum TransactionTypes {
        Insert,
        Update,
        Delete
    }

    /**
     * Creates a new CacheEntityDetails object configured to cache the entity details or delete the
     * id.
     *
     * @param resolver The database content resolver.
     * @param entityType The type of entity being cached (Employee, Contact, Project, etc).
     * @param entityId The unique database ID of the entity being cached or deleted.
     * @param transactionType one of {@link TransactionTypes} specifying the SQL operation.
     * @param listener notified when the entity details cannot be fetched from the API.
     */
    public CacheEntityDetails(ContentResolver resolver,
                              Types.EntityTypes entityType, String entityId,
                              TransactionTypes transactionType, ErrorCallback listener) {
        this.listener = listener;

        this.resolver = resolver;
        this.entityType = entityType;
        this.entityId = entityId;
        this.transactionType = transactionType;

        // Leaves a breadcrumb in the Crashlytics log so later recorded exceptions show which
        // entity was being cached.
        FirebaseCrashlytics.getInstance().log("CachEntityDetails called for " + entityType + " with ID " + entityId);
    }

    /**
     * Runs one provider operation against contentUri plus path, adding the encoded id for update
     * and delete, and always marks the URI with preventSync=true.
     */
    private static void executeTransaction(ContentProviderClient client,
                                          TransactionTypes transactionType,
                                          String path, String id,
                                          ContentValues contentValues) {
        // An insert or update with null or empty values is skipped silently, while a delete
        // proceeds with null values; for example a failed API fetch leaves entityContentValues
        // null, so an Update writes nothing.
        if ((contentValues == null || contentValues.size() <= 0)
                && !transactionType.equals(TransactionTypes.Delete)) return;

        Uri uri;
        // Any exception, including one from a null client, is recorded and swallowed, so callers
        // continue with their next write.
        try {
            switch (transactionType) {
                case Update:
                    // The id is URI-encoded so characters such as a slash stay inside one path
                    // segment.
                    uri = Util.withQueryParam(Uri.withAppendedPath(NexusDBProvider.contentUri,
                            path + "/" + Uri.encode(id)), "preventSync", true);
                    client.update(uri, contentValues, null, null);
                    break;
                case Insert:
                    // Inserts go to the collection path; the id is not used and the key must be
                    // among the content values.
                    uri = Util.withQueryParam(Uri.withAppendedPath(NexusDBProvider.contentUri, path),
                            "preventSync", true);
                    client.insert(uri, contentValues);
                    break;
                case Delete:
                    uri = Util.withQueryParam(Uri.withAppendedPath(NexusDBProvider.contentUri,
                            path + "/" + Uri.encode(id)), "preventSync", true);
                    client.delete(uri, null, null);
                    break;
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().log("Error caching entity.");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
	}

    @Override
    public void run() {
        // Lowers the priority of whichever thread runs this, so the work does not compete with the
        // UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        String path = NexusDBProvider.UriPaths.getEntityPath(entityType);
        // A second run on the same object reuses the entity fetched by the first one instead of
        // fetching it again.
        if (entity == null) {
            try {
                // A delete leaves entity null, so no values are built and no media is touched;
                // entity types without a case also stay null.
                switch (entityType) {
                    case Employee:
                        if (transactionType != TransactionTypes.Delete)
                            entity = new Employee(entityId);
                        break;
                    case Contact:
                        if (transactionType != TransactionTypes.Delete)
                            entity = new Contact(entityId);
                        break;
                    case Project:
                        if (transactionType != TransactionTypes.Delete)
                            entity = new Project(entityId);
                        break;
                    case Company:
                        if (transactionType != TransactionTypes.Delete)
                            entity = new Company(entityId);
                        break;
                    case Opportunity:
                        if (transactionType != TransactionTypes.Delete)
                            entity = new Opportunity(entityId);
                        break;
                }
            } catch (APIClient.NexusAPIException e) {
                // After this failure entity stays null, so an Insert or Update ends with no values
                // and executeTransaction writes nothing.
                Log.e("CacheEntityDetails", "Error getting " + entityType + " details from API with ID " + entityId, e);
                if (listener != null)
                    listener.onError(e);
            }
        }

        // Can return null when no provider matches; the write calls then fail inside
        // executeTransaction's catch, and release is skipped below.
        ContentProviderClient client =
                resolver.acquireContentProviderClient(NexusDBProvider.contentUri);

        ContentValues entityContentValues = null;
        if (entity != null) {
            entityContentValues = new ContentValues();
            // getDeclaredFields lists only fields declared on the concrete class, not inherited
            // ones, and static fields are filtered out next. Null fields and fields of other types
            // (numbers, booleans) are not stored.
            for (Field f : entity.getClass().getDeclaredFields()) {
                try {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        Object o = f.get(entity);
                        if (o != null) {
                            if (f.getType() == String.class) {
                                entityContentValues.put(f.getName(), (String) o);
                            } else if (f.getType() == JSONArray.class) {
                                Util.putJsonArrayLimited(entityContentValues, f.getName(),
                                        (JSONArray) o);
                            } else if (ArrayList.class.isAssignableFrom(f.getType())) {
                                ParameterizedType pt = (ParameterizedType) f.getGenericType();
                                if (pt.getActualTypeArguments()[0] == Media.class) {
                                    ArrayList<Media> mediaList = (ArrayList<Media>) o;
                                    // An empty list leaves the existing media references as they
                                    // are; only a non-empty list replaces them.
                                    if (mediaList.size() > 0) {
                                        // Removing every old reference first lets the list below
                                        // replace them instead of adding to them.
                                        executeTransaction(client, TransactionTypes.Delete,
                                                entity.mediaPath(), entityId, null);

                                        // Gives each join row its list position, so three media
                                        // items get sortOrder 0, 1 and 2.
                                        int sortOrderOffset = 0;
                                        for (Media media : mediaList) {
                                            ContentValues mediaContentValues =
                                                    Util.objectToContentValues(media);
                                            if (!transactionType.equals(TransactionTypes.Delete)) {
                                                // The Media row is inserted before sortOrder is
                                                // added, so only the join row carries the position.
                                                executeTransaction(client, TransactionTypes.Insert,
                                                        "media", null, mediaContentValues);

                                                // Update the joining table
                                                mediaContentValues
                                                        .put("sortOrder", sortOrderOffset++);
                                                executeTransaction(client, TransactionTypes.Insert,
                                                        entity.mediaPath() + "/" +
                                                                entityId,
                                                        null, mediaContentValues);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is skipped and the remaining fields are still
                    // copied.
                    e.printStackTrace();
                }
            }
        }


        // The entity's own transaction runs after its media objects have been replaced.
        executeTransaction(client, transactionType, path, entityId, entityContentValues);

        // The client is released only after every write, including the media writes made inside
        // the field loop.
        if (client != null)
            client.release();
    }

    /**
     * Implemented by callers that want to hear when the API fetch fails; it is called on the
     * thread running run.
     */
    public interface ErrorCallback {
        void onError(APIClient.NexusAPIException e);
    }
}
