/*
 * Lists employees in one of three ways: from the content provider, as the employees related to an
 * entity the host activity's intent names, or from the relationships already held when the intent
 * carries EXTRA_RELATIONSHIPS. Unlike its sibling lists, it keeps its own EmployeeCursorAdapter in
 * employeeAdapter and takes its projection from that adapter. It also handles search text itself.
 * onQueryTextChange stores the query on the activity and restarts the loader, and onCreateLoader
 * then picks the search path or the full path. onLoadFinished sets the background status and swaps
 * in the cursor. onListItemClick resolves taps through the cursor while relationships is null, and
 * through the related list once it is set.
 */
package com.belsaro.synthesis.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.SearchActivity;
import com.belsaro.synthesis.adapters.EmployeeAdapter;
import com.belsaro.synthesis.adapters.EmployeeCursorAdapter;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;

public class EmployeeListFragment extends EntityListFragment
{
    /**
     * Kept apart from the inherited adapter field and assigned only in reloadData. onLoadFinished
     * and the cursor branch of onListItemClick both use it.
     */
    private EmployeeCursorAdapter employeeAdapter;

    @Override
    protected void reloadData()
    {
        // The cast needs the host to be a SearchActivity. The adapter has no cursor until
        // onLoadFinished.
        employeeAdapter=new EmployeeCursorAdapter((SearchActivity)getActivity(),null,0);
        setListAdapter(employeeAdapter);
        // The loader id is filterMode, the same id that onQueryTextChange restarts.
        getLoaderManager().initLoader(this.filterMode, null, this);
    }

    @Override
    protected Types.EntityTypes getEntityType()
    {
        return Types.EntityTypes.Employee;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Leaves out employees whose full name is null, empty or a single space.
        String selection="(fullName IS NOT NULL AND fullName != '' AND fullName != ' ')";

        Uri allPeopleUri;

        // Here an empty query and a null one both pick the plain employees path. onQueryTextChange
        // also stores empty text as null.
        if(TextUtils.isEmpty(activity.searchQuery))
        {
            allPeopleUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "employees");
        }
        else
        {
            // For example, the query "Li/Wu" is encoded to "Li%2FWu", so the slash stays inside
            // one path segment.
            allPeopleUri = Uri.withAppendedPath(NexusDBProvider.contentUri, "search/employees/" + Uri.encode(activity.searchQuery));
        }

        // Mode 1 keeps only followed employees.
        if(this.filterMode==1)
        selection+=" AND following=1";

        // Taking the columns from the adapter keeps the columns loaded and the columns the adapter
        // reads in a single list.
        String[] projection = EmployeeCursorAdapter.projectionColumns;

        // Sorts by surname, then by first name.
        String order="lastName ASC, firstName ASC";

        return new CursorLoader(getActivity(), allPeopleUri, projection, selection, null, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // An empty or null result with no query shows Loading in mode 0 and NoneFollowed in other
        // modes. With a query it shows NoResults.
        if(data==null || data.getCount()<=0)
        {
            if(TextUtils.isEmpty(activity.searchQuery))
            {
                if(this.filterMode==0)
                {
                    SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Loading);
                }
                else
                {
                    SearchActionListener.setBackgroundStatus(getActivity(),SearchActionListener.ListStatus.NoneFollowed);
                }
            }
            else
            {
                SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.NoResults);
            }
        }
        else
        {
            SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Idle);
        }

        // Runs for every outcome, so it needs reloadData to have set employeeAdapter first.
        employeeAdapter.swapCursor(data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // Header views count in position. With one header, a tap on that header gives -1.
        int currPos=position-l.getHeaderViewsCount();

        // A null relationships means the cursor adapter is the one showing.
        if(relationships==null)//Cursor
        {
            Cursor cursor=employeeAdapter.getCursor();

            cursor.moveToPosition(currPos);

            String employeeID = cursor.getString(cursor.getColumnIndex("employeeID"));

            callback.onEntitySelected(employeeID);
        }
        else
        {
            // A tap on a header gives a negative index, which is skipped here before the list is
            // read.
            if(currPos > -1)
            {
                RelatedEntity item=relationships.get(currPos);
                // Related employees that are not in the directory do not open.
                if (item.relatedEntityInDirectory)
                {
                    callback.onEntitySelected(item.relatedEntityID);
                }
            }
        }
    }

    @Override
    public void onResult(ArrayList<RelatedEntity> related)
    {
        // Needs a non-empty result and an attached activity. Anything else shows the toast.
        if(related!=null && related.size()>0 && getActivity()!=null)
        {
            relationships=related;

            // Passes false in the slot where onViewCreated passes its showTitles value.
            setListAdapter(new EmployeeAdapter(getActivity(),related,0,true,false));
        }
        else
        {
            Toast.makeText(activity,"All found",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Bundle args=activity.getIntent().getExtras();

        // EXTRA_RELATIONSHIPS takes precedence over EXTRA_ENTITY_TYPE. This branch neither fetches
        // nor loads anything, and builds the adapter from the relationships field as it currently
        // stands.
        if(args!=null && args.containsKey("EXTRA_RELATIONSHIPS"))
        {
            // Titles show unless EXTRA_HIDE_TITLES is true, because the extra defaults to false.
            boolean showTitles=!activity.getIntent().getBooleanExtra("EXTRA_HIDE_TITLES",false);

            setListAdapter(new EmployeeAdapter(getActivity(),relationships,0,true,showTitles));
        }
        else
        {
            // valueOf needs the extra to match an EntityTypes constant name exactly. The task
            // looks up employees related to EXTRA_ENTITY_ID and calls onResult.
            if(args!=null && args.containsKey("EXTRA_ENTITY_TYPE"))
            {
                (new FetchRelatedEntitiesTask(Types.EntityTypes.valueOf(args.getString("EXTRA_ENTITY_TYPE")),
                        args.getString("EXTRA_ENTITY_ID"),Types.EntityTypes.Employee,this)).execute();
            }
            else
            {
                // No relationship source is in the extras, so the full employee list loads.
                reloadData();
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Empty text is stored as null, so clearing the search box sends the loader back to the
        // full list.
        activity.searchQuery=TextUtils.isEmpty(newText)?null : newText;

        // The shadow view shows only while the search action view is open with no text. It hides
        // once text is typed or the view is collapsed.
        if(TextUtils.isEmpty(activity.searchQuery) && activity.searchMenuItem.isActionViewExpanded())
        {
            activity.findViewById(R.id.window_shadow).setVisibility(View.VISIBLE);
        }
        else
        {
            activity.findViewById(R.id.window_shadow).setVisibility(View.GONE);
        }

        // restartLoader replaces the loader for this id and runs onCreateLoader again, so each
        // text change queries with the new searchQuery. initLoader would keep the old result.
        LoaderManager.getInstance(this).restartLoader(this.filterMode,null,EmployeeListFragment.this);
        // Returning true marks the text change as handled by this listener.
        return true;
    }
}
