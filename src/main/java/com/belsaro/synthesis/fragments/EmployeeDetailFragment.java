/*
 * Shows one employee's profile inside the entity detail screen. Loader 0 reads the employee row
 * from the app's content provider, and onLoadFinished hands the cursor to populateViews, which
 * builds an Employee and fills in the headshot, contact icons and a rebuilt list of dynamic
 * sections. Contact icons open email, call, SMS and vCard dialogs, and related project and
 * opportunity counts open list screens filtered to this employee. The follow action relies on
 * state inherited from the base fragment (followed, menu, followHidden, entityId), which
 * updateFollowState, onPrepareOptionsMenu and onOptionsItemSelected keep in step. Other loader ids
 * fall through to the base class.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.load.model.GlideUrl;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.OpportunityListActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.EmailDialogFragment;
import com.belsaro.synthesis.dialogs.FollowDialogFragment;
import com.belsaro.synthesis.dialogs.PhoneDialogFragment;
import com.belsaro.synthesis.dialogs.VCardDialogFragment;
import com.belsaro.synthesis.entities.Employee;
import com.belsaro.synthesis.objects.Media;
import com.belsaro.synthesis.objects.StreamContext;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail fragment for an employee record. It supplies the entity name, the NFC vCard message and
 * the stream context type that the base class asks for, and it owns loader id 0.
 */
public class EmployeeDetailFragment extends EntityDetailFragment {
    /**
     * Replaced on each delivery of loader 0 and null before the first one, which is why
     * getEntityName and updateFollowState check it. Click listeners read it through
     * EmployeeDetailFragment.this at click time, so they use the latest load.
     */
    private Employee employee;

    /**
     * Runs for every delivery of loader 0, including reloads, so everything it fills is either
     * overwritten or, for the dynamic container, cleared first. Does nothing while the fragment
     * has no view.
     */
    private void populateViews(final Cursor cursor) {
        View v = this.getView();
        if (v != null) {
            // The base class's touchListener is attached only when the host is
            // EmployeeDetailActivity.
            if(this.getActivity() instanceof  EmployeeDetailActivity)
                v.setOnTouchListener(touchListener);

            SynthesisApplication app = (SynthesisApplication) this.getActivity().getApplicationContext();

            // An empty result is only logged; the steps below still run with that cursor.
            if (cursor.getCount() < 1)
                Log.e("EmployeeDetailFragment", "Employee not found.");

            employee = new Employee(cursor);

            // Special calculated values
            updateFollowState();
            // Rebuilding the options menu runs onPrepareOptionsMenu, which sets menu and calls
            // updateFollowState again. This keeps the follow icon right even when menu was still
            // null during the call just above.
            this.getActivity().invalidateOptionsMenu();

            // Populate all of the views
            if (!TextUtils.isEmpty(employee.primaryImageID)) {
                // Example: an image ID of 42 gives baseUrl + "media/42/data/" followed by the
                // Media.Sizes._250w250h_fxd token.
                String primImgUrl = app.baseUrl + "media/" + employee.primaryImageID + "/data/" + Media.Sizes._250w250h_fxd;

                // GlideUrl sends the app's auth headers with the image request. The
                // missing-headshot drawable shows while loading and on failure. With no image ID,
                // the ImageView keeps whatever the layout gives it.
                ImageLoader.with(this).load(new GlideUrl(primImgUrl, Util.getAuthHeaders(app)))
                        .error(R.drawable.misingheadshotprofile)
                        .placeholder(R.drawable.misingheadshotprofile)
                        .centerCrop().into((ImageView) v.findViewById(R.id.empProf_headshot));
            }

            ((TextView) v.findViewById(R.id.empProf_name)).setText(employee.fullName);

            // An empty title or office collapses its TextView with GONE, so no blank line is left.
            if (!TextUtils.isEmpty(employee.title))
                ((TextView) v.findViewById(R.id.empProf_title)).setText(employee.title);
            else
                v.findViewById(R.id.empProf_title).setVisibility(View.GONE);

            if (!TextUtils.isEmpty(employee.office))
                ((TextView) v.findViewById(R.id.empProf_office)).setText(employee.office);
            else
                v.findViewById(R.id.empProf_office).setVisibility(View.GONE);

            ImageView icon = (ImageView) v.findViewById(R.id.empProf_email);
            // The email icon is active only when an address exists; the dialog receives a
            // one-element list of addresses.
            if (!TextUtils.isEmpty(employee.email)) {
                icon.setImageResource(R.drawable.email);

                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> emails = new ArrayList<>();
                        emails.add(EmployeeDetailFragment.this.employee.email);

                        // Show the dialog
                        EmailDialogFragment emailDialog = new EmailDialogFragment();
                        emailDialog.setArguments(EmailDialogFragment.createArguments(EmployeeDetailFragment.this.employee.simpleName(), emails));
                        emailDialog.show(EmployeeDetailFragment.this.getFragmentManager(), "EmailDialog");
                    }
                });
            } else {
                icon.setImageResource(R.drawable.noemail);
                // Without an address, the icon shows the disabled drawable and is marked not
                // clickable.
                icon.setClickable(false);
            }

            icon = (ImageView) v.findViewById(R.id.empProf_phone);
            // Calling is offered if either phone exists. The dialog receives the work number,
            // extension and mobile number, any of which may be empty.
            if (!TextUtils.isEmpty(employee.workPhone) || !TextUtils.isEmpty(employee.mobilePhone)) {
                icon.setImageResource(R.drawable.phone);

                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CallDialogFragment callDialog = new CallDialogFragment();
                        callDialog.setArguments(CallDialogFragment.createArguments(EmployeeDetailFragment.this.employee.simpleName(),
                                EmployeeDetailFragment.this.employee.workPhone,
                                EmployeeDetailFragment.this.employee.workPhoneExtension,
                                EmployeeDetailFragment.this.employee.mobilePhone));
                        callDialog.show(EmployeeDetailFragment.this.getFragmentManager(), "CallDialog");
                    }
                });
            } else {
                icon.setImageResource(R.drawable.nophone);
                icon.setClickable(false);
            }

            icon = (ImageView) v.findViewById(R.id.empProf_sms);
            // Text messaging needs a mobile number specifically, so an employee with only a work
            // phone gets the disabled SMS icon.
            if (!TextUtils.isEmpty(employee.mobilePhone)) {
                icon.setImageResource(R.drawable.sms);

                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> mobilePhones = new ArrayList<>();
                        mobilePhones.add(EmployeeDetailFragment.this.employee.mobilePhone);

                        // Show the dialog
                        PhoneDialogFragment smsDialog = new PhoneDialogFragment();
                        smsDialog.setArguments(PhoneDialogFragment.createArguments(EmployeeDetailFragment.this.employee.simpleName(), mobilePhones));
                        smsDialog.show(EmployeeDetailFragment.this.getFragmentManager(), "SmsDialog");
                    }
                });
            } else {
                icon.setImageResource(R.drawable.nosms);
                icon.setClickable(false);
            }

            // Share contact info as a vCard
            v.findViewById(R.id.empProf_shareContactInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toVCard can throw IOException. In that case the error is only logged and no
                    // dialog appears.
                    try {
                        VCardDialogFragment vCardDialog = new VCardDialogFragment();
                        vCardDialog.setArguments(VCardDialogFragment.createArguments(EmployeeDetailFragment.this.employee.simpleName(),
                                EmployeeDetailFragment.this.employee.toVCard(EmployeeDetailFragment.this.getActivity())));
                        vCardDialog.show(EmployeeDetailFragment.this.getFragmentManager(), "vCardDialog");
                    } catch (IOException ex) {
                        Log.e("EmployeeDetailFragment", ex.toString());
                    }

                }
            });

            // Build the rest of the view content dynamically
            LayoutInflater inflater = this.getActivity().getLayoutInflater();
            // The container is found through the activity's view hierarchy rather than through v.
            // Clearing it matters because a reload would otherwise append a second copy of every
            // section.
            LinearLayout dynContent = (LinearLayout) this.getActivity().findViewById(R.id.empProf_dynContent);
            dynContent.removeAllViews(); // Use this just before repopulating

            // Professional bio
            if (!TextUtils.isEmpty(employee.professionalBio))
                addEntitySection(inflater, dynContent, null, Util.htmlToTrimmedText(employee.professionalBio));

            // Personal bio
            if (!TextUtils.isEmpty(employee.personalBio))
                addEntitySection(inflater, dynContent, getString(R.string.personalBio), Util.htmlToTrimmedText(employee.personalBio));

            // Lists of related projects and opportunities (based on number of records)
            boolean hasRelRecords = !TextUtils.isEmpty(employee.projectCount) && Integer.parseInt(employee.projectCount) > 0 && Util.hasEntityType(Types.EntityTypes.Project);
            // The project row needs a non-empty count above zero and the Project entity type
            // enabled. The && order means parseInt runs only on a non-empty string. Example: "3"
            // adds a row showing 3 that opens the project list, while "0" adds nothing.
            if (hasRelRecords)
                addRelationshipCount(inflater, dynContent, this.getString(R.string.title_project_list), employee.projectCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProjectList(view);
                    }
                });

            // The same rule applies to opportunities, reusing the flag.
            hasRelRecords = !TextUtils.isEmpty(employee.opportunityCount) && Integer.parseInt(employee.opportunityCount) > 0 && Util.hasEntityType(Types.EntityTypes.Opportunity);
            if (hasRelRecords)
                addRelationshipCount(inflater, dynContent, this.getString(R.string.title_opportunity_list), employee.opportunityCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openOpportunityList(view);
                    }
                });

            // Built-in employee-specific fields
            if (!TextUtils.isEmpty(employee.resourceFor))
                addEntitySection(inflater, dynContent, this.getString(R.string.resourceFor), Util.htmlToTrimmedText(employee.resourceFor));
            if (!TextUtils.isEmpty(employee.skills))
                addEntitySection(inflater, dynContent, this.getString(R.string.skills), Util.htmlToTrimmedText(employee.skills));
            // Values under one display as "Less than 1": "0" becomes that text, while "7" stays
            // "7".
            if (!TextUtils.isEmpty(employee.yearsWithFirm))
                addEntitySection(inflater, dynContent, this.getString(R.string.yearsWithFirm), !TextUtils.isEmpty(employee.yearsWithFirm) && Integer.parseInt(employee.yearsWithFirm) >= 1 ?
                        employee.yearsWithFirm : "Less than 1");
            // Project types and roles go through fixLineBreaks instead of the HTML-to-text
            // conversion used for bios, skills and resourceFor.
            if (!TextUtils.isEmpty(employee.projectTypes))
                addEntitySection(inflater, dynContent, this.getString(R.string.projTypes), Util.fixLineBreaks(employee.projectTypes));
            if (!TextUtils.isEmpty(employee.projectRoles))
                addEntitySection(inflater, dynContent, this.getString(R.string.projRoles), Util.fixLineBreaks(employee.projectRoles));

            // Customized info fields
            addEntityGrid(inflater,dynContent, this.getString(R.string.licAndReg), employee.registrationInfo);

            // Like the licences grid above, these grids receive the raw info strings with no
            // emptiness check in this method.
            addEntityGrid(inflater,dynContent, this.getString(R.string.certsAndAccreditations), employee.certificationInfo);

            addEntityGrid(inflater,dynContent, this.getString(R.string.membershipsAndAffiliations), employee.affiliationInfo);

            addEntityGrid(inflater,dynContent, this.getString(R.string.education), employee.degreeInfo);

            if (!TextUtils.isEmpty(employee.customInfo)) {
                try {
                    // customInfo is parsed as a JSON array of objects, each with string "Key" and
                    // "Value" members, and each becomes a titled section. For example,
                    // [{"Key":"Hobby","Value":"Sailing"}] adds a section titled Hobby containing
                    // Sailing.
                    JSONArray jCustomInfo = new JSONArray(employee.customInfo);
                    JSONObject jField;
                    for (int i = 0; i < jCustomInfo.length(); i++) {
                        jField = jCustomInfo.getJSONObject(i);
                        addEntitySection(inflater, dynContent, jField.getString("Key"), jField.getString("Value"));
                    }
                } catch (JSONException ex) {
                    // A malformed entry ends the loop, but sections added before it stay on
                    // screen.
                    Log.e("EmployeeDetailFragment", ex.toString());
                }
            }
        }
    }

    /**
     * Opens opportunities filtered to this employee by passing the entity type and ID as extras. A
     * simpleName of "Ann" gives a title of "Ann's " plus the opportunity list title. It is reached
     * only from the row built in populateViews, so employee is loaded by then.
     */
    private void openOpportunityList(View view) {
        Intent intent = new Intent(this.getActivity(), OpportunityListActivity.class);
        intent.putExtra("EXTRA_TITLE", employee.simpleName() + "'s " +
                this.getResources().getString(R.string.title_opportunity_list));
        intent.putExtra("EXTRA_ENTITY_TYPE", Types.EntityTypes.Employee.toString());
        intent.putExtra("EXTRA_ENTITY_ID", employee.employeeID);
        this.startActivity(intent);

        // Animate
        Anim.applyTransition(this.getActivity(), Anim.Directions.LEFT);
    }

    /**
     * Same steps as openOpportunityList, but it targets the project list screen.
     */
    private void openProjectList(View view) {
        Intent intent = new Intent(this.getActivity(), ProjectListActivity.class);
        intent.putExtra("EXTRA_TITLE", employee.simpleName() + "'s " +
                this.getResources().getString(R.string.title_project_list));
        intent.putExtra("EXTRA_ENTITY_TYPE", Types.EntityTypes.Employee.toString());
        intent.putExtra("EXTRA_ENTITY_ID", employee.employeeID);
        this.startActivity(intent);

        // Animate
        Anim.applyTransition(this.getActivity(), Anim.Directions.LEFT);
    }

    /**
     * Only the following case is acted on here. A following value of exactly "1" sets followed
     * and, when the menu exists, switches the follow item to the following icon and the Unfollow
     * title. Any other value leaves followed and the item unchanged.
     */
    private void updateFollowState() {
        // Convenience method for updating the follow state and controls
        if (employee != null) {
            if (!TextUtils.isEmpty(employee.following) && employee.following.equals("1")) {
                followed = true;

                if(menu != null)
                    menu.findItem(R.id.action_follow)
                            .setIcon(R.drawable.followingon)
                            .setTitle(R.string.Unfollow);
            }
        }
    }

    /**
     * Starts loader 0 for the employee row and loader 2 for the base fragment. initLoader reuses
     * an existing loader with the same id and redelivers its last result instead of creating a new
     * one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_employee_detail, container, false);

        // Start the loader to populate the view(s)
        this.getLoaderManager().initLoader(0, null, this);

        // Start the loader handled by the base fragment
        this.getLoaderManager().initLoader(2, null, this);

        return v;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Loader 0 is destroyed with the view, so no later result reaches populateViews without a
        // view; onCreateView starts it again.
        this.getLoaderManager().destroyLoader(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When already following, unfollowing goes through FollowDialogFragment, which has this
        // fragment as its target with request code 123. Following happens at once: the return
        // value of Util.updateFollowing is stored in followed and passed to onFollowToggled.
        if (item.getItemId() == R.id.action_follow) {
            // Launch confirmation dialog if unfollowing
            if (followed) {
                FollowDialogFragment followDialog = new FollowDialogFragment();
                followDialog.setTargetFragment(this, 123);
                followDialog.setArguments(FollowDialogFragment.createArguments(Types.SubscriptionTypes.Employee, this.entityId, employee.simpleName(), followed));
                followDialog.show(this.getFragmentManager(), "Follow Dialog");
            } else
                this.onFollowToggled(followed = Util.updateFollowing(this.getActivity(), Types.SubscriptionTypes.Employee, this.entityId, followed));

            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Stored so updateFollowState, which can run later from populateViews, can update the
        // follow item.
        this.menu = menu;

        // Hide follow if it's the current user's own record
        Activity a = this.getActivity();
        if (a != null) {
            SynthesisApplication app = (SynthesisApplication) a.getApplicationContext();
            String userEmail = app.username;
            // The signed-in username is matched against the email column of the employees table to
            // find the user's own record. With no username, the check is skipped and
            // updateFollowState is not called from here.
            if (!TextUtils.isEmpty(userEmail)) {

                // Look up the current user's employee record
                Cursor cursor = a.getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "employees"),
                        new String[]{NexusDBProvider.getEntityIdColumn(Types.EntityTypes.Employee)}, "email=?",
                        new String[]{userEmail}, null);

                // If the first matching row's ID equals entityId, the follow item is hidden and
                // followHidden is set; otherwise the normal follow state is applied. A false
                // moveToFirst stops getString from running when nothing matches.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0).equals(this.entityId)) {
                    followHidden = true;

                    if(this.menu != null)
                        this.menu.findItem(R.id.action_follow).setVisible(false);
                } else
                    this.updateFollowState();

                // Clean up
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    @Override
    public String getEntityName() {
        // Returns null until the first load of loader 0 completes.
        return employee != null ? employee.fullName : null;
    }

    /**
     * Android Beam callback. It returns a vCard NDEF message for the loaded employee, or null,
     * which sends nothing, when the vCard cannot be built.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        try {
            return this.createVCardMessage(employee.toVCard(this.getActivity()));
        } catch (IOException ex) {
            Log.e("EmployeeDetailFragment", "Error creating vCard byte array:\n" + ex.toString());
        }

        return null;
    }

    @Override
    public StreamContext.ContextTypes getContextType() {
        return StreamContext.ContextTypes.Employee;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
        switch (id) {
            case 0:
                // Loader 0 queries employees/<id>, with the id escaped by Uri.encode so characters
                // such as slashes stay inside one path segment. The projection is the column set
                // handed to new Employee(cursor) in populateViews.
                return new CursorLoader(this.getActivity(),
                        Uri.withAppendedPath(NexusDBProvider.contentUri, "employees/" + Uri.encode(this.entityId)),
                        new String[]{"_id", "employeeID", "primaryImageID",
                                "fullName", "firstName", "lastName", "preferredName",
                                "title", "office", "email",
                                "workPhone", "workPhoneExtension", "mobilePhone",
                                "streetAddress1", "streetAddress2", "city",
                                "state", "zip", "country",
                                "professionalBio", "personalBio",
                                "yearsWithFirm", "projectCount", "opportunityCount", "resourceFor",
                                "skills", "projectTypes", "projectRoles", "firmName",
                                "registrationInfo", "affiliationInfo", "certificationInfo",
                                "degreeInfo", "customInfo",
                                "following"},
                        null, null, null);
            default:
                return super.onCreateLoader(id, extras);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only results for loader 0 are handled here; every other id goes to the base class.
        switch (loader.getId()) {
            case 0:
                populateViews(cursor);
                break;
            default:
                super.onLoadFinished(loader, cursor);
                break;
        }
    }
}
