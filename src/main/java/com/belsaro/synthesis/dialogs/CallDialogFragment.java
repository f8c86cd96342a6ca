/*
 * Builds a dialog with one button for each known phone number of a callee, and places a call when
 * a button is tapped. onCreate reads the bundle made by createArguments and fills two parallel
 * lists: a display label and a dialable number at the same index, with the work phone first and
 * the mobile phone second. onCreateDialog turns each index into a button whose listener holds that
 * number. Calling needs the CALL_PHONE permission; without it, a tap only requests the permission
 * and closes the dialog.
 */
package com.belsaro.synthesis.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;

import java.util.ArrayList;
import java.util.Locale;

public class CallDialogFragment extends DialogFragment {
    private String calleeName;
    /**
     * Holds the display text for each button. Index i always pairs with index i of phoneNumbers,
     * so both lists must be added to together.
     */
    private final ArrayList<String> phoneLabels = new ArrayList<>();

    /**
     * Holds numbers without separators, used in the tel: URI. The extension goes only into the
     * label and never into the dialed number. For example, work "555-123-4567" with extension "12"
     * dials 5551234567 while its label ends in " x12".
     */
    private final ArrayList<String> phoneNumbers = new ArrayList<>();

    /**
     * These keys must match the ones read back in onCreate. Any value may be null; a null or empty
     * phone gets no button.
     */
    public static Bundle createArguments(String calleeName, String workPhone, String workPhoneExtension, String mobilePhone) {
        Bundle args = new Bundle();
        args.putString("calleeName", calleeName);
        args.putString("workPhone", workPhone);
        args.putString("workPhoneExtension", workPhoneExtension);
        args.putString("mobilePhone", mobilePhone);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        this.calleeName = args.getString("calleeName");
        String workPhone = args.getString("workPhone");
        String workPhoneExtension = args.getString("workPhoneExtension");
        String mobilePhone = args.getString("mobilePhone");

        if (!TextUtils.isEmpty(workPhone)) {
            // The country-aware formatNumber overload needs API 21; older devices use the
            // single-argument form. A number it cannot format is shown as stripped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                phoneLabels.add("(w) " + PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(workPhone), null, Locale.getDefault().getCountry())
                        + (TextUtils.isEmpty(workPhoneExtension) ? "" : " x" + workPhoneExtension));
            } else {
                phoneLabels.add("(w) " + PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(workPhone))
                        + (TextUtils.isEmpty(workPhoneExtension) ? "" : " x" + workPhoneExtension));
            }
            phoneNumbers.add(PhoneNumberUtils.stripSeparators(workPhone));
        }
        // This is added after the work entry, so when both numbers are present the work button is
        // listed first.
        if (!TextUtils.isEmpty(mobilePhone)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                phoneLabels.add("(m) " + PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(mobilePhone), null, Locale.getDefault().getCountry()));
            } else {
                phoneLabels.add("(m) " + PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(mobilePhone)));
            }
            phoneNumbers.add(PhoneNumberUtils.stripSeparators(mobilePhone));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = null;
        if (getActivity() != null) {
            builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_plain, null);

            view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            TextView title_txt = view.findViewById(R.id.dialog_title);
            title_txt.setText("Call " + this.calleeName + "?");

            // One LayoutParams instance is shared by every button. Margins are set on the left,
            // top and right only, so each button gets a gap above it and none below the last.
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // convert dp to px for displaymetrics
            int pixelDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

            // The 15 dp gap is scaled by screen density and rounded, e.g. 30 px at density 2.0 or
            // 45 px at density 3.0.
            lParam.setMargins(pixelDp, pixelDp, pixelDp, 0);

            // With neither phone set, both lists are empty and the dialog shows only the title and
            // the cancel control.
            for (int i = 0; i < phoneLabels.size(); i++) {
                Button button = new Button(getActivity());
                button.setBackgroundResource(R.drawable.button_selector_trans);
                button.setSingleLine();

                button.setText(phoneLabels.get(i));
                button.setLayoutParams(lParam);

                // Each listener captures its own number, so the button index no longer matters
                // after this line.
                button.setOnClickListener(new CallClickListener(phoneNumbers.get(i)));

                LinearLayout mainLayout = view.findViewById(R.id.plainDlg_mainLayout);
                mainLayout.addView(button);
            }
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view);
        }

        return builder.create();
    }

    /**
     * This is an inner, non-static class so that onClick can reach the fragment's getActivity,
     * startActivity and getDialog.
     */
    class CallClickListener implements View.OnClickListener {
        final String phoneNumber;

        CallClickListener(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View v) {
            // ACTION_CALL dials directly and needs CALL_PHONE at run time. The permission result
            // (request code 0) goes to the activity and this listener does not retry, so after
            // granting, the user must tap a number again.
            if (androidx.core.content.ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 0);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // send request to make call (must have tel: before number to register intent as making a call, otherwise no app can perform this request)
                intent.setData(Uri.parse("tel:" + this.phoneNumber));
                startActivity(intent);
            }
            // This runs on both branches, so the dialog closes whether a call started or only a
            // permission request was shown.
            getDialog().dismiss();
        }
    }
}
