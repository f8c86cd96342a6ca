/*
 * Carries the edited text, the trigger index and the cursor from scheduling time, and when the
 * Timer fires, hands a SearchRunnable to the activity's UI thread.
 */
package com.belsaro.synthesis.tagging;

import android.text.Editable;

import java.util.TimerTask;

class SearchTask extends TimerTask {

    final Editable editable;
    InlineTaggingBase base;
    final int tagStart, selectionEnd;

    SearchTask(InlineTaggingBase base, Editable editable, int tagStart, int selectionEnd) {
        this.base = base;
        this.editable = editable;
        this.tagStart = tagStart;
        this.selectionEnd = selectionEnd;
    }

    @Override
    public void run() {
        // Timer runs on a background thread, while views may only be touched on the UI thread.
        base.activity.runOnUiThread(new SearchRunnable(this));
    }
}
