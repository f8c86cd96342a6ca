/*
 * Lists opportunities from the content provider, or the opportunities related to an entity that
 * the host activity's intent names. onViewCreated either starts a FetchRelatedEntitiesTask, whose
 * onResult sets relationships and shows a RelatedOpportunityAdapter, or calls reloadData, which
 * installs an OpportunityAdapter and starts a loader keyed by filterMode. onCreateLoader builds
 * the provider query from searchQuery and filterMode, and onLoadFinished sets the background
 * status and swaps in the cursor. onListItemClick maps a tap to an ID through relationships when
 * it is set, and otherwise through the cursor.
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
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsaro.synthesis.activities.OpportunityListActivity;
import com.belsaro.synthesis.adapters.OpportunityAdapter;
import com.belsaro.synthesis.adapters.RelatedOpportunityAdapter;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;

public class OpportunityListFragment extends  EntityListFragment
{

    @Override
    protected void reloadData()
    {
        // The cast needs an OpportunityListActivity host. No cursor is attached until
        // onLoadFinished.
        adapter=new OpportunityAdapter((OpportunityListActivity)getActivity(),null, 0);
        setListAdapter(adapter);
        // filterMode is the loader id, so each mode has its own loader, and a repeat call with the
        // same mode reuses it.
        getLoaderManager().initLoader(this.filterMode, null, this);
    }

    @Override
    protected Types.EntityTypes getEntityType()
    {
        return Types.EntityTypes.Opportunity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri allOpportunitiesUri = NexusDBProvider.contentUri;

        // Any non-null query, even an empty one, picks the search path. withAppendedPath treats
        // the path as already encoded, so the query is encoded first.
        if(activity.searchQuery!=null)
        {
            // For example, the query "Q3 bid" is sent as "Q3%20bid", so the URI ends in
            // search/opportunities/Q3%20bid.
            allOpportunitiesUri=Uri.withAppendedPath(allOpportunitiesUri,"search/opportunities/"+Uri.encode(activity.searchQuery));
        }
        else
        {
            allOpportunitiesUri=Uri.withAppendedPath(allOpportunitiesUri,"opportunities");
        }

        // opportunityID must stay in this list, because onListItemClick reads it from the cursor
        // by column name.
        String[] projection = {
                "_id",
                "opportunityID",
                "opportunityName",
                "clientName",
                "opportunityNumber"
        };

        // There is no name filter here, so a null selection returns every row. Mode 1 narrows the
        // result to followed opportunities.
        String where=null;
        if(this.filterMode==1)
        {
            where= "following=1";
        }
        // Orders by opportunity name only, so rows with equal names come back in the provider's
        // own order.
        String sortOrder = "opportunityName ASC";
        return new CursorLoader(getActivity(), allOpportunitiesUri, projection, where, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // An empty or null result with no query shows Loading in mode 0 and NoneFollowed in other
        // modes. With a query it shows NoResults. An empty query counts as no query.
        if(data==null || data.getCount()<=0)
        {
            if(TextUtils.isEmpty(activity.searchQuery))
            {
                if(this.filterMode ==0)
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
                SearchActionListener.setBackgroundStatus(getActivity(),SearchActionListener.ListStatus.NoResults);
            }
        }
        else
        {
            // When rows are found the status becomes Idle. Every outcome then passes the cursor to
            // the adapter.
            SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Idle);
        }

        ((OpportunityAdapter)adapter).swapCursor(data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // relationships is set only in onResult, so a non-null value means the related list is
        // showing and the tap indexes it.
        if(relationships!=null)
        {
            // Header views are subtracted from position. With one header, position 4 reads index
            // 3.
            RelatedEntity item=relationships.get(position-l.getHeaderViewsCount());
            // Related opportunities that are not in the directory do nothing when tapped.
            if (item.relatedEntityInDirectory)
            {
                callback.onEntitySelected(item.relatedEntityID);
            }
        }
        else
        {
            // The check is also false when adapter is null, so taps made before reloadData are
            // ignored.
            if(OpportunityAdapter.class.isInstance(adapter))
            {
                Cursor cursor=((OpportunityAdapter)adapter).getCursor();
                // Applies the same header offset, so the cursor row matches the tapped row.
                cursor.moveToPosition(position - l.getHeaderViewsCount());
                String opportunityID = cursor.getString(cursor.getColumnIndex("opportunityID"));
                callback.onEntitySelected(opportunityID);
            }
        }
    }

    @Override
    public void onResult(ArrayList<RelatedEntity> related)
    {
        // Only a non-empty result with an attached activity switches the list. Otherwise the toast
        // shows.
        if(related!=null && related.size()>0&& activity!=null)
        {
            relationships=related;

            // The related list uses RelatedOpportunityAdapter and leaves the adapter field
            // unchanged.
            setListAdapter(new RelatedOpportunityAdapter(getActivity(),related));
        }
        else
        {
            Toast.makeText(activity,"All found",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)   {
        super.onViewCreated(view,savedInstanceState);

        Bundle args=activity.getIntent().getExtras();

        // valueOf needs the extra to match an EntityTypes constant name exactly. The task looks up
        // opportunities related to EXTRA_ENTITY_ID and reports through onResult.
        if(args!=null && args.containsKey("EXTRA_ENTITY_TYPE"))
        {
            (new FetchRelatedEntitiesTask(Types.EntityTypes.valueOf(args.getString("EXTRA_ENTITY_TYPE")),
                    args.getString("EXTRA_ENTITY_ID"),Types.EntityTypes.Opportunity,this)).execute();
        }
        else
        {
            // With no related entity named, the full opportunity list loads.
            reloadData();
        }
    }

}
