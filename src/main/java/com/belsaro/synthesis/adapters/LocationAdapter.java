/*
 * Shows a JSON array of location objects as list rows, each with a city and state line, an
 * optional description, a primary marker, and call and map buttons. The constructor hands the
 * array to setItems, which stores it and asks the list to refresh on the UI thread. getView reuses
 * rows through a tag-held view holder and reads every field with optString, so a missing key reads
 * as an empty string rather than throwing. The call and map buttons open dialogs in the activity's
 * support fragment manager.
 */
package com.belsaro.synthesis.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.LocationListActivity;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.MapDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationAdapter extends BaseAdapter {
    private JSONArray items;
    private final LocationListActivity activity;
    private final String entityId;

    /**
     * Caches the row's child views so that a recycled row skips the findViewById lookups.
     */
    static class LocationViewHolder {
        TextView cityStateText;
        TextView descriptionText;
        TextView primaryText;
        ImageButton phoneButton;
        ImageButton mapButton;
    }

    /**
     * entityId is kept only to be passed to the call dialog when a phone button is tapped.
     */
    public LocationAdapter(LocationListActivity activity, JSONArray items, String entityId) {
        this.activity = activity;
        this.entityId = entityId;
        setItems(items);
    }

    /**
     * Set the items that should be displayed in the adapter.
     */
    private void setItems(JSONArray items) {
        // A null array becomes an empty one, so getCount and getView never have to check for null.
        this.items = (null == items) ? new JSONArray() : items;
        // notifyDataSetChanged is posted through runOnUiThread, so the refresh happens on the UI
        // thread even if setItems is reached from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return items.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of 0, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        LocationViewHolder holder;

        // A new row is inflated only when there is no view to recycle, and there is one row layout
        // for every position.
        if (null == view) {
            view = activity.getLayoutInflater().inflate(R.layout.row_location, parent, false);
            holder = new LocationViewHolder();

            holder.cityStateText = (TextView) view.findViewById(R.id.row_location_txtCityState);
            holder.descriptionText = (TextView) view.findViewById(R.id.row_location_txtDescription);
            holder.primaryText = (TextView) view.findViewById(R.id.row_location_txtPrimary);
            holder.phoneButton = (ImageButton) view.findViewById(R.id.row_location_btnPhone);
            holder.mapButton = (ImageButton) view.findViewById(R.id.row_location_btnMap);

            view.setTag(holder);

        } else {
            holder = (LocationViewHolder) view.getTag();
        }

        // Get data from the location object at this position.
        final JSONObject location = (JSONObject) items.opt(position);
        // The city and state are joined with ", " only when both are present. City "Austin" and
        // state "TX" give "Austin, TX", state alone gives "TX", and city alone gives "Austin".
        String cityState = location.optString("city");
        if (!TextUtils.isEmpty(location.optString("state"))) {
            if (!TextUtils.isEmpty(cityState)) {
                cityState = cityState + ", ";
            }
            cityState = cityState + location.optString("state");
        }

        holder.cityStateText.setText(cityState);
        // The description is hidden when it is empty or holds the literal "<Default>".
        if (TextUtils.isEmpty(location.optString("addressDesc")) || location.optString("addressDesc")
                .equals("<Default>")) {
            holder.descriptionText.setVisibility(View.GONE);
        } else {
            holder.descriptionText.setText(location.optString("addressDesc"));
            holder.descriptionText.setVisibility(View.VISIBLE);
        }

        // Only the exact string "Y" shows the "Primary" label.
        if (location.optString("primaryInd").equals("Y")) {
            holder.primaryText.setText("Primary");
            holder.primaryText.setVisibility(View.VISIBLE);
        } else {
            holder.primaryText.setVisibility(View.GONE);
        }

        final String phone = location.optString("phone");

        if (TextUtils.isEmpty(phone)) {
            holder.phoneButton.setImageResource(R.drawable.nophone);
            holder.phoneButton.setClickable(false);
        } else {
            holder.phoneButton.setImageResource(R.drawable.phone);
            holder.phoneButton.setClickable(true);
            // A new listener is attached on each bind so that a recycled row dials the phone of
            // the location it now shows. The dialog is given entityId as its first argument.
            holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallDialogFragment newFragment = new CallDialogFragment();
                    newFragment.setArguments(
                            CallDialogFragment.createArguments(entityId, phone, null, null));
                    newFragment.show(activity.getSupportFragmentManager(), "CallDialog");
                }
            });
        }

        final String st1 = location.optString("streetAddress1");
        final String st2 = location.optString("streetAddress2");
        final String st3 = location.optString("streetAddress3");
        final String st4 = location.optString("streetAddress4");
        final String city = location.optString("city");
        final String state = location.optString("state");
        final String zip = location.optString("zip");
        final String country = location.optString("country");

        // The map button is enabled by a first street line, by a zip, or by city and state
        // together. A city with no state, street or zip leaves it disabled.
        if (!TextUtils.isEmpty(st1) || (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state))
                || !TextUtils.isEmpty(zip)) {
            holder.mapButton.setImageResource(R.drawable.map);
            holder.mapButton.setClickable(true);
            holder.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapDialogFragment newFragment = new MapDialogFragment();
                    newFragment
                            .setArguments(MapDialogFragment.createArguments(st1, st2, st3, st4, city, state, zip, country));
                    newFragment.show(activity.getSupportFragmentManager(), "MapDialog");
                }
            });
        } else {
            holder.mapButton.setImageResource(R.drawable.nomap);
            holder.mapButton.setClickable(false);
        }

        return view;
    }
}
