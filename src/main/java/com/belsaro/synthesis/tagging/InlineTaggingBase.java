/*
 * Watches an EditText for @ or # triggers and turns chosen suggestions into tag spans. Each edit
 * runs beforeTextChanged, onTextChanged, then afterTextChanged: before-change records tag spans
 * that a deletion would cut part-way, after-change strips one recorded span and its leftover text,
 * then schedules a debounced search. The search runs on a Timer after 500 ms and is replaced by
 * each newer edit. When a suggestion is picked, applyTag notifies the host, swaps the typed term
 * for a styled span plus a space, and hides the list.
 */
package com.belsaro.synthesis.tagging;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import com.belsaro.synthesis.common.StyledLinkSpan;

import java.util.ArrayList;
import java.util.Timer;

abstract class InlineTaggingBase extends SuggestionsBase {

    private final String logTag = "InlineTaggingTe";

    final EditText editText;
    private Timer searchTimer;
    /**
     * Spans cut by a deletion, filled in beforeTextChanged and drained one at a time in
     * afterTextChanged.
     */
    private ArrayList<StyledLinkSpan> removedSpans = new ArrayList<>();

    InlineTaggingBase(Activity activity, EditText editText) {
        super(activity);
        this.editText = editText;
    }

    /**
     * Returns character index where last tag started, or -1 if there is a
     * linked span included (no tagging within a linked span).
     */
    private int findTagStart(Editable editable, int cursor) {
        // The later of the last '@' and last '#' wins; when neither exists both are -1 and so is
        // the result.
        int atSign = TextUtils.lastIndexOf(editable, '@', cursor);
        int poundSign = TextUtils.lastIndexOf(editable, '#', cursor);
        int tagStart = atSign > poundSign ? atSign : poundSign;
        StyledLinkSpan[] spans = editable.getSpans(tagStart, cursor, StyledLinkSpan.class);
        for (StyledLinkSpan span : spans) {
            // A span ending after the trigger means the trigger sits inside or before an existing
            // tag, e.g. '@' at 3 inside a span ending at 11 gives -1.
            if (editable.getSpanEnd(span) > tagStart) {
                tagStart = -1;
                break;
            }
        }
        return tagStart;
    }

    private void scheduleSearch(Editable s) {
        // Cancelling the previous timer means only the search for the latest edit runs.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer.purge();
        }
        int cursor = editText.getSelectionStart();
        int tagStart = findTagStart(s, cursor);
        // Needs at least two characters after the trigger: trigger at 5 with cursor at 7 ("@a")
        // hides, cursor at 8 ("@ab") searches "ab".
        if (tagStart == -1 || tagStart >= cursor - 2) {
            host.hideSuggestions(editText);
        } else if (tagStart != 0 && s.charAt(tagStart - 1) != ' ' && s.charAt(tagStart - 1) != '\n') {
            host.hideSuggestions(editText);
        } else if (TextUtils.indexOf(s.subSequence(tagStart + 1, cursor), '.') != -1) {
            host.hideSuggestions(editText);
        } else {
            searchTimer = new Timer();
            searchTimer.schedule(new SearchTask(this, s, tagStart, cursor), 500L);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The broken span is removed before searching, so the search works on the text without the
        // leftover tag.
        removeTagSpan(s);
        scheduleSearch(s);
    }

    /**
     * Removes the first recorded span together with its remaining text and
     * tells the host which label and target were removed.
     */
    private void removeTagSpan(Editable s) {
        if (removedSpans.size() > 0) {
            StyledLinkSpan removedSpan = removedSpans.get(0);
            host.onSpanRemoved(removedSpan.label, removedSpan.target);
            // Dropped from the list before replace, because replace notifies the watcher again and
            // re-enters afterTextChanged; that nested call then moves on to any next recorded span
            // instead of this one.
            removedSpans.remove(removedSpan);
            int spanStart = s.getSpanStart(removedSpan);
            int spanEnd = s.getSpanEnd(removedSpan);
            // Both ends are -1 when the span is no longer attached, so there is no text to strip.
            if (spanStart != -1 && spanEnd != -1) {
                s.replace(spanStart, spanEnd, "");
            }
            s.removeSpan(removedSpan);
        }
    }

    /**
     * Checks for deletions to see if they create vulnerabilities in the
     * text markup. If so we record the span that has been removed so we
     * can remove the rest of it in our afterTextChanged listener.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only edits that remove more characters than they add can cut a span.
        if (after < count) {
            final int end = start + count;
            Editable editable = editText.getText();
            StyledLinkSpan[] spans = editable.getSpans(0, editable.length(), StyledLinkSpan.class);
            for (int index = spans.length - 1; spans.length > 0 && index >= 0; --index) {
                StyledLinkSpan span = spans[index];
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                // The tests are strict, so a deletion that only touches a span's edges or covers
                // it exactly is not recorded; with a span 4..9, deleting 6..8 records it.
                if((spanStart < start && start < spanEnd) || (spanStart < end && end < spanEnd)){
                    removedSpans.add(span);
                }
            }
        }
    }

    /**
     * Left empty; subclasses call it through super before their own work.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private void insertTagSpan(String tag, String entityType, String id, boolean isTopLevelComment) {
        Editable editable = editText.getText();
        int cursor = editText.getSelectionStart();
        int start = findTagStart(editable, cursor);
        // No trigger, or a trigger inside an existing tag, means nothing is inserted.
        if (start == -1) {
            return;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(tag);
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span, so the tag does not
        // grow.
        sb.setSpan(new StyledLinkSpan(isTopLevelComment ? Typeface.BOLD : Typeface.NORMAL, entityType, id), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Replaces from the trigger character up to the cursor, e.g. "hi @an" becomes "hi " plus
        // the tag, followed by a space.
        editable.replace(start, cursor, sb);
        editable.insert(start + sb.length(), " ");
    }

    void applyTag(String tag, String entityType, String id, String subTitle, String imageID, boolean isTopLevelComment) {
        // The host is notified before the text is edited.
        buildAndSendTag(tag, entityType, id, subTitle, imageID);
        insertTagSpan(tag, entityType, id, isTopLevelComment);
        host.hideSuggestions(editText);
    }
}
