/*
 * Shows one contact's record: loader 0 queries the content provider for the contact whose id is
 * entityId, and onLoadFinished hands the resulting cursor to bindContact. bindContact builds a
 * Contact and fills in the name, company, title, action icons, relationship counts and custom
 * fields. When the Employee entity type is enabled, it also starts a FetchRelatedEntitiesTask with
 * this fragment as the callback, so onResult or onError later fill in or report on the "Who Knows"
 * list. The contact field is shared by the click listeners, the options menu, the NFC message and
 * the related-list handlers, and it stays null until the first load finishes. Loaders with any id
 * other than 0 are passed to the superclass for both creation and results.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.CompanyDetailActivity;
import com.belsaro.synthesis.activities.ContactDetailActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.EmployeeListActivity;
import com.belsaro.synthesis.activities.OpportunityListActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.adapters.EmployeeAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.FetchRelatedEntitiesTask;
import com.belsaro.synthesis.common.RelatedEntityCallback;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.EmailDialogFragment;
import com.belsaro.synthesis.dialogs.FollowDialogFragment;
import com.belsaro.synthesis.dialogs.MapDialogFragment;
import com.belsaro.synthesis.dialogs.PhoneDialogFragment;
import com.belsaro.synthesis.dialogs.VCardDialogFragment;
import com.belsaro.synthesis.entities.Contact;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.objects.StreamContext;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RelatedEntityCallback so this fragment can be passed to FetchRelatedEntitiesTask,
 * which reports back through onResult or onError.
 */
public class ContactDetailFragment
        extends EntityDetailFragment
        implements RelatedEntityCallback {

    /**
     * Stays null until loader 0 delivers a cursor and is replaced on each later delivery. The
     * anonymous listeners read this field when they are clicked, so they always see the most
     * recently bound contact.
     */
    private Contact contact;
    /**
     * Kept from onCreateView because bindContact runs later, when the load finishes, and still
     * needs an inflater for the dynamic count and custom-field rows.
     */
    private LayoutInflater layoutInflater;
    /**
     * Holds the "Who Knows" views and the dynamic content container, which are looked up through
     * it.
     */
    private LinearLayout mainLayout;

    /**
     * Hides the label, list and "More" button together. onResult can later make the label and list
     * visible again, and the "More" button only when there are more than three entries.
     */
    private void hideWhoKnows() {
        mainLayout.findViewById(R.id.contProf_lblWhoKnows).setVisibility(View.GONE);
        mainLayout.findViewById(R.id.contProf_listWhoKnows).setVisibility(View.GONE);
        mainLayout.findViewById(R.id.prof_btnWhoKnows_More).setVisibility(View.GONE);
    }

    /**
     * Runs on every delivery from loader 0. Each call rebuilds the whole screen from the new
     * cursor, which is why the dynamic container is cleared further down before rows are added.
     */
    private void bindContact(Cursor c) {

        // Make sure the view still exists.
        final View v = getView();
        // Nothing below runs while getView() returns null.
        if (v != null) {

            // Create a local Contact object from the cursor.
            contact = new Contact(c);

            // Only the exact string "1" marks the contact as followed, and any other value leaves
            // followed as it was. The menu may still be null if it has not been prepared yet; in
            // that case onPrepareOptionsMenu applies the same icon and title once it runs.
            if(!TextUtils.isEmpty(contact.following) && contact.following.equals("1")) {
                followed = true;
                if (menu != null) {
                    menu.findItem(R.id.action_follow)
                            .setIcon(R.drawable.followingon)
                            .setTitle(R.string.Unfollow);
                }
            }

            if (contact != null) {

                // The related-employee lookup runs only when the Employee entity type is enabled.
                // If employeeCount is null or "0", the section is hidden at once, but the fetch
                // still starts. A non-empty result in onResult will then show the label and list
                // again.
                if (Util.hasEntityType(Types.EntityTypes.Employee)) {

                    ((TextView)mainLayout.findViewById(R.id.contProf_lblWhoKnows))
                            .setText("WHO KNOWS " + contact.simpleName().toUpperCase() + "?");

                    // Only hide the "Who Knows" section if the contact does not have any related employees.
                    if (contact.employeeCount == null || Integer.parseInt(contact.employeeCount) == 0)
                        hideWhoKnows();

                    // Calling the API here with an async task.
                    new FetchRelatedEntitiesTask(
                            Types.EntityTypes.Contact,
                            contact.contactID,
                            Types.EntityTypes.Employee,
                            this
                    ).execute();

                } else {

                    // With the Employee type disabled, no fetch is started, so the section stays
                    // hidden for this contact.
                    hideWhoKnows();
                }

                // Name
                ((TextView) v.findViewById(R.id.contProf_name)).setText(contact.contactName);

                // Company
                final TextView txtCompanyName = ((TextView) v.findViewById(R.id.contProf_company));
                // The company name is tappable only when it is present. The listener passes
                // contact.companyID to openCompany, reading it at the moment of the click.
                if (!TextUtils.isEmpty(contact.companyName)) {

                    txtCompanyName.setText(contact.companyName);

                    // When the company name is clicked, open the company detail record.
                    txtCompanyName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openCompany(contact.companyID);
                        }
                    });

                } else {

                    // Hide the company name text view.
                    txtCompanyName.setVisibility(View.GONE);
                }

                // Title
                if (!TextUtils.isEmpty(contact.title)) {

                    ((TextView) v.findViewById(R.id.contProf_title)).setText(contact.title);
                } else {

                    // An empty title removes the view with GONE, so it takes up no space in the
                    // layout.
                    v.findViewById(R.id.contProf_title).setVisibility(View.GONE);
                }

                // Email
                final ImageView imgEmail = ((ImageView) v.findViewById(R.id.contProf_email));
                // Each action icon follows the same pattern: an active drawable plus a click
                // listener when the data exists, otherwise a "no" drawable and
                // setClickable(false).
                if (!TextUtils.isEmpty(contact.email)) {

                    imgEmail.setImageResource(R.drawable.email);
                    imgEmail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The dialog takes a list of addresses, so the single email is wrapped
                            // in a one-element list.
                            ArrayList<String> emails = new ArrayList<>();
                            emails.add(contact.email);

                            // Launch the email dialog to have the user choose an email address.
                            EmailDialogFragment dialog = new EmailDialogFragment();
                            dialog.setArguments(EmailDialogFragment.createArguments(contact.simpleName(), emails));
                            dialog.show(getFragmentManager(), "EmailDialog");
                        }
                    });

                } else {

                    imgEmail.setImageResource(R.drawable.noemail);
                    imgEmail.setClickable(false);
                }

                // Phone
                final ImageView imgPhone = ((ImageView) v.findViewById(R.id.contProf_phone));
                // The phone icon is active if either the work or the mobile number is present. The
                // dialog receives both numbers, with the third argument passed as null.
                if (!TextUtils.isEmpty(contact.workPhone) || !TextUtils.isEmpty(contact.mobilePhone)) {

                    imgPhone.setImageResource(R.drawable.phone);
                    imgPhone.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // Launch the call dialog to have the user chose a number to call.
                            CallDialogFragment dialog = new CallDialogFragment();
                            dialog.setArguments(CallDialogFragment.createArguments(
                                    contact.simpleName(), contact.workPhone, null, contact.mobilePhone));
                            dialog.show(getFragmentManager(), "CallDialog");
                        }
                    });

                } else {

                    imgPhone.setImageResource(R.drawable.nophone);
                    imgPhone.setClickable(false);
                }

                // SMS
                final ImageView imgSms = ((ImageView) v.findViewById(R.id.contProf_sms));
                // SMS depends only on mobilePhone. A contact with just a work number shows the
                // nosms icon.
                if (!TextUtils.isEmpty(contact.mobilePhone)) {

                    imgSms.setImageResource(R.drawable.sms);
                    imgSms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ArrayList<String> phones = new ArrayList<>();
                            phones.add(contact.mobilePhone);

                            // Launch the SMS dialog to have the user choose a phone number.
                            PhoneDialogFragment dialog = new PhoneDialogFragment();
                            dialog.setArguments(PhoneDialogFragment.createArguments(contact.simpleName(), phones));
                            dialog.show(getFragmentManager(), "SmsDialog");
                        }
                    });

                } else {

                    imgSms.setImageResource(R.drawable.nosms);
                    imgSms.setClickable(false);
                }

                // Contact address
                final ImageView imgMap = ((ImageView) v.findViewById(R.id.contProf_map));
                // The map is offered when there is a first street line, or both a city and a
                // state, or a zip. For example, a city with an empty state and no street line or
                // zip gives the nomap icon. When active, all address fields, including country, go
                // to the dialog.
                if ((!TextUtils.isEmpty(contact.streetAddress1))
                        || ((!TextUtils.isEmpty(contact.city)) && (!TextUtils.isEmpty(contact.state)))
                        || (!TextUtils.isEmpty(contact.zip))) {

                    imgMap.setImageResource(R.drawable.map);
                    imgMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Launch the map dialog for the contact's address.
                            MapDialogFragment dialog = new MapDialogFragment();
                            dialog.setArguments(MapDialogFragment.createArguments(
                                    contact.streetAddress1, contact.streetAddress2, contact.streetAddress3,
                                    contact.streetAddress4, contact.city, contact.state, contact.zip,
                                    contact.country));
                            dialog.show(getFragmentManager(), "MapDialog");
                        }
                    });

                } else {

                    imgMap.setImageResource(R.drawable.nomap);
                    imgMap.setClickable(false);
                }

                // Share contact info
                final View imgShareContactInfo = v.findViewById(R.id.contProf_shareContactInfo);
                // The share action gets a listener whatever fields the contact has. If toVCard
                // throws IOException, the error is logged and no dialog is shown.
                imgShareContactInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {

                            // Launch the vCard dialog to share a vCard.
                            VCardDialogFragment dialog = new VCardDialogFragment();
                            dialog.setArguments(VCardDialogFragment.createArguments(
                                    contact.simpleName(), contact.toVCard()));
                            dialog.show(getFragmentManager(), "vCardDialog");

                        } catch (IOException e) {
                            Log.e(ContactDetailFragment.class.getSimpleName(), e.toString());
                        }
                    }
                });

                // Dynamic content
                final LinearLayout layoutDyn = (LinearLayout) mainLayout.findViewById(R.id.contProf_dynContent);
                // Clearing the container first means a later cursor delivery rebuilds the rows
                // instead of adding a second copy after the first.
                layoutDyn.removeAllViews();

                // A project row appears only when the count text is non-empty, parses to more than
                // zero, and the Project type is enabled. For example, "3" adds a row showing 3
                // that opens the project list, while "0" adds nothing.
                if (!TextUtils.isEmpty(contact.projectCount) && (Integer.parseInt(contact.projectCount) > 0)
                        && Util.hasEntityType(Types.EntityTypes.Project)) {

                    // Project Count
                    addRelationshipCount(
                            layoutInflater,
                            layoutDyn,
                            getString(R.string.title_project_list),
                            contact.projectCount,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openProjects(view);
                                }
                            });
                }

                // Uses the same three conditions as the project row, applied to opportunityCount
                // and the Opportunity type.
                if (!TextUtils.isEmpty(contact.opportunityCount)
                        && (Integer.parseInt(contact.opportunityCount) > 0)
                        && Util.hasEntityType(Types.EntityTypes.Opportunity)) {

                    // Opportunity Count
                    addRelationshipCount(
                            layoutInflater,
                            layoutDyn,
                            getString(R.string.title_opportunity_list),
                            contact.opportunityCount,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openOpportunities(view);
                                }
                            });
                }

                // customInfo is parsed as a JSON array of objects with "Key" and "Value". Each
                // Value is passed through Html.fromHtml and turned into plain text. For example,
                // {"Key":"Region","Value":"North &amp; East"} becomes a section titled Region with
                // the text "North & East". A JSONException partway through stops the loop, but
                // sections already added remain.
                if (!TextUtils.isEmpty(contact.customInfo)) {

                    try {

                        // Custom Info
                        final JSONArray jsonCustomFields = new JSONArray(contact.customInfo);
                        for (int i = 0; i < jsonCustomFields.length(); i++) {

                            // Add a section for each custom field.
                            final JSONObject jsonField = jsonCustomFields.getJSONObject(i);
                            String strCustomInfo =
                                    Html.fromHtml(jsonField.getString("Value")).toString();

                            addEntitySection(layoutInflater, layoutDyn, jsonField.getString("Key"), strCustomInfo);

                        }
                    } catch (JSONException exJSONParse) {
                        Log.e(ContactDetailFragment.class.getSimpleName(), exJSONParse.toString());
                    }
                }
            }
        }

    }

    /**
     * Passes the company id under the "item_id" extra and then applies the left slide transition
     * to the current activity.
     */
    private void openCompany(String companyID) {

        Intent intent = new Intent(getActivity(), CompanyDetailActivity.class);
        intent.putExtra("item_id", companyID);
        startActivity(intent);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    /**
     * The list title is the contact's simple name, then "'s ", then the opportunities title
     * string. The entity type and contact id tell the list activity which contact the list belongs
     * to.
     */
    private void openOpportunities(View view) {

        Intent intent = new Intent(getActivity(), OpportunityListActivity.class);
        intent.putExtra("EXTRA_TITLE", contact.simpleName() + "'s " + getResources().getString(R.string.title_opportunity_list));
        intent.putExtra("EXTRA_ENTITY_TYPE", Types.EntityTypes.Contact.toString());
        intent.putExtra("EXTRA_ENTITY_ID", contact.contactID);
        startActivity(intent);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    /**
     * Mirrors openOpportunities, but uses the project list activity and the project list title.
     */
    private void openProjects(View view) {

        Intent intent = new Intent(getActivity(), ProjectListActivity.class);
        intent.putExtra("EXTRA_TITLE", contact.simpleName() + "'s " + getResources().getString(R.string.title_project_list));
        intent.putExtra("EXTRA_ENTITY_TYPE", Types.EntityTypes.Contact.toString());
        intent.putExtra("EXTRA_ENTITY_ID", contact.contactID);
        startActivity(intent);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    /**
     * Inflates the root without attaching it to the container and keeps a reference to the inner
     * main layout. It then registers loaders 0 and 2 with this fragment as their callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        layoutInflater = inflater;
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_contact_detail, container, false);

        // Create a reference to the main layout for dynamically-added information.
        mainLayout = (LinearLayout) layout.findViewById(R.id.contProf_mainLayout);

        // Assign classes to handle the loader events for the cursors and load the list of data.
        if (getLoaderManager() != null) {

            // The loaders are registered only when getLoaderManager() is not null.
            getLoaderManager().initLoader(0, null, this);

            // Id 2 falls through to the default branch of onCreateLoader, so the superclass
            // creates and handles that loader.
            getLoaderManager().initLoader(2, null, this);
        }

        return layout;
    }

    /**
     * Only loader 0 is destroyed when the view goes away. A rebuilt view then calls initLoader(0)
     * again and gets a fresh contact query, while loader 2 is left in place.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getLoaderManager().destroyLoader(0);

    }

    /**
     * For the follow action, an already-followed contact gets a FollowDialogFragment with this
     * fragment as its target and request code 123. Otherwise the follow is toggled directly. Every
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_follow:
                if (followed){
                    FollowDialogFragment dialog= new FollowDialogFragment();
                    dialog.setTargetFragment(this, 123);

                    // The arguments carry the subscription type, this entity's id, the contact's
                    // simple name and the current followed flag.
                    Bundle args = FollowDialogFragment.createArguments(Types.SubscriptionTypes.Contact, entityId, contact.simpleName(),followed);
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "Follow Dialog");
                } else {
                    // Whatever value Util.updateFollowing returns becomes the new followed state,
                    // and onFollowToggled uses that value to update the menu.
                    followed = Util.updateFollowing(getActivity(),
                            Types.SubscriptionTypes.Contact, entityId, followed);
                    // Update the menu
                    onFollowToggled(followed);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the menu so bindContact can set the follow icon if the contact loads after the menu
     * exists. This method covers the opposite order, where the contact loaded first.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu =menu;
        if (contact != null){
            if (!TextUtils.isEmpty(contact.following) && contact.following.equals("1")){
                this.menu.findItem(R.id.action_follow)
                        .setIcon(R.drawable.followingon)
                        .setTitle(R.string.Unfollow);
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. A 401 response sends the user to the login
     * screen, and any other code shows a short toast.
     */
    @Override
    public void onError(APIClient.NexusAPIException exception) {
        Activity activity = getActivity();
        if (activity != null) {
            if (exception.responseCode==401){
                Util.logOutToLogin(activity);
            }else {
                Toast.makeText(activity, "Server error while getting related entities. Try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Executed after the fragment's view has been inflated.
     * @param view The fragment's root/main view
     * @param savedInstanceState Stored state data
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The touch listener is attached only when the host is a ContactDetailActivity, not when
        // this fragment sits inside another activity.
        if(getActivity() instanceof ContactDetailActivity) {
            // Set the view's touch listener.
            getView().setOnTouchListener(touchListener);
        }
    }

    /**
     * Returns null before the first load, because contact is still null at that point.
     */
    @Override
    public String getEntityName() {

        if (contact!=null) return contact.contactName;
        else return null;

    }


    /**
     * Shares the contact as a vCard over NFC. Returns null if the contact has not loaded yet or the
     * vCard cannot be built.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {

        try {

            // Return a vCard as a NFC message, none before the contact has loaded.
            return contact != null ? createVCardMessage(contact.toVCard()) : null;

        } catch (IOException e) {
            Log.e(ContactDetailFragment.class.getSimpleName(), "Error creating vCard byte array:\n" + e.toString());
        }
        // No message details available.
        return null;
    }

    /**
     * The section is shown only when the fragment is attached and the list is non-empty. A null or
     * empty result leaves the visibility as bindContact set it. The views are looked up through
     * the activity, not through mainLayout.
     */
    @Override
    public void onResult(final ArrayList<RelatedEntity> relatedEntities) {

        Activity activity = getActivity();
        if(activity != null && relatedEntities != null && relatedEntities.size() > 0) {

            activity.findViewById(R.id.contProf_lblWhoKnows).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.contProf_listWhoKnows).setVisibility(View.VISIBLE);

            if(relatedEntities.size() > 3) {

                activity.findViewById(R.id.prof_btnWhoKnows_More).setVisibility(View.VISIBLE);

                //Only display the "More" button if there are more than 3 related employees.
                activity.findViewById(R.id.prof_btnWhoKnows_More).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        //Open the "Who Knows" section in an expanded view.
                        Intent intent = new Intent(getActivity(), EmployeeListActivity.class);
                        // The full list is sent to the expanded view. Because ArrayList is
                        // Serializable, this call uses the Serializable overload of putExtra.
                        intent.putExtra("EXTRA_RELATIONSHIPS", relatedEntities);
                        intent.putExtra("EXTRA_TITLE", "Relationships");
                        intent.putExtra("EXTRA_HEADER", "WHO KNOWS " + contact.simpleName() + "?");
                        startActivity(intent);
                        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);

                    }
                });
            }

            ListView lstRelatedEmployees = (ListView) activity.findViewById(R.id.contProf_listWhoKnows);
            lstRelatedEmployees.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    //Open the tapped Employee detail record.
                    Intent intent = new Intent(getActivity(), EmployeeDetailActivity.class);
                    // The tapped position indexes relatedEntities directly, so the adapter must
                    // show its rows in the same order as this list.
                    intent.putExtra("item_id", relatedEntities.get(i).relatedEntityID);
                    startActivity(intent);
                    Anim.applyTransition(getActivity(), Anim.Directions.LEFT);

                }
            });

            // The adapter receives the full list and the number 3. The height adjustment runs
            // after setAdapter so it works on the populated list.
            lstRelatedEmployees.setAdapter(new EmployeeAdapter(getActivity(), relatedEntities, 3, false));
            Util.setListViewHeightByChildren(lstRelatedEmployees);
        }
    }

    /**
     * Marks this screen's stream context as a contact.
     */
    @Override
    public StreamContext.ContextTypes getContextType() {

        return StreamContext.ContextTypes.Contact;
    }

    /**
     * Id 0 builds a URI of the provider's content URI plus "contacts/" and the encoded entityId.
     * Uri.encode escapes reserved characters, so "a b/1" becomes "contacts/a%20b%2F1" and cannot
     * add extra path segments.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {

            case 0:

                Uri uri = Uri.withAppendedPath(
                        NexusDBProvider.contentUri,
                        "contacts/" + Uri.encode(entityId));

                // These are the columns the loader returns, and bindContact receives them through
                // the cursor.
                String[] projection = {
                        "_id",
                        "contactID",
                        "contactName",
                        "contactFirstName",
                        "contactLastName",
                        "contactPreferredName",
                        "companyName",
                        "companyID",
                        "title",
                        "email",
                        "workPhone",
                        "mobilePhone",
                        "streetAddress1",
                        "streetAddress2",
                        "streetAddress3",
                        "streetAddress4",
                        "city",
                        "state",
                        "zip",
                        "country",
                        "employeeCount",
                        "projectCount",
                        "opportunityCount",
                        "customInfo",
                        "following"
                };

                // Selection, selection arguments and sort order are all null, so the path alone
                // picks the row.
                return new CursorLoader(getActivity(), uri, projection, null, null, null);

            default:
                return super.onCreateLoader(id, args);
        }
    }

    /**
     * Only loader 0's cursor is bound here. Every other loader's result goes to the superclass.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (loader.getId() == 0) {

            // Parse the loaded cursor into a contact object.
            bindContact(cursor);
        } else {
            super.onLoadFinished(loader, cursor);
        }
    }
}
