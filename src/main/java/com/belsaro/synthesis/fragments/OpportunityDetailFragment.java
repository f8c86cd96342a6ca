/*
 * Shows one opportunity in detail: its name, client, number, map link, related counts, financial
 * fields, custom fields and description, plus a "who's connected" list of employees. Loader 0
 * queries the opportunity row, and onLoadFinished passes a non-empty cursor to
 * onOpportunityLoaded. That method builds an Opportunity and calls populateDetails, which fills
 * the views and starts FetchRelatedEntitiesTask. The task answers through onResult or onError. The
 * follow state is kept in followed and menu, shared with the base class; both populateDetails and
 * onPrepareOptionsMenu update the follow icon, so it is right whichever of the two runs first.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.EmployeeListActivity;
import com.belsaro.synthesis.adapters.EmployeeAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.RelatedEntityCallback;
import com.belsaro.synthesis.common.Types.EntityTypes;
import com.belsaro.synthesis.common.Types.SubscriptionTypes;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.dialogs.FollowDialogFragment;
import com.belsaro.synthesis.dialogs.MapDialogFragment;
import com.belsaro.synthesis.entities.Opportunity;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.objects.StreamContext;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Opportunity detail screen.
 */
public class OpportunityDetailFragment extends EntityDetailFragment implements RelatedEntityCallback {
    /**
     * Null until loader 0 delivers a non-empty cursor; the methods that read it before then must
     * check for null.
     */
    private Opportunity opportunity;
    /**
     * Kept from onCreateView so populateDetails can inflate section rows later, when the load
     * finishes.
     */
    private LayoutInflater inflater;
    /**
     * The main layout, used to find the dynamic-content container and the "who's connected" views.
     */
    private LinearLayout detailLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_opportunity_detail,
                container, false);
        detailLayout = rootView.findViewById(R.id.oppProf_mainLayout);
        // Loader 0 is the opportunity query built in onCreateLoader; loader 2 is routed to the
        // base class there.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(2, null, this);
        return rootView;
    }

    /**
     * Hides the label, the list and the More button of the "who's connected" section together;
     * onResult makes the label and the list visible again when the fetch returns rows.
     */
    private void hideWhosConnected() {
        detailLayout.findViewById(R.id.oppProf_lblWhosConnected).setVisibility(View.GONE);
        detailLayout.findViewById(R.id.oppProf_listWhosConnected).setVisibility(View.GONE);
        detailLayout.findViewById(R.id.prof_btnWhoKnows_More).setVisibility(View.GONE);
    }

    /**
     * Returns without doing anything if the view is gone, for example when a load finishes after
     * the view has been destroyed.
     */
    private void populateDetails() {
        View view = getView();

        if (view != null) {
            // Only the value "1" marks the opportunity as followed; any other value leaves
            // followed as it was rather than setting it to false.
            if (!TextUtils.isEmpty(opportunity.following) && opportunity.following.equals("1")) {
                followed = true;

                // The menu may not be prepared yet; in that case onPrepareOptionsMenu applies the
                // same icon later.
                if (menu != null)
                    menu.findItem(R.id.action_follow)
                            .setIcon(R.drawable.followingon)
                            .setTitle(R.string.Unfollow);
            }

            // The section is hidden up front when the count is missing or zero, but the fetch
            // still runs, and a non-empty result re-shows the section in onResult.
            if (Util.hasEntityType(EntityTypes.Employee)) {
                // Is value is string? parse int will crash the app.
                if (opportunity.employeeCount == null || Integer.parseInt(opportunity.employeeCount) == 0)
                    hideWhosConnected();

                new FetchRelatedEntitiesTask(EntityTypes.Opportunity, opportunity.opportunityID, EntityTypes.Employee, this).execute();
            } else
                hideWhosConnected();

            TextView viewName = view.findViewById(R.id.oppProf_name);
            viewName.setText(opportunity.opportunityName);

            if (!TextUtils.isEmpty(opportunity.clientName)) {
                ((TextView) view.findViewById(R.id.oppProf_client)).setText(opportunity.clientName);
            } else
                view.findViewById(R.id.oppProf_client).setVisibility(View.GONE);

            if (!TextUtils.isEmpty(opportunity.opportunityNumber)) {
                ((TextView) view.findViewById(R.id.oppProf_number)).setText(opportunity.opportunityNumber);
            } else
                view.findViewById(R.id.oppProf_number).setVisibility(View.GONE);

            ImageView mapView = view.findViewById(R.id.oppProf_map);

            if (TextUtils.isEmpty(opportunity.streetAddress1) && ((TextUtils.isEmpty(opportunity.city) || TextUtils.isEmpty(opportunity.state)) && TextUtils.isEmpty(opportunity.zip))) {
                mapView.setImageResource(R.drawable.nomap);
                mapView.setClickable(false);
            } else {
                mapView.setImageResource(R.drawable.map);

                mapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MapDialogFragment mapDlg = new MapDialogFragment();
                        mapDlg.setArguments(MapDialogFragment.createArguments(opportunity.streetAddress1, opportunity.streetAddress2
                                , opportunity.streetAddress3, opportunity.streetAddress4, opportunity.city, opportunity.state, opportunity.zip, opportunity.country));
                        mapDlg.show(getFragmentManager(), "MapDialog");
                    }
                });
            }

            // populateDetails runs again each time loader 0 delivers new data, so earlier rows are
            // cleared to avoid duplicates.
            LinearLayout dynContent = detailLayout.findViewById(R.id.oppProf_dynContent);
            dynContent.removeAllViews();

            // A count string of "3" adds a tappable Companies row, and "0" or empty adds nothing;
            // the row also requires the Company entity type to be enabled.
            if (!TextUtils.isEmpty(opportunity.companyCount) && Integer.parseInt(opportunity.companyCount) > 0) {
                if (Util.hasEntityType(EntityTypes.Company)) {
                    addRelationshipCount(inflater, dynContent, getString(R.string.Companies), opportunity.companyCount, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openCompanies(view);
                        }
                    });
                }
            }

            if (!TextUtils.isEmpty(opportunity.contactCount) && Integer.parseInt(opportunity.contactCount) > 0) {
                if (Util.hasEntityType(EntityTypes.Contact)) {
                    addRelationshipCount(inflater, dynContent, getString(R.string.Contacts), opportunity.contactCount, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContacts(view);
                        }
                    });
                }
            }

            if (!TextUtils.isEmpty(opportunity.opportunityType)) {
                addEntitySection(inflater, dynContent, getString(R.string.OPPORTUNITY_TYPE), opportunity.opportunityType);
            }

            if (!TextUtils.isEmpty(opportunity.opportunityRole)) {
                addEntitySection(inflater, dynContent, "Opportunity Role", opportunity.opportunityRole);
            }

            if (!TextUtils.isEmpty(opportunity.stage)) {
                addEntitySection(inflater, dynContent, getString(R.string.STAGE), opportunity.stage);
            }

            if (!TextUtils.isEmpty(opportunity.revenue)) {
                // Formats the revenue as US currency, so "1500.5" becomes "$1,500.50".
                addEntitySection(inflater, dynContent, getString(R.string.REVENUE), NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(opportunity.revenue)));
            }

            if (!TextUtils.isEmpty(opportunity.probability)) {
                // The probability is shown as stored with a percent sign appended, so "75" becomes
                // "75%".
                addEntitySection(inflater, dynContent, getString(R.string.PROBABILITY), opportunity.probability + "%");
            }

            if (!TextUtils.isEmpty(opportunity.weightedRevenue)) {
                addEntitySection(inflater, dynContent, getString(R.string.WEIGHTED_REVENUE), NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(opportunity.weightedRevenue)));
            }

            // customInfo is a JSON array of objects with Key and Value; each Value is parsed as
            // HTML and shown as plain text.
            if(!TextUtils.isEmpty(opportunity.customInfo)){
                try {
                    JSONArray infoArray = new JSONArray(opportunity.customInfo);

                    for(int i=0;i<infoArray.length();i++){
                        JSONObject customField = infoArray.getJSONObject(i);
                        addEntitySection(inflater, dynContent, customField.getString("Key"), Html.fromHtml(customField.getString("Value")).toString());
                    }
                } catch (JSONException e){
                    Log.e("OpportunityDetailFragme", e.toString());
                }
            }

            if (!TextUtils.isEmpty(opportunity.opportunityDescription)) {
                addEntitySection(inflater, dynContent, getString(R.string.DESCRIPTION), opportunity.opportunityDescription);
            }
        }
    }

    /**
     * Opens the companies list scoped to this opportunity by entity type and ID; the slide
     * transition is applied after startActivity.
     */
    private void openCompanies(View view) {
        Intent i = new Intent(getActivity(), CompanyListActivity.class);
        i.putExtra("EXTRA_TITLE", getResources().getString(R.string.Opportunity_Companies));
        i.putExtra("EXTRA_ENTITY_TYPE", EntityTypes.Opportunity.toString());
        i.putExtra("EXTRA_ENTITY_ID", opportunity.opportunityID);
        startActivity(i);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    private void openContacts(View view) {
        Intent i = new Intent(getActivity(), ContactListActivity.class);
        i.putExtra("EXTRA_TITLE", getResources().getString(R.string.Opportunity_Contacts));
        i.putExtra("EXTRA_ENTITY_TYPE", EntityTypes.Opportunity.toString());
        i.putExtra("EXTRA_ENTITY_ID", opportunity.opportunityID);
        startActivity(i);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    private void onOpportunityLoaded(Cursor cursor) {
        // The touch listener is attached once data arrives, using the base class's touchListener.
        getView().setOnTouchListener(touchListener);

        if (cursor.getCount() < 1) {
            Log.e("OpportunityDetailFragme", "Opportunity not found in local DB.");
        } else {
            opportunity = new Opportunity(cursor);
            populateDetails();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_follow) {
            // Unfollowing goes through a confirmation dialog that reports back under request code
            // 123. Following is applied at once through Util.updateFollowing, whose return value
            // becomes the new state.
            FragmentManager fm = getFragmentManager();

            if(fm != null) {
                if(followed) {
                    FollowDialogFragment followDlg = new FollowDialogFragment();
                    // request code for the follow dialog result
                    followDlg.setTargetFragment(this, 123);
                    followDlg.setArguments(FollowDialogFragment.createArguments(SubscriptionTypes.Opportunity, entityId, opportunity.opportunityName, followed));
                    followDlg.show(fm, "Follow Dialog");
                } else {
                    followed = Util.updateFollowing(getActivity(), SubscriptionTypes.Opportunity, entityId, followed);
                    onFollowToggled(followed);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        this.menu = menu;

        // Mirrors the check in populateDetails, so the icon is right even when the menu is
        // prepared after the data has loaded.
        if(opportunity != null && !TextUtils.isEmpty(opportunity.following) && opportunity.following.equals("1"))
            this.menu.findItem(R.id.action_follow)
                    .setIcon(R.drawable.followingon)
                    .setTitle(R.string.Unfollow);
    }

    @Override
    public void onError(APIClient.NexusAPIException ex) {
        // A 401 sends the user back to login; any other failure of the related-entities fetch only
        // shows a toast.
        if (ex.responseCode == 401)
            Util.goToLogin(getActivity());
        else {
            Toast.makeText(SynthesisApplication.getAppContext(), "Server error while getting related entities. Try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getEntityName() {
        // Null until the opportunity has loaded.
        if (opportunity != null)
            return opportunity.opportunityName;

        return null;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // Returning null means no NDEF message is pushed; the toast tells the user there is no NFC
        // action here.
        Toast.makeText(SynthesisApplication.getAppContext(), "No NFC action for this page", Toast.LENGTH_LONG).show();

        return null;
    }

    @Override
    public void onResult(final ArrayList<RelatedEntity> relatedEntities) {
        final Activity activity = getActivity();

        // The list and its label become visible only for a non-empty result; otherwise the hidden
        // state set in populateDetails stays.
        if (activity != null && relatedEntities != null && relatedEntities.size() > 0) {
            ListView listRel = activity.findViewById(R.id.oppProf_listWhosConnected);
            detailLayout.findViewById(R.id.oppProf_lblWhosConnected).setVisibility(View.VISIBLE);
            listRel.setVisibility(View.VISIBLE);

            // The More button appears only for more than 3 results, the same number the adapter is
            // given below. It opens the full list, passing along the related entities.
            if (relatedEntities.size() > 3) {
                View btnMore = activity.findViewById(R.id.prof_btnWhoKnows_More);
                btnMore.setVisibility(View.VISIBLE);

                btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent employeeList = new Intent(getActivity(), EmployeeListActivity.class);
                        employeeList.putExtra("EXTRA_HIDE_TITLES", true);
                        employeeList.putExtra("EXTRA_RELATIONSHIPS", relatedEntities);
                        employeeList.putExtra("EXTRA_TITLE", "Relationships");
                        // The header is built when the button is tapped, from the opportunity's
                        // name at that moment.
                        employeeList.putExtra("EXTRA_HEADER", "WHO'S PURSUING " + opportunity.opportunityName + "?");

                        startActivity(employeeList);
                        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
                    }


                });
            }

            listRel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent employeeDetailIntent = new Intent(activity, EmployeeDetailActivity.class);
                    // The tapped position indexes relatedEntities directly, and that entity's
                    // relatedEntityID becomes the item_id extra of the detail screen.
                    employeeDetailIntent.putExtra("item_id", relatedEntities.get(i).relatedEntityID);
                    startActivity(employeeDetailIntent);
                    Anim.applyTransition(activity, Anim.Directions.LEFT);
                }
            });

            listRel.setAdapter(new EmployeeAdapter(activity, relatedEntities, 3, false, false));
            Util.setListViewHeightByChildren(listRel);
        }
    }

    @Override
    public StreamContext.ContextTypes getContextType() {
        return StreamContext.ContextTypes.Opportunity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // loader 0 reads the opportunity; all other loaders belong to the base class
        if (id != 0)
            return super.onCreateLoader(id, args);

        // The ID is URI-encoded so that characters such as '/' cannot change the provider path.
        Uri uri = Uri.withAppendedPath(NexusDBProvider.contentUri, "opportunities/" + Uri.encode(entityId));
        return new CursorLoader(getActivity(), uri, new String[]{
                "_id", "opportunityID", "opportunityName"
                , "clientName", "opportunityNumber", "streetAddress1"
                , "streetAddress2", "streetAddress3", "streetAddress4", "city", "state"
                , "zip", "country", "employeeCount"
                , "companyCount", "opportunityType"
                , "stage", "revenue"
                , "probability", "weightedRevenue", "opportunityDescription"
                , "contactCount", "opportunityRole", "customInfo", "following"
        }, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // When the cursor from loader 0 is empty, nothing happens, and the screen stays
        // unpopulated with no log message.
        if (loader.getId() != 0)
            super.onLoadFinished(loader, data);
        else if (data.getCount() > 0)
            onOpportunityLoaded(data);
    }
}
