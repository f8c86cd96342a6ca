/*
 * Shows a dialog titled with the recipient's name that lists one button per phone number; tapping
 * a button opens an SMS conversation for that number and closes the dialog. createArguments packs
 * the name and the number list into a Bundle, and onCreate reads them back into fields.
 * onCreateDialog then builds a button with its own SmsClickListener for each number. The Bundle
 * keys must match in both places.
 */
package com.belsaro.synthesis.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;

import java.util.ArrayList;

// Makes dialog with phone number buttons for sms messaging.
public class PhoneDialogFragment extends DialogFragment {

    private String recipientName;
    private ArrayList<String> phoneNumbers;

    /**
     * The list is stored as given. onCreateDialog later loops over it, so it must not be null. An
     * empty list produces a dialog with only the title and the cancel control.
     */
    public static Bundle createArguments(String recipientName, ArrayList<String> phones) {
        Bundle args = new Bundle();
        args.putString("messageeName", recipientName);
        args.putStringArrayList("phones", phones);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        recipientName = args.getString("messageeName");
        phoneNumbers = args.getStringArrayList("phones");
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

        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("Text " + recipientName + "?");

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 15dp to pixels for the current display; for example, density 2.0 gives 30. The
        // bottom margin is 0.
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F,
                getResources().getDisplayMetrics()));
        buttonParams.setMargins(margin, margin, margin, 0);

        // Each number gets its own button and listener, so buttons appear on screen in the same
        // order as the list.
        for (String phoneNumber : phoneNumbers) {
            Button button = new Button(getActivity());
            button.setBackgroundResource(R.drawable.button_selector_trans);
            button.setSingleLine();
            // stripSeparators drops spaces, dashes and parentheses, so "(555) 123-4567" becomes
            // "5551234567" before formatNumber lays it out again for display. The listener
            // receives only the stripped form.
            button.setText(PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(phoneNumber)));
            button.setLayoutParams(buttonParams);
            button.setOnClickListener(new SmsClickListener(PhoneNumberUtils.stripSeparators(phoneNumber)));
            ((LinearLayout) dialogView.findViewById(R.id.plainDlg_mainLayout)).addView(button);
        }

        // create alert dialog
        builder.setView(dialogView);
        return builder.create();
    }

    // On clicking a button perform this function
    class SmsClickListener implements View.OnClickListener {
        /**
         * Each listener holds the number for its own button, so a tap always texts the number
         * shown on that button.
         */
        final String phoneNumber;

        SmsClickListener(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View v) {
            // Opens an sms URI for this number in whichever messaging app handles it.
            // fromParts encodes the number itself, so a leading + or a # reaches the app as typed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null)));
            // Closes the dialog once the messaging app has been asked to open.
            getDialog().dismiss();
        }
    }

}
