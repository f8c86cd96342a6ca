/*
 * Inline tagging for the compose screen: chosen suggestions become bold tag spans in the edited
 * text, and suggestions appear in the compose suggestions list.
 */
package com.belsaro.synthesis.tagging;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.belsaro.synthesis.R;

public class ComposeTagging extends InlineTaggingBase {

    public ComposeTagging(Activity activity, EditText editText) {
        super(activity, editText);
    }

    @Override
    public void onSuggestionSelected(String tag, String entityType, String id, String subTitle, String imageID) {
        // Passing true makes the inserted tag span bold.
        applyTag(tag, entityType, id, subTitle, imageID, true);
    }

    @Override
    ListView findSuggestionsList() {
        return activity.findViewById(R.id.compose_suggestions_list);
    }
}
