/*
 * Shows a dialog offering to email a contact's vCard file; its one button hands the file to an
 * email app through a content URI and then closes the dialog. createArguments stores the name and
 * the File in a Bundle, and onCreate reads them back. The button's listener uses the stored File
 * only when it is tapped. If no app can handle the send, a toast is shown instead.
 */
package com.belsaro.synthesis.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;

import java.io.File;

// Makes dialog for sharing vCard.
public class VCardDialogFragment extends DialogFragment {

    private String contactName;
    private File vCardFile;

    /**
     * File implements Serializable, so it can travel in the Bundle; onCreate casts it back to
     * File.
     */
    public static Bundle createArguments(String contactName, File vCardFile) {
        Bundle args = new Bundle();
        args.putString("contactName", contactName);
        args.putSerializable("vCard", vCardFile);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        contactName = args.getString("contactName");
        vCardFile = (File) args.getSerializable("vCard");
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

        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("Share " + contactName + "'s vCard?");

        // layout params for the vCard button, with 15dp margins
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 15dp to whole pixels for this display, rounding fractions; the bottom margin is
        // left at 0.
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F,
                getResources().getDisplayMetrics()));
        buttonParams.setMargins(margin, margin, margin, 0);

        Button button = new Button(getActivity());
        button.setBackgroundResource(R.drawable.button_selector_trans);
        button.setSingleLine();
        button.setText("Email vCard");
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the choice to apps that handle email messages.
                intent.setType("message/rfc822");
                // The authority must equal the package name plus ".fileProvider", as declared for
                // the app's FileProvider. getUriForFile throws IllegalArgumentException if the
                // file lies outside the paths that provider is set up to share.
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileProvider", vCardFile);
                // The vCard is attached as EXTRA_STREAM, so the receiving app reads it through the
                // content URI rather than a raw file path.
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Email App Not Found",
                            Toast.LENGTH_LONG).show();
                }
                // Runs whether or not an email app was found, so the dialog closes in both cases.
                getDialog().dismiss();
            }
        });
        ((LinearLayout) dialogView.findViewById(R.id.plainDlg_mainLayout)).addView(button);

        // create alert dialog
        builder.setView(dialogView);
        return builder.create();
    }
}
