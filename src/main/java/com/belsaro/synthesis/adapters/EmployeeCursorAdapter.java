/*
 * Turns each cursor row of the employee directory into a list row. newView inflates row_employee
 * once per row view and keeps its child views and image size key in an EmployeeViewHolder set as
 * the view's tag. bindView reads the projection columns by name and fills that holder, so the
 * cursor must carry every column it reads or getColumnIndexOrThrow throws. The email and call
 * buttons open dialogs on the activity's support fragment manager, using values captured from the
 * row at bind time. Headshots load through ImageLoader from the application's base URL with
 * authentication headers.
 */
package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.SearchActivity;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.EmailDialogFragment;

import java.util.ArrayList;

/**
 * Cursor-backed employee list showing headshot, name and title, with buttons to email or call the
 * employee. The holder is shared with EmployeeAdapter.
 */
public class EmployeeCursorAdapter extends CursorAdapter {

    /**
     * The columns this adapter binds; EmployeeListFragment queries exactly these.
     */
    public static final String[] projectionColumns = {
            "_id",
            "employeeID",
            "fullName",
            "title",
            "email",
            "workPhone",
            "workPhoneExtension",
            "mobilePhone",
            "primaryImageID"
    };

    /**
     * Caches a row's child views so bindView does not search the layout on every bind; newView
     * fills every field before storing the holder as the view's tag.
     */
    public static class EmployeeViewHolder {
        public TextView nameText;
        public TextView titleText;
        public TextView roleText;
        public ImageView headshotImage;
        public ImageButton emailButton;
        public ImageButton phoneButton;
        /**
         * Image size key appended to each headshot URL, worked out once per row view.
         */
        public String imageSize;
    }

    /**
     * Kept as a SearchActivity because the dialogs are shown through its support fragment manager;
     * it is also the context for image loading.
     */
    private final SearchActivity activity;
    private final SynthesisApplication app;

    public EmployeeCursorAdapter(SearchActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
        this.activity = activity;
        // The cast throws unless the application object is a SynthesisApplication; app supplies
        // baseUrl and the auth headers for headshot requests.
        this.app = (SynthesisApplication) activity.getApplicationContext();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The tag was set in newView, which CursorAdapter calls before the first bind of each row
        // view.
        EmployeeViewHolder holder = (EmployeeViewHolder) view.getTag();

        // These values are final so the click listeners below capture this row's name; a recycled
        // view gets a fresh listener at its next bind.
        final String fullName = cursor.getString(cursor.getColumnIndexOrThrow("fullName"));
        holder.nameText.setText(fullName);

        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        // A null or empty title hides the line, so a recycled row does not show the previous
        // employee's title.
        if (!TextUtils.isEmpty(title)) {
            holder.titleText.setText(title);
            holder.titleText.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setVisibility(View.GONE);
        }
        // A directory row has no role or relationship.
        holder.roleText.setVisibility(View.GONE);

        final String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        if (!TextUtils.isEmpty(email)) {
            holder.emailButton.setImageResource(R.drawable.email);
            holder.emailButton.setClickable(true);
            holder.emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog takes a list of addresses, and a directory row contributes its
                    // single email.
                    ArrayList<String> emails = new ArrayList<>();
                    emails.add(email);
                    EmailDialogFragment newFragment = new EmailDialogFragment();
                    newFragment.setArguments(EmailDialogFragment.createArguments(fullName, emails));
                    // Shown under the tag "EmailDialog" on the activity's support fragment
                    // manager.
                    newFragment.show(activity.getSupportFragmentManager(), "EmailDialog");
                }
            });
        } else {
            holder.emailButton.setImageResource(R.drawable.noemail);
            holder.emailButton.setClickable(false);
        }

        // Either number enables calling; the dialog gets the work number, its extension and the
        // mobile number.
        final String workPhone = cursor.getString(cursor.getColumnIndexOrThrow("workPhone"));
        final String workPhoneExtension = cursor.getString(cursor.getColumnIndexOrThrow("workPhoneExtension"));
        final String mobilePhone = cursor.getString(cursor.getColumnIndexOrThrow("mobilePhone"));
        // With only a mobile number, for example, the button is still enabled, and the dialog
        // receives the empty or null work values alongside it.
        if (!TextUtils.isEmpty(workPhone) || !TextUtils.isEmpty(mobilePhone)) {
            holder.phoneButton.setImageResource(R.drawable.phone);
            holder.phoneButton.setClickable(true);
            holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallDialogFragment newFragment = new CallDialogFragment();
                    // The extension is passed as read, even when the work phone itself is empty.
                    newFragment.setArguments(CallDialogFragment.createArguments(fullName, workPhone, workPhoneExtension, mobilePhone));
                    newFragment.show(activity.getSupportFragmentManager(), "CallDialog");
                }
            });
        } else {
            holder.phoneButton.setImageResource(R.drawable.nophone);
            holder.phoneButton.setClickable(false);
        }

        String primaryImageID = cursor.getString(cursor.getColumnIndexOrThrow("primaryImageID"));
        if (!TextUtils.isEmpty(primaryImageID)) {
            // The URL is baseUrl, then "media/", the image ID, "/data/" and the size key; an ID of
            // "42" gives baseUrl followed by "media/42/data/" and holder.imageSize.
            String imageUrl = app.baseUrl + "media/" + primaryImageID + "/data/" + holder.imageSize;
            // GlideUrl attaches the auth headers to the media request; the placeholder shows while
            // the image loads, and circleCrop crops the headshot to a circle.
            ImageLoader.with(activity).load(new GlideUrl(imageUrl, Util.getAuthHeaders(app))).placeholder(R.drawable.missingheadshot).circleCrop().into(holder.headshotImage);
        } else {
            // A recycled row may still be loading the previous employee's headshot
            ImageLoader.with(activity).clear(holder.headshotImage);
            holder.headshotImage.setImageResource(R.drawable.missingheadshot);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_employee, parent, false);

        EmployeeViewHolder holder = new EmployeeViewHolder();
        holder.nameText = (TextView) view.findViewById(R.id.row_employee_txtName);
        holder.titleText = (TextView) view.findViewById(R.id.row_employee_txtTitle);
        holder.roleText = (TextView) view.findViewById(R.id.row_employee_txtRoleOrRel);
        holder.headshotImage = (ImageView) view.findViewById(R.id.row_employee_imgHeadshot);
        holder.emailButton = (ImageButton) view.findViewById(R.id.row_employee_btnEmail);
        holder.phoneButton = (ImageButton) view.findViewById(R.id.row_employee_btnPhone);
        // Worked out once per inflated view for a 50 by 50 headshot and reused by every bind of
        // that view.
        holder.imageSize = Util.getImageSizeKey(activity, 50, 50, true);
        // bindView reads this tag, so it must be set before the view is returned.
        view.setTag(holder);

        return view;
    }

}
