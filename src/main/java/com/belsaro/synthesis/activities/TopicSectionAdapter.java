/*
 * Pager adapter that makes a TopicListFragment for each page, using the page position as its
 * loader id.
 */
package com.belsaro.synthesis.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belsaro.synthesis.fragments.BaseListFragment;
import com.belsaro.synthesis.fragments.TopicListFragment;

class TopicSectionAdapter extends SubscriptionListActivity.TitledPagerAdapter {

    final TopicListActivity topicActivity;

    TopicSectionAdapter(TopicListActivity activity, FragmentManager fm, String[] pageTitles) {
        // Qualified super call that binds the inner TitledPagerAdapter to the activity.
        activity.super(fm, pageTitles);
        topicActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        TopicListFragment fragment = BaseListFragment.createWithLoaderId(position, TopicListFragment.class);
        // With getFilterType returning 2, the fragment for the third page is also stored on the
        // activity.
        if (position == topicActivity.getFilterType()) {
            topicActivity.subscriptionListFragment = fragment;
        }
        return fragment;
    }
}
