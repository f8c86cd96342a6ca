/*
 * Implements a progress dialog on top of AlertDialog with its own layout: a ProgressBar plus a
 * message TextView. Setters called before the dialog is created cannot reach the bar yet. Most
 * private ...Internal methods therefore apply a value to the bar, or park it in a field while the
 * bar is null. onCreate inflates the layout and replays the parked values, and messages wait the
 * same way in pendingMessage.
 */
package com.belsaro.synthesis.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaro.synthesis.R;

import java.text.NumberFormat;

public class ProgressDialog2 extends AlertDialog {

    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;
    private final Context context;
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * This is set to STYLE_SPINNER in the constructor. It decides where setMessage writes and
     * whether sendUpdateMessage posts anything.
     */
    private int viewUpdateMode;
    private int progress;
    private int incrementBy;
    private int secondaryProgress;
    private int secondaryIncrementBy;
    private int max;
    private Drawable indeterminateDrawable;
    private Drawable progressDrawable;
    private CharSequence pendingMessage;
    private boolean indeterminate;
    private boolean started;
    private String progressNumberFormat;
    private NumberFormat progressPercentFormat;
    private Handler handler;

    public ProgressDialog2(Context context) {
        super(context);
        this.viewUpdateMode = STYLE_SPINNER;
        this.context = context;
        initFormats();
    }

    private void incrementProgressBy(int diff) {
        if (this.progressBar != null) {
            this.progressBar.incrementProgressBy(diff);
            sendUpdateMessage();
        } else {
            // Increments made before creation add up, e.g. +5 then +3 leaves incrementBy at 8,
            // which onCreate applies once.
            this.incrementBy += diff;
        }
    }

    private void incrementSecondaryProgressBy(int diff) {
        if (this.progressBar != null) {
            this.progressBar.incrementSecondaryProgressBy(diff);
            sendUpdateMessage();
        } else {
            this.secondaryIncrementBy += diff;
        }
    }

    private void initFormats() {
        this.progressNumberFormat = "%1d/%2d";
        this.progressPercentFormat = NumberFormat.getPercentInstance();
        // With no fraction digits, 0.456 formats as 46% in an English locale.
        this.progressPercentFormat.setMaximumFractionDigits(0);
    }

    /**
     * remember to call this anywhere after updating the progress, to update
     * the progress dialog.
     */
    private void sendUpdateMessage() {
        // Updates are posted only in horizontal mode and only when a handler is set. The
        // hasMessages check means at most one message 0 is queued at a time, so bursts of updates
        // collapse into one.
        if (this.viewUpdateMode == STYLE_HORIZONTAL) {
            if (this.handler != null && !this.handler.hasMessages(0)) {
                this.handler.sendEmptyMessage(0);
            }
        }
    }

    private void setIndeterminateInternal(boolean indeterminate) {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    private void setIndeterminateDrawableInternal(Drawable d) {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminateDrawable(d);
        } else {
            this.indeterminateDrawable = d;
        }
    }

    private void setMaxInternal(int max) {
        if (this.progressBar != null) {
            this.progressBar.setMax(max);
            sendUpdateMessage();
        } else {
            this.max = max;
        }
    }

    private void setProgressInternal(int value) {
        // This is gated on started rather than on progressBar. A value set before onStart or after
        // onStop is therefore stored in progress instead of being shown.
        if (this.started) {
            this.progressBar.setProgress(value);
            sendUpdateMessage();
        } else {
            this.progress = value;
        }
    }

    private void setProgressDrawableInternal(Drawable d) {
        if (this.progressBar != null) {
            this.progressBar.setProgressDrawable(d);
        } else {
            this.progressDrawable = d;
        }
    }

    private void setSecondaryProgressInternal(int value) {
        if (this.progressBar != null) {
            this.progressBar.setSecondaryProgress(value);
            sendUpdateMessage();
        } else
            this.secondaryProgress = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated with no parent. setView must run before super.onCreate, which
        // builds the AlertDialog content from the view that was set.
        View view = LayoutInflater.from(this.context).inflate(R.layout.progress_dialog, null);
        this.progressBar = view.findViewById(R.id.progress);
        this.messageView = view.findViewById(R.id.message);
        setView(view);

        // The replay skips zero, negative and null values, since zero and null are the field
        // defaults and mean nothing was set.
        if (this.max > 0) {
            setMaxInternal(this.max);
        }
        if (this.progress > 0) {
            setProgressInternal(this.progress);
        }
        if (this.secondaryProgress > 0) {
            setSecondaryProgressInternal(this.secondaryProgress);
        }
        if (this.incrementBy > 0) {
            incrementProgressBy(this.incrementBy);
        }
        if (this.secondaryIncrementBy > 0) {
            incrementSecondaryProgressBy(this.secondaryIncrementBy);
        }
        if (this.progressDrawable != null) {
            setProgressDrawableInternal(this.progressDrawable);
        }
        if (this.indeterminateDrawable != null) {
            setIndeterminateDrawableInternal(this.indeterminateDrawable);
        }
        if (this.pendingMessage != null) {
            setMessage(this.pendingMessage);
        }
        setIndeterminateInternal(this.indeterminate);
        sendUpdateMessage();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // From this point, setProgressInternal writes straight to the bar.
        this.started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.started = false;
    }

    /**
     * @param message the text to display next to the progress spinner
     */
    @Override
    public void setMessage(CharSequence message) {
        if (this.progressBar != null) {
            // Horizontal mode uses AlertDialog's own message area, while spinner mode writes into
            // the layout's message TextView.
            if (this.viewUpdateMode == STYLE_HORIZONTAL) {
                super.setMessage(message);
            } else {
                this.messageView.setText(message);
            }
        } else {
            // The message is kept until onCreate, which passes it back through this method once
            // the views exist.
            this.pendingMessage = message;
        }
    }
}
