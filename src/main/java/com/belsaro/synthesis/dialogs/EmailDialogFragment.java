/*
 * Lists a person's email addresses as buttons and opens a mail app addressed to the one tapped.
 * onCreate reads the name and address list stored by createArguments. onCreateDialog builds one
 * button per address, in list order. Each button's listener sends an ACTION_SENDTO mailto: intent
 * and then closes the dialog.
 */
package com.belsaro.synthesis.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;

import java.util.ArrayList;

public class EmailDialogFragment extends DialogFragment {
    private String addresseeName;
    /**
     * Button order follows this list's order, and a duplicate address gives a duplicate button.
     */
    private ArrayList<String> emailAddresses;

    /**
     * Both keys, including "emaileeName", must match the ones onCreate reads back.
     */
    public static Bundle createArguments(String addresseeName, ArrayList<String> emails) {
        Bundle args = new Bundle();
        args.putString("emaileeName", addresseeName);
        args.putStringArrayList("emails", emails);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.addresseeName = args.getString("emaileeName");
        this.emailAddresses = args.getStringArrayList("emails");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_plain, null);

        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView titleTxt = view.findViewById(R.id.dialog_title);
        titleTxt.setText("Email " + this.addresseeName + "?");

        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // convert dp to px for displaymetrics
        int pixelDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

        // Left, top and right margins are 15 dp scaled by density (for example 45 px at density
        // 3.0), with none at the bottom. One LayoutParams object serves every button.
        lParam.setMargins(pixelDp, pixelDp, pixelDp, 0);

        // An empty list leaves only the title and the cancel control.
        for (String email : emailAddresses) {
            Button button = new Button(getActivity());
            button.setBackgroundResource(R.drawable.button_selector_trans);
            button.setSingleLine();

            button.setText(email);
            button.setLayoutParams(lParam);

            button.setOnClickListener(new EmailClickListener(email));

            LinearLayout mainLayout = view.findViewById(R.id.plainDlg_mainLayout);
            mainLayout.addView(button);
        }
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    class EmailClickListener implements View.OnClickListener {
        final String emailAddress;

        EmailClickListener(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + Uri.encode(emailAddress)));
            // ACTION_SENDTO with a mailto: URI matches only apps that handle email. When none is
            // installed, startActivity throws and a toast is shown instead.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(getActivity(), "Email App Not Found", Toast.LENGTH_LONG).show();
            }
            // This is reached after either a successful start or the toast, so every tap closes
            // the dialog.
            getDialog().dismiss();
        }
    }
}
