/*
 * Binds cursor rows of projects to the row_project layout, with name, client, number and an
 * optional thumbnail. newView inflates a row, caches its views, the column indexes and an image
 * size key in a holder tag, then calls bindView. bindView hides empty text fields. When a primary
 * image id exists, it loads the thumbnail with Glide from a URL built on the application's
 * baseUrl. Tapping the thumbnail starts ImageDetailActivity for that project.
 */
package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.activities.ProjectListActivity;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;

public class ProjectAdapter extends CursorAdapter {

    /**
     * The holder stores views, cursor column indexes and the image size key, all resolved once per
     * inflated row.
     */
    public static class ProjectViewHolder {
        public TextView nameText;
        public TextView clientNameText;
        public TextView numberText;
        public ImageButton imageButton;
        int marketingNameColumn;
        int clientNameColumn;
        int projectNumberColumn;
        int primaryImageColumn;
        int projectIdColumn;
        public String imageSize;
    }

    private final ProjectListActivity activity;
    private final SynthesisApplication app;

    public ProjectAdapter(ProjectListActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
        // The application context is cast once here so each bind can read baseUrl and build auth
        // headers.
        app = (SynthesisApplication) activity.getApplicationContext();
        this.activity = activity;
    }

    /**
     * Each bind creates its own listener capturing the project id, so a recycled row opens the
     * image detail for the project it now shows.
     */
    private View.OnClickListener createImageClickListener(
            final ProjectListActivity activity, final String entityID) {

        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, ImageDetailActivity.class);
                intent.putExtra("entityType", Types.EntityTypes.Project);
                intent.putExtra("entityID", entityID);
                activity.startActivity(intent);
            }
        };
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ProjectViewHolder holder = (ProjectViewHolder) view.getTag();

        // Bind project name
        holder.nameText.setText(cursor.getString(holder.marketingNameColumn));

        // Bind client name
        if (!TextUtils.isEmpty(cursor.getString(holder.clientNameColumn))) {
            holder.clientNameText.setText(cursor.getString(holder.clientNameColumn));
            holder.clientNameText.setVisibility(View.VISIBLE);
        } else {
            holder.clientNameText.setVisibility(View.GONE);
        }

        // Bind project number/role
        if (!TextUtils.isEmpty(cursor.getString(holder.projectNumberColumn))) {
            holder.numberText.setText(cursor.getString(holder.projectNumberColumn));
            holder.numberText.setVisibility(View.VISIBLE);
        } else {
            holder.numberText.setVisibility(View.GONE);
        }

        // Bind image
        String primaryImageId = cursor.getString(holder.primaryImageColumn);
        if (!TextUtils.isEmpty(primaryImageId)) {
            // The URL has the form baseUrl + "media/" + id + "/data/" + size key. For example,
            // primaryImageID "42" yields baseUrl followed by "media/42/data/" and the cached key.
            String imageURL = app.baseUrl + "media/" + primaryImageId + "/data/" + holder.imageSize;
            holder.imageButton.setVisibility(View.VISIBLE);
            holder.imageButton.setOnClickListener(createImageClickListener(this.activity,
                    cursor.getString(holder.projectIdColumn)));
            // A GlideUrl carries the headers from Util.getAuthHeaders with the request; the
            // load is tied to the activity's lifecycle.
            Glide.with(activity).load(new GlideUrl(imageURL, Util.getAuthHeaders(app))).into
                    (holder.imageButton);
        } else {
            // INVISIBLE rather than GONE keeps the thumbnail's space, so rows with and without
            // images stay aligned.
            holder.imageButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_project, parent, false);

        ProjectViewHolder holder = new ProjectViewHolder();
        holder.nameText = (TextView) view.findViewById(R.id.row_project_txtName);
        holder.clientNameText = (TextView) view.findViewById(R.id.row_project_txtClientName);
        holder.numberText = (TextView) view.findViewById(R.id.row_project_txtNumberOrRole);
        holder.imageButton = (ImageButton) view.findViewById(R.id.row_project_img);
        holder.marketingNameColumn = cursor.getColumnIndexOrThrow("marketingName");
        holder.clientNameColumn = cursor.getColumnIndexOrThrow("clientName");
        holder.projectNumberColumn = cursor.getColumnIndexOrThrow("projectNumberDisplay");
        holder.primaryImageColumn = cursor.getColumnIndexOrThrow("primaryImageID");
        holder.projectIdColumn = cursor.getColumnIndexOrThrow("projectID");
        // The size key comes from Util.getImageSizeKey for a 50 by 50 request. It is computed once
        // per inflated row and reused on every later bind of that row.
        holder.imageSize = Util.getImageSizeKey(this.activity, 50, 50, true);
        view.setTag(holder);

        bindView(view, context, cursor);

        return view;
    }

}
