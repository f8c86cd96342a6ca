package com.belsaro.synthesis.entities;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.data.NexusDBProvider;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Common fields read from a related-entity JSON snippet. Subclasses that need more load it from
 * the local provider through PopulateMyDetailsFromDB.
 */
public abstract class RelatedEntity implements Serializable {

    public final String roleOrRelationship;
    final public String relatedEntityID;
    final public String relatedEntityName;
    final public String relatedEntitySecondaryLabel;
    private static final String TAG = "RelatedEntity";
    final public boolean relatedEntityInDirectory;

    RelatedEntity(JSONObject relatedEntityJSONObject) {

        //  attach some basic details of this related entity, found in virtually all relatedEntity JSON snippets
        roleOrRelationship = relatedEntityJSONObject.optString("roleOrRelationship");
        // optString gives an empty string for a missing key, so these fields are never null.
        relatedEntityID = relatedEntityJSONObject.optString("relatedEntityID");
        relatedEntityName = relatedEntityJSONObject.optString("relatedEntityName");
        relatedEntitySecondaryLabel = relatedEntityJSONObject.optString("relatedEntitySecondaryLabel");
        //  a related entity may not be in our directory (local database) - figure that out now
        relatedEntityInDirectory = (relatedEntityJSONObject.optString("relatedEntityInDirectory").equals("Y")) ? true : false;
    }

    /*
    This method will determine the class type of the instance that called it (such as an Employee or Contact) and
    retrieve all the details of that relatedEntity from the local database, setting them as class member variables
     */
    boolean PopulateMyDetailsFromDB(String[] propertiesINeed) {

        //  does this relatedEntity even exist in our database?
        if (!relatedEntityInDirectory) return false;

        // The ID is encoded so characters such as '/' stay inside one path segment instead of
        // splitting the URI.
        Uri relatedEntityDetailsURI = Uri.withAppendedPath(NexusDBProvider.contentUri, NexusDBProvider.UriPaths.getEntityPath(relatedEntityType()) + "/" + Uri.encode((relatedEntityID)));

        //  query for all the desired fields of this related entity in our local db
        Cursor c = SynthesisApplication.getAppContext().getContentResolver().query(relatedEntityDetailsURI, propertiesINeed, null,
                null, null);

        //  we should be able to find at least one record
        if (c.getCount() > 0) {

            // Only the first row is read, even if the provider returns several.
            c.moveToFirst();

            //  get all the returned column names from the provider query, which may not always be the same
            String[] returnedPropertyKeys = c.getColumnNames();

            // Iterates the columns actually returned, not the requested list, since the provider
            // may return a different set.
            for (String thisPropertyToPopulate : returnedPropertyKeys) {
                //  get the recordIndex of this propertyIndex name
                int propertyIndex = c.getColumnIndex(thisPropertyToPopulate);
                // getField finds only public fields, so a target field must be public and named
                // exactly like the column.
                try {
                    //  the column name matches a public field of the subclass
                    getClass().getField(thisPropertyToPopulate).set(this, c.getString(propertyIndex));
                } catch (Exception e) {
                    // A column with no matching field is logged and skipped, and the remaining
                    // columns are still copied.
                    Log.e(TAG, null, e);
                }
            }
            c.close();  //  we're done with the cursor
            // True means a row was found, even if some columns could not be copied.
            return true;
        } else {
            //  there wasn't a record in the db to fill our call's details
            c.close();

            return false;   //  tell the caller we didn't find anything
        }
    }

    //  id of the associated image for this related entity, if there is one

    public abstract String primaryImageID();

    //  enforces that all subtypes of RelatedEntity provide a relatedEntityType function that returns an instance of EntityTypes
    protected abstract Types.EntityTypes relatedEntityType();
}
