/*
 * Builds one analytics event and posts it as JSON. A caller creates it with the application and an
 * event type, optionally chains forCollection, forEntity, in and ofPost, then calls send. Channel,
 * source, client, user and event type appear both at the top level and inside EventData, while
 * Location here holds only the URL of the nested LocationData. send serializes the object with
 * Gson and hands the JSON to a background task that POSTs it, logging and reporting failures to
 * Crashlytics without throwing.
 */
package com.belsaro.synthesis.analytics;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AnalyticsData
{
    public final String Channel = "Mobile";
    public final String Source = "Android";
    public final String Client;
    public final String User;
    public final EventTypes EventType;
    public final EventData EventData;
    public String Location;

    public AnalyticsData(SynthesisApplication app, EventTypes eventType)
    {
        // Client and user are read from the application once, at construction.
        Client = app.clientId;
        User = app.getCurrentEmployeeId();
        EventType = eventType;
        EventData = new EventData(app, eventType);
    }


    public AnalyticsData forCollection(CollectionTargetData.CollectionTypes collectionType, String itemID, String postID, String title, String url)
    {
        // forCollection and forEntity both replace EventData.Target, so whichever runs last
        // decides the target.
        EventData.forCollection(collectionType, itemID, postID, title, url);
        return this;
    }


    public AnalyticsData forEntity(Types.EntityTypes entityType, String entityID, String entityName)
    {
        EventData.forEntity(entityType, entityID, entityName);
        return this;
    }


    public AnalyticsData in(LocationData.LocationTypes locationType, String id, String title)
    {
        // Both the nested object and the top-level URL come from the same LocationData; calling in
        // again replaces both.
        EventData.Location = new LocationData(locationType, id, title);
        this.Location = EventData.Location.Url;
        return this;
    }


    public AnalyticsData ofPost(int itemID, int promoted)
    {
        EventData.ofPost(itemID, promoted);
        return this;
    }


    public AnalyticsData send()
    {
        String json = this.toString();
        Log.d("Analytics", json);
        // The POST runs off the main thread; send returns at once and does not report the outcome.
        new SendTask().execute(json);
        return this;
    }


    @Override
    public String toString()
    {
        // serializeNulls keeps unset parts such as Post or Target in the JSON as null, and the
        // keys are the field names exactly as written.
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }


    public enum EventTypes
    {
        Impression,
        Open,
        Clickthrough,
    }


    private static class SendTask extends AsyncTask<String, Void, Void>
    {
        private static final String TAG = "Analytics";

        @Override
        protected Void doInBackground(String... strings)
        {
            HttpsURLConnection connection = null;
            try
            {
                String jsonToSend = strings[0];

                // The endpoint comes from the synthesis.analyticsUrl system property when it is
                // set, and from the built-in default otherwise.
                URL url = new URL(System.getProperty("synthesis.analyticsUrl", "https://analytics.example/api/spa?code=YOUR_FUNCTION_KEY"));

                connection = (HttpsURLConnection) url.openConnection();

                // Connect and read timeouts of 15000 ms, i.e. 15 seconds, so a server that never
                // answers does not hold back the sends queued after this one.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                //Send Request
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");

                byte[] outputBytes = jsonToSend.getBytes("UTF-8");

                // The buffer is sized to the payload so it is written in one block; closing the
                // stream flushes it before the response code is read.
                OutputStream os = new BufferedOutputStream(connection.getOutputStream(), outputBytes.length);
                os.write(outputBytes);
                os.close();

                int responseCode = connection.getResponseCode();

                // Any status outside 200 to 299 is logged and recorded as a non-fatal exception
                // together with the payload; the send is not retried.
                if (responseCode < 200 || responseCode > 299)
                {
                    String responseMessage = connection.getResponseMessage();
                    // the logged URL leaves out the function key
                    String errMsg = "Example Post Analytics POST Error: (" + responseCode + ")" + responseMessage + "\nURL - https://analytics.example/api/spa\nJSON - " + jsonToSend + ")";
                    Log.e(TAG, errMsg);
                    FirebaseCrashlytics.getInstance().recordException(new APIClient.NexusAPIException(responseCode, "Error POSTing to Example Post Analytics: (" + responseCode + ")" + responseMessage + "\nURL - https://analytics.example/api/spa\nJSON - " + jsonToSend, null));
                }
                //else - all good - 200 type success, don't do anything.
            }
            catch (Exception e)
            {
                // A malformed URL, a connection failure or a timeout lands here and is only logged
                // and recorded.
                Log.e(TAG, "Error POSTing analytics data.", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            finally
            {
                // connection stays null if the URL cannot be built or opened.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            return null;
        }
    }


}
