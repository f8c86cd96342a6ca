/*
 * Topic subscription list: after the base onCreate it gives the pager a TopicSectionAdapter titled
 * from nav_topic_sections, and answers 2 for both loader id and filter type.
 */
package com.belsaro.synthesis.activities;

import android.os.Bundle;

import com.belsaro.synthesis.R;

public class TopicListActivity extends SubscriptionListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager.setAdapter(new TopicSectionAdapter(this, getSupportFragmentManager(), getResources().getStringArray(R.array.nav_topic_sections)));
    }

    @Override
    protected int getLoaderId() {
        return 2;
    }

    @Override
    protected int getFilterType() {
        return 2;
    }
}
