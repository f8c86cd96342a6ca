/*
 * Lists employees and, when an id is selected, opens EmployeeDetailActivity with that id only,
 * applying the left transition.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.os.Bundle;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Anim;

/**
 * Employee list activity.
 * Displays list of employees and handle navigation to employee detail.
 */
public class EmployeeListActivity extends SearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_employee_list);

        setupToolbar();
        applyTitleExtra();
        setupDrawer(hasEntityExtras());

        // The same hasEntityExtras() test is passed to setupDrawer, and the logo is set only when
        // it is false.
        if(!hasEntityExtras())
            setToolbarLogo();
    }

    @Override
    public void onEntitySelected(String idString) {
        Intent detailIntent = new Intent(this, EmployeeDetailActivity.class);
        // Only the id is sent, because the detail screen reads no JSON extra.
        detailIntent.putExtra("item_id", idString);
        startActivity(detailIntent);
        Anim.applyTransition(this, Anim.Directions.LEFT);
    }
}
