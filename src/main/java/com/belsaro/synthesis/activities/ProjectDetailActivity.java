package com.belsaro.synthesis.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.fragments.ProjectDetailFragment;

public class ProjectDetailActivity extends EntityStreamActivity {

    @Override
    public Types.EntityTypes getEntityType() {
        return Types.EntityTypes.Project;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_detail);

        setupToolbar();

        Bundle arguments = null;
        // This runs only on a fresh start. After recreation the fragment manager already holds the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            arguments = new Bundle();
            // Both extras are copied under the same keys. item_json may be null, since
            // onEntitySelected in ProjectListActivity passes none.
            arguments.putString("item_id",getIntent().getStringExtra("item_id"));
            arguments.putString("item_json",getIntent().getStringExtra("item_json"));
            Fragment fragment = new ProjectDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.project_detail_container, fragment)
                    .commit();
        }
    }
}
