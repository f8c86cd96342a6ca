/*
 * Drives a standalone tag box: each edit reads a leading '@' or '#' to pick mention, topic or
 * general search. A '#' topic ending in a space is created at once. Two or more term characters
 * query the content provider, leaving out the host's excluded tags. Anything shorter hides the
 * list. A chosen suggestion is sent through buildAndSendTag, reported to TagHost, and then the box
 * is cleared.
 */
package com.belsaro.synthesis.tagging;

import android.app.Activity;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TagSuggestions extends SuggestionsBase {

    /**
     * Matches any character other than ASCII letters, digits or underscore.
     */
    private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");
    private ExcludedTagsProvider excludedTagsProvider;

    public TagSuggestions(Activity activity) {
        super(activity);
        // The activity must implement ExcludedTagsProvider, or this cast throws.
        excludedTagsProvider = (ExcludedTagsProvider) activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {

            boolean isMentionSearch = (s.charAt(0) == '@');
            boolean isTopicSearch = (s.charAt(0) == '#');

            // The trigger character is stripped; text without one is searched whole with
            // tagSearch.
            CharSequence searchTerm = (isMentionSearch || isTopicSearch) ? s.subSequence(1, s.length()) : s;

            //  a #topic followed by a space creates the topic
            if (isTopicSearch && s.charAt(s.length() - 1) == ' ') {
                //  remove space create topic
                String tagBody = s.subSequence(0, s.length() - 1).toString();
                // "#road_trip " yields "#road_trip" and creates the topic; "#road-trip " fails the
                // check and nothing happens, not even a search.
                if (isValidTopicTag(tagBody)) {
                    onSuggestionSelected(tagBody, "Topic", tagBody, null, null);
                }
            } else {
                // E.g. "@a" hides the list while "@ab" searches for "ab".
                if (searchTerm.length() >= 2) {
                    suggestionsList.setVisibility(View.VISIBLE);

                    String uri = isMentionSearch ? "mentionSearch" : isTopicSearch ? "topicSearch" : "tagSearch";

                    try {
                        Uri searchUri = Uri.withAppendedPath(
                                NexusDBProvider.contentUri, uri + "/" + URLEncoder.encode(searchTerm.toString(), "UTF-8")
                        );

                        /*
                        Exclude the host's tags from the search results by applying an
                        additional URL query parameter
                         */
                        String excludedTagsCSV = excludedTagsProvider.getExcludedTags();

                        // The parameter is added only when the host has tags to exclude.
                        if (!TextUtils.isEmpty(excludedTagsCSV)) {
                            searchUri = Util.withQueryParam(searchUri, "excludeTheseTags", excludedTagsCSV);
                        }

                        // The query result goes straight to the adapter, even when it is null or
                        // empty.
                        adapter.changeCursor(activity
                                .getContentResolver()
                                .query(searchUri, null, null, null, null)
                        );

                        /*
                        Scroll the suggestions back to the top after setting the adapter's cursor.
                        */
                        suggestionsList.setSelection(0);
                    } catch (UnsupportedEncodingException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    //  fewer than two characters entered
                    if (suggestionsList.getVisibility() == View.VISIBLE) {
                        // Hidden only when visible, to avoid needless visibility changes.
                        suggestionsList.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            //  the tag field is empty
            if (suggestionsList.getVisibility() == View.VISIBLE) {
                suggestionsList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires a non-empty string, since charAt(0) throws otherwise; "#abc_1" passes while "#a b"
     * fails on the space.
     */
    public static boolean isValidTopicTag(String tag) {
        char character = tag.charAt(0);
        String body = tag.substring(1);
        return character == '#' && !INVALID_CHARS_PATTERN.matcher(body).find();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public void onSuggestionSelected(String tag, String entityType, String id, String subTitle, String imageID) {
        // The JSON is built and sent to SuggestionHost before TagHost is told.
        JSONObject json = buildAndSendTag(tag, entityType, id, subTitle, imageID);
        // entityType must exactly match a TagTypes constant name, or valueOf throws
        // IllegalArgumentException. tagHost must be set, which requires the activity to be a
        // TagHost.
        tagHost.onTagCreated(Types.TagTypes.valueOf(entityType), tag, subTitle, imageID, json);
        EditText tagBox = activity.findViewById(R.id.tagging_box);
        // Clearing the box re-enters onTextChanged with empty text, which hides the suggestions
        // list.
        tagBox.setText(null);
    }

    @Override
    ListView findSuggestionsList() {
        return activity.findViewById(R.id.tagging_suggestions_list);
    }

    public interface ExcludedTagsProvider {
        String getExcludedTags();
    }
}
