/*
 * Builds a read-only preview of a post being composed, laid out like a stream row. It reads
 * everything from the hosting ComposeActivity: its title, body, photo or web-page attachment, and
 * its selected tags. The author's name and headshot come from the current employee's record,
 * looked up through the content provider. Nothing is written back, so the view shows a snapshot of
 * the activity's state at the time the view is created.
 */
package com.belsaro.synthesis.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.ComposeActivity;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.Employee;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComposePreviewFragment extends Fragment {
    public ComposePreviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast assumes this fragment is only hosted by ComposeActivity, since its draft fields
        // are read directly below.
        ComposeActivity activity = (ComposeActivity) getActivity();

        View rootView = inflater.inflate(R.layout.fragment_post_preview,
                container, false);

        // Without an activity there is no draft to show, so the bare layout is returned unfilled.
        if(activity == null)
            return rootView;

        SynthesisApplication app = SynthesisApplication.getAppContext();

        Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "employees/" + app.getCurrentEmployeeId()), null, null, null, null);
        Employee currentEmployee = new Employee(cursor);

        // The cursor is closed only after the Employee constructor has run, so that constructor
        // must read every value it needs immediately.
        if(cursor != null)
            cursor.close();

        // The headshot is fetched only for a non-empty ID that differs from the literal compared
        // here; otherwise the layout's own image stays.
        if(!TextUtils.isEmpty(currentEmployee.primaryImageID) && !currentEmployee.primaryImageID.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
            // The size key is asked for a 50x50 image, and the auth headers are attached to the
            // GlideUrl so the media endpoint accepts the request.
            String url = app.baseUri + "media/" + currentEmployee.primaryImageID + "/data/" + Util.getImageSizeKey(activity, 50, 50, true);

            ImageLoader.with(activity)
                    .load(new GlideUrl(url, Util.getAuthHeaders(app))).dontAnimate() .placeholder(R.drawable.missingheadshot)
                    .error( R.drawable.missingheadshot)
                    .into(((ImageView) rootView.findViewById(R.id.row_stream_subjectImage)));
        }

        ((TextView) rootView.findViewById(R.id.row_stream_subjectName)).setText(currentEmployee.fullName);

        // A draft has no posting date or footer actions, so those parts of the row are hidden.
        rootView.findViewById(R.id.row_stream_date).setVisibility(View.GONE);
        rootView.findViewById(R.id.row_stream_footer).setVisibility(View.GONE);

        ((TextView) rootView.findViewById(R.id.row_stream_title)).setText(activity.titleText);
        TextView tvContent = rootView.findViewById(R.id.row_stream_content);
        // Stream rows may cap their line count; the preview lifts the cap so the whole body is
        // visible.
        tvContent.setMaxLines(Integer.MAX_VALUE);

        if(activity.bodyText != null)
            tvContent.setText(activity.bodyText.toString());

        // A photo takes precedence: the web-page attachment is shown only when there is no photo.
        if(activity.photoBitmap != null) {
            ImageView ivImage = inflater.inflate(R.layout.subitem_image, (FrameLayout) rootView.findViewById(R.id.row_stream_subItem), true).findViewById(R.id.subitem_image);
            ivImage.setMaxHeight(Integer.MAX_VALUE);
            ivImage.setImageBitmap(activity.photoBitmap);
        } else if(activity.webpageAttachment != null) {
            // With attachToRoot true, inflate returns the FrameLayout parent rather than the
            // inflated child, which is why the cast is to FrameLayout and the image is looked up
            // inside it.
            ViewGroup subItem = (FrameLayout) inflater.inflate(R.layout.subitem_image_text, (FrameLayout) rootView.findViewById(R.id.row_stream_subItem), true);
            ImageView image = (ImageView) subItem.findViewById(R.id.subitem_image);

            if(!TextUtils.isEmpty(activity.webpageAttachment.imageUrl)) {
                ImageLoader.with(activity).load(activity.webpageAttachment.imageUrl).into(image);
            } else {
                image.setImageResource(R.drawable.link);
            }

            // Falls back to the description when the page has no title.
            if(!TextUtils.isEmpty(activity.webpageAttachment.title))
                ((TextView) subItem.findViewById(R.id.subitem_title)).setText(activity.webpageAttachment.title);
            else
                ((TextView) subItem.findViewById(R.id.subitem_title)).setText(activity.webpageAttachment.description);
        }

        TextView tags = rootView.findViewById(R.id.preview_tags);

        // Entity tags and then hashtags are joined into one comma-separated line.
        JSONArray entityTags = activity.getSelectedTags();

        if(entityTags != null) {
            for (int i = 0; i < entityTags.length(); i++) {
                JSONObject entityTag = entityTags.optJSONObject(i);
                // Entries flagged Deleted=1 are skipped.
                if(entityTag.optInt("Deleted", 0) == 1)
                    continue;

                // A separator is added only once the text is non-empty, so "A" then "B" gives "A,
                // B" with no leading comma.
                if(!TextUtils.isEmpty(tags.getText()))
                    tags.append(", ");

                tags.append(entityTag.optString("EntityName"));
            }
        }

        JSONArray hashtags = activity.getTags();

        if(hashtags != null) {
            for (int i = 0; i < hashtags.length(); i++) {
                JSONObject hashtag = hashtags.optJSONObject(i);
                if(hashtag.optInt("Deleted", 0) == 1)
                    continue;

                if(!TextUtils.isEmpty(tags.getText()))
                    tags.append(", ");

                tags.append(hashtag.optString("HashtagID"));
            }
        }

        // The tags label is shown only when at least one tag was appended.
        if(TextUtils.isEmpty(tags.getText()))
            rootView.findViewById(R.id.preview_lblTags).setVisibility(View.GONE);
        else
            rootView.findViewById(R.id.preview_lblTags).setVisibility(View.VISIBLE);

        return rootView;
    }
}
