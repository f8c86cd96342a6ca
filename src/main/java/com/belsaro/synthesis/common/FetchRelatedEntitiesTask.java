/*
 * Loads the entities of one type linked to a given source entity from the API off the main thread,
 * then hands them to a RelatedEntityCallback on the main thread. doInBackground builds a path from
 * the source type's path, the URI-encoded source id and the related type's path. It reads the
 * response's "results" array and wraps each element in the RelatedEntity subclass that matches the
 * related type. An API failure is stored in the error field, which onPostExecute checks to choose
 * between onError and onResult. A JSON failure, or an empty or absent result list, reaches
 * onResult as null rather than as an error.
 */
package com.belsaro.synthesis.common;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.RelatedCompany;
import com.belsaro.synthesis.entities.RelatedContact;
import com.belsaro.synthesis.entities.RelatedEmployee;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.entities.RelatedOpportunity;
import com.belsaro.synthesis.entities.RelatedProject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchRelatedEntitiesTask extends AsyncTask<Void, Void, ArrayList<RelatedEntity>> {
    private final RelatedEntityCallback callback;
    private final Types.EntityTypes sourceType;
    private final String sourceId;
    private final Types.EntityTypes relatedType;
    /**
     * Set only when the API call fails in doInBackground, and read in onPostExecute; null means
     * the call did not fail.
     */
    private APIClient.NexusAPIException error;

    public FetchRelatedEntitiesTask(Types.EntityTypes sourceType, String sourceId,
                                    Types.EntityTypes relatedType, RelatedEntityCallback callback) {
        super();
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.relatedType = relatedType;
        this.callback = callback;
    }

    @Override
    protected ArrayList<RelatedEntity> doInBackground(Void... unused) {
        APIClient apiClient = new APIClient();
        JSONArray results = null;
        try {
            // Uri.encode escapes reserved characters in the id, so an id containing a slash still
            // forms a single path segment.
            JSONObject jsonResponse = apiClient.getJSON(NexusDBProvider.UriPaths.getEntityPath(sourceType)
                    + "/" + Uri.encode(sourceId)
                    + "/" + NexusDBProvider.UriPaths.getEntityPath(relatedType));
            results = jsonResponse.getJSONArray("results");
        } catch (JSONException e) {
            Log.e("GetRelatedEntities", "JSONException while getting related entities for "
                    + sourceType + "/"  + sourceId + "/" + relatedType, e);
        } catch (APIClient.NexusAPIException e) {
            Log.e("GetRelatedEntities", "API Error while getting related entities.", e);
            error = e;
            return null;
        }

        // An empty array and a failed parse both come back as null, never as an empty list.
        if (results != null && results.length() > 0) {
            ArrayList<RelatedEntity> relatedEntities = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                // optJSONObject yields null for an entry that is not a JSON object, and that null
                // is passed to the constructor unchanged.
                JSONObject resultJSON = results.optJSONObject(i);
                switch (relatedType) {
                    case Employee:
                        relatedEntities.add(new RelatedEmployee(resultJSON));
                        break;
                    case Company:
                        relatedEntities.add(new RelatedCompany(resultJSON));
                        break;
                    case Contact:
                        relatedEntities.add(new RelatedContact(resultJSON));
                        break;
                    case Opportunity:
                        relatedEntities.add(new RelatedOpportunity(resultJSON));
                        break;
                    case Project:
                        relatedEntities.add(new RelatedProject(resultJSON));
                        break;
                    // An unhandled type logs and adds nothing for that entry, so the returned list
                    // can be empty.
                    default:
                        Log.e("GetRelatedEntities", "Related entity type not setup in GetRelatedEntities.doInBackground()");
                        break;
                }
            }
            return relatedEntities;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<RelatedEntity> result) {
        // Runs on the main thread after doInBackground, using the error field that doInBackground
        // left behind.
        if (error == null) {
            callback.onResult(result);
        } else {
            callback.onError(error);
        }
    }
}
