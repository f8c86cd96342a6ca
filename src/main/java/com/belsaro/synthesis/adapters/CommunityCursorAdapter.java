package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.belsaro.synthesis.activities.SubscriptionListActivity;
import com.belsaro.synthesis.common.Types;

/**
 * Adapter for Community subscriptions screen.
 */
public class CommunityCursorAdapter extends SubscriptionAdapter {

    public CommunityCursorAdapter(SubscriptionListActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
    }

    @Override
    protected Types.SubscriptionTypes getSubscriptionType() {
        // The unfollow dialog receives 0 for Community.
        return Types.SubscriptionTypes.Community;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        SubscriptionHolder holder = (SubscriptionHolder)view.getTag();

        // The row ID and the displayed name come from their own columns.
        holder.idColumn = cursor.getColumnIndexOrThrow("communityID");
        holder.nameColumn = cursor.getColumnIndexOrThrow("communityName");
        // The base bindView reads "following" as 1 for followed.
        holder.followingColumn = cursor.getColumnIndexOrThrow("following");
        view.setTag(holder);

        return view;
    }
}
