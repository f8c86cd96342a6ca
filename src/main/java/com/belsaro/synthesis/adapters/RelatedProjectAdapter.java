/*
 * Shows related projects as rows of row_project, reusing ProjectAdapter's view holder. An entry
 * whose project number is still empty has no trusted image ID yet, so getView starts a
 * ProjectLoadTask. The task fetches the full Project off the UI thread, copies its number and
 * image ID into the same RelatedProject, and loads the image into the row's button if that button
 * still shows the entry. The button's tag links a row to its entry and is the check against late
 * results. A visible image opens ImageDetailActivity for that project.
 */
package com.belsaro.synthesis.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.entities.Project;
import com.belsaro.synthesis.entities.RelatedEntity;
import com.belsaro.synthesis.entities.RelatedProject;

import java.util.ArrayList;

/**
 * A list adapter for related projects
 */
public class RelatedProjectAdapter extends BaseAdapter {
    private final ProjectListActivity activity;
    private final ArrayList<RelatedEntity> relatedEntities;
    /**
     * Supplies baseUrl and the auth headers for image URLs.
     */
    private final SynthesisApplication app;

    /**
     * The activity must be a ProjectListActivity and its application a SynthesisApplication;
     * either cast throws otherwise.
     */
    public RelatedProjectAdapter(Activity activity, ArrayList<RelatedEntity> relatedEntities) {
        this.activity = (ProjectListActivity)activity;
        this.relatedEntities = relatedEntities;
        this.app = (SynthesisApplication)activity.getApplication();
    }

    /**
     * The activity and ID are captured when the listener is built, so a click opens the project
     * bound at that moment. ImageDetailActivity reads the "entityType" and "entityID" extras.
     */
    private View.OnClickListener createImageClickListener(final ProjectListActivity activity, final String entityID) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ImageDetailActivity.class);
                intent.putExtra("entityType", Types.EntityTypes.Project);
                intent.putExtra("entityID", entityID);
                activity.startActivity(intent);
            }
        };
    }

    /**
     * Replaces any listener from an earlier bind, so a reused button opens this entry's project.
     */
    private void bindImageClick(ImageButton imageButton, RelatedProject rp) {
        imageButton.setOnClickListener(createImageClickListener(activity, rp.relatedEntityID));
    }

    @Override
    public RelatedEntity getItem(int position) {
        return relatedEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // As in RelatedOpportunityAdapter, the position is the ID, so IDs shift if the list
        // changes.
        return position;
    }

    @Override
    public int getCount() {
        return relatedEntities.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProjectAdapter.ProjectViewHolder viewHolder;
        View view;
        // Only a new row is inflated and gets its views looked up into the holder.
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.row_project, parent, false);
            viewHolder = new ProjectAdapter.ProjectViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.row_project_txtName);
            viewHolder.clientNameText = (TextView) view.findViewById(R.id.row_project_txtClientName);
            viewHolder.numberText = (TextView) view.findViewById(R.id.row_project_txtNumberOrRole);
            viewHolder.imageButton = (ImageButton) view.findViewById(R.id.row_project_img);
            // Worked out once per inflated row; it is also handed to ProjectLoadTask, so a late
            // load requests the same size.
            viewHolder.imageSize = Util.getImageSizeKey(activity, 50, 50, true);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ProjectAdapter.ProjectViewHolder) view.getTag();
        }

        // The cast throws unless every entry is a RelatedProject.
        final RelatedProject relatedProject = (RelatedProject)relatedEntities.get(position);
        
        // Marks the project the row's button now shows, for a fetch that finishes after a reuse
        viewHolder.imageButton.setTag(relatedProject);
        viewHolder.nameText.setText(relatedProject.relatedEntityName);

        if (!TextUtils.isEmpty(relatedProject.relatedEntitySecondaryLabel)) {
            viewHolder.clientNameText.setText(relatedProject.relatedEntitySecondaryLabel);
            viewHolder.clientNameText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.clientNameText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(relatedProject.roleOrRelationship)) {
            viewHolder.numberText.setText(relatedProject.roleOrRelationship);
            viewHolder.numberText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.numberText.setVisibility(View.GONE);
        }

        // A loaded project has its number set. Only then is primaryImageID taken as final.
        if (!TextUtils.isEmpty(relatedProject.projectNumberDisplay)) {
            if (!TextUtils.isEmpty(relatedProject.primaryImageID)) {
                // For example, an image ID of "42" gives baseUrl followed by "media/42/data/" and
                // the row's size key.
                final String imageUrl = app.baseUrl + "media/" + relatedProject.primaryImageID + "/data/" + viewHolder.imageSize;
                Headers headers = Util.getAuthHeaders(app);
                // Loading into the same button replaces any earlier image request on it.
                ImageLoader.with(activity).load(new GlideUrl(imageUrl, headers)).into(viewHolder.imageButton);
                // The listener is bound only when an image ID exists, both here and in
                // onPostExecute.
                bindImageClick(viewHolder.imageButton, relatedProject);
                viewHolder.imageButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
                viewHolder.imageButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // Project details not loaded yet; fetch them to get the image. Until then a recycled
            // row shows no button, so it cannot open the project it showed before.
            viewHolder.imageButton.setVisibility(View.INVISIBLE);
            // A new task starts on every bind of a row that is still unloaded. Once one finishes,
            // the copied fields send later binds to the first branch.
            new ProjectLoadTask(relatedProject, viewHolder.imageButton, viewHolder.imageSize).execute();
        }

        return view;
    }

    /**
     * Fetches the full Project for a related project and copies its number and image ID back into
     * the list entry.
     */
    private class ProjectLoadTask extends AsyncTask<Void, Void, Project> {
        /**
         * The list entry that receives the fetched fields; it is compared by identity with the
         * button's tag.
         */
        private final RelatedProject project;
        private final ImageButton imageButton;
        /**
         * The size key of the row that started the task.
         */
        private final String imageSize;

        private ProjectLoadTask(RelatedProject project, ImageButton imageButton, String imageSize) {
            this.project = project;
            this.imageButton = imageButton;
            this.imageSize = imageSize;
        }

        @Override
        protected void onPreExecute() {
            // Clears the image a recycled row may still show while the fetch runs.
            imageButton.setImageResource(0);
        }

        @Override
        protected Project doInBackground(Void... params) {
            // Runs on a background thread.
            try {
                // Building a Project contacts the API and may throw NexusAPIException.
                return new Project(project.relatedEntityID);
            } catch (APIClient.NexusAPIException e) {
                // A 401 goes to Util.logOutToLogin, and other errors show a toast. The toast
                // is posted to the UI thread because this method runs off it. Both paths return
                // null.
                if (e.responseCode == 401) {
                    Util.logOutToLogin(activity);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Server error while getting project. Try again later.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.e("RelatedProjectListAdapt", "API error while getting project.", e);
                }
            }
            // A null result tells onPostExecute to change nothing.
            return null;
        }

        @Override
        protected void onPostExecute(Project project) {
            // Nothing is updated when the fetch failed or the activity is already destroyed, and the
            // button only while its row still shows this project.
            if (project != null && !activity.isDestroyed()) {
                // indexOf finds the entry in the adapter's list by equals.
                final int position = relatedEntities.indexOf(this.project);
                // The fields are written into the same RelatedProject object, so later binds of
                // this entry skip the fetch.
                this.project.projectNumberDisplay = project.projectNumberDisplay;
                this.project.primaryImageID = project.primaryImageID;
                relatedEntities.set(position, this.project);
                // A row reused for another project meanwhile keeps that project's button.
                if (imageButton.getTag() != this.project) return;
                if (!TextUtils.isEmpty(this.project.primaryImageID)) {
                    // The same URL form as in getView, with the size key captured when the task
                    // was created.
                    final String imageUrl = app.baseUrl + "media/" + this.project.primaryImageID + "/data/" + imageSize;
                    Headers headers = Util.getAuthHeaders(app);
                    ImageLoader.with(activity).load(new GlideUrl(imageUrl, headers)).into(imageButton);
                    // bindImageClick uses the adapter's activity, so a click opens this project's
                    // images.
                    bindImageClick(imageButton, this.project);
                    imageButton.setVisibility(View.VISIBLE);
                } else {
                    // As in getView, INVISIBLE keeps the button's space.
                    imageButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
