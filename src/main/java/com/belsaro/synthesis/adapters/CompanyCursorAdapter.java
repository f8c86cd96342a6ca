package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.MapDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cursor-backed company list showing the name and the primary location's city and state, with
 * buttons to call or map the company. The holder is shared with CompanyAdapter.
 */
public class CompanyCursorAdapter extends CursorAdapter {

    public static class CompanyViewHolder {
        /**
         * 0 for a row with a group header, 1 for a plain row. Rows of this adapter are always 1.
         */
        public int viewType;
        public TextView groupNameText;
        public View separator;
        public View space;
        public TextView nameText;
        public TextView cityText;
        public ImageButton phoneButton;
        public ImageButton mapButton;
        public LinearLayout contentLayout;
        int nameColumn;
        int addressesColumn;
        int phoneColumn;
    }

    private final CompanyListActivity activity;

    public CompanyCursorAdapter(CompanyListActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
        this.activity = activity;
    }

    /**
     * The addresses column holds the company's locations as JSON text. The one marked primary
     * ("Y") is taken, else the first; an empty object when there is none.
     */
    private static JSONObject getPrimaryAddress(String addresses) {
        if (TextUtils.isEmpty(addresses)) {
            return new JSONObject();
        }
        try {
            JSONArray locations = new JSONArray(addresses);
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                if (location != null && location.optString("primaryInd").equals("Y")) {
                    return location;
                }
            }
            if (locations.optJSONObject(0) != null) {
                return locations.optJSONObject(0);
            }
        } catch (JSONException e) {
            // Empty or unreadable text: the company has no location to show.
        }
        return new JSONObject();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        CompanyViewHolder holder = (CompanyViewHolder) view.getTag();

        final String companyName = cursor.getString(holder.nameColumn);
        holder.nameText.setText(companyName);

        final JSONObject location = getPrimaryAddress(cursor.getString(holder.addressesColumn));

        // "City, State" as the location list builds it; an empty line is hidden.
        String cityState = location.optString("city");
        if (!TextUtils.isEmpty(location.optString("state"))) {
            if (!TextUtils.isEmpty(cityState)) {
                cityState = cityState + ", ";
            }
            cityState = cityState + location.optString("state");
        }
        if (!TextUtils.isEmpty(cityState)) {
            holder.cityText.setText(cityState);
            holder.cityText.setVisibility(View.VISIBLE);
        } else {
            holder.cityText.setVisibility(View.GONE);
        }

        // The company's own phone, else the primary location's.
        String phoneValue = cursor.getString(holder.phoneColumn);
        if (TextUtils.isEmpty(phoneValue)) {
            phoneValue = location.optString("phone");
        }
        final String phone = phoneValue;
        if (!TextUtils.isEmpty(phone)) {
            holder.phoneButton.setImageResource(R.drawable.phone);
            holder.phoneButton.setClickable(true);
            holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallDialogFragment newFragment = new CallDialogFragment();
                    newFragment.setArguments(CallDialogFragment.createArguments(companyName, phone, null, null));
                    newFragment.show(activity.getSupportFragmentManager(), "CallDialog");
                }
            });
        } else {
            holder.phoneButton.setImageResource(R.drawable.nophone);
            holder.phoneButton.setClickable(false);
        }

        final String st1 = location.optString("streetAddress1");
        final String city = location.optString("city");
        final String state = location.optString("state");
        final String zip = location.optString("zip");
        // Mapping is offered as on the location list: a first street line, a zip, or city and state.
        if (!TextUtils.isEmpty(st1) || (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state))
                || !TextUtils.isEmpty(zip)) {
            holder.mapButton.setImageResource(R.drawable.map);
            holder.mapButton.setClickable(true);
            holder.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapDialogFragment newFragment = new MapDialogFragment();
                    newFragment.setArguments(MapDialogFragment.createArguments(st1, location.optString("streetAddress2"),
                            location.optString("streetAddress3"), location.optString("streetAddress4"), city, state, zip,
                            location.optString("country")));
                    newFragment.show(activity.getSupportFragmentManager(), "MapDialog");
                }
            });
        } else {
            holder.mapButton.setImageResource(R.drawable.nomap);
            holder.mapButton.setClickable(false);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_company, parent, false);

        CompanyViewHolder holder = new CompanyViewHolder();
        holder.viewType = 1;
        holder.nameText = (TextView) view.findViewById(R.id.row_company_txtName);
        holder.cityText = (TextView) view.findViewById(R.id.row_company_txtCity);
        holder.phoneButton = (ImageButton) view.findViewById(R.id.row_company_btnPhone);
        holder.mapButton = (ImageButton) view.findViewById(R.id.row_company_btnMap);
        holder.contentLayout = (LinearLayout) view.findViewById(R.id.row_company_content);
        holder.nameColumn = cursor.getColumnIndexOrThrow("companyName");
        holder.addressesColumn = cursor.getColumnIndexOrThrow("addresses");
        holder.phoneColumn = cursor.getColumnIndexOrThrow("phone");
        view.setTag(holder);

        return view;
    }

}
