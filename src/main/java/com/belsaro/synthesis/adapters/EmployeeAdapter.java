/*
 * Binds a list of related entities to employee rows, each showing a name, an optional secondary
 * label and role, a circular headshot, and email and call buttons that open dialogs. maxCount can
 * cap the list: it limits getCount and also strips the side padding from rows. Rows are recycled
 * through the view holder type from EmployeeCursorAdapter, so every field set for one employee
 * must be set or hidden again for the next one. Headshots are requested from the app's base URL
 * with auth headers through ImageLoader.
 */
package com.belsaro.synthesis.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.BaseActivity;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.EmailDialogFragment;
import com.belsaro.synthesis.entities.RelatedEmployee;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;

/**
 * An adapter for related employees
 */
public class EmployeeAdapter extends BaseAdapter {
    /**
     * When showActions is true this must be a BaseActivity, because the button listeners cast it
     * to reach the support fragment manager.
     */
    private final Activity activity;
    /**
     * Every element must be a RelatedEmployee, because getView casts each item it binds.
     */
    private final ArrayList<RelatedEntity> relatedEntities;
    private final SynthesisApplication app;
    /**
     * Zero or below means the list has no cap.
     */
    private final int maxCount;
    private final boolean showActions;
    private final boolean showSecondaryLabel;

    /**
     * This constructor always shows the secondary label.
     */
    public EmployeeAdapter(Activity activity, ArrayList<RelatedEntity> relatedEntities, int maxCount, boolean showActions) {
        this.activity = activity;
        this.relatedEntities = relatedEntities;
        this.app = (SynthesisApplication) activity.getApplicationContext();
        this.maxCount = maxCount;
        this.showActions = showActions;
        this.showSecondaryLabel = true;
    }

    public EmployeeAdapter(Activity activity, ArrayList<RelatedEntity> relatedEntities, int maxCount, boolean showActions, boolean showSecondaryLabel) {
        this.activity = activity;
        this.relatedEntities = relatedEntities;
        this.app = (SynthesisApplication) activity.getApplicationContext();
        this.maxCount = maxCount;
        this.showActions = showActions;
        this.showSecondaryLabel = showSecondaryLabel;
    }

    @Override
    public RelatedEntity getItem(int position) {
        return relatedEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // The count is capped only when maxCount is positive. With size 5 and maxCount 3 the
        // result is 3, with size 2 and maxCount 3 it is 2, and with maxCount 0 it is the full
        // size.
        return relatedEntities.size() > maxCount && maxCount > 0 ? maxCount : relatedEntities.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmployeeCursorAdapter.EmployeeViewHolder viewHolder;
        View view;
        if (convertView == null) {
            // The row is inflated against parent without being attached, so its layout params come
            // from the list.
            view = activity.getLayoutInflater().inflate(R.layout.row_employee, parent, false);
            // Rows of a limited list drop their horizontal padding
            if (maxCount > 0) {
                view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
            }
            viewHolder = new EmployeeCursorAdapter.EmployeeViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.row_employee_txtName);
            viewHolder.titleText = (TextView) view.findViewById(R.id.row_employee_txtTitle);
            viewHolder.roleText = (TextView) view.findViewById(R.id.row_employee_txtRoleOrRel);
            viewHolder.headshotImage = (ImageView) view.findViewById(R.id.row_employee_imgHeadshot);
            viewHolder.emailButton = (ImageButton) view.findViewById(R.id.row_employee_btnEmail);
            viewHolder.phoneButton = (ImageButton) view.findViewById(R.id.row_employee_btnPhone);
            // The size key is worked out once for each inflated row and then reused in every
            // headshot URL bound to that row.
            viewHolder.imageSize = Util.getImageSizeKey(activity, 50, 50, true);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (EmployeeCursorAdapter.EmployeeViewHolder) view.getTag();
        }

        final RelatedEmployee relatedEmployee = (RelatedEmployee)relatedEntities.get(position);

        viewHolder.nameText.setText(relatedEmployee.relatedEntityName);

        // The title line shows only when the flag is on and a label exists. Otherwise it is
        // removed from layout, so the row collapses.
        if (showSecondaryLabel && !TextUtils.isEmpty(relatedEmployee.relatedEntitySecondaryLabel)) {
            viewHolder.titleText.setText(relatedEmployee.relatedEntitySecondaryLabel);
            viewHolder.titleText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.titleText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(relatedEmployee.roleOrRelationship)) {
            viewHolder.roleText.setText(relatedEmployee.roleOrRelationship);
            viewHolder.roleText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.roleText.setVisibility(View.GONE);
        }

        if (showActions) {

            // The listener captures this row's employee as a final local, so each rebinding
            // installs a new listener for the current employee.
            if (!TextUtils.isEmpty(relatedEmployee.email)) {
                viewHolder.emailButton.setImageResource(R.drawable.email);
                viewHolder.emailButton.setClickable(true);
                viewHolder.emailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> email = new ArrayList<>();
                        email.add(relatedEmployee.email);
                        final EmailDialogFragment newFragment = new EmailDialogFragment();
                        newFragment.setArguments(EmailDialogFragment.createArguments(relatedEmployee.relatedEntityName, email));
                        newFragment.show(((BaseActivity)activity).getSupportFragmentManager(), "EmailDialog");
                    }
                });
            } else {
                viewHolder.emailButton.setImageResource(R.drawable.noemail);
                viewHolder.emailButton.setClickable(false);
            }

            // Either phone number is enough to enable calling. The dialog receives the work phone,
            // the extension and the mobile number, and any of these may be empty.
            if (!TextUtils.isEmpty(relatedEmployee.workPhone) || !TextUtils.isEmpty(relatedEmployee.mobilePhone)) {
                viewHolder.phoneButton.setImageResource(R.drawable.phone);
                viewHolder.phoneButton.setClickable(true);
                viewHolder.phoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CallDialogFragment newFragment = new CallDialogFragment();
                        newFragment.setArguments(CallDialogFragment.createArguments(relatedEmployee.relatedEntityName, relatedEmployee.workPhone, relatedEmployee.workPhoneExtension, relatedEmployee.mobilePhone));
                        newFragment.show(((BaseActivity)activity).getSupportFragmentManager(), "CallDialog");
                    }
                });
            } else {
                viewHolder.phoneButton.setImageResource(R.drawable.nophone);
                viewHolder.phoneButton.setClickable(false);
            }

        } else {
            // With actions off, both buttons are removed from layout rather than only disabled.
            viewHolder.emailButton.setVisibility(View.GONE);
            viewHolder.phoneButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(relatedEmployee.primaryImageID)) {
            // The URL is baseUrl followed by media/, the image ID, /data/ and the size key. For
            // image ID abc and size key k, the appended part is media/abc/data/k.
            String imageUrl = app.baseUrl + "media/" + relatedEmployee.primaryImageID + "/data/" + viewHolder.imageSize;
            // The headers are wrapped into the GlideUrl, so the image request carries the app's
            // authentication headers.
            Headers headers = Util.getAuthHeaders(app);
            // The placeholder shows while the image loads, and the loaded image is cropped to a
            // circle.
            ImageLoader.with(activity).load(new GlideUrl(imageUrl, headers)).placeholder(R.drawable.missingheadshot).circleCrop().into(viewHolder.headshotImage);
        } else {
            // A recycled row may still be loading the previous employee's headshot
            ImageLoader.with(activity).clear(viewHolder.headshotImage);
            viewHolder.headshotImage.setImageResource(R.drawable.missingheadshot);
        }

        return view;
    }
}
