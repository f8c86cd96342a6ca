/*
 * Lets the user pick one stream filter (all, following or active) from radio buttons and hands a
 * changed choice back to a fragment identified by id. The arguments carry which options may show,
 * the current ContextModifier and the calling fragment's id. onCreateDialog inflates the filter
 * layout into the plain dialog, preselects the current choice and hides the disabled options.
 * Picking the choice that is already active only closes the dialog.
 */
package com.belsaro.synthesis.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.SearchActivity;
import com.belsaro.synthesis.objects.StreamContext.ContextModifier;

public class FilterDialogFragment extends DialogFragment {
	private boolean followingEnabled;
	private boolean activeEnabled;
	private ContextModifier activeModifier;
	/**
	 * This id is looked up in the parent fragment manager on click. The fragment found must
	 * implement FilterCallbacks, or the cast in onClick throws ClassCastException.
	 */
	private int callingFragmentId;

	public interface FilterCallbacks {
		void onFilterChanged(ContextModifier modifier);
	}

	/**
	 * A shortcut that always enables the active option.
	 */
	public static Bundle createArguments(boolean followingEnabled, ContextModifier activeModifier, int callingFragmentId) {
		return createArgumentsWithActive(followingEnabled, true, activeModifier, callingFragmentId);
	}

	public static Bundle createArgumentsWithActive(boolean followingEnabled, boolean activeEnabled, ContextModifier activeModifier, int callingFragmentId) {
		Bundle args = new Bundle();
		args.putBoolean("enableFollowing", followingEnabled);
		args.putBoolean("enableActive", activeEnabled);
		// Stored by name and restored with valueOf in onCreate, so toString must return the constant
		// name. activeModifier must not be null.
		args.putString("activeModifier", activeModifier.toString());
		args.putInt("callingFragmentID", callingFragmentId);

		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		this.followingEnabled = args.getBoolean("enableFollowing");
		this.activeEnabled = args.getBoolean("enableActive");
		// valueOf throws IllegalArgumentException if the stored name matches no constant.
		this.activeModifier = ContextModifier.valueOf(args.getString("activeModifier"));
		this.callingFragmentId = args.getInt("callingFragmentID");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		if (activity != null) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Get the layout inflater
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_plain, null);

			view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					requireDialog().dismiss();
				}
			});

			View titleView = view.findViewById(R.id.dialog_title);
			titleView.setVisibility(View.GONE);

			// attachToRoot is true, so the filter buttons become children of the main layout,
			// which is why they can be found on view below.
			inflater.inflate(R.layout.dialog_filters, (LinearLayout) view.findViewById(R.id.plainDlg_mainLayout), true);

			RadioButton all = view.findViewById(R.id.filterBtn_all);
			RadioButton following = view.findViewById(R.id.filterBtn_following);
			RadioButton active = view.findViewById(R.id.filterBtn_active);

			// The all option keeps its layout text and gains a suffix: the trimmed activity title
			// inside SearchActivity, otherwise "Posts".
			CharSequence labelPlus = (activity instanceof SearchActivity) ? activity.getTitle().toString().trim() : "Posts";
			all.setText(TextUtils.concat(all.getText(), labelPlus));

			// Only the radio button matching the current modifier starts checked.
			switch (this.activeModifier) {
				case All:
					all.setChecked(true);
					break;
				case Following:
					following.setChecked(true);
					break;
				case Active:
					active.setChecked(true);
					break;
			}

			all.setOnClickListener(new FilterClickListener(ContextModifier.All));
			// A disabled option is hidden and gets no listener, so it can never be picked.
			if (!followingEnabled) {
				following.setVisibility(View.GONE);
			} else {
				following.setOnClickListener(new FilterClickListener(ContextModifier.Following));
			}
			if (!activeEnabled) {
				active.setVisibility(View.GONE);
			} else {
				active.setOnClickListener(new FilterClickListener(ContextModifier.Active));
			}

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			builder.setView(view);

			// Create the AlertDialog object and return it
			return builder.create();
		} else {
			return null;
		}
	}

	class FilterClickListener implements OnClickListener {
		final ContextModifier modifier;

		FilterClickListener(ContextModifier modifier) {
			this.modifier = modifier;
		}

		@Override
		public void onClick(View v) {
			// Enum constants compare by identity. A tap on the current choice sends no callback,
			// but the dialog is still dismissed.
			if (modifier != activeModifier) {
				FilterCallbacks callBackFragment = (FilterCallbacks) getParentFragmentManager().findFragmentById(callingFragmentId);
				callBackFragment.onFilterChanged(this.modifier);
			}
			dismiss();
		}
	}
}
