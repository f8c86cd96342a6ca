/*
 * Runs one tag search on the UI thread for a SearchTask: it takes the term after the trigger
 * character, asks the content provider for mention or topic matches, and either fills the
 * suggestion adapter and shows the list, or closes the empty cursor and hides it.
 */
package com.belsaro.synthesis.tagging;

import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.data.NexusDBProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class SearchRunnable implements Runnable {
    final SearchTask task;

    SearchRunnable(SearchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Uses the positions captured when the search was scheduled, without the trigger
        // character.
        CharSequence searchTerm = task.editable.subSequence(task.tagStart + 1, task.selectionEnd);
        Cursor cursor;

        try {
            // Reattaches the shared adapter if the list was given another one.
            if (task.base.suggestionsList.getAdapter() != task.base.adapter) {
                task.base.suggestionsList.setAdapter(task.base.adapter);
            }

            String uriPathSegment;
            char firstCharacter = task.editable.charAt(task.tagStart);
            // findTagStart only returns '@' or '#', so anything else here is '#'.
            if (firstCharacter == '@') {
                uriPathSegment = "mentionSearch";
            } else {
                uriPathSegment = "topicSearch";
            }

            // The term is URL-encoded so spaces and symbols fit in one path segment.
            Uri tagSearchUri = Uri.withAppendedPath(
                    NexusDBProvider.contentUri, uriPathSegment + "/" + URLEncoder.encode(searchTerm.toString(), "UTF-8")
            );

            cursor = task.base.activity
                    .getContentResolver()
                    .query(tagSearchUri, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                task.base.adapter.changeCursor(cursor);
                task.base.host.showSuggestions(task.base.editText);
            } else {
                // An empty cursor is not handed to the adapter, so it is closed here.
                if (cursor != null) {
                    cursor.close();
                }
                task.base.host.hideSuggestions(task.base.editText);
            }

        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
