package com.belsaro.synthesis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.EmailDialogFragment;

import java.util.ArrayList;

/**
 * Cursor-backed contact list showing name, company and title, with buttons to email or call the
 * contact. The holder is shared with ContactAdapter.
 */
public class ContactCursorAdapter extends CursorAdapter {

    public static class ContactViewHolder {
        /**
         * 0 for a row with a group header, 1 for a plain row. Rows of this adapter are always 1.
         */
        public int viewType;
        public TextView groupNameText;
        public View separator;
        public View space;
        public TextView nameText;
        public TextView companyNameText;
        public TextView titleOrRoleText;
        public ImageButton emailButton;
        public ImageButton phoneButton;
        public LinearLayout contentLayout;
        int nameColumn;
        int companyNameColumn;
        int titleColumn;
        int emailColumn;
        int workPhoneColumn;
        int mobilePhoneColumn;
    }

    private final ContactListActivity activity;

    public ContactCursorAdapter(ContactListActivity activity, Cursor cursor, int flags) {
        super(activity, cursor, flags);
        this.activity = activity;
    }

    /**
     * Shows the text, or hides the view when the text is empty; both are set on every bind because
     * rows are recycled.
     */
    private static void setOptionalText(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ContactViewHolder holder = (ContactViewHolder) view.getTag();

        final String contactName = cursor.getString(holder.nameColumn);
        holder.nameText.setText(contactName);
        setOptionalText(holder.companyNameText, cursor.getString(holder.companyNameColumn));
        setOptionalText(holder.titleOrRoleText, cursor.getString(holder.titleColumn));

        final String email = cursor.getString(holder.emailColumn);
        if (!TextUtils.isEmpty(email)) {
            holder.emailButton.setImageResource(R.drawable.email);
            holder.emailButton.setClickable(true);
            holder.emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> items = new ArrayList<String>();
                    items.add(email);
                    EmailDialogFragment newFragment = new EmailDialogFragment();
                    newFragment.setArguments(EmailDialogFragment.createArguments(contactName, items));
                    newFragment.show(activity.getSupportFragmentManager(), "EmailDialog");
                }
            });
        } else {
            holder.emailButton.setImageResource(R.drawable.noemail);
            holder.emailButton.setClickable(false);
        }

        // Either number enables calling; both go to the dialog.
        final String workPhone = cursor.getString(holder.workPhoneColumn);
        final String mobilePhone = cursor.getString(holder.mobilePhoneColumn);
        if (TextUtils.isEmpty(workPhone) && TextUtils.isEmpty(mobilePhone)) {
            holder.phoneButton.setImageResource(R.drawable.nophone);
            holder.phoneButton.setClickable(false);
        } else {
            holder.phoneButton.setImageResource(R.drawable.phone);
            holder.phoneButton.setClickable(true);
            holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallDialogFragment newFragment = new CallDialogFragment();
                    newFragment.setArguments(CallDialogFragment.createArguments(contactName, workPhone, null, mobilePhone));
                    newFragment.show(activity.getSupportFragmentManager(), "CallDialog");
                }
            });
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_contact, parent, false);

        ContactViewHolder holder = new ContactViewHolder();
        holder.viewType = 1;
        holder.nameText = (TextView) view.findViewById(R.id.row_contact_txtName);
        holder.companyNameText = (TextView) view.findViewById(R.id.row_contact_txtCompanyName);
        holder.titleOrRoleText = (TextView) view.findViewById(R.id.row_contact_txtTitleOrRole);
        holder.emailButton = (ImageButton) view.findViewById(R.id.row_contact_btnEmail);
        holder.phoneButton = (ImageButton) view.findViewById(R.id.row_contact_btnPhone);
        holder.contentLayout = (LinearLayout) view.findViewById(R.id.row_contact_content);
        holder.nameColumn = cursor.getColumnIndexOrThrow("contactName");
        holder.companyNameColumn = cursor.getColumnIndexOrThrow("companyName");
        holder.titleColumn = cursor.getColumnIndexOrThrow("title");
        holder.emailColumn = cursor.getColumnIndexOrThrow("email");
        holder.workPhoneColumn = cursor.getColumnIndexOrThrow("workPhone");
        holder.mobilePhoneColumn = cursor.getColumnIndexOrThrow("mobilePhone");
        view.setTag(holder);

        return view;
    }

}
