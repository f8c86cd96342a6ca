/*
 * Base class for cursor-backed lists of followable items, where each row shows a name and a toggle
 * image that reflects the cursor's following column. newView inflates the row and attaches an
 * empty holder, and subclasses must fill in the column indexes after calling it, before bindView
 * reads them. Tapping an item that is followed asks for confirmation through a dialog. Tapping one
 * that is not followed updates following directly and reports the result to the owning activity.
 */
package com.belsaro.synthesis.adapters;

import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.SubscriptionListActivity;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.dialogs.ConfirmDialogFragment;

/**
 * Base adapter for subscription lists with a follow toggle on each row.
 */
public abstract class SubscriptionAdapter extends CursorAdapter {
    private SubscriptionListActivity activity;

    abstract protected Types.SubscriptionTypes getSubscriptionType();

    /**
     * The column indexes stay unset here and are filled in by subclasses in newView.
     */
    public static class SubscriptionHolder {
        TextView text;
        ImageView button;

        public int idColumn;
        public int nameColumn;
        int followingColumn;
    }

    SubscriptionAdapter(SubscriptionListActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
        this.activity = activity;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final SubscriptionHolder viewHolder = (SubscriptionHolder)view.getTag();

        final String id = cursor.getString(viewHolder.idColumn);

        final String name = cursor.getString(viewHolder.nameColumn);
        viewHolder.text.setText(name);

        // Only the value 1 counts as following; any other integer is treated as not following.
        final boolean following = cursor.getInt(viewHolder.followingColumn) == 1;

        // The listener is replaced on every bind, so a recycled row never keeps the previous
        // item's action.
        if (following) {
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DialogFragment newFragment = new ConfirmDialogFragment();
                    // The third argument is 0 for community subscriptions and 1 for every other
                    // type, and the item's id is passed along with the dialog.
                    newFragment.setArguments(ConfirmDialogFragment.createArguments("Unfollow " + name + "?", "Unfollow", getSubscriptionType() == Types.SubscriptionTypes.Community ? 0 : 1 , id));
                    newFragment.show(activity.getFragmentManager(), "SubscriptionListAdapter");

                }
            });
        } else {
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // following is always false on this branch, so updateFollowing receives the
                    // unfollowed state, and its result goes to the activity.
                    activity.onFollowToggled(Util.updateFollowing(activity, getSubscriptionType(), id, following));
                }
            });
        }
        viewHolder.button.setImageResource(following ? R.drawable.followingon : R.drawable.followingoff);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_subscription, parent, false);
        SubscriptionHolder holder = new SubscriptionHolder();
        holder.text = (TextView)view.findViewById(R.id.row_subscription_text);
        holder.button = (ImageView)view.findViewById(R.id.row_subscription_btn);

        view.setTag(holder);

        return view;
    }
}
