/*
 * Asks whether to follow or unfollow a subscription and performs the toggle in the background. The
 * current state arrives through the arguments and sets both the title and the single action
 * button's text. Tapping the button starts ToggleFollowTask and closes the dialog at once. The
 * task calls Util.updateFollowing off the main thread, stores its return value as the new state,
 * and then reports that state through FollowCallbacks on the main thread.
 */
package com.belsaro.synthesis.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types.SubscriptionTypes;
import com.belsaro.synthesis.common.Util;

public class FollowDialogFragment extends DialogFragment {
    private SubscriptionTypes subscriptionType;
    private String subscriptionId;
    private String simpleName;
    /**
     * This starts as the passed-in state and is overwritten with the value returned by
     * Util.updateFollowing once the background work ends.
     */
    private boolean following;
    private FollowCallbacks callbacks;

    /**
     * This is held because ToggleFollowTask passes it to Util.updateFollowing, which can run after
     * the dialog has been dismissed.
     */
    private Activity activity;

    public static Bundle createArguments(SubscriptionTypes subscriptionType, String subscriptionID, String simpleName, boolean following) {
        Bundle args = new Bundle();
        args.putSerializable("subscriptionType", subscriptionType);
        args.putString("subscriptionID", subscriptionID);
        args.putString("simpleName", simpleName);
        args.putBoolean("following", following);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = getActivity();

        // The callback target is getTargetFragment() when it is non-null, otherwise the activity.
        // Either one must implement FollowCallbacks, or this cast throws ClassCastException.
        if (getTargetFragment() != null) {
            this.callbacks = (FollowCallbacks) getTargetFragment();
        } else {
            this.callbacks = (FollowCallbacks) this.activity;
        }

        Bundle args = getArguments();
        this.subscriptionType = (SubscriptionTypes) args.getSerializable("subscriptionType");
        this.subscriptionId = args.getString("subscriptionID");
        this.simpleName = args.getString("simpleName");
        this.following = args.getBoolean("following");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The action word follows the current state. For example, following=true with the name
        // "Chess Club" gives the title "Unfollow Chess Club?" and the button text "Unfollow".
        String txt = following ? "Unfollow" : "Follow";

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_plain, null);

        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView titleTxt = view.findViewById(R.id.dialog_title);
        titleTxt.setText(String.format("%s %s?", txt, this.simpleName));

        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // convert dp to px for displaymetrics
        int pixelDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

        lParam.setMargins(pixelDp, pixelDp, pixelDp, 0);

        Button button = new Button(getActivity());
        // The height is 48 dp converted to px and cast to int without rounding, e.g. 72 px at
        // density 1.5.
        button.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
        button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        button.getBackground().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.MULTIPLY);
        button.setSingleLine();

        button.setText(txt);
        button.setLayoutParams(lParam);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task starts before dismiss, so its result arrives after the dialog has
                // closed. Only the callbacks are used afterwards, never the dialog's views.
                new ToggleFollowTask().execute();
                getDialog().dismiss();
            }
        });

        LinearLayout mainLayout = view.findViewById(R.id.plainDlg_mainLayout);
        mainLayout.addView(button);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface FollowCallbacks {
        void onFollowToggled(boolean following);
    }

    /**
     * This inner class reads and writes the fragment's fields. doInBackground runs on a worker
     * thread and onPostExecute on the main thread, so the callback may touch the UI.
     */
    class ToggleFollowTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            following = Util.updateFollowing(activity, subscriptionType, subscriptionId, following);
            return null;
        }

        protected void onPostExecute(Void p) {
            // Reports the state returned by the update, not the one the dialog opened with.
            callbacks.onFollowToggled(following);
        }
    }
}
