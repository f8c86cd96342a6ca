/*
 * Supplies the community pager's pages. Each position gets a CommunityListFragment whose loader id
 * is that position, and the page at the owner's filter type (1) is also stored as the owner's
 * subscriptionListFragment.
 */
package com.belsaro.synthesis.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belsaro.synthesis.fragments.BaseListFragment;
import com.belsaro.synthesis.fragments.CommunityListFragment;

class SectionsAdapter extends SubscriptionListActivity.TitledPagerAdapter {
    final CommunityListActivity owner;

    SectionsAdapter(CommunityListActivity owner, FragmentManager supportFragmentManager, String[] titles) {
        // TitledPagerAdapter is an inner class of SubscriptionListActivity, so its constructor
        // needs an enclosing instance; owner.super supplies the owner activity as that instance.
        owner.super(supportFragmentManager, titles);
        this.owner = owner;
    }

    @Override
    public Fragment getItem(int position) {
        CommunityListFragment fragment = BaseListFragment.createWithLoaderId(position, CommunityListFragment.class);
        if (position == owner.getFilterType())
            owner.subscriptionListFragment = fragment;
        return fragment;
    }
}
