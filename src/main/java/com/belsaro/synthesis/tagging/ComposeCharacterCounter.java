/*
 * Adds send-button state to compose tagging: after the inherited text handling, each edit enables
 * and colours the button cyan when the text holds any non-blank character, and otherwise disables
 * it and colours it grey.
 */
package com.belsaro.synthesis.tagging;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaro.synthesis.R;

public class ComposeCharacterCounter extends ComposeTagging {

    private final TextView sendButton;

    public ComposeCharacterCounter(Activity activity, TextView sendButton, EditText editText) {
        super(activity, editText);
        this.sendButton = sendButton;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // Trimming means text of only spaces or newlines counts as empty, so the button stays
        // disabled.
        updateSendButton(s.toString().trim().length());
    }

    private void updateSendButton(int length) {
        if (length > 0) {
            sendButton.setEnabled(true);
            sendButton.setTextColor(activity.getResources().getColor(R.color.ka_cyan));
        } else {
            sendButton.setEnabled(false);
            sendButton.setTextColor(activity.getResources().getColor(R.color.ka_grey_5));
        }
    }
}
