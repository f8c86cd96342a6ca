/*
 * Shared base for tag suggestion watchers: it binds a subclass-chosen ListView to a
 * SuggestionAdapter and resolves the hosting activity as SuggestionHost and, when it implements
 * it, TagHost. buildAndSendTag turns a chosen suggestion into mention or hashtag JSON and reports
 * it to the host.
 */
package com.belsaro.synthesis.tagging;

import android.app.Activity;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.belsaro.synthesis.adapters.SuggestionAdapter;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SuggestionsBase implements TextWatcher, SuggestionAdapter.OnSuggestionSelectedListener {

    final SuggestionHost host;
    /**
     * Stays null unless the activity implements TagHost.
     */
    TagHost tagHost;
    final ListView suggestionsList;
    final Activity activity;
    final SuggestionAdapter adapter;

    SuggestionsBase(Activity hostingActivity) {
        activity = hostingActivity;
        // Runs before any subclass field is set, so implementations may use only activity, which
        // is assigned just above.
        suggestionsList = findSuggestionsList();
        adapter = new SuggestionAdapter(activity, null, 0, this);
        suggestionsList.setAdapter(adapter);
        // The activity must implement SuggestionHost, or this cast throws ClassCastException.
        host = (SuggestionHost) hostingActivity;
        if (hostingActivity instanceof TagHost) {
            tagHost = (TagHost) hostingActivity;
        }
    }

    abstract ListView findSuggestionsList();

    JSONObject buildAndSendTag(String tag, String entityType, String id, String subTitle, String imageID) {
        JSONObject tagJSON;
        // Any type other than "Topic", in any letter case, is treated as a mention.
        if (!entityType.equalsIgnoreCase("Topic")) {
            tagJSON = Util.buildEntityJson(tag, entityType, id, subTitle, imageID);
            host.onMentionSent(tagJSON);
        } else {
            // The hashtag JSON is built from the id alone.
            tagJSON = Util.buildHashtagJson(id);
            host.onTopicSent(tagJSON);
        }
        return tagJSON;
    }

    public interface TagHost {
        void onTagCreated(Types.TagTypes type, String tag, String subTitle, String imageID, JSONObject jsonObject);

        void closeSuggestions();
    }

    public interface SuggestionHost {
        void onMentionSent(JSONObject mention);

        void onTopicSent(JSONObject tag);

        void hideSuggestions(EditText editText);

        void showSuggestions(EditText editText);

        void onSpanRemoved(String label, String target);

        JSONArray getSelectedTags();

        JSONArray getTags();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the adapter's last cursor when this object is finalized.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
    }
}
