/*
 * Shows a dialog offering to open a web address for a named entity; its button shows the address's
 * host and, when tapped, opens the full URL in a browser. onCreate reads the name and URL from the
 * arguments set through createArguments and adds a scheme when none is given. onCreateDialog
 * builds the button from that adjusted URL, and WebsiteClickListener receives the URL when it is
 * constructed.
 */
package com.belsaro.synthesis.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;

// Makes dialog with website buttons.
public class WebsiteDialogFragment extends DialogFragment {

    private String entityName;
    private String url;

    public static Bundle createArguments(String entityName, String url) {
        Bundle args = new Bundle();
        args.putString("entityName", entityName);
        args.putString("url", url);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        entityName = args.getString("entityName");
        url = args.getString("url");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_plain, null);
        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("Visit website for " + entityName + "?");

        // layout params for the website button, with 15dp margins
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 15dp to pixels for the current screen density, rounded to a whole number; the
        // bottom margin is 0.
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F,
                getResources().getDisplayMetrics()));
        buttonParams.setMargins(margin, margin, margin, 0);

        // this is the button for the website url, clicking on it calls WebsiteClickListener
        Button button = new Button(getActivity());
        button.setBackgroundResource(R.drawable.button_selector_trans);
        button.setSingleLine();
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        button.setText(TextUtils.isEmpty(host) ? url : host);
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new WebsiteClickListener(url));
        ((LinearLayout) dialogView.findViewById(R.id.plainDlg_mainLayout)).addView(button);

        // create alert dialog
        builder.setView(dialogView);
        return builder.create();
    }

    // On clicking a button, perform this function to open the website
    class WebsiteClickListener implements View.OnClickListener {
        /**
         * Set from the adjusted URL when the listener is constructed, so the click opens exactly
         * the address the button was built from.
         */
        String url;

        WebsiteClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no installed app can handle a VIEW intent for this URL, the catch below shows a
            // long toast instead.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "Web Browser Not Found",
                        Toast.LENGTH_LONG).show();
            }
            // Dismisses the dialog whether or not a browser was found.
            getDialog().dismiss();
        }
    }

}
