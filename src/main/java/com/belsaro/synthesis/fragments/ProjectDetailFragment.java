/*
 * Shows one project: loader 0 reads its row from NexusDBProvider for entityId, onLoadFinished
 * turns the cursor into a Project, and populateDetails fills the fixed views and rebuilds the
 * dynamic sections. populateDetails also starts a FetchRelatedEntitiesTask whose callback,
 * onResult or onError, fills the who's-connected list or reports the failure. The follow state
 * lives in the inherited followed and menu fields: populateDetails and onPrepareOptionsMenu both
 * set the menu item from project.following, whichever runs later, and onOptionsItemSelected
 * toggles it. project stays null until the first non-empty load, so the menu and name methods
 * check it.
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

import com.bumptech.glide.load.model.GlideUrl;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.EmployeeListActivity;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.activities.ProjectDetailActivity;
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
import com.belsaro.synthesis.entities.Project;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.objects.Media;
import com.belsaro.synthesis.objects.StreamContext;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Project detail screen. Loader 0 reads the project row; other
 * loader ids go to the superclass. The related employees arrive in onResult.
 */
public class ProjectDetailFragment extends EntityDetailFragment implements RelatedEntityCallback {
    /**
     * Null until loader 0 returns a row; replaced by a new Project on every later non-empty load.
     */
    private Project project;
    /**
     * Kept from onCreateView because populateDetails runs later, from the loader callback, and
     * still needs it to inflate section rows.
     */
    private LayoutInflater inflater;
    /**
     * Holds the who's-connected views and projProf_dynContent, which populateDetails and onResult
     * look up inside it.
     */
    private LinearLayout detailLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_project_detail,
                container, false);
        detailLayout = rootView.findViewById(R.id.projProf_mainLayout);
        // Loader 0 is this fragment's project query; loader 2 is the base class's stream preview.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(2, null, this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The touch listener is attached only when the host is ProjectDetailActivity.
        if (getActivity() instanceof ProjectDetailActivity)
            view.setOnTouchListener(touchListener);
    }

    /**
     * Hides label, list and More button together; onResult shows the label and list again, and the
     * More button only for more than three entries.
     */
    private void hideWhosConnected() {
        detailLayout.findViewById(R.id.projProf_lblWhosConnected).setVisibility(View.GONE);
        detailLayout.findViewById(R.id.projProf_listWhosConnected).setVisibility(View.GONE);
        detailLayout.findViewById(R.id.prof_btnWhoKnows_More).setVisibility(View.GONE);
    }

    /**
     * Does nothing while there is no view. Each call rebuilds the dynamic sections from scratch, so
     * a reload does not duplicate rows.
     */
    private void populateDetails() {
        View view = getView();

        if (view != null) {
            // The menu may not exist yet when data arrives. In that case onPrepareOptionsMenu
            // applies the same icon and title later from project.following.
            if (!TextUtils.isEmpty(project.following) && project.following.equals("1")) {
                // Only a value of "1" sets followed; any other value leaves followed as it was.
                followed = true;

                if (menu != null)
                    menu.findItem(R.id.action_follow)
                            .setIcon(R.drawable.followingon)
                            .setTitle(R.string.Unfollow);
            }

            if (Util.hasEntityType(EntityTypes.Employee)) {
                // A null or zero count hides the section before the fetch starts; a positive count
                // leaves it as it is until onResult.
                if (project.employeeCount == null || Integer.parseInt(project.employeeCount) == 0)
                    hideWhosConnected();

                // A non-empty result from onResult shows the section again.
                new FetchRelatedEntitiesTask(EntityTypes.Project, project.projectID, EntityTypes.Employee, this).execute();
            } else
                hideWhosConnected();

            ((TextView) view.findViewById(R.id.projProf_name)).setText(project.projectName);

            // An empty client name or project number hides that line instead of leaving a blank
            // row.
            if (!TextUtils.isEmpty(project.clientName)) {
                ((TextView) view.findViewById(R.id.projProf_client)).setText(project.clientName);
            } else
                view.findViewById(R.id.projProf_client).setVisibility(View.GONE);

            if (!TextUtils.isEmpty(project.projectNumberDisplay)) {
                ((TextView) view.findViewById(R.id.projProf_number)).setText(project.projectNumberDisplay);
            } else
                view.findViewById(R.id.projProf_number).setVisibility(View.GONE);

            // The primary image is loaded with the app's auth headers; tapping it opens the
            // project's images in the gallery.
            ImageView imageView = view.findViewById(R.id.projProf_image);
            if (!TextUtils.isEmpty(project.primaryImageID)) {
                // The cast requires the Application object to be SynthesisApplication; it supplies
                // the server base URL and the auth headers.
                SynthesisApplication app = (SynthesisApplication) getActivity().getApplicationContext();
                // For a primaryImageID of "42" this gives baseUrl + "media/42/data/" followed by
                // the 600w600h size value.
                String imageUrl = app.baseUrl + "media/" + project.primaryImageID + "/data/" + Media.Sizes._600w600h;
                // GlideUrl sends the headers from Util.getAuthHeaders with the image request.
                ImageLoader.with(this).load(new GlideUrl(imageUrl, Util.getAuthHeaders(app))).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                        // The gallery gets the entity type and project id rather than the image
                        // id.
                        intent.putExtra("entityType", EntityTypes.Project);
                        intent.putExtra("entityID", project.projectID);
                        startActivity(intent);
                        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
                    }
                });
                imageView.setVisibility(View.VISIBLE);
            } else
                imageView.setVisibility(View.GONE);

            ImageView mapView = view.findViewById(R.id.projProf_map);

            // The same rule as the other profiles: a first street line, a zip, or city and state.
            if (TextUtils.isEmpty(project.streetAddress1) && ((TextUtils.isEmpty(project.city) || TextUtils.isEmpty(project.state)) && TextUtils.isEmpty(project.zip))) {
                // For example, a project with only a city, and no state, street or zip, gets the
                // no-map image and is not clickable.
                mapView.setImageResource(R.drawable.nomap);
                mapView.setClickable(false);
            } else {
                mapView.setImageResource(R.drawable.map);
                mapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MapDialogFragment mapDlg = new MapDialogFragment();
                        // All four street lines, city, state, zip and country go to the dialog,
                        // empty ones included.
                        mapDlg.setArguments(MapDialogFragment.createArguments(project.streetAddress1, project.streetAddress2
                                , project.streetAddress3, project.streetAddress4, project.city, project.state, project.zip, project.country));
                        mapDlg.show(getFragmentManager(), "MapDialog");
                    }
                });
            }

            LinearLayout dynContent = detailLayout.findViewById(R.id.projProf_dynContent);
            // Only the dynamic area is cleared; the fixed views above it are overwritten in place
            // on each load.
            dynContent.removeAllViews();

            // TextUtils.isEmpty keeps parseInt from seeing a null or empty count; a count of "0"
            // adds no row, and the row also needs the Company entity type.
            if (!TextUtils.isEmpty(project.companyCount) && Integer.parseInt(project.companyCount) > 0
                    && Util.hasEntityType(EntityTypes.Company)) {
                // The row shows the count, and a tap opens the project's companies through
                // openRelatedList.
                addRelationshipCount(inflater, dynContent, getString(R.string.Companies), project.companyCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openRelatedList(CompanyListActivity.class, R.string.Project_Companies);
                    }
                });
            }

            if (!TextUtils.isEmpty(project.contactCount) && Integer.parseInt(project.contactCount) > 0
                    && Util.hasEntityType(EntityTypes.Contact)) {
                addRelationshipCount(inflater, dynContent, getString(R.string.Contacts), project.contactCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openRelatedList(ContactListActivity.class, R.string.Project_Contacts);
                    }
                });
            }

            // Project descriptions: objects with "Key" and "Value", the value as HTML.
            if (project.descriptions != null) {
                try {
                    // The catch sits outside the loop, so one bad entry skips it and every later
                    // description, while earlier sections stay.
                    for (int i = 0; i < project.descriptions.length(); i++) {
                        JSONObject description = project.descriptions.getJSONObject(i);
                        addEntitySection(inflater, dynContent, description.getString("Key"), Util.htmlToTrimmedText(description.getString("Value")));
                    }
                } catch (JSONException e) {
                    Log.e("ProjectDetailFragment", e.toString());
                }
            }

            // Each fixed field adds a section only when non-empty, in this order, under a
            // hard-coded English heading.
            if (!TextUtils.isEmpty(project.marketingName))
                addEntitySection(inflater, dynContent, "MARKETING NAME", project.marketingName);
            if (!TextUtils.isEmpty(project.projectType))
                addEntitySection(inflater, dynContent, "PROJECT TYPE", project.projectType);
            if (!TextUtils.isEmpty(project.projectDeliveryMethod))
                addEntitySection(inflater, dynContent, "DELIVERY METHOD", project.projectDeliveryMethod);
            if (!TextUtils.isEmpty(project.status))
                addEntitySection(inflater, dynContent, "STATUS", project.status);
            if (!TextUtils.isEmpty(project.contractor))
                addEntitySection(inflater, dynContent, "CONTRACTOR", project.contractor);
            // Costs are formatted as US currency, e.g. "1234.5" becomes "$1,234.50".
            if (!TextUtils.isEmpty(project.constructionCost))
                addEntitySection(inflater, dynContent, "CONSTRUCTION COST", NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(project.constructionCost)));
            if (!TextUtils.isEmpty(project.totalProjectCost))
                addEntitySection(inflater, dynContent, "TOTAL PROJECT COST", NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(project.totalProjectCost)));
            // Dates are shown as the stored strings, with no parsing or formatting.
            if (!TextUtils.isEmpty(project.contractDate))
                addEntitySection(inflater, dynContent, "CONTRACT DATE", project.contractDate);
            if (!TextUtils.isEmpty(project.constructionCompletionDate))
                addEntitySection(inflater, dynContent, "CONSTRUCTION COMPLETION DATE", project.constructionCompletionDate);
            if (!TextUtils.isEmpty(project.squareFootage))
                addEntitySection(inflater, dynContent, "SQUARE FOOTAGE", project.squareFootage);
            if (!TextUtils.isEmpty(project.leedProgram))
                addEntitySection(inflater, dynContent, "LEED PROGRAM", project.leedProgram);
            if (!TextUtils.isEmpty(project.leedCertificationStatus))
                addEntitySection(inflater, dynContent, "LEED CERTIFICATION STATUS", project.leedCertificationStatus);
            if (!TextUtils.isEmpty(project.leedCertificationLevel))
                addEntitySection(inflater, dynContent, "LEED CERTIFICATION LEVEL", project.leedCertificationLevel);

            // awardInfo is a grid of "Key" and "Value" pairs, like the employee's info grids.
            addEntityGrid(inflater, dynContent, "Awards", project.awardInfo);

            // customInfo is a JSON string parsed here, whereas descriptions already arrives as a
            // JSONArray.
            if (!TextUtils.isEmpty(project.customInfo)) {
                try {
                    JSONArray infoArray = new JSONArray(project.customInfo);
                    for (int i = 0; i < infoArray.length(); i++) {
                        JSONObject customField = infoArray.getJSONObject(i);
                        // Html.fromHtml plus toString drops the markup; descriptions go through
                        // Util.htmlToTrimmedText instead.
                        addEntitySection(inflater, dynContent, customField.getString("Key"), Html.fromHtml(customField.getString("Value")).toString());
                    }
                } catch (JSONException e) {
                    Log.e("ProjectDetailFragment", e.toString());
                }
            }
        }
    }

    /**
     * Sends the title from titleRes, the entity type as the string of EntityTypes.Project and the
     * project id; it reads project, so it can only run after a load.
     */
    private void openRelatedList(Class<? extends Activity> listActivity, int titleRes) {
        Intent i = new Intent(getActivity(), listActivity);
        i.putExtra("EXTRA_TITLE", getResources().getString(titleRes));
        i.putExtra("EXTRA_ENTITY_TYPE", EntityTypes.Project.toString());
        i.putExtra("EXTRA_ENTITY_ID", project.projectID);
        startActivity(i);
        Anim.applyTransition(getActivity(), Anim.Directions.LEFT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only loader 0 is destroyed here. onCreateView initialises it again for the next view.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unfollowing goes through the follow dialog with request code 123; following happens at
        // once.
        if (item.getItemId() == R.id.action_follow) {
            FragmentManager fm = getFragmentManager();

            // getFragmentManager is null while the fragment is detached; the tap is then consumed
            // with no effect.
            if (fm != null) {
                // followed being true means this tap is an unfollow, which waits on the dialog
                // with this fragment as its target.
                if (followed) {
                    FollowDialogFragment followDlg = new FollowDialogFragment();
                    followDlg.setTargetFragment(this, 123);
                    followDlg.setArguments(FollowDialogFragment.createArguments(SubscriptionTypes.Project, entityId, project.projectName, followed));
                    followDlg.show(fm, "Follow Dialog");
                } else {
                    // Util.updateFollowing returns the new state, which is stored before
                    // onFollowToggled receives it.
                    followed = Util.updateFollowing(getActivity(), SubscriptionTypes.Project, entityId, followed);
                    onFollowToggled(followed);
                }
            }

            // The event is consumed even when no fragment manager was available.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Kept so populateDetails can update the follow item when data arrives after the menu
        // exists.
        this.menu = menu;

        // project is null before the first load; the item then keeps its default icon and title.
        if (project != null && !TextUtils.isEmpty(project.following) && project.following.equals("1"))
            this.menu.findItem(R.id.action_follow)
                    .setIcon(R.drawable.followingon)
                    .setTitle(R.string.Unfollow);
    }

    @Override
    public void onError(APIClient.NexusAPIException ex) {
        // A 401 sends the user to login; any other error shows a toast.
        Activity activity = getActivity();
        // The task can finish after the fragment detaches; with no activity there is nowhere to
        // log out from or show a toast, so the error is dropped.
        if (activity != null) {
            if (ex.responseCode == 401)
                Util.logOutToLogin(activity);
            else
                Toast.makeText(activity, "Server error while getting related entities. Try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getEntityName() {
        // Null until loader 0 has delivered a row.
        if (project != null)
            return project.projectName;

        return null;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // A project has no vCard, so no NDEF message is pushed.
        Toast.makeText(SynthesisApplication.getAppContext(), "No NFC action for this page", Toast.LENGTH_LONG).show();

        return null;
    }

    @Override
    public void onResult(final ArrayList<RelatedEntity> relatedEntities) {
        // The callback can arrive after the fragment detaches; getActivity is then null and no
        // view is touched.
        final Activity activity = getActivity();

        // A null or empty result leaves the section as populateDetails left it.
        if (activity != null && relatedEntities != null && relatedEntities.size() > 0) {
            // The list and More button are found through the activity's view tree, the label
            // through detailLayout.
            ListView listRel = activity.findViewById(R.id.projProf_listWhosConnected);
            detailLayout.findViewById(R.id.projProf_lblWhosConnected).setVisibility(View.VISIBLE);
            listRel.setVisibility(View.VISIBLE);

            // The More button appears only for more than 3 entries, the rows EmployeeAdapter shows.
            if (relatedEntities.size() > 3) {
                View btnMore = activity.findViewById(R.id.prof_btnWhoKnows_More);
                btnMore.setVisibility(View.VISIBLE);

                btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, EmployeeListActivity.class);
                        // The whole list goes to the next screen, not only the three rows shown
                        // here.
                        intent.putExtra("EXTRA_RELATIONSHIPS", relatedEntities);
                        intent.putExtra("EXTRA_TITLE", "Relationships");
                        intent.putExtra("EXTRA_HEADER", "WHO'S CONNECTED TO " + project.projectName + "?");
                        startActivity(intent);
                        Anim.applyTransition(activity, Anim.Directions.LEFT);
                    }
                });
            }

            listRel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(activity, EmployeeDetailActivity.class);
                    // Position i indexes relatedEntities directly because the adapter below is
                    // built from the same list.
                    intent.putExtra("item_id", relatedEntities.get(i).relatedEntityID);
                    startActivity(intent);
                    Anim.applyTransition(activity, Anim.Directions.LEFT);
                }
            });

            listRel.setAdapter(new EmployeeAdapter(activity, relatedEntities, 3, false));
            // Called after setAdapter so the height is measured from the rows just attached.
            Util.setListViewHeightByChildren(listRel);
        }
    }

    @Override
    public StreamContext.ContextTypes getContextType() {
        return StreamContext.ContextTypes.Project;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id, such as the stream preview loader 2, is built by EntityDetailFragment.
        if (id != 0)
            return super.onCreateLoader(id, args);

        // Uri.encode keeps entityId one path segment: an id of "A/1" becomes "projects/A%2F1".
        Uri uri = Uri.withAppendedPath(NexusDBProvider.contentUri, "projects/" + Uri.encode(entityId));
        // Selection, arguments and sort order are all null, so the URI alone picks the row.
        return new CursorLoader(getActivity(), uri, new String[]{
                "_id", "projectID", "projectName", "marketingName", "projectNumberDisplay"
                , "clientID", "clientName", "primaryImageID", "streetAddress1"
                , "streetAddress2", "streetAddress3", "streetAddress4", "city", "state"
                , "zip", "country", "employeeCount", "companyCount", "contactCount"
                , "projectType", "projectDeliveryMethod", "status", "contractor"
                , "constructionCost", "totalProjectCost", "contractDate", "constructionCompletionDate"
                , "squareFootage", "leedProgram", "leedCertificationStatus", "leedCertificationLevel"
                , "descriptions", "awardInfo", "customInfo", "following"
        }, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty result for loader 0 is ignored, so the screen keeps its previous content.
        if (loader.getId() != 0)
            super.onLoadFinished(loader, data);
        else if (data.getCount() > 0) {
            // A new Project replaces the old one, so the click listeners, which read the field
            // when tapped, see the latest row.
            project = new Project(data);
            populateDetails();
        }
    }
}
