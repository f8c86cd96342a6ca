/*
 * Lists communities that allow posting, read from the local content provider, and refreshes them
 * from the server when the user swipes. The list's cursor loader takes its id from the "loaderID"
 * argument, and that id chooses the filter in onCreateLoader. A swipe starts a background task
 * that syncs followed communities and then the communities themselves into the provider. When the
 * task ends, successfully or not, it stops the refresh spinner on the main thread.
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
import com.belsaro.synthesis.adapters.CommunityCursorAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.NexusDatabaseHelper;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.objects.StreamContext;

public class CommunityListFragment extends BaseListFragment {

    @Override
    public void onRefresh() {
        // The provider client is acquired here and handed to the task, which owns it and releases
        // it after syncing.
        new CommunityRefreshTask( getActivity().getContentResolver().acquireContentProviderClient( NexusDBProvider.contentUri) , new Runnable() {
            @Override
            public void run() {
                // Runs from onPostExecute on the UI thread, so the spinner stops whether the sync
                // succeeded or failed.
                swipeRefreshLayout.setRefreshing(false);
            }
        }).execute();
    }

    /**
     * Static nested task; it reaches the fragment only through the onDone callback.
     */
    private static class CommunityRefreshTask extends AsyncTask<Void, Void, Void> {


        private final ContentProviderClient provider;
        private final Runnable onDone;

        private CommunityRefreshTask(ContentProviderClient provider, Runnable onDone) {
            this.provider = provider;
            this.onDone = onDone;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Follows sync before communities. Both calls use the same provider client
                // acquired in onRefresh().
                SynthesisSyncAdapter.syncFollows(Types.SubscriptionTypes.Community, new APIClient(), provider);
                SynthesisSyncAdapter.syncCommunities(provider);
            } catch (Exception e) {
                // Any exception from either sync is recorded instead of thrown, so onPostExecute
                // still runs; a failed follows sync skips the communities sync.
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // Released in finally so the client is returned on success and on failure alike.
                provider.release();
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
        // Without arguments no adapter or loader is set up, and the list stays empty.
        if( args != null ) {
            // getInt returns 0 when the key is missing, which selects the followed-communities
            // filter.
            int type = args.getInt("loaderID");
            // The cast requires the host activity to be a SubscriptionListActivity; any other host
            // throws ClassCastException.
            adapter = new CommunityCursorAdapter((SubscriptionListActivity) getActivity(), null, 0);
            setListAdapter(adapter);
            getLoaderManager().initLoader( type, null, this );
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle bundle) {

        // Loader 0 lists followed communities, loader 1 active ones matching the search filter
        String where;
        switch (type) {

            // Java matches cases by value, not position, so any id other than 0 or 1 gets only the
            // allowPosting filter.
            default:
                where = "allowPosting=1";
                break;
            case 1:
                String searchFilter = activity.searchQuery;
                where = "active=1 AND allowPosting=1";
                // Single quotes are doubled so the search text stays one SQL literal, and the
                // trailing % makes it a prefix match; for example "Bob's" gives communityName LIKE
                // 'Bob''s%'.
                if( !TextUtils.isEmpty(searchFilter)) {
                    where += " AND communityName LIKE '" + searchFilter.replace("'", "''") + "%'";
                }
                break;
            case 0:
                where = "following=1 AND allowPosting=1";
                break;
        }

        // "_id" is appended to the community columns because Android cursor adapters need it; a
        // null sort order leaves row order to the provider.
        return new CursorLoader(activity, Uri.withAppendedPath(NexusDBProvider.contentUri, "communities"), Util.appendToArray(NexusDatabaseHelper.COMMUNITIES_ALL_COLUMNS, "_id"), where, null, null);
    }

    @Override
    StreamContext.ContextTypes getContextType(){
        return StreamContext.ContextTypes.Community;
    }
}
