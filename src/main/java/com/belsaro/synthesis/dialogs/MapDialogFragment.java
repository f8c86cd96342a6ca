/*
 * Shows a confirmation dialog with one button that displays a postal address and, when tapped,
 * opens a map search for that address. A caller builds the argument Bundle with createArguments
 * and sets it on the fragment. onCreate copies the eight strings into fields, onCreateDialog uses
 * them for the two-line button text, and the click listener reads the same fields again to build
 * the map query. The Bundle keys must match between createArguments and onCreate. The arguments
 * must be set before the fragment is created, because onCreate reads them without checking for
 * null.
 */
package com.belsaro.synthesis.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Util;

public class MapDialogFragment extends DialogFragment {

    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    private String city;
    private String state;
    private String zip;
    private String country;

    /**
     * Any of the eight values may be null; getString in onCreate then returns null for that key,
     * and the text builders below have to cope with it.
     */
    public static Bundle createArguments(String addressLine1, String addressLine2,
                                         String addressLine3, String addressLine4,
                                         String city, String state, String zip, String country) {
        Bundle args = new Bundle();
        args.putString("streetAddress1", addressLine1);
        args.putString("streetAddress2", addressLine2);
        args.putString("streetAddress3", addressLine3);
        args.putString("streetAddress4", addressLine4);
        args.putString("city", city);
        args.putString("state", state);
        args.putString("zip", zip);
        args.putString("country", country);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The fields are filled once here, so the button text and the later map query are built
        // from the same address.
        addressLine1 = args.getString("streetAddress1");
        addressLine2 = args.getString("streetAddress2");
        addressLine3 = args.getString("streetAddress3");
        addressLine4 = args.getString("streetAddress4");
        city = args.getString("city");
        state = args.getString("state");
        zip = args.getString("zip");
        country = args.getString("country");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_plain, null);
        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog returns the dialog that onCreateDialog built, so cancel only closes it
                // and starts nothing.
                getDialog().dismiss();
            }
        });

        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("View map?");

        // layout params for the map button, with 15dp margins
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 15dp to whole pixels for this screen; for example, density 1.5 gives 22.5,
        // which rounds to 23. The bottom margin stays 0, so only top margins separate stacked
        // content.
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F,
                getResources().getDisplayMetrics()));
        buttonParams.setMargins(margin, margin, margin, 0);

        // this is the button showing the address, clicking on it calls MapClickListener
        Button button = new Button(getActivity());
        button.setBackgroundResource(R.drawable.button_selector_trans);
        button.setLines(2);
        // If addressLine1 is null, Java concatenation writes it as the text "null". When the other
        // three lines add nothing, the whole string is exactly "null", and the next statement
        // treats that as having no street part.
        String s = addressLine1 + Util.concatNonEmpty(", ", addressLine2, null) + Util.concatNonEmpty(", ", addressLine3, null)
                + Util.concatNonEmpty(", ", addressLine4, null);
        // The street part is passed with "\n" as its trailing separator, so city, state and zip
        // can fall on the second of the two lines set above.
        button.setText(Util.concatNonEmpty(null, s.equals("null") ? null : s, "\n")
                + Util.concatSimple(city) + Util.concatNonEmpty(", ", state, null) + Util.concatNonEmpty(" ", zip, null));
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new MapClickListener());
        ((LinearLayout) dialogView.findViewById(R.id.plainDlg_mainLayout)).addView(button);

        // create alert dialog
        builder.setView(dialogView);
        return builder.create();
    }

    // On clicking a map button perform this function
    private class MapClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //  Generate map query string
            String s = addressLine1 + Util.concatNonEmpty(", ", addressLine2, null) + Util.concatNonEmpty(", ", addressLine3, null)
                    + Util.concatNonEmpty(", ", addressLine4, null);
            // Rebuilds the same street string as the button, but joins every part with commas and
            // adds the country at the end, because this is a search query rather than display
            // text. Uri.encode then percent-encodes spaces, commas and ampersands so the address
            // stays a single q parameter.
            String query = Util.concatNonEmpty(null, s.equals("null") ? null : s, ",")
                    + Util.concatNonEmpty(null, city, ",") + Util.concatNonEmpty(null, state, ",")
                    + Util.concatNonEmpty(null, zip, ",")
                    + Util.concatSimple(country);

            // Create and start intent for map view
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(query)));
            startActivity(mapIntent);
            // Closes the dialog after the map request has been sent.
            getDialog().dismiss();
        }
    }

}
