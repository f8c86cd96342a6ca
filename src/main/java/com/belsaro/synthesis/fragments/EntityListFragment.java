/*
 * Abstract base for the app's entity list screens: it hosts a searchable, filterable,
 * pull-to-refresh list inside a SearchActivity, and leaves loading the data to subclasses through
 * reloadData, getEntityType and the loader callbacks. If the launching intent carries
 * EXTRA_RELATIONSHIPS or EXTRA_ENTITY_TYPE, the list is a related list: it gets no search or
 * filter actions and no pull-to-refresh, and it can show an EXTRA_HEADER title row. Search text is
 * stored in the activity's searchQuery, and then the loader whose id equals filterMode is
 * restarted. filterMode is 0 for all items and 1 for the Following filter. A pull runs a
 * background task that syncs follows and then entities through the sync adapter.
 */
package com.belsaro.synthesis.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.activities.EmployeeListActivity;
import com.belsaro.synthesis.activities.OpportunityListActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.activities.SearchActivity;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.RelatedEntityCallback;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.dialogs.FilterDialogFragment;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.objects.StreamContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class EntityListFragment  extends ListFragment
        implements SearchView.OnQueryTextListener,
                    LoaderManager.LoaderCallbacks<Cursor>,
                    RelatedEntityCallback,
                    SwipeRefreshLayout.OnRefreshListener,
                    FilterDialogFragment.FilterCallbacks {

    /**
     * Implemented by the host activity, which onAttach assigns as the callback.
     */
    public interface StringCallback {
        public void onEntitySelected(String item);
    }

    // A dummy implementation of the {@link StringCallback} interface that does
    // nothing. Used only when this fragment is not attached to an activity.
    private static final StringCallback noOpCallback = new StringCallback() {
        @Override
        public void onEntitySelected(String item) {
        }
    };

    /**
     * Pull-to-refresh wrapper whose gesture can only start when the list is scrolled to its top.
     */
    private class ChildAwareRefreshLayout extends SwipeRefreshLayout
    {
        public ChildAwareRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Returns true while the list can still scroll upward (direction -1), so the swipe scrolls
         * the list and does not refresh; it is false only at the very top.
         */
        @Override
        public boolean canChildScrollUp() {
            // Only allow refreshes when list is at the head of the list.
            return ViewCompat.canScrollVertically(getListView(), -1);
        }
    }

    /**
     * Starts as the no-op callback and holds the host activity between onAttach and onDetach, so a
     * call made while detached does nothing.
     */
    StringCallback callback = noOpCallback;
    /**
     * Related entities passed in the intent extras; stays null for an ordinary list.
     */
    ArrayList<RelatedEntity> relationships;
    /**
     * Set when a refresh task finishes; a pull within five seconds of it skips the full refresh.
     */
    private Date lastRefreshTime;
    /**
     * Created only when pull-to-refresh is allowed, so it stays null on related lists.
     */
    private ChildAwareRefreshLayout refreshLayout;

    SearchActivity activity;
    ListAdapter adapter;
    /**
     * 0 shows all entities and 1 the Following filter; it is also the loader id, so each mode has
     * its own loader.
     */
    int filterMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Let ActionBarCompat know that we have an options menu.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a SearchActivity; the same object
        // also serves as the selection callback.
        activity = (SearchActivity)context;
        callback = activity;
        loadRelationships(activity);
    }

    /**
     * Reads the extras only while the field is null, so a later attach keeps the list already
     * loaded.
     */
    private void loadRelationships(Activity activity)
    {
        // Did the activity launching this fragment pass relationships for list items?
        if (relationships == null) {
            Bundle args = activity.getIntent().getExtras();
            // Did the activity get any extras?
            if (args != null) {
                // Check for explicit relationships (e.g.: employee list from a company)
                if (args.containsKey("EXTRA_RELATIONSHIPS"))
                    relationships = (ArrayList<RelatedEntity>) args.getSerializable("EXTRA_RELATIONSHIPS");
            }
        }
    }

    /**
     * Picks the search hint from the concrete activity type, or -1 when the activity is none of
     * the five known list activities.
     */
    private int getSearchHintRes() {
        if (EmployeeListActivity.class.isInstance(activity))
            return R.string.search_employees_hint;
        else if (ContactListActivity.class.isInstance(activity))
            return R.string.search_contacts_hint;
        else if (ProjectListActivity.class.isInstance(activity))
            return R.string.search_projects_hint;
        else if (CompanyListActivity.class.isInstance(activity))
            return R.string.search_companies_hint;
        else if (OpportunityListActivity.class.isInstance(activity))
            return R.string.search_opportunities_hint;
        else
            return -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no row is checked, so a restore leaves the list unchecked.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
    }

    /**
     * Subclasses rebuild their list for the current filterMode; called after each filter change.
     */
    protected abstract void reloadData();
    /**
     * During refresh its toString() goes through SubscriptionTypes.valueOf, which throws if no
     * constant has that name; the task catches and records that exception.
     */
    protected abstract Types.EntityTypes getEntityType();

    /**
     * Checked row, kept across recreation through onSaveInstanceState and onViewCreated.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    /**
     * Null until the options menu is inflated, and never set on related lists; updateFilterIcon
     * checks for that.
     */
    private MenuItem filterMenuItem;
    /**
     * Checks the list item at the given position, or clears the current one
     * when the position is invalid.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // Unchecks the row checked before, since the new position names no row.
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean hideActionBar = false;
        Bundle args = activity.getIntent().getExtras();
        if (args != null) {
            // Related lists (relationships or entity type given) get no search or filter actions.
            hideActionBar = args.containsKey("EXTRA_RELATIONSHIPS");
            hideActionBar = hideActionBar || args.containsKey("EXTRA_ENTITY_TYPE");
        }
        if (!hideActionBar) {
            inflater.inflate(R.menu.entity_list_actions, menu);


            // Get the filter menu item
            filterMenuItem = menu.findItem(R.id.action_filter);
            // Sets the icon at once, so a filter chosen before the menu was built already shows on
            // it.
            updateFilterIcon();


            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            // Stored on the activity so onQueryTextChange can check whether the search view is
            // expanded.
            activity.searchMenuItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(activity.searchMenuItem);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

            FragmentManager fm = getFragmentManager();
            // The query listener is the concrete list fragment found by its layout id in the
            // matching activity; for any other activity no query listener is set.
            if (fm != null) {
                //Set a query change listener on keyboard to handle keyboard input.
                if (EmployeeListActivity.class.isInstance(activity))
                    searchView.setOnQueryTextListener((EmployeeListFragment) fm.findFragmentById(R.id.employee_list));
                else if (ContactListActivity.class.isInstance(activity))
                    searchView.setOnQueryTextListener((ContactListFragment) fm.findFragmentById(R.id.contact_list));
                else if (ProjectListActivity.class.isInstance(activity))
                    searchView.setOnQueryTextListener((ProjectListFragment) fm.findFragmentById(R.id.project_list));
                else if (CompanyListActivity.class.isInstance(activity))
                    searchView.setOnQueryTextListener((CompanyListFragment) fm.findFragmentById(R.id.company_list));
                else if (OpportunityListActivity.class.isInstance(activity))
                    searchView.setOnQueryTextListener((OpportunityListFragment) fm.findFragmentById(R.id.opportunity_list));
            }
            activity.searchMenuItem.setOnActionExpandListener(new SearchActionListener(activity, menu));

            // Receives -1 as the hint id when the activity type is not one of the known ones.
            Util.setupSearchView(searchView, activity.searchMenuItem, getSearchHintRes());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // call super for the listfragment to build itself,
        // then wrap it in a pull-to-refresh layout where refresh is allowed
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        boolean hideRefresh = false;
        Bundle args = getActivity().getIntent().getExtras();
        if (args != null) {
            // Do not allow refresh on related lists.
            hideRefresh = args.containsKey("EXTRA_RELATIONSHIPS");
            hideRefresh = hideRefresh || args.containsKey("EXTRA_ENTITY_TYPE");
        }
        // Related lists get a home button instead of the refresh gesture; this is the framework
        // action bar, which may be null.
        if (hideRefresh) {
            // Enable actionbar home button
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
            }
        }
        else {
            // The list view becomes the only child of the refresh layout, and the layout is
            // returned as the fragment's root view.
            refreshLayout = new ChildAwareRefreshLayout(inflater.getContext());
            refreshLayout.addView(view);
            refreshLayout.setOnRefreshListener(this);
            view = refreshLayout;
        }
        return view;
    }

    /**
     * Adds a title row above the list items when the intent carries EXTRA_HEADER.
     */
    private void addRelationshipsHeader()
    {
        Bundle args = getActivity().getIntent().getExtras();
        if (args != null && args.containsKey("EXTRA_HEADER")) {
            // Inflated against the list for its layout parameters but not attached to it;
            // addHeaderView adds it.
            TextView header = (TextView)getActivity().getLayoutInflater().inflate(R.layout.header_relationships, getListView(), false);
            header.setText(args.getString("EXTRA_HEADER"));
            getListView().addHeaderView(header);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }

        // Runs here because the list view exists only once onCreateView has returned; getListView
        // throws before that.
        addRelationshipsHeader();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callback = noOpCallback;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Submitting needs no extra work because every text change already restarts the loader;
        // true marks the event handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        activity.searchQuery = !TextUtils.isEmpty(newText) ?newText : null;

        // The window shadow shows only while search is open with no text; typing, or closing
        // search, hides it.
        if (TextUtils.isEmpty(activity.searchQuery) && activity.searchMenuItem.isActionViewExpanded())
            getActivity().findViewById(R.id.window_shadow).setVisibility(View.VISIBLE);
        else
            getActivity().findViewById(R.id.window_shadow).setVisibility(View.GONE);

        // The loader id is the current filter mode, so only that mode's query runs again.
        getLoaderManager().restartLoader(filterMode, null, this);

        return true;
    }

    private void updateFilterIcon()
    {
        // Does nothing before the menu exists; the tinted icon marks any filter other than all.
        if (filterMenuItem != null)
            if (filterMode != 0)
                filterMenuItem.setIcon(R.drawable.streamfilter_tinted);
            else
                filterMenuItem.setIcon(R.drawable.streamfilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            FilterDialogFragment newFragment = new FilterDialogFragment();
            StreamContext.ContextModifier mode = StreamContext.ContextModifier.All;
            // Maps filterMode back to the dialog's mode: 0 gives All, any other value gives
            // Following.
            if (filterMode != 0)
                mode = StreamContext.ContextModifier.Following;

            // Hands the dialog the current mode together with this fragment's id.
            newFragment.setArguments(FilterDialogFragment.createArgumentsWithActive(true, false, mode, getId()));
            newFragment.show(getFragmentManager(), "FilterDialog");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilterChanged(StreamContext.ContextModifier mode) {
        // Any mode other than All selects filterMode 1. The loader of the mode being left is
        // destroyed first; for example, switching to Following destroys loader 0 and sets
        // filterMode to 1 before reloadData runs.
        if (mode == StreamContext.ContextModifier.All) {
            getLoaderManager().destroyLoader(1);
            filterMode = 0;
            reloadData();
        } else {
            getLoaderManager().destroyLoader(0);
            filterMode = 1;
            reloadData();
        }

        updateFilterIcon();
    }

    /**
     * Runs the sync for this fragment's entity type off the main thread; each pull on the refresh
     * layout starts a new one.
     */
    private class RefreshRelatedTask extends AsyncTask<Void, Void, Void> {
        /**
         * Cleared in onPreExecute when the previous refresh finished less than five seconds ago.
         */
        boolean fullRefresh = true;
        @Override
        protected Void doInBackground(Void... items) {
            // The client is released in the finally block on both success and failure.
            ContentProviderClient providerClient = activity.getContentResolver().acquireContentProviderClient(NexusDBProvider.contentUri);
            try {
                APIClient apiClient = new APIClient();

                // Follows are synced first, then the entities by subscription.
                SynthesisSyncAdapter.syncFollows(Types.SubscriptionTypes.valueOf(getEntityType().toString()), apiClient, providerClient);
                // Now sync entities by subscription
                Date lastUpdate = fullRefresh ? Util.getMinModDate(getEntityType()) : null;
                SynthesisSyncAdapter.syncEntities(getEntityType(), lastUpdate, fullRefresh, apiClient, providerClient);
            } catch (Exception e) {
                // Any failure is recorded to Crashlytics and not rethrown, so onPostExecute still
                // runs and stops the spinner.
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                providerClient.release();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (lastRefreshTime != null)
            {
                // Last refresh up to 5 seconds ago?
                Calendar c = Calendar.getInstance();
                // Example: if the last refresh ended 3 seconds ago, the cutoff is 5 seconds ago,
                // lastRefreshTime is after it, and fullRefresh becomes false.
                c.add(Calendar.SECOND, -5);
                Date cutoff = c.getTime();
                // Then skip the full refresh
                if (lastRefreshTime.after(cutoff))
                    fullRefresh = false;
            }
        }

        @Override
        protected void onPostExecute(Void results) {
            // Stamped on completion, whether the sync succeeded or its exception was caught.
            lastRefreshTime = new Date();
            // The layout exists here because only its refresh listener starts this task.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh()
    {
        // Creates a new task on each pull, since an AsyncTask instance can execute only once.
        new RefreshRelatedTask().execute();
    }

    @Override
    public void onError(final APIClient.NexusAPIException e) {
        // Skips all handling once the fragment is no longer attached.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // A 401 response sends the user back to login; any other code shows a short toast and
            // logs the error.
            if (e.responseCode == 401)
                Util.logOutToLogin(activity);
            else {
                Toast.makeText(activity, "Server error while getting related entities. Try again later.", Toast.LENGTH_SHORT).show();
                Log.e("EntityListFragment", "API error while getting related entities.", e);
            }
        }
    }
}
