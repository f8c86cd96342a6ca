/*
 * Shows one employee's details by passing only the intent's item id to a new
 * EmployeeDetailFragment in the employee detail container; unlike the company and contact screens,
 * no item JSON is forwarded.
 */
package com.belsaro.synthesis.activities;

import android.os.Bundle;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.fragments.EmployeeDetailFragment;

/**
 * Hosts the employee detail fragment for the selected item.
 */
public class EmployeeDetailActivity extends EntityStreamActivity {
    @Override
    public Types.EntityTypes getEntityType() {
        return Types.EntityTypes.Employee;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_employee_detail);
        setupToolbar();

        // Skipped on recreation, because the fragment manager then restores the fragment it
        // already added.
        if (savedInstanceState == null) {

            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            EmployeeDetailFragment fragment = new EmployeeDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.employee_detail_container, fragment)
                    .commit();
        }
    }
}
