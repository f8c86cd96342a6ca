/*
 * Shows companies from the app's content provider in a list, or the companies related to an entity
 * that the host activity's intent names. onViewCreated picks the mode. It either starts a
 * FetchRelatedEntitiesTask, whose onResult sets relationships and shows a CompanyAdapter, or it
 * calls reloadData, which starts a cursor loader keyed by filterMode. onCreateLoader builds the
 * query from the activity's searchQuery and filterMode, and onLoadFinished sets the background
 * status and passes the cursor to the adapter. onListItemClick checks relationships first, so once
 * it is set, taps resolve against the related list instead of the cursor.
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.adapters.CompanyAdapter;
import com.belsaro.synthesis.adapters.CompanyCursorAdapter;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;

public class CompanyListFragment extends EntityListFragment
{
    @Override
    protected void reloadData()
    {
        // The adapter starts with no cursor, and rows appear only after onLoadFinished swaps one
        // in. The cast needs the host to be a CompanyListActivity.
        adapter=new CompanyCursorAdapter((CompanyListActivity)getActivity(),null, 0);
        setListAdapter(adapter);
        // The loader id is filterMode, so each filter mode has its own loader. initLoader reuses
        // an existing loader with that id, and its last cursor, instead of querying again.
        getLoaderManager().initLoader(filterMode, null, this);
    }

    @Override
    protected Types.EntityTypes getEntityType()
    {
        return Types.EntityTypes.Company;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri allCompaniesUri = NexusDBProvider.contentUri;
        // Leaves out rows whose name is null, empty or a single space. A name of two spaces would
        // still pass.
        String where="(companyName IS NOT NULL AND companyName != ''" + " AND companyName != ' ')";

        // Any non-null query picks the search path, even an empty one. The query text is encoded,
        // because withAppendedPath treats it as already encoded.
        if(activity.searchQuery!=null)
        {
            // For example, the query "a/b" is encoded to "a%2Fb", so the slash stays inside one
            // path segment after search/companies/.
            allCompaniesUri=Uri.withAppendedPath(allCompaniesUri,"search/companies/"+Uri.encode(activity.searchQuery));
        }
        else
        {
            allCompaniesUri=Uri.withAppendedPath(allCompaniesUri,"companies");
        }

        String[] projection = {
                "_id",
                "companyID",
                "companyName",
                "addresses",
                "phone",
        };

        // Filter mode 1 keeps only followed companies. Any other mode lists every named company.
        if(filterMode == 1)
        {
            where += " AND following=1";
        }
        // Companies with the same name are then ordered by city, even though city is not among the
        // projected columns.
        String sortOrder = "companyName ASC, city ASC";
        return new CursorLoader(getActivity(), allCompaniesUri, projection, where, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // An empty or null result picks a status from the query and the mode. No query in mode 0
        // gives Loading, no query in another mode gives NoneFollowed, and a query gives NoResults.
        // TextUtils.isEmpty treats "" like null, so an empty query never reports NoResults, even
        // though onCreateLoader sent it down the search path.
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
            // When rows are found the status becomes Idle. In every case the cursor, a null one
            // included, is then handed to the adapter.
            SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Idle);
        }

        ((CompanyCursorAdapter)adapter).swapCursor(data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // relationships is set only by onResult here, so a non-null value means the list shows
        // related companies and the tap must index that list.
        if(relationships!=null)
        {
            // Header views count toward position, so they are subtracted. With one header, a tap
            // at position 3 reads index 2.
            RelatedEntity item=relationships.get(position-l.getHeaderViewsCount());
            // Related companies that are not in the directory stay in the list, but tapping them
            // does nothing.
            if (item.relatedEntityInDirectory)
            {
                callback.onEntitySelected(item.relatedEntityID);
            }
        }
        else
        {
            // The isInstance check is also false when adapter is null, so taps made before
            // reloadData has run are ignored.
            if(CompanyCursorAdapter.class.isInstance(adapter))
            {
                Cursor cursor=((CompanyCursorAdapter)adapter).getCursor();

                // Uses the same header offset as the related branch, and moves the cursor to the
                // tapped row before its companyID is read.
                cursor.moveToPosition(position - l.getHeaderViewsCount());

                String companyID = cursor.getString(cursor.getColumnIndex("companyID"));

                callback.onEntitySelected(companyID);
            }
        }

    }

    @Override
    public void onResult(ArrayList<RelatedEntity> related)
    {
        // Only a non-empty result with an attached activity replaces relationships and the
        // adapter. Any other result shows the toast instead.
        if(related!=null && related.size()>0&& activity!=null)
        {
            relationships=related;

            setListAdapter(new CompanyAdapter(getActivity(),related));
        }
        else
        {
            Toast.makeText(activity,"All found",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)   {
        super.onViewCreated(view,savedInstanceState);

        // The mode comes from the host activity's intent extras, not from the fragment's own
        // arguments.
        Bundle args=activity.getIntent().getExtras();

        if(args!=null && args.containsKey("EXTRA_ENTITY_TYPE"))
        {
            // valueOf needs the extra to match an EntityTypes constant name exactly. The task
            // looks up companies related to the EXTRA_ENTITY_ID entity and reports back through
            // onResult.
            try{
                (new FetchRelatedEntitiesTask(Types.EntityTypes.valueOf(args.getString("EXTRA_ENTITY_TYPE")),
                        args.getString("EXTRA_ENTITY_ID"), Types.EntityTypes.Company, this)).execute();

            }catch(IllegalArgumentException e){
                // When the type name is unknown, it is recorded to Crashlytics. Neither the task
                // nor reloadData runs in that case, so the list gets no adapter.
                FirebaseCrashlytics.getInstance().recordException(new Throwable("CompanyListFragment: EXTRA_ENTITY_TYPE provided but is invalid - " + args.getString("EXTRA_ENTITY_TYPE")));
            }
        }
        else
        {
            // With no related entity named, the full company list loads through the cursor loader.
            reloadData();
        }
    }

}
