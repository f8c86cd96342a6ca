package com.belsaro.synthesis.activities;

import android.os.Bundle;

import com.belsaro.synthesis.R;

/**
 * Displays the community sections in a pager.
 */
public class CommunityListActivity extends SubscriptionListActivity {
    /**
     * Sets the adapter that creates the fragment of each community section.
     *
     * @param savedInstanceState Bundle object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //setup adapter for list pager
        pager.setAdapter(new SectionsAdapter(this, getSupportFragmentManager(), getResources().getStringArray(R.array.nav_community_sections)));
    }

    /**
     * Returns 1, the same value as getFilterType.
     */
    @Override
    protected int getLoaderId() {
        return 1;
    }

    /**
     * SectionsAdapter keeps the fragment at this page position, 1, as subscriptionListFragment.
     */
    @Override
    protected int getFilterType() {
        return 1;
    }
}
