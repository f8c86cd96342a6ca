/*
 * Project list screen: it sets its layout, toolbar and title, then locks the drawer closed when
 * hasEntityExtras() is true and sets the toolbar logo only when it is false. Selecting an entry
 * opens the project detail screen.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.os.Bundle;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Anim;

public class ProjectListActivity extends SearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_list);
        setupToolbar();
        applyTitleExtra();
        // Called after setContentView because setupDrawer looks up the drawer views.
        setupDrawer(hasEntityExtras());
        if (!hasEntityExtras()) {
            setToolbarLogo();
        }
    }

    @Override
    public void onEntitySelected(String id) {
        openDetail(id, null);
    }

    public void openDetail(String id, String json) {
        Intent detailIntent = new Intent(this, ProjectDetailActivity.class);
        detailIntent.putExtra("item_id", id);
        detailIntent.putExtra("item_json", json);
        startActivity(detailIntent);
        Anim.applyTransition(this, Anim.Directions.LEFT);
    }
}
