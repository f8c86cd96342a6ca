/*
 * Inline tagging that also reports typing state: besides the base @ and # handling, it tells an
 * activity that implements TypingListener when the field changes between empty and non-empty.
 * Chosen suggestions are inserted as normal-weight spans, and suggestions appear in the compose
 * suggestions list.
 */
package com.belsaro.synthesis.tagging;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.belsaro.synthesis.R;

public class TypingInlineTagging extends InlineTaggingBase {

    private final TypingListener typingListener;
    /**
     * True while the field is empty and false once it holds text; it starts true for an empty
     * field.
     */
    private boolean isTyping = true;

    public TypingInlineTagging(Activity activity, EditText editText) {
        super(activity, editText);

        if (activity instanceof TypingListener) {
            typingListener = (TypingListener) activity;
        } else {
            typingListener = null;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);

        if (typingListener != null) {
            // The listener hears only transitions: the first character reports false once, and
            // clearing the field reports true once.
            if (isTyping && s.length() > 0) {
                isTyping = false;
                typingListener.onTypingChanged(isTyping);
            } else if (!isTyping && s.length() == 0) {
                isTyping = true;
                typingListener.onTypingChanged(isTyping);
            }
        }
    }

    @Override
    public void onSuggestionSelected(String tag, String entityType, String id, String subTitle, String imageID) {
        // Passing false gives the inserted tag span normal weight instead of bold.
        applyTag(tag, entityType, id, subTitle, imageID, false);
    }

    @Override
    ListView findSuggestionsList() {
        return activity.findViewById(R.id.compose_suggestions_list);
    }

    public interface TypingListener {
        public void onTypingChanged(boolean isTyping);
    }

}
