/*
 * A list fragment that binds each cursor from its loader to a SubscriptionAdapter and turns a row
 * tap into an openStream call on the host activity. The adapter field must be set by the subclass
 * before any load callback or tap, because onLoadFinished, onLoaderReset and onListItemClick all
 * use it without a null check. onCreateView builds the swipe layout and onViewCreated then gives
 * it its listeners and sets the activity field, so taps and refreshes depend on that order.
 */
package com.belsaro.synthesis.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsaro.synthesis.activities.SubscriptionListActivity;
import com.belsaro.synthesis.adapters.SubscriptionAdapter;
import com.belsaro.synthesis.objects.StreamContext;

/**
 * Base for the subscription list pages. Subclasses create the adapter and start their loader in
 * onViewCreated; this class wraps the list for pull to refresh, swaps each loaded cursor in and
 * opens a row's stream when it is tapped.
 */
public abstract class BaseListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set by the subclass; every loader callback and row tap dereferences it.
     */
    SubscriptionAdapter adapter;
    SubscriptionListActivity activity;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The page's loader id goes in the "loaderID" argument, which the subclasses read.
     */
    public static <T extends BaseListFragment> T createWithLoaderId(int loaderId, Class<T> fragmentClass) {
        T fragment;
        // newInstance needs an accessible no-argument constructor on the subclass; a reflective
        // failure is rethrown unchecked, so a bad class fails at creation rather than returning
        // null.
        try {
            fragment = fragmentClass.newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Bundle args = new Bundle();
        args.putInt("loaderID", loaderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The stream context that a tapped row opens.
     */
    abstract StreamContext.ContextTypes getContextType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list that ListFragment builds is wrapped in a pull-to-refresh layout.
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        swipeRefreshLayout.addView(super.onCreateView(inflater, container, savedInstanceState));
        return swipeRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a SubscriptionListActivity or this cast throws.
        activity = (SubscriptionListActivity) getActivity();

        swipeRefreshLayout.setOnRefreshListener(this);
        // Only allow refreshes when the list is at its head.
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // -1 asks about upward scrolling: true means rows lie above the top, so the pull
                // scrolls the list instead of starting a refresh.
                return getListView().canScrollVertically(-1);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter from reading a cursor the loader is about
        // to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The row's holder knows the id and name columns of its cursor.
        SubscriptionAdapter.SubscriptionHolder holder = (SubscriptionAdapter.SubscriptionHolder) v.getTag();
        Cursor cursor = adapter.getCursor();
        // The holder carries only column indexes, so the shared cursor must first be moved to the
        // tapped row before its values are read.
        cursor.moveToPosition(position);
        activity.openStream(getContextType(), cursor.getString(holder.idColumn), cursor.getString(holder.nameColumn));
    }
}
