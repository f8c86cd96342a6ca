/*
 * Binds cursor rows of opportunities to the row_opportunity layout. newView inflates a row, caches
 * its text views and the cursor's column indexes in a holder set as the view's tag, then fills the
 * row through bindView. bindView reads that tag, so it depends on newView having built the row
 * first.
 */
package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.OpportunityListActivity;

public class OpportunityAdapter extends CursorAdapter {
    public static class OpportunityViewHolder {
        public TextView nameText;
        TextView clientNameText;
        TextView roleText;
        int nameColumn;
        int clientNameColumn;
    }

    public OpportunityAdapter(
            OpportunityListActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        OpportunityViewHolder holder = (OpportunityViewHolder) view.getTag();

        // Bind opportunity name
        holder.nameText.setText(cursor.getString(holder.nameColumn));

        // TextUtils.isEmpty treats null and "" alike, so a missing client name hides the view
        // instead of leaving a blank line.
        if (!TextUtils.isEmpty(cursor.getString(holder.clientNameColumn))) {
            holder.clientNameText.setText(cursor.getString(holder.clientNameColumn));
            holder.clientNameText.setVisibility(View.VISIBLE);
        } else {
            holder.clientNameText.setVisibility(View.GONE);
        }
        // Hide role
        holder.roleText.setVisibility(View.GONE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_opportunity, parent, false);

        OpportunityViewHolder holder = new OpportunityViewHolder();
        holder.nameText = (TextView) view.findViewById(R.id.row_opportunity_txtName);
        holder.clientNameText = (TextView) view.findViewById(R.id.row_opportunity_txtClientName);
        holder.roleText = (TextView) view.findViewById(R.id.row_opportunity_txtRole);
        // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent. The
        // indexes are cached per row, which assumes each cursor bound later has the same column
        // layout.
        holder.nameColumn = cursor.getColumnIndexOrThrow("opportunityName");
        holder.clientNameColumn = cursor.getColumnIndexOrThrow("clientName");
        view.setTag(holder);

        bindView(view, context, cursor);

        return view;
    }

}
