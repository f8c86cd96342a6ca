/*
 * Specializes the subscription list for topics. It reports the Topic type and, after the base row
 * is inflated, sets the holder's column indexes from the topic cursor.
 */
package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.belsaro.synthesis.activities.SubscriptionListActivity;
import com.belsaro.synthesis.common.Types;

/**
 * Adapter for Topic subscriptions screen.
 */
public class TopicSubscriptionAdapter extends SubscriptionAdapter {

    public TopicSubscriptionAdapter(SubscriptionListActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
    }

    @Override
    protected Types.SubscriptionTypes getSubscriptionType() {
        return Types.SubscriptionTypes.Topic;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        SubscriptionHolder holder = (SubscriptionHolder)view.getTag();

        // Topics use one column for both the id and the shown name, so the row displays the
        // hashtag ID. getColumnIndexOrThrow throws at inflation if either column is missing.
        holder.idColumn = holder.nameColumn = cursor.getColumnIndexOrThrow("hashtagID");
        holder.followingColumn = cursor.getColumnIndexOrThrow("following");
        view.setTag(holder);

        return view;
    }
}
