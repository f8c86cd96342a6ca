/*
 * Holds one media item as plain public String fields and builds lists of them from three sources:
 * a comma separated id string, a cursor and a JSON array. The cursor and JSON builders reflect
 * over the public fields and copy each value whose column or key has the field's exact name. A new
 * public field is therefore read automatically, but it must be a String, because every value is
 * set as a string. Sizes names the image sizes used in media URLs, and StreamTypeToIconRes picks a
 * placeholder drawable.
 */
package com.belsaro.synthesis.objects;

import android.database.Cursor;
import android.text.TextUtils;

import com.belsaro.synthesis.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A media item (image, video, document) as the API and the Media table describe it. Its fields
 * are exactly NexusDatabaseHelper.MEDIA_COLUMNS, which are copied into and out of it by name.
 */
public class Media implements Serializable {

    /**
     * Each constant starts with "_" because a Java identifier cannot start with a digit.
     */
    public enum Sizes {
        _100w100h_fxd, _240w240h, _250w250h_fxd, _500w800h, _600w600h, _1024w768h, _1920w1080h;

        /** The size as the media URLs name it: the constant without its leading "_". */
        @Override
        public String toString() {
            // For example, _240w240h gives "240w240h".
            return name().substring(1);
        }
    }

    public String mediaID;
    public String mediaType;
    public String title;
    public String caption;
    public String description;
    public String dateUploaded;
    public String modDate;
    public String mimeType;
    public String originalHeight;
    public String originalWidth;
    public String originalFilename;
    public String uploadedBy;
    public String sourceAssetHash;

    /** Media known only by their ids, from a comma separated list of ids. */
    public static ArrayList<Media> BuildMediaList(String mediaIds) {
        ArrayList<Media> mediaList = new ArrayList<>();
        // Null or empty input gives an empty list. Ids are trimmed and blank entries skipped, so "
        // a, ,b" gives two media, a and b, with every other field null.
        if (TextUtils.isEmpty(mediaIds)) return mediaList;
        for (String mediaId : mediaIds.split(",")) {
            if (!TextUtils.isEmpty(mediaId.trim())) {
                Media media = new Media();
                media.mediaID = mediaId.trim();
                mediaList.add(media);
            }
        }
        return mediaList;
    }

    /** Media from every row of the cursor, by column name. */
    public static ArrayList<Media> BuildMediaList(Cursor cursor) {
        ArrayList<Media> mediaList = new ArrayList<>();
        // moveToFirst checks for rows and also rewinds, so reading always starts at the first row
        // whatever position the cursor had.
        if (cursor == null || !cursor.moveToFirst()) return mediaList;
        do {
            Media media = new Media();
            for (Field field : Media.class.getFields()) {
                // getColumnIndex gives -1 for a missing column, which leaves that field null.
                int column = cursor.getColumnIndex(field.getName());
                if (column >= 0) set(field, media, cursor.getString(column));
            }
            mediaList.add(media);
        } while (cursor.moveToNext());
        return mediaList;
    }

    /** Media from the API's JSON objects, by key. */
    public static ArrayList<Media> BuildMediaList(JSONArray jsonArray) {
        ArrayList<Media> mediaList = new ArrayList<>();
        if (jsonArray == null) return mediaList;
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for entries that aren't objects, and those entries are
            // skipped.
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) continue;
            Media media = new Media();
            for (Field field : Media.class.getFields()) {
                // Absent keys and JSON nulls leave the field null. Otherwise optString turns any
                // value into text, so a height of 768 becomes "768".
                if (json.has(field.getName()) && !json.isNull(field.getName())) {
                    set(field, media, json.optString(field.getName()));
                }
            }
            mediaList.add(media);
        }
        return mediaList;
    }

    /**
     * The fields come from getFields, so they are public; the catch only turns the checked
     * exception into an unchecked one. A field whose type is not String would fail here with
     * IllegalArgumentException.
     */
    private static void set(Field field, Media media, String value) {
        try {
            field.set(media, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The placeholder image for a stream subject or suggestion of the given entity type. */
    public static int StreamTypeToIconRes(String entityType) {
        // Calling equalsIgnoreCase on the literal copes with a null type, which gets the logo like
        // any type other than Employee.
        return "Employee".equalsIgnoreCase(entityType) ? R.drawable.missingheadshot : R.drawable.logos_topnavbar;
    }
}
