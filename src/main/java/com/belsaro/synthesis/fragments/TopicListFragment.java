/*
 * Shows one of three topic lists from the provider's topics table and refreshes them from the
 * server. onViewCreated gives the list an empty adapter and starts the loader whose id is the
 * "loaderID" argument. onCreateLoader turns that id into a selection or a sort order for a
 * CursorLoader, and the loader's cursor fills the adapter. A pull to refresh runs TopicRefreshTask
 * on a background thread through a provider client. The task pushes follows and re-syncs topics,
 * and its Runnable then stops the spinner back on the main thread.
 */
package com.belsaro.synthesis.fragments;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.activities.SubscriptionListActivity;
import com.belsaro.synthesis.adapters.TopicSubscriptionAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.objects.StreamContext;

/**
 * Lists topics. Which list is shown comes from the "loaderID" argument, and that value also
 * serves as the loader id.
 */
public class TopicListFragment extends BaseListFragment {

    /**
     * The Runnable is handed to onPostExecute, so it runs on the main thread, which is why it may
     * touch swipeRefreshLayout.
     */
    @Override
    public void onRefresh() {
        // As for communities, the spinner stops whether or not the sync succeeded.
        new TopicRefreshTask( getActivity().getContentResolver().acquireContentProviderClient( NexusDBProvider.contentUri) , new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }).execute();
    }

    /**
     * Every exception is caught in doInBackground and only recorded, so onDone always runs.
     */
    private static class TopicRefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * Acquired by onRefresh and used from the background thread for both syncs.
         */
        private final ContentProviderClient provider;
        /**
         * Runs on the main thread once doInBackground has returned, with or without an exception.
         */
        private final Runnable onDone;

        /**
         * Being static, the task holds no implicit reference to the fragment; only the onDone
         * Runnable does.
         */
        private TopicRefreshTask(ContentProviderClient provider, Runnable onDone) {
            this.provider = provider;
            this.onDone = onDone;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // If syncFollows throws, syncTopics is skipped and the exception goes to the catch
            // below.
            try {
                // Pending follows are pushed before the topic list is replaced.
                SynthesisSyncAdapter.syncFollows(Types.SubscriptionTypes.Topic, new APIClient(), provider);
                SynthesisSyncAdapter.syncTopics(provider);
                provider.release();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onDone.run();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without arguments no adapter is set and no loader is started.
        if( args != null ) {
            // getInt gives 0 for a missing key, so arguments without "loaderID" show the followed
            // topics.
            int type = args.getInt("loaderID");
            // The adapter starts without a cursor; the loader fills it in.
            adapter = new TopicSubscriptionAdapter((SubscriptionListActivity) getActivity(), null, 0);
            setListAdapter(adapter);
            // initLoader reuses an existing loader with this id, for example after a configuration
            // change, instead of creating a new one; this fragment receives its callbacks.
            getLoaderManager().initLoader( type, null, this );
        }
    }

    /**
     * Any id other than 0 or 1 takes the search branch. For example, the query "inno" gives the
     * selection hashtagID LIKE ? with the argument "%inno%", which matches every hashtag
     * containing it. An empty query leaves where null, so all topics are listed with no sort
     * order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle bundle) {

        // Loader 0 lists followed topics, loader 1 the most trending first, loader 2 all topics
        // matching the search filter
        String where = null;
        String[] whereArgs = null;
        String sortOrder = null;
        switch (type) {
            case 0:
                where = "following=1";
                break;
            case 1:
                sortOrder = "globalTrendRanking DESC, hashtagID";
                break;
            default:
                String searchFilter = activity.searchQuery;
                if( !TextUtils.isEmpty(searchFilter)) {
                    where = "hashtagID LIKE ?";
                    // The query is bound as an argument, not written into the SQL, and the % on
                    // both sides make it a substring match.
                    whereArgs = new String[] { "%" + searchFilter + "%" };
                }
                break;
        }

        // "_id" is in the projection because cursor adapters need it.
        String[] projection = { "_id", "hashtagID", "following" };
        // The "topics" path under the provider's URI picks the table; CursorLoader queries off the
        // main thread and loads again when the URI reports a change.
        return new CursorLoader(activity, Uri.withAppendedPath(NexusDBProvider.contentUri, "topics"), projection, where, whereArgs, sortOrder);
    }

    @Override
    StreamContext.ContextTypes getContextType(){
        return StreamContext.ContextTypes.Topic;
    }
}
