/*
 * Shows one Opportunity by hosting an OpportunityDetailFragment inside the
 * opportunity_detail_container view. It passes the item_id and item_json intent extras on as
 * fragment arguments under the same keys. The fragment is added only on a fresh start; after a
 * configuration change the framework restores the existing one.
 */
package com.belsaro.synthesis.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.fragments.OpportunityDetailFragment;

/**
 * An activity representing a single Opportunity detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link com.belsaro.synthesis.fragments.OpportunityDetailFragment}.
 */
public class OpportunityDetailActivity extends EntityStreamActivity {

    /**
     * Identifies this screen's entity as Opportunity for the EntityStreamActivity base class.
     */
    @Override
    public Types.EntityTypes getEntityType() {
        return Types.EntityTypes.Opportunity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opportunity_detail);
        setupToolbar();

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // item_json can be null, as when OpportunityListActivity opens this screen through
            // onEntitySelected, so the fragment must cope with only an ID.
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            arguments.putString("item_json", getIntent().getStringExtra("item_json"));
            Fragment fragment = new OpportunityDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.opportunity_detail_container, fragment)
                .commit();
        }
    }

}
