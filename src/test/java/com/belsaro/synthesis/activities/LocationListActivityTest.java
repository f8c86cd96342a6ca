/*
 * Checks that opening the locations group on a synced company's detail screen leads to a list of
 * that company's locations. Each row shows city and state, a description, and a primary marker
 * only where it applies. The phone and map buttons open dialogs that carry that location's
 * details. A recursive view search finds the group header by id and text, and a helper clicks a
 * button, waits for the tagged dialog, takes its arguments and dismisses it.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationListActivityTest {

    /**
     * Depth-first search returning the view itself or the first descendant with both the given id
     * and exact text, or null. The cast to TextView happens only once the id matches, so views
     * with that id must be text views.
     */
    private static View find(View view, int id, String text) {
        if (view.getId() == id && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks, reads the shown dialog's arguments, then dismisses it and waits until the fragment
     * is gone, so the next call finds no leftover dialog over the list.
     */
    private static Bundle dialog(LocationListActivity activity, View button, String tag) {
        button.performClick();
        Session.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Bundle args = dialog.getArguments();
        dialog.dismiss();
        Session.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return args;
    }

    @Test
    public void companyLocationsFromTheProfileWithCallAndMapPerLocation() {
        Session.signedIn();
        Session.sync();
        CompanyDetailActivity company = Session.start(CompanyDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class).putExtra("item_id", "CO4001"));
        View decor = company.getWindow().getDecorView();
        // Relationship groups appear only after the detail loads, so wait; the click goes to the
        // header's parent, the tappable group row.
        Session.waitUntil(() -> find(decor, R.id.lblRelationshipGroup, "LOCATIONS") != null);
        ((View) find(decor, R.id.lblRelationshipGroup, "LOCATIONS").getParent()).performClick();

        // The click only records the intent, which is then used to launch the list screen.
        LocationListActivity locations = Session.start(LocationListActivity.class, shadowOf(company).getNextStartedActivity());
        assertEquals(locations.getString(R.string.Company_Locations), locations.getSupportActionBar().getTitle());
        ListView list = locations.findViewById(R.id.location_list);
        assertEquals(2, list.getAdapter().getCount());
        List<View> rows = new ArrayList<>();
        // Rows are built straight from the adapter with a null convertView, so each call makes its
        // own view and both rows can be inspected together.
        for (int i = 0; i < 2; i++) rows.add(list.getAdapter().getView(i, null, list));
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            for (int id : new int[]{R.id.row_location_txtCityState, R.id.row_location_txtDescription, R.id.row_location_txtPrimary}) {
                TextView text = row.findViewById(id);
                // Hidden fields are recorded as null, so the second row's missing primary marker
                // appears as the final null in the expected list.
                texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
            }
        }
        assertEquals(Arrays.asList("Milwaukee, WI", "Headquarters", "Primary", "Racine, WI", "Equipment Yard", null), texts);

        // Both dialogs open from the second row, so the values checked are those of the Racine
        // location; the map dialog's second street line is not checked.
        Bundle call = dialog(locations, rows.get(1).findViewById(R.id.row_location_btnPhone), "CallDialog");
        assertEquals(Arrays.asList("Northwind Construction", "414-555-0150"), Arrays.asList(call.getString("calleeName"), call.getString("workPhone")));
        Bundle map = dialog(locations, rows.get(1).findViewById(R.id.row_location_btnMap), "MapDialog");
        assertEquals(Arrays.asList("9 Industrial Way", "Gate 4", "Racine", "WI", "53403", "USA"), Arrays.asList(map.getString("streetAddress1"),
                map.getString("streetAddress3"), map.getString("city"), map.getString("state"), map.getString("zip"), map.getString("country")));
    }
}
