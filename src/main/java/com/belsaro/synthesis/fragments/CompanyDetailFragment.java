/*
 * Shows one company's details from the local content provider and builds its whole screen from
 * that row. onCreateView starts loader 0 for the company and loader 2, which the parent class
 * handles. onLoadFinished turns a non-empty company cursor into a Company and calls populateViews.
 * populateViews fills the header, the call, website, map and vCard icons, and a rebuilt block of
 * relationship counts and labeled fields. It also starts a related-employee fetch whose result
 * returns through onResult or onError. The follow state is shared by populateViews,
 * onPrepareOptionsMenu and onOptionsItemSelected through the inherited followed and menu fields.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcEvent;
import android.os.Build;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.CompanyDetailActivity;
import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.EmployeeListActivity;
import com.belsaro.synthesis.activities.LocationListActivity;
import com.belsaro.synthesis.activities.OpportunityListActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.adapters.EmployeeAdapter;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.RelatedEntityCallback;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.FollowDialogFragment;
import com.belsaro.synthesis.dialogs.MapDialogFragment;
import com.belsaro.synthesis.dialogs.VCardDialogFragment;
import com.belsaro.synthesis.dialogs.WebsiteDialogFragment;
import com.belsaro.synthesis.entities.Company;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.objects.StreamContext;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RelatedEntityCallback so the employee fetch started in populateViews reports back
 * through onResult or onError.
 */
public class CompanyDetailFragment extends EntityDetailFragment implements RelatedEntityCallback {

    /**
     * Set by bindCompany and stays null until loader 0 delivers a non-empty cursor; getEntityName
     * and onPrepareOptionsMenu check for that.
     */
    private Company company;
    /**
     * The compProf_mainLayout child of the root; it holds the who's-connected views and the
     * dynamic content block.
     */
    private LinearLayout contentLayout;
    /**
     * Kept from onCreateView because populateViews inflates the dynamic rows later, when data
     * arrives.
     */
    private LayoutInflater inflater;

    /**
     * Passes the company entity type and companyID so the opportunity list shows only this
     * company's records, then slides in from the left.
     */
    private void openOpportunities(View v) {
        Intent intent = new Intent(getActivity(), OpportunityListActivity.class);
        intent.putExtra("EXTRA_TITLE", "Related " + getString(R.string.title_opportunity_list));
        intent.putExtra("EXTRA_ENTITY_TYPE", Types.EntityTypes.Company.toString());
        intent.putExtra("EXTRA_ENTITY_ID", company.companyID);
        startActivity(intent);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    /**
     * Same pattern as openOpportunities, but for the related projects list.
     */
    private void openProjects(View v) {
        Intent intent = new Intent(getActivity(), ProjectListActivity.class);
        intent.putExtra("EXTRA_TITLE", "Related " + getString(R.string.title_project_list));
        intent.putExtra("EXTRA_ENTITY_TYPE", Types.EntityTypes.Company.toString());
        intent.putExtra("EXTRA_ENTITY_ID", company.companyID);
        startActivity(intent);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    /**
     * onLoadFinished calls this only when the cursor has at least one row.
     */
    private void bindCompany(Cursor cursor) {
        company = new Company(cursor);
        populateViews();
    }

    /**
     * Hides the label, list and "more" button; onResult makes the label and list visible again
     * when employees arrive.
     */
    private void hideConnectionViews() {
        contentLayout.findViewById(R.id.compProf_lblWhosConnected).setVisibility(View.GONE);
        contentLayout.findViewById(R.id.compProf_listWhosConnected).setVisibility(View.GONE);
        contentLayout.findViewById(R.id.prof_btnWhoKnows_More).setVisibility(View.GONE);
    }

    /**
     * Can run again each time loader 0 delivers a cursor. It returns early when getView() gives
     * null, so nothing is bound then.
     */
    private void populateViews() {

        // Without a view there is nothing to bind, so the method returns before touching any
        // widget.
        View rootView = getView();
        if (rootView == null) {return;}
        
        // Only the exact value "1" counts as followed. The menu may not exist yet;
        // onPrepareOptionsMenu applies the same icon once it does.
        if (!TextUtils.isEmpty(this.company.following) && this.company.following.equals("1")) {
            // This method only ever sets followed to true; it never clears it.
            followed = true;
            if(menu != null) {
                menu.findItem(R.id.action_follow).setIcon(R.drawable.followingon).setTitle(R.string.Unfollow);
            }
        }

        if( company != null && getActivity() != null ){
            // When the employee entity type is enabled, the fetch runs even with a zero or missing
            // count; the views are hidden first and onResult shows them again only if employees
            // are returned.
            if( Util.hasEntityType(Types.EntityTypes.Employee)){
                if( company.employeeCount == null || Integer.parseInt(company.employeeCount) == 0){
                    hideConnectionViews();
                }
                new FetchRelatedEntitiesTask(Types.EntityTypes.Company , company.companyID , Types.EntityTypes.Employee, this).execute();
            } else {
                hideConnectionViews();
            }

            ((TextView)rootView.findViewById(R.id.compProf_name)).setText(company.companyName);

            // Builds "city, state" without stray separators: "Austin" and "TX" give "Austin, TX",
            // state alone gives "TX", city alone gives "Austin", and with neither the view is
            // hidden.
            String cityState = company.city != null ? company.city : "";
            if( !TextUtils.isEmpty(company.state)){
                if( !TextUtils.isEmpty(cityState))
                    cityState = cityState + ", ";
                cityState = cityState + company.state;
            }
            if(!TextUtils.isEmpty(cityState)){
                ((TextView)rootView.findViewById(R.id.compProf_cityState)).setText(cityState);
            }
            else
                rootView.findViewById(R.id.compProf_cityState).setVisibility(TextView.GONE);

            // With no website, the placeholder icon is shown and the icon is made non-clickable;
            // otherwise a tap opens the website dialog.
            ImageView website = (ImageView) rootView.findViewById(R.id.compProf_website);
                if (!TextUtils.isEmpty(company.website)) {
                    website.setImageResource(R.drawable.website);
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebsiteDialogFragment websiteDialog = new WebsiteDialogFragment();
                            websiteDialog.setArguments(WebsiteDialogFragment.createArguments(company.companyName, company.website));
                            websiteDialog.show(getFragmentManager(), "WebsiteDialog");
                        }
                    });
                } else {
                    website.setImageResource(R.drawable.nowebsite);
                    website.setClickable(false);
                }


            // The phone icon follows the same pattern as the website icon, opening the call dialog
            // with the company name and phone.
            ImageView phone = (ImageView)rootView.findViewById(R.id.compProf_phone);
            if( !TextUtils.isEmpty(company.phone)){
                phone.setImageResource(R.drawable.phone);
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallDialogFragment callDialog = new CallDialogFragment();
                        callDialog.setArguments(CallDialogFragment.createArguments(company.companyName, company.phone, null, null));
                        callDialog.show(getFragmentManager(), "CallDialog");
                    }
                });
            } else {
                phone.setImageResource(R.drawable.nophone);
                phone.setClickable(false);
            }

            // Setup Maps
            final String streetAddress1 = company.streetAddress1;
            // The address parts are copied into final locals, so the map listener uses the values
            // from this binding, while the other listeners read company fields at tap time.
            final String streetAddress2 = company.streetAddress2;
            final String streetAddress3 = company.streetAddress3;
            final String streetAddress4 = company.streetAddress4;
            final String city = company.city;
            final String state = company.state;
            final String zip = company.zip;
            final String country = company.country;
            
            ImageView map = (ImageView)rootView.findViewById(R.id.compProf_map);
            if ( TextUtils.isEmpty( streetAddress1 ) &&
                            (TextUtils.isEmpty( city ) || TextUtils.isEmpty( state )) &&
                            TextUtils.isEmpty( zip ) ) {
                map.setImageResource(R.drawable.nomap);
                map.setClickable(false);
            } else {
                map.setImageResource(R.drawable.map);
                map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MapDialogFragment mapDialog = new MapDialogFragment();
                        mapDialog.setArguments(MapDialogFragment.createArguments(streetAddress1, streetAddress2, streetAddress3, streetAddress4, city, state, zip, country));
                        mapDialog.show(getFragmentManager(), "MapDialog");
                    }
                });
            }

            // Always clickable; if toVCard throws IOException, the error is logged and no dialog
            // opens.
            View shareVcard = rootView.findViewById(R.id.compProf_shareVcard);
            shareVcard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        VCardDialogFragment vcardDialog = new VCardDialogFragment();
                        vcardDialog.setArguments(VCardDialogFragment.createArguments(company.companyName, company.toVCard()));
                        vcardDialog.show(getFragmentManager(), "vCardDialog");
                    } catch (IOException e) {
                        Log.e("CompanyDetailFragment", e.toString());
                    }
                }
            });

            LinearLayout dynLayout = (LinearLayout) contentLayout.findViewById(R.id.compProf_dynContent);
            // populateViews can run again on each loader delivery, so old rows are removed first;
            // without this the count and detail rows would repeat.
            dynLayout.removeAllViews();

            // Add Related Entities to Dynamic Layout
            if (!TextUtils.isEmpty(company.projectCount) && Integer.parseInt(company.projectCount) > 0 && Util.hasEntityType(Types.EntityTypes.Project)) {
                // A count row is added only when the count is non-empty, parses above zero and its
                // entity type is enabled; rows appear in the order projects, opportunities,
                // contacts, locations.
                addRelationshipCount(inflater, dynLayout, getString(R.string.title_project_list), company.projectCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProjects(v);
                    }
                });
            }
            if (!TextUtils.isEmpty(company.opportunityCount) && Integer.parseInt(company.opportunityCount) > 0 && Util.hasEntityType(Types.EntityTypes.Opportunity)) {
                addRelationshipCount(inflater, dynLayout, getString(R.string.title_opportunity_list), company.opportunityCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOpportunities(v);
                    }
                });
            }
            if (!TextUtils.isEmpty(company.contactCount) && Integer.parseInt(company.contactCount) > 0 && Util.hasEntityType(Types.EntityTypes.Contact)) {
                addRelationshipCount(inflater, dynLayout, getString(R.string.title_contact_list), company.contactCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContacts(v);
                    }
                });
            }
            // The location count is addresses.length(), and openLocations passes the whole
            // addresses value as text.
            if (company.addresses != null && company.addresses.length() > 0) {
                addRelationshipCount(inflater, dynLayout, "LOCATIONS", Integer.toString(company.addresses.length()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocations(v);
                    }
                });
            }

            // Add company details to Dynamic Layout
            if (!TextUtils.isEmpty(company.companyType)) {
                // Each labeled section is added only when its value is non-empty, in the fixed
                // order below.
                addEntitySection(inflater, dynLayout, "COMPANY TYPE", company.companyType);
            }
            if (!TextUtils.isEmpty(company.primaryDiscipline)) {
                addEntitySection(inflater, dynLayout, "PRIMARY DISCIPLINE", company.primaryDiscipline);
            }
            if (!TextUtils.isEmpty(company.projectRoles)) {
                addEntitySection(inflater, dynLayout, "PROJECT ROLES", company.projectRoles);
            }
            if (!TextUtils.isEmpty(company.relationshipStatus)) {
                addEntitySection(inflater, dynLayout, "RELATIONSHIP STATUS", company.relationshipStatus);
            }
            if (!TextUtils.isEmpty(company.status)) {
                addEntitySection(inflater, dynLayout, "STATUS", company.status);
            }
            if (!TextUtils.isEmpty(company.priorWork)) {
                addEntitySection(inflater, dynLayout, "PRIOR WORK?", company.priorWork);
            }
            if (!TextUtils.isEmpty(company.recommend)) {
                addEntitySection(inflater, dynLayout, "RECOMMEND?", company.recommend);
            }
            if (!TextUtils.isEmpty(company.disadvBusiness)) {
                addEntitySection(inflater, dynLayout, "DISADVANTAGED BUSINESS?", company.disadvBusiness);
            }
            if (!TextUtils.isEmpty(company.hbcu)) {
                addEntitySection(inflater, dynLayout, "HISTORICALLY BLACK COLLEGE OR UNIVERSITY?", company.hbcu);
            }
            if (!TextUtils.isEmpty(company.minorityBusiness)) {
                addEntitySection(inflater, dynLayout, "MINORITY BUSINESS?", company.minorityBusiness);
            }
            if (!TextUtils.isEmpty(company.womanOwned)) {
                addEntitySection(inflater, dynLayout, "WOMAN-OWNED BUSINESS?", company.womanOwned);
            }
            if (!TextUtils.isEmpty(company.smallBusiness)) {
                addEntitySection(inflater, dynLayout, "SMALL BUSINESS?", company.smallBusiness);
            }
            if (!TextUtils.isEmpty(company.vetOwnedSmallBusiness)) {
                addEntitySection(inflater, dynLayout, "VETERAN-OWNED SMALL BUSINESS?", company.vetOwnedSmallBusiness);
            }
            if (!TextUtils.isEmpty(company.disabledVetOwnedSmallBusiness)) {
                addEntitySection(inflater, dynLayout, "SERVICE-DISABLED VETERAN-OWNED SMALL BUSINESS?", company.disabledVetOwnedSmallBusiness);
            }
            if (!TextUtils.isEmpty(company.notes)) {
                // API 24 and later use the flagged fromHtml form, because the one-argument form is
                // deprecated there; both reduce the HTML notes to plain text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    addEntitySection(inflater, dynLayout, "NOTES", Html.fromHtml(company.notes, Html.FROM_HTML_MODE_COMPACT).toString());
                else
                    addEntitySection(inflater, dynLayout, "NOTES", Html.fromHtml(company.notes).toString());
            }

            if (!TextUtils.isEmpty(company.customInfo)) {
                // customInfo is read as a JSON array of objects with "Key" and "Value"; for
                // example [{"Key":"Tier","Value":"<b>Gold</b>"}] adds a section "Tier" showing
                // "Gold". A JSONException stops the loop and is logged, and sections already added
                // stay.
                try {
                    JSONArray customFields = new JSONArray(company.customInfo);
                    for (int i = 0; i < customFields.length(); i++) {
                        JSONObject jsonField = customFields.getJSONObject(i);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            addEntitySection(inflater, dynLayout, jsonField.getString("Key"), Html.fromHtml(jsonField.getString("Value"), Html.FROM_HTML_MODE_COMPACT).toString());
                        else
                            addEntitySection(inflater, dynLayout, jsonField.getString("Key"), Html.fromHtml(jsonField.getString("Value")).toString());
                    }
                } catch (JSONException e) {
                    Log.e("CompanyDetailFragment", e.toString());
                }
            }
        }
    }

    /**
     * Like openOpportunities, but it also turns off grouping in the contact list.
     */
    private void openContacts(View v) {
        Intent intent = new Intent(getActivity() , ContactListActivity.class);
        intent.putExtra("EXTRA_TITLE", "Related " + getString(R.string.title_contact_list) );
        intent.putExtra("EXTRA_ENTITY_TYPE", Types.EntityTypes.Company.toString());
        intent.putExtra("EXTRA_ENTITY_ID", company.companyID);
        intent.putExtra("EXTRA_ENABLE_GROUPING", false);
        startActivity(intent);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    /**
     * Passes the company name and the addresses text instead of an ID filter, so the location list
     * works from that data directly.
     */
    private void openLocations(View v) {
        Intent intent = new Intent(getActivity() , LocationListActivity.class);
        intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.Company_Locations));
        intent.putExtra("EXTRA_ENTITY_NAME", company.companyName);
        intent.putExtra("EXTRA_LOCATIONS", company.addresses.toString());
        startActivity(intent);
        Anim.applyTransition( getActivity(), Anim.Directions.LEFT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved for populateViews, which runs later from onLoadFinished.
        this.inflater = inflater;
        
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_company_detail, container, false);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.compProf_mainLayout);

        // Loader 0 loads the company row; loader 2 falls through to the parent's onCreateLoader.
        // initLoader reattaches to existing loaders when the view is recreated.
        if( getLoaderManager() != null ) {
            getLoaderManager().initLoader(0, null, this);
            getLoaderManager().initLoader(2, null, this);
        }
        
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Only loader 0 is destroyed here, so the next onCreateView creates it anew and its data
        // reaches the new views.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unfollowing goes through a confirmation dialog that targets this fragment with request
        // code 123. Following is applied at once: the result of updateFollowing becomes the new
        // followed value and is passed to onFollowToggled.
        if (item.getItemId() == R.id.action_follow) {
            if (followed) {
                FollowDialogFragment followDialog = new FollowDialogFragment();
                followDialog.setTargetFragment(this, 123);
                followDialog.setArguments(FollowDialogFragment.createArguments(Types.SubscriptionTypes.Company, entityId, company.companyName, followed));
                followDialog.show(getFragmentManager(), "Follow Dialog");
            }
            else
                onFollowToggled(followed = Util.updateFollowing(getActivity(), Types.SubscriptionTypes.Company, entityId, followed));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // The menu is kept so populateViews can update the follow icon if the company loads after
        // the menu exists.
        this.menu = menu;

        // Covers the other order: the company loaded before the menu, so the icon is set here.
        if (company != null && !TextUtils.isEmpty(company.following) && company.following.equals("1")) {
            this.menu.findItem(R.id.action_follow).setIcon(R.drawable.followingon).setTitle(R.string.Unfollow);
        }
    }

    @Override
    public void onError(APIClient.NexusAPIException e) {
        FragmentActivity activity = getActivity();
        if( activity != null ) {
            // A 401 response sends the user to login; any other error shows a toast. Both happen
            // only while an activity is attached.
            if (e.responseCode == 401)
                Util.goToLogin(activity);
            else
                Toast.makeText(activity, "Server error while getting related entities. Try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated( view, savedInstanceState);
        // The touch listener is attached only when the host is CompanyDetailActivity.
        if( getActivity() instanceof CompanyDetailActivity )
            getView().setOnTouchListener( touchListener );
    }

    @Override
    public String getEntityName() {
        if (company != null) {
            return company.companyName;
        } else {
            return null;
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        try {
            // Sends the company's vCard over NFC; if building it throws IOException, null is
            // returned and no message is pushed.
            return createVCardMessage(company.toVCard());
        } catch (IOException e) {
            Log.e("CompanyDetailFragment", "Error creating vCard byte array:\n" + e.toString());
            return null;
        }
    }

    @Override
    public void onResult(final ArrayList<RelatedEntity> relatedEmployees){

        final Activity activity = getActivity();

        // A null or empty result changes nothing, so views hidden by populateViews stay hidden.
        if( activity != null && relatedEmployees != null && relatedEmployees.size() > 0) {

            ListView listWhosConnected = (ListView) activity.findViewById(R.id.compProf_listWhosConnected);

            contentLayout.findViewById(R.id.compProf_lblWhosConnected).setVisibility(View.VISIBLE);
            listWhosConnected.setVisibility(View.VISIBLE);

            // The "more" button appears only for more than three employees, matching the 3 passed
            // to EmployeeAdapter, and it sends the full list to EmployeeListActivity.
            if (relatedEmployees.size() > 3) {
                View moreButton = activity.findViewById(R.id.prof_btnWhoKnows_More);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, EmployeeListActivity.class);
                        intent.putExtra("EXTRA_RELATIONSHIPS", relatedEmployees);
                        intent.putExtra("EXTRA_TITLE", "Relationships");
                        intent.putExtra("EXTRA_HEADER", "WHO'S CONNECTED TO " + company.companyName + "?");
                        startActivity(intent);
                        Anim.applyTransition(activity, Anim.Directions.LEFT);
                    }
                });
            }

            listWhosConnected.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    Intent intent = new Intent(activity , EmployeeDetailActivity.class);
                    // position indexes relatedEmployees directly, so the adapter must keep the
                    // list's order.
                    intent.putExtra("item_id", relatedEmployees.get(position).relatedEntityID);
                    startActivity(intent);
                    Anim.applyTransition(activity, Anim.Directions.LEFT);
                }
            });

            listWhosConnected.setAdapter(new EmployeeAdapter(activity, relatedEmployees, 3, false));
            Util.setListViewHeightByChildren(listWhosConnected);

        }
    }

    @Override
    public StreamContext.ContextTypes getContextType(){
        return StreamContext.ContextTypes.Company;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // entityId is URI-encoded so characters such as "/" stay inside one path segment;
                // for example "A/B" becomes "A%2FB".
                Uri base = Uri.withAppendedPath(NexusDBProvider.contentUri, "companies/" + Uri.encode(entityId));
                // The projection lists every company field populateViews reads, plus _id and
                // email.
                String[] columns = {"_id", "companyID", "companyName", "city", "state", "website", "phone", "streetAddress1", "streetAddress2", "streetAddress3", "streetAddress4", "zip", "country", "employeeCount",
                        "projectCount", "opportunityCount", "contactCount", "addresses", "companyType", "primaryDiscipline", "projectRoles", "customInfo", "email",
                        "relationshipStatus", "status", "priorWork", "recommend", "disadvBusiness", "hbcu", "minorityBusiness", "womanOwned", "smallBusiness", "vetOwnedSmallBusiness",
                        "disabledVetOwnedSmallBusiness", "notes", "following"};
                return new CursorLoader(getActivity(), base, columns, null, null, null);
            default:
                // Any other id, including loader 2 from onCreateView, is handled by the parent.
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            // An empty cursor is skipped, so any company already shown stays on screen.
            if (cursor.getCount() > 0)
                bindCompany(cursor);
        } else {
            super.onLoadFinished(loader, cursor);
        }
    }
}
