/*
 * Shows a list of Opportunities built on SearchActivity and opens OpportunityDetailActivity for a
 * chosen item. The item's ID and optional JSON travel as the item_id and item_json extras, which
 * the detail screen reads. onCreate sets the layout before the toolbar, title and drawer, and adds
 * the logo only when no entity extras were passed.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.os.Bundle;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Anim;

/**
 * An activity representing a list of Opportunities. Selecting an item
 * leads to a {@link OpportunityDetailActivity} representing
 * item details.
 */
public class OpportunityListActivity extends SearchActivity {

    /**
     * The extra keys must match those read in OpportunityDetailActivity. The transition is applied
     * after startActivity so it animates this launch.
     */
    public void openOpportunityDetail(String id, String jsonStr) {
        Intent detailIntent = new Intent(this, OpportunityDetailActivity.class);
        detailIntent.putExtra("item_id", id);
        detailIntent.putExtra("item_json", jsonStr);
        startActivity(detailIntent);
        Anim.applyTransition(this, Anim.Directions.LEFT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opportunity_list);
        setupToolbar();
        applyTitleExtra();
        setupDrawer(hasEntityExtras());
        if(!hasEntityExtras()) {
            setToolbarLogo();
        }
    }

    /**
     * Called when the item with the given ID was selected.
     */
    @Override
    public void onEntitySelected(String id) {
        // Only the ID is known from a list selection, so item_json is sent as null.
        openOpportunityDetail(id, null); //no object info yet: pass NULL instead of JSON
    }
}
