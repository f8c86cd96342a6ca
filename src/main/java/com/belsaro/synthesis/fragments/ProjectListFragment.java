/*
 * Lists projects from the content provider, or the projects related to an entity that the host
 * activity's intent names. onViewCreated either starts a FetchRelatedEntitiesTask, whose onResult
 * sets relationships and shows a RelatedProjectAdapter, or calls reloadData, which installs a
 * ProjectAdapter and starts a loader keyed by filterMode. onCreateLoader takes its followed-only
 * filter from the loader id instead of filterMode. The two match, because reloadData passes
 * filterMode as that id. onLoadFinished sets the background status and swaps in the cursor, and
 * onListItemClick resolves taps through relationships or through the cursor's projectID.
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

import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.adapters.ProjectAdapter;
import com.belsaro.synthesis.adapters.RelatedProjectAdapter;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;

public class ProjectListFragment extends EntityListFragment
{
    @Override
    protected void reloadData()
    {
        // The cast needs a ProjectListActivity host. The adapter has no cursor until
        // onLoadFinished.
        adapter=new ProjectAdapter((ProjectListActivity)getActivity(),null, 0);
        setListAdapter(adapter);
        // Passing filterMode as the id is what lets onCreateLoader read the filter from id.
        getLoaderManager().initLoader(filterMode, null, this);
    }

    @Override
    protected Types.EntityTypes getEntityType()
    {
        return Types.EntityTypes.Project;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri allProjectsUri = NexusDBProvider.contentUri;
        String where=null;

        // Loader id 1, which is filter mode 1 in reloadData, keeps only followed projects. Any
        // other id returns every row.
        if(id==1)
        where= "following=1";

        // Any non-null query, even an empty one, picks the search path. withAppendedPath treats
        // the path as already encoded, so the query is encoded first.
        if(activity.searchQuery!=null)
        {
            // For example, the query "R&D" is encoded to "R%26D" before it is appended after
            // search/projects/.
            allProjectsUri=Uri.withAppendedPath(allProjectsUri,"search/projects/"+Uri.encode(activity.searchQuery));
        }
        else
        {
            allProjectsUri=Uri.withAppendedPath(allProjectsUri,"projects");
        }

        // projectID must stay in this list, because onListItemClick reads it from the cursor by
        // column name.
        String[] projection = {
                "_id",
                "projectID",
                "marketingName",
                "clientName",
                "projectNumberDisplay",
                "primaryImageID"
        };

        // Orders by marketing name only.
        String sortOrder = "marketingName ASC";

        return new CursorLoader(getActivity(), allProjectsUri, projection, where, null, sortOrder);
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
                if(filterMode==0)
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
            // When rows are found the status becomes Idle. The cursor is then swapped into the
            // adapter for every outcome.
            SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Idle);
        }

        ((ProjectAdapter)adapter).swapCursor(data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // A non-null relationships means onResult has replaced the list with related projects, so
        // the tap indexes that list.
        if(relationships!=null)
        {
            // Header views are subtracted from position. With two headers, position 5 reads index
            // 3.
            RelatedEntity item=relationships.get(position-l.getHeaderViewsCount());
            // Only related projects that are in the directory open on tap.
            if (item.relatedEntityInDirectory)
            {
                callback.onEntitySelected(item.relatedEntityID);
            }
        }
        else
        {
            // The check is also false for a null adapter, so taps made before reloadData are
            // ignored.
            if(ProjectAdapter.class.isInstance(adapter))
            {
                Cursor cursor=((ProjectAdapter)adapter).getCursor();
                cursor.moveToPosition(position - l.getHeaderViewsCount());
                // The cursor was moved to the tapped row just above, so this reads that row's
                // projectID.
                String projectID = cursor.getString(cursor.getColumnIndex("projectID"));

                callback.onEntitySelected(projectID);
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

            // Passes the activity field to the adapter, where the sibling lists pass
            // getActivity().
            setListAdapter(new RelatedProjectAdapter(activity,related));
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
        // projects related to EXTRA_ENTITY_ID and calls onResult.
        if(args!=null && args.containsKey("EXTRA_ENTITY_TYPE"))
        {
            (new FetchRelatedEntitiesTask(Types.EntityTypes.valueOf(args.getString("EXTRA_ENTITY_TYPE")),
                    args.getString("EXTRA_ENTITY_ID"),Types.EntityTypes.Project,this)).execute();
        }
        else
        {
            // With no related entity named, the full project list loads from the provider.
            reloadData();
        }
    }

}
