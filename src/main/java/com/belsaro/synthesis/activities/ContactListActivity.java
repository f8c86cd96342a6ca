package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.os.Bundle;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Anim;

/**
 * Contact list activity.
 *
 * Displays list of contacts and handles navigation to contact detail.
 */
public class ContactListActivity extends SearchActivity {

    /**
     * Handles navigation to contact detail when list item is clicked.
     *
     * @param id String identifying selected item.
     */
    public void openDetail(String id, String json) {
        // json may be null. The detail screen then receives a null item_json.
        Intent detailIntent = new Intent(this, ContactDetailActivity.class);
        detailIntent.putExtra("item_id", id);
        detailIntent.putExtra("item_json", json);
        startActivity(detailIntent);
        Anim.applyTransition(this, Anim.Directions.LEFT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list);

        setupToolbar();
        applyTitleExtra();
        setupDrawer(hasEntityExtras());

        // The toolbar logo is set only when the intent carries no entity extras, the same flag
        // passed to setupDrawer.
        if(!hasEntityExtras())
            setToolbarLogo();
    }

    @Override
    public void onEntitySelected(String idString) {
        // A list click has only the id, so no JSON is forwarded.
        openDetail(idString, null);
    }
}
