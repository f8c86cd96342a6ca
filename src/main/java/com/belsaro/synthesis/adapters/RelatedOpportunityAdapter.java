/*
 * Shows a list of related entities as opportunity rows, reusing OpportunityAdapter's row layout
 * and view holder. getView inflates a row and fills its holder only when no recycled view is
 * offered. It then binds the entry's name, secondary label and role, hiding a label that is empty.
 * The entry list is the caller's own, not a copy.
 */
package com.belsaro.synthesis.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.OpportunityListActivity;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.entities.RelatedOpportunity;

import java.util.ArrayList;

/**
 * A list adapter for related opportunities
 */
public class RelatedOpportunityAdapter extends BaseAdapter {
    /**
     * The activity passed to the constructor must be an OpportunityListActivity, or the cast
     * throws.
     */
    private final OpportunityListActivity activity;
    /**
     * Held as passed; getCount, getItem and getView all read this same list.
     */
    private final ArrayList<RelatedEntity> relatedEntities;

    public RelatedOpportunityAdapter(Activity activity, ArrayList<RelatedEntity> relatedEntities) {
        this.activity = (OpportunityListActivity)activity;
        this.relatedEntities = relatedEntities;
    }

    @Override
    public RelatedEntity getItem(int position) {
        // ArrayList.get throws IndexOutOfBoundsException for a position outside 0 to getCount
        // minus one.
        return relatedEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it is not stable if the list changes.
        return position;
    }

    @Override
    public int getCount() {
        // Unlike EmployeeAdapter there is no row cap, and every entry is shown.
        return relatedEntities.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder type and row_opportunity layout are shared with OpportunityAdapter.
        OpportunityAdapter.OpportunityViewHolder viewHolder;
        View view;
        // A null convertView means the ListView has no row to reuse, so the layout is inflated and
        // its views are looked up once into a holder stored as the tag.
        if (convertView == null) {
            // The parent supplies layout params, but false leaves attaching the row to the
            // ListView.
            view = activity.getLayoutInflater().inflate(R.layout.row_opportunity, parent, false);
            viewHolder = new OpportunityAdapter.OpportunityViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.row_opportunity_txtName);
            viewHolder.clientNameText = (TextView) view.findViewById(R.id.row_opportunity_txtClientName);
            viewHolder.roleText = (TextView) view.findViewById(R.id.row_opportunity_txtRole);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A reused view carries the holder set when it was inflated in the branch above.
            viewHolder = (OpportunityAdapter.OpportunityViewHolder) view.getTag();
        }

        // Every entry must be a RelatedOpportunity, or the cast throws.
        final RelatedOpportunity relatedOpportunity = (RelatedOpportunity)relatedEntities.get(position);
        
        // The name is always set, while the two labels below may be hidden.
        viewHolder.nameText.setText(relatedOpportunity.relatedEntityName);

        // Both branches set visibility so a recycled row does not keep the previous item's label.
        if (!TextUtils.isEmpty(relatedOpportunity.relatedEntitySecondaryLabel)) {
            viewHolder.clientNameText.setText(relatedOpportunity.relatedEntitySecondaryLabel);
            viewHolder.clientNameText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.clientNameText.setVisibility(View.GONE);
        }

        // Null or empty hides the role line in the same way.
        if (!TextUtils.isEmpty(relatedOpportunity.roleOrRelationship)) {
            viewHolder.roleText.setText(relatedOpportunity.roleOrRelationship);
            viewHolder.roleText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.roleText.setVisibility(View.GONE);
        }

        return view;
    }

}
