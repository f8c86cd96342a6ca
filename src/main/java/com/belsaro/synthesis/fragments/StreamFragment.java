/*
 * Shows the posts of one stream context from one of two sources: loader 0 reads stored items from
 * NexusDBProvider, while an active search destroys that loader and shows pages fetched into
 * searchResults and turned into a MatrixCursor. PageTask does the server work for pull to refresh,
 * the next page when the last row is visible, and each search page; the loading flag stops the
 * scroll listener from starting a second fetch while one runs. contextModifier is part of both the
 * loader URI and every server request, so a new filter reloads from the first page. searchQuery
 * decides which source is active, and a PageTask whose captured query no longer matches discards
 * its result.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.ItemActivity;
import com.belsaro.synthesis.adapters.StreamAdapter;
import com.belsaro.synthesis.analytics.AnalyticsData;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.ImpressionScrollListener;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.NexusDatabaseHelper;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.dialogs.FilterDialogFragment;
import com.belsaro.synthesis.objects.StreamContext;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One stream context (home, a topic, a community or an entity) as a list of posts: the items the
 * provider holds for it, pull to refresh, the next page once the loading row at the end comes into
 * view, the All / Following / Active filter and a search of the stream on the server.
 */
public class StreamFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener,
        FilterDialogFragment.FilterCallbacks {

    /**
     * Told when the stream is still empty after asking the server. Hosts implement one of the two.
     */
    public interface StreamListener {
        /**
         * Unless the host overrides it, an empty stream falls through to onStreamRefresh, which by
         * default does nothing.
         */
        default void onStreamEmpty() {
            onStreamRefresh();
        }

        default void onStreamRefresh() {
        }
    }

    // The number of items the server returns per stream page (SynthesisSyncAdapter's page size).
    private static final int PAGE_SIZE = 15;

    public StreamContext.ContextTypes contextType;
    /**
     * contextName is the home community's name or the host's title; communityId is set only for
     * the home stream.
     */
    public String contextId, contextName, communityId, searchQuery;
    /**
     * Starts at All; onFilterChanged changes it, and the loader URI and every PageTask read it.
     */
    private StreamContext.ContextModifier contextModifier = StreamContext.ContextModifier.All;

    private StreamAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private MenuItem searchMenuItem, filterMenuItem;
    // The pages found so far by the current search
    private JSONArray searchResults;
    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the main thread; only the scroll
     * listener checks it, so refresh, filter and search can still start a task while one runs.
     */
    private boolean loading = false;

    public static StreamFragment newInstance(StreamContext.ContextTypes contextType, String contextId) {
        StreamFragment fragment = new StreamFragment();
        Bundle args = new Bundle();
        args.putString("contextType", contextType.toString());
        args.putString("contextID", contextId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Requires the arguments from newInstance; valueOf reads back the string stored there.
        contextType = StreamContext.ContextTypes.valueOf(getArguments().getString("contextType"));
        contextId = getArguments().getString("contextID");
        if (contextType == StreamContext.ContextTypes.Home) {
            // The home stream is the home community's (the provider's "communities/Home")
            Cursor home = getActivity().getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "communities/Home"), null, null, null, null);
            if (home != null) {
                // With no Home community row, communityId and contextName stay null.
                if (home.moveToFirst()) {
                    communityId = home.getString(home.getColumnIndexOrThrow("communityID"));
                    contextName = home.getString(home.getColumnIndexOrThrow("communityName"));
                }
                home.close();
            }
        } else if (getActivity().getTitle() != null) {
            // A context's stream is titled with its name by the host
            contextName = getActivity().getTitle().toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stream, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.stream_refresh);
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) view.findViewById(R.id.stream_list);
        // Created without a cursor; the loader or a search supplies one later.
        adapter = new StreamAdapter(this, null, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnScrollListener(new ImpressionScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Impressions follow the visible window alone, whatever the scroll state.
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // The loading row (one past the cursor's rows) is on screen: fetch the next page
                Cursor cursor = adapter.getCursor();
                if (!loading && cursor != null && adapter.getCount() > cursor.getCount()
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Rows are counted from 1: with 15 stored items plus the loading row the
                    // adapter has 16, and the next page starts at row 16.
                    new PageTask(cursor.getCount() + 1, false).execute();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The modifier is part of the path, so a new filter needs restartLoader to query a new
        // URI.
        Uri itemsUri = Uri.withAppendedPath(NexusDBProvider.contentUri,
                NexusDBProvider.makeStreamContextPath(contextType, contextId, contextModifier) + "/items");
        // Every column, the appended _id included, is prefixed with StreamItems, the table the
        // sort order also names.
        String[] projection = NexusDBProvider.prefixEach(Util.appendToArray(NexusDatabaseHelper.STREAM_ITEMS_ALL_COLUMNS, "_id"), "StreamItems");
        // Promoted items first, then the newest
        return new CursorLoader(getActivity(), itemsUri, projection, null, null, "promoted DESC, StreamItems.dateStamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Asks the server for one page of the stream (or of the search) starting at rowStart. Stream
     * pages are stored by the sync adapter and reach the list through the loader; search pages are
     * kept here and shown as they are.
     */
    private class PageTask extends AsyncTask<Void, Void, Integer> {
        final int rowStart;
        final boolean isDeltaRefresh;
        /**
         * Captured when the task is created, so onPostExecute can tell whether the search changed
         * while the request ran.
         */
        final String query = searchQuery;
        /**
         * Filled only for a search; stream pages are stored by the sync adapter instead.
         */
        JSONArray page;

        PageTask(int rowStart, boolean isDeltaRefresh) {
            this.rowStart = rowStart;
            this.isDeltaRefresh = isDeltaRefresh;
        }

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if (query != null) {
                    page = SynthesisSyncAdapter.queryStream(contextType, contextModifier, contextId, rowStart, new APIClient(), query);
                    return page.length();
                }
                // Its return value is treated as the page's item count in onPostExecute.
                return SynthesisSyncAdapter.refreshStream(contextType, contextModifier, contextId, isDeltaRefresh, rowStart);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // -1 marks failure: it never equals PAGE_SIZE, so the loading row goes, and it is
                // not above zero, so an empty stream still reports empty.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer count) {
            loading = false;
            // Both run before the stale check, so the spinner and the flag are reset even when the
            // result is discarded.
            refreshLayout.setRefreshing(false);
            // The search was closed or changed meanwhile
            if (!TextUtils.equals(query, searchQuery) || getActivity() == null)
                return;

            if (query != null) {
                // A first page starts a fresh result list; later pages append to it, e.g. rows 1
                // to 15 then 16 to 30.
                if (rowStart == 1)
                    searchResults = new JSONArray();
                // page stays null when the request failed, so nothing is appended.
                for (int i = 0; page != null && i < page.length(); i++)
                    searchResults.put(page.opt(i));
                // changeCursor closes the previous MatrixCursor, which this fragment owns, whereas
                // loader cursors are only swapped.
                adapter.changeCursor(toCursor(searchResults));
                SearchActionListener.setBackgroundStatus(getActivity(), searchResults.length() > 0
                        ? SearchActionListener.ListStatus.Idle : SearchActionListener.ListStatus.NoResults);
            }
            // A short page (or a failed one) is the end of the stream. A delta refresh counts the
            // changed items only.
            if (!isDeltaRefresh)
                adapter.setShowLoading(count == PAGE_SIZE);

            // Only the stored stream reports emptiness, and only when the fetch brought nothing
            // and the list holds no rows; the host must implement StreamListener.
            if (query == null && count <= 0 && (adapter.getCursor() == null || adapter.getCursor().getCount() == 0)
                    && getActivity() instanceof StreamListener) {
                ((StreamListener) getActivity()).onStreamEmpty();
            }
        }
    }

    /**
     * Search results are not stored, so they get the columns of the stored items.
     */
    private static Cursor toCursor(JSONArray items) {
        // Same columns as the loader projection but without the table prefix: every stored item
        // column, then _id.
        MatrixCursor cursor = new MatrixCursor(Util.appendToArray(NexusDatabaseHelper.STREAM_ITEMS_ALL_COLUMNS, "_id"));
        List<String> flagColumns = Arrays.asList(NexusDatabaseHelper.STREAM_ITEMS_FLAG_COLUMNS);
        for (int i = 0; i < items.length(); i++) {
            JSONObject jo = items.optJSONObject(i);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String key : NexusDatabaseHelper.STREAM_ITEMS_ALL_COLUMNS)
                row.add(flagColumns.contains(key) ? (Object) jo.optInt(key) : jo.optString(key));
            // _id is the itemID, so the adapter's row ids are post ids.
            row.add(jo.optInt("itemID"));
        }
        return cursor;
    }

    @Override
    public void onRefresh() {
        // A stream that holds items asks only for what changed; an empty one or a search starts
        // again at the first page.
        Cursor cursor = adapter.getCursor();
        // With 20 stored items and no search this is a delta refresh from row 1; an open search
        // always reloads its first full page.
        new PageTask(1, searchQuery == null && cursor != null && cursor.getCount() > 0).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.entity_list_actions, menu);

        filterMenuItem = menu.findItem(R.id.action_filter);
        // The menu can be rebuilt after a filter change, so the icon is set from the current
        // modifier here too.
        updateFilterIcon();

        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        searchMenuItem.setOnActionExpandListener(new SearchActionListener(getActivity(), menu));
        Util.setupSearchView(searchView, searchMenuItem, R.string.search_stream_hint);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            FilterDialogFragment newFragment = new FilterDialogFragment();
            newFragment.setArguments(FilterDialogFragment.createArguments(true, contextModifier, getId()));
            newFragment.show(getParentFragmentManager(), "FilterDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateFilterIcon() {
        if (filterMenuItem != null)
            filterMenuItem.setIcon(contextModifier != StreamContext.ContextModifier.All
                    ? R.drawable.streamfilter_tinted : R.drawable.streamfilter);
    }

    @Override
    public void onFilterChanged(StreamContext.ContextModifier mode) {
        contextModifier = mode;
        updateFilterIcon();
        adapter.setShowLoading(true);
        // During a search the new filter reruns the search from page one; otherwise the loader
        // restarts with a URI that carries the new modifier.
        if (searchQuery != null)
            new PageTask(1, false).execute();
        else
            LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit is consumed without searching.
        if (TextUtils.isEmpty(query))
            return true;
        getActivity().findViewById(R.id.window_shadow).setVisibility(View.GONE);
        // The search pages come from the server; the stored stream waits until the search closes.
        searchQuery = query;
        // Otherwise onLoadFinished would swap the stored cursor in over the search results.
        LoaderManager.getInstance(this).destroyLoader(0);
        // A new adapter takes the search as its analytics location
        adapter = new StreamAdapter(this, null, 0);
        listView.setAdapter(adapter);
        SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Searching);
        // searchQuery was set above, so this task captures the new query and its result is not
        // treated as stale.
        new PageTask(1, false).execute();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The shadow shows only while the search box is open and empty.
        if (TextUtils.isEmpty(newText) && searchMenuItem.isActionViewExpanded())
            getActivity().findViewById(R.id.window_shadow).setVisibility(View.VISIBLE);
        else
            getActivity().findViewById(R.id.window_shadow).setVisibility(View.GONE);

        // Clearing the search shows the stored stream again
        if (TextUtils.isEmpty(newText) && searchQuery != null) {
            // Cleared before the loader restarts, so a search task still running sees a mismatch
            // and drops its page; the loader is recreated because submit destroyed it.
            searchQuery = null;
            searchResults = null;
            adapter = new StreamAdapter(this, null, 0);
            listView.setAdapter(adapter);
            SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Idle);
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
        return true;
    }

    /**
     * Called by the host's CloseSearch (the shadow's onClick): collapsing the search clears it.
     */
    public void CloseSearch(View view) {
        // Null until the options menu is created; there is nothing to collapse then.
        if (searchMenuItem != null)
            searchMenuItem.collapseActionView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is a post opened from this stream: a comment or a removal changed it.
        if (requestCode == 1) {
            // Any other result code leaves the stream as it is.
            if (resultCode == Activity.RESULT_OK) {
                // The spinner is turned on by hand because onRefresh is called directly here
                // rather than by a pull.
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        } else if (!adapter.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the tapped post, from the tags the adapter sets on its row.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The loading row has no post
            if (adapter.getItemViewType(position) != 0)
                return;

            // The post id, author id and sub-item body come from the row's tags rather than the
            // cursor.
            int itemId = (Integer) view.getTag(R.integer.tag_id);
            // getItem moves the adapter's cursor to this row, so the promoted column is read for
            // the tapped post.
            Cursor cursor = (Cursor) adapter.getItem(position);
            new AnalyticsData(SynthesisApplication.getAppContext(), AnalyticsData.EventTypes.Open)
                    .ofPost(itemId, cursor.getInt(cursor.getColumnIndex("promoted")))
                    .in(adapter.locationType, adapter.locationId, adapter.locationName)
                    .send();

            Intent intent = new Intent(getActivity(), ItemActivity.class);
            intent.putExtras(ItemActivity.createArguments(itemId, (String) view.getTag(R.integer.tag_authorID),
                    (String) view.getTag(R.integer.tag_subItemBody)));
            // Request code 1 makes onActivityResult refresh the stream when the post screen
            // returns RESULT_OK.
            startActivityForResult(intent, 1);
            Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
        }
    }
}
