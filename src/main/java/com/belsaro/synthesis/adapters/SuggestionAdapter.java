/*
 * Renders search-suggestion rows from a cursor, each with an image, a name and a subtitle built
 * from two cursor columns, and forwards the values of a tapped row to a listener. newView looks up
 * the column indexes once per inflated row, stores them with the child views in a holder, and
 * binds at once. bindView then reads every value through those cached indexes. Images load from
 * the app's media endpoint with auth headers and use a per-type icon as placeholder or fallback,
 * and employee images are cropped to a circle.
 */
package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.GlideRequest;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.objects.Media;

/**
 * Adapter for search suggestions.
 */
public class SuggestionAdapter extends CursorAdapter {
    private final OnSuggestionSelectedListener listener;
    private final SynthesisApplication app;

    /**
     * Receives the raw values of the tapped row, including the joined subtitle and the image ID,
     * which may be empty.
     */
    public interface OnSuggestionSelectedListener {
        void onSuggestionSelected(String name, String entityType, String entityID, String subTitle, String imageID);
    }

    /**
     * The cached column indexes assume that every cursor later bound to this row has the same
     * column layout. getColumnIndex gives -1 for a missing column.
     */
    private class SuggestionHolder {
        int entityTypeColumn;
        int nameColumn;
        int subTitleColumn;
        int subTitle2Column;
        int imageIdColumn;
        int idColumn;

        ImageView imageView;
        TextView nameView;
        TextView subTitleView;

        String imageSize;
    }

    /**
     * The context's application must be a SynthesisApplication, because the base URL and the auth
     * headers come from it.
     */
    public SuggestionAdapter(Context context, Cursor cursor, int flags, OnSuggestionSelectedListener listener) {
        super(context, cursor, flags);
        this.listener = listener;
        app = (SynthesisApplication) context.getApplicationContext();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SuggestionHolder viewHolder = (SuggestionHolder) view.getTag();
        final String name = cursor.getString(viewHolder.nameColumn);
        final String entityType = cursor.getString(viewHolder.entityTypeColumn);
        final String id = cursor.getString(viewHolder.idColumn);
        // The two subtitle columns are joined by Util.appendCommaSeparated. The result may be
        // empty, and an empty result hides the subtitle view.
        final String subTitle = Util.appendCommaSeparated(cursor.getString(viewHolder.subTitleColumn), cursor.getString(viewHolder.subTitle2Column));
        final String imageID = cursor.getString(viewHolder.imageIdColumn);

        // The entity type picks the icon, which serves both as the loading placeholder and as the
        // image when nothing is loaded.
        int mediaIcon = Media.StreamTypeToIconRes(entityType);
        // An image is requested only when the ID is non-empty and differs from this fixed value;
        // otherwise the type icon is shown.
        if (!TextUtils.isEmpty(imageID) && !imageID.equals("00000000-0000-0000-0000-000000000000")) {
            String imageUrl = app.baseUrl + "media/" + imageID + "/data/" + viewHolder.imageSize;
            Headers headers = Util.getAuthHeaders(app);
            GlideRequest<Drawable> request = ImageLoader.with(context).load(new GlideUrl(imageUrl, headers)).placeholder(mediaIcon);
            // Employee headshots are cropped to a circle
            if (entityType.equalsIgnoreCase("Employee")) {
                request.circleCrop();
            }
            request.into(viewHolder.imageView);
        } else {
            // A recycled row may still be loading the previous item's image
            ImageLoader.with(context).clear(viewHolder.imageView);
            viewHolder.imageView.setImageResource(mediaIcon);
        }
        viewHolder.nameView.setText(name);

        if (!TextUtils.isEmpty(subTitle)) {
            viewHolder.subTitleView.setVisibility(View.VISIBLE);
            viewHolder.subTitleView.setText(subTitle);
        } else {
            viewHolder.subTitleView.setVisibility(View.GONE);
        }

        // The listener captures this bind's values and a new one replaces it on every bind, so a
        // recycled row reports its current item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSuggestionSelected(name, entityType, id, subTitle, imageID);
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_suggestion, parent, false);
        SuggestionHolder viewHolder = new SuggestionHolder();
        // These lookups run once per inflated row against the cursor passed to newView, not on
        // every bind.
        viewHolder.entityTypeColumn = cursor.getColumnIndex("entityType");
        viewHolder.nameColumn = cursor.getColumnIndex("name");
        viewHolder.subTitleColumn = cursor.getColumnIndex("subTitle");
        viewHolder.subTitle2Column = cursor.getColumnIndex("subTitle2");
        viewHolder.imageIdColumn = cursor.getColumnIndex("imageID");
        viewHolder.idColumn = cursor.getColumnIndex("id");

        viewHolder.imageView = (ImageView)view.findViewById(R.id.sug_img);
        viewHolder.nameView = (TextView)view.findViewById(R.id.sug_name);
        viewHolder.subTitleView = (TextView)view.findViewById(R.id.sug_subTitle);

        viewHolder.imageSize = Util.getImageSizeKey(context, 50, 50, true);

        view.setTag(viewHolder);
        // The holder is attached before this call because bindView reads it back from the view's
        // tag.
        bindView(view, context, cursor);
        return view;
    }
}
