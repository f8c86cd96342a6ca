/*
 * Shows one contact's details: the item id and item JSON from the launching intent are passed to a
 * new ContactDetailFragment placed in the contact detail container, and the screen reports Contact
 * as its entity type.
 */
package com.belsaro.synthesis.activities;

import android.os.Bundle;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.fragments.ContactDetailFragment;

/**
 * Hosts the contact detail fragment for the selected item.
 */
public class ContactDetailActivity extends EntityStreamActivity {
    @Override
    public Types.EntityTypes getEntityType() {
        return Types.EntityTypes.Contact;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_detail);
        setupToolbar();

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding one again would stack a second copy in the container.
        if (savedInstanceState == null) {

            Bundle arguments = new Bundle();
            // A missing extra is stored as null; for example, ContactListActivity.onEntitySelected
            // sends a null JSON.
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            arguments.putString("item_json", getIntent().getStringExtra("item_json"));
            ContactDetailFragment fragment = new ContactDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contact_detail_container, fragment)
                    .commit();
        }
    }
}
