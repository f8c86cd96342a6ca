/*
 * Lists contacts from the content provider, or the contacts related to an entity that the host
 * activity's intent names. onViewCreated first reads the grouping flag. It then either starts a
 * FetchRelatedEntitiesTask, whose onResult fills relationships and shows a ContactAdapter, or
 * calls reloadData to start a cursor loader keyed by filterMode. onCreateLoader turns searchQuery
 * and filterMode into a provider query, and onLoadFinished sets the background status and swaps in
 * the cursor. onListItemClick resolves a tap through relationships when it is set, and otherwise
 * through the cursor's contactID column.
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

import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.adapters.ContactAdapter;
import com.belsaro.synthesis.adapters.ContactCursorAdapter;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;

public class ContactListFragment extends EntityListFragment
{
    /**
     * Grouping is on unless the intent's EXTRA_ENABLE_GROUPING turns it off. It is read only when
     * onResult builds the related-contacts adapter.
     */
    private boolean groupingEnabled=true;

    @Override
    protected void reloadData()
    {
        // The adapter has no cursor until onLoadFinished swaps one in. The cast needs the host to
        // be a ContactListActivity.
        adapter=new ContactCursorAdapter((ContactListActivity)getActivity(),null, 0);
        setListAdapter(adapter);
        // filterMode is also the loader id. Switching modes uses a separate loader, while a repeat
        // call with the same mode reuses the existing one.
        getLoaderManager().initLoader(filterMode, null, this);
    }

    @Override
    protected Types.EntityTypes getEntityType()
    {
        return Types.EntityTypes.Contact;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri allContactsUri = NexusDBProvider.contentUri;
        // Leaves out rows whose contact name is null, empty or a single space.
        String where="(contactName IS NOT NULL AND contactName != ''" + " AND contactName != ' ')";

        // Any non-null query, even an empty one, picks the search path. withAppendedPath treats
        // the path as already encoded, so the query is encoded first.
        if(activity.searchQuery!=null)
        {
            // For example, the query "Ann Lee" is sent as the segment "Ann%20Lee", so the URI ends
            // in search/contacts/Ann%20Lee.
            allContactsUri=Uri.withAppendedPath(allContactsUri,"search/contacts/"+Uri.encode(activity.searchQuery));
        }
        else
        {
            allContactsUri=Uri.withAppendedPath(allContactsUri,"contacts");
        }

        String[] projection = {
                "_id",
                "contactID",
                "contactName",
                "companyName",
                "companyName",
                "title",
                "email",
                "workPhone",
                "mobilePhone",
                "contactFirstName",
                "contactPreferredName"
        };


        // Mode 1 keeps only followed contacts. Other modes apply only the name filter.
        if(filterMode == 1)
        {
            where += " AND following=1";
        }
        // Sorts by surname, then by first name. The surname column is used for ordering although
        // it is not projected.
        String sortOrder = "contactLastName ASC, contactFirstName ASC";

        return new CursorLoader(getActivity(), allContactsUri, projection, where, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // An empty or null cursor with no query shows Loading in mode 0 and NoneFollowed in other
        // modes. With a query it shows NoResults. Because "" counts as empty here, an empty query
        // never reports NoResults.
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
            // included, then goes to the adapter.
            SearchActionListener.setBackgroundStatus(getActivity(), SearchActionListener.ListStatus.Idle);
        }

        ((ContactCursorAdapter)adapter).swapCursor(data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);


        // A non-null relationships means onResult has switched the list to related contacts, so
        // the tap indexes that list instead of the cursor.
        if(relationships!=null)
        {
            // Position includes header views. Subtracting them gives the row index, so position 2
            // with one header is row 1.
            RelatedEntity item=relationships.get(position-l.getHeaderViewsCount());
            // Only related contacts that are in the directory open on tap. Others do nothing.
            if (item.relatedEntityInDirectory)
            {
                callback.onEntitySelected(item.relatedEntityID);
            }
        }
        else
        {
            // The check is also false for a null adapter, so taps made before reloadData has set
            // one are ignored.
            if(ContactCursorAdapter.class.isInstance(adapter))
            {
                Cursor cursor=((ContactCursorAdapter)adapter).getCursor();

                cursor.moveToPosition(position - l.getHeaderViewsCount());

                // The cursor was moved to the tapped row just above, so this reads that row's
                // contactID.
                String contactID = cursor.getString(cursor.getColumnIndex("contactID"));
                callback.onEntitySelected(contactID);
            }
        }
    }

    @Override
    public void onResult(ArrayList<RelatedEntity> related)
    {
        // Only a non-empty result with an attached activity switches the list to related contacts.
        // Otherwise the toast shows and the list stays as it was.
        if(related!=null && related.size()>0&& activity!=null)
        {
            relationships=related;

            // groupingEnabled is set in onViewCreated before the task starts, so the intent's
            // choice is in place by the time this runs.
            setListAdapter(new ContactAdapter(getActivity(),related,groupingEnabled));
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

        // The flag changes only when the key is present. Otherwise it keeps its default of true.
        if(args!=null && args.containsKey("EXTRA_ENABLE_GROUPING"))
        groupingEnabled=args.getBoolean("EXTRA_ENABLE_GROUPING");

        // valueOf needs the extra to match an EntityTypes constant name exactly. The task looks up
        // contacts related to the EXTRA_ENTITY_ID entity and reports back through onResult.
        if(args!=null && args.containsKey("EXTRA_ENTITY_TYPE"))
        {
            (new FetchRelatedEntitiesTask(Types.EntityTypes.valueOf(args.getString("EXTRA_ENTITY_TYPE")),
                    args.getString("EXTRA_ENTITY_ID"),Types.EntityTypes.Contact,this)).execute();
        }
        else
        {
            // With no related entity named, the full contact list loads from the provider.
            reloadData();
        }
    }
}
