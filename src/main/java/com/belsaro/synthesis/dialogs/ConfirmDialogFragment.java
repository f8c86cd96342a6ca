/*
 * Shows a yes/no confirmation with a caller-supplied title and positive-button text, and reports
 * the choice to the hosting activity through ConfirmCallbacks. confirmCode is echoed back in both
 * callbacks so one activity can tell several confirmations apart. subjectId is returned only on
 * confirm. Unlike the other dialogs in this package, it extends the framework
 * android.app.DialogFragment.
 */
package com.belsaro.synthesis.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsaro.synthesis.R;

public class ConfirmDialogFragment extends DialogFragment {
	private String title;
	private String positiveButtonText;
	private int confirmCode;
	private String subjectId;
	private Activity activity;
	/**
	 * This is null when the activity does not implement ConfirmCallbacks; both buttons then only
	 * dismiss the dialog.
	 */
	private ConfirmCallbacks callbacks;

	public interface ConfirmCallbacks {
		void onConfirmed(int confirmCode, String subjectId);

		void onCancelled(int confirmCode);
	}

	public static Bundle createArguments(String title, String positiveButtonText, int confirmCode, String subjectID) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("posBtnText", positiveButtonText);
		args.putInt("confirmCode", confirmCode);
		args.putString("subjectID", subjectID);

		return args;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The callback target is resolved once here, so the host activity must implement the
		// interface by the time the fragment is created.
		this.activity = this.getActivity();
		if (this.activity instanceof ConfirmCallbacks) {
			callbacks = ((ConfirmCallbacks) activity);
		} else {
			Log.e("ConfirmDialog", "Activity doesn't implement ConfirmDialog.ConfirmCallbacks");
		}

        // Unpack the data passed to us
		Bundle args = this.getArguments();
		this.title = args.getString("title");
		this.positiveButtonText = args.getString("posBtnText");
		// getInt yields 0 when the key is missing, so a bundle not built by createArguments
		// reports code 0.
		this.confirmCode = args.getInt("confirmCode");
		this.subjectId = args.getString("subjectID");
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Use the Builder class for convenient dialog construction
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

    	// Get the layout inflater
    	LayoutInflater inflater = this.getActivity().getLayoutInflater();
    	View view = inflater.inflate(R.layout.dialog_confirm, null);

		// The callback runs before dismiss, so the host sees the result while the dialog is still
		// showing.
		view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (callbacks != null) {
					callbacks.onCancelled(confirmCode);
				};

				ConfirmDialogFragment.this.getDialog().dismiss();
			}
		});

		TextView titleTxt = view.findViewById(R.id.dialog_title);
		titleTxt.setText(this.title);

		Button btn_positive = view.findViewById(R.id.dialog_positive);
		btn_positive.setText(this.positiveButtonText);
		btn_positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (callbacks != null) {
					callbacks.onConfirmed(confirmCode, subjectId);
				}

				ConfirmDialogFragment.this.getDialog().dismiss();
			}
		});

    	// Inflate and set the layout for the dialog
    	// Pass null as the parent view because its going in the dialog layout
    	builder.setView(view);

    	// Create the AlertDialog object and return it
    	return builder.create();
	}
}
