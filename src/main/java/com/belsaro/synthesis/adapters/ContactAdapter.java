package com.belsaro.synthesis.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.ContactListActivity;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.EmailDialogFragment;
import com.belsaro.synthesis.entities.RelatedContact;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The ContactAdapter extends BaseAdapter to display contacts to the user and the
 * contact information. When headers are shown, contacts are grouped under their
 * company name, and depending on the information offered about the contact it
 * creates the buttons (email, phone) accordingly.
 */
public class ContactAdapter extends BaseAdapter {

    /**
     * Sorted in place when headers are shown, so the caller's list order changes as well.
     */
    private final ArrayList<RelatedEntity> contacts;
    private final ContactListActivity activity;
    private final boolean showHeaders;
    private Drawable defaultBackground = null;

    /**
     * Constructor for the ContactAdapter. Ensures that it is provided the activity that spawned it,
     * the array of contacts it is managing, and whether or not to show headers.
     *
     * @param activity The activity that spawned this ContactAdapter object.
     * @param contacts The array list of RelatedEntity contacts that this adapter is managing.
     * @param showHeaders The boolean value that determines whether the UI should hold headers
     *                    or not.
     */
    public ContactAdapter(Activity activity, ArrayList<RelatedEntity> contacts, boolean showHeaders) {
        // Only a ContactListActivity may create this adapter; any other activity throws
        // ClassCastException.
        this.activity = (ContactListActivity) activity;
        this.contacts = contacts;
        this.showHeaders = showHeaders;
        // Sorting happens only when headers are shown; without headers the caller's order is kept
        // as given.
        if (showHeaders) {
            // Orders by secondary label, then name, so contacts with the same label sit together
            // and getItemViewType only has to compare neighbours.
            Collections.sort(this.contacts,
                             Util.RelatedEntityComparator.ascending(
                                     Util.RelatedEntityComparator.getComparator(
                                             Util.RelatedEntityComparator.SECNDARY_LABEL_SORT,
                                             Util.RelatedEntityComparator.NAME_SORT)));
        }
    }

    /**
     * getItem(): Gets the related contact at the specified, indexed position within the related
     * contact array.
     *
     * @param i The index position of the related contact.
     * @return
     * The related contact.
     */
    public RelatedEntity getItem(int i) {
        return contacts.get(i);
    }

    /**
     * getItemId(): Gets the index at that particular position of the item.
     *
     * @param i The position of the specific item within the adapter's contacts array.
     * @return
     * The position of the item.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * getViewTypeCount(): Gets the amount of view types utilized within the ContactAdapter.
     *
     * @return
     * The amount of total view types the ContactAdapter handles include no headers and headers.
     */
    public int getViewTypeCount() {
        // Type 0 is a row with a header, type 1 a plain row. ListView keeps a recycle pool per
        // type, so getItemViewType must return only 0 or 1.
        return 2;
    }

    /**
     * getCount(): gets the amount of contacts there are in the intended object.
     *
     * @return
     * The amount of total contacts there are to be displayed.
     */
    public int getCount() {
        return contacts.size();
    }

    /**
     * getItemViewType(): Determines whether the contact at the given position starts a new
     * header group.
     *
     * @param position The position of the contact.
     * @return
     * The view type to be associated with this contact item.
     */
    public int getItemViewType(int position) {
        int viewType = 1;
        // Without headers every row is the plain type 1, and type 0 is never produced.
        if (!showHeaders) {
            viewType = 1;
        } else {
            // With headers a row opens a new group when it is first or its label differs from the
            // previous one: labels X, Y, Y give types 0, 0, 1.
            if (position == 0) {
                viewType = 0;
            } else {
                String curSecondaryLabel = contacts.get(position).relatedEntitySecondaryLabel;
                String prevSecondaryLabel = contacts.get(position - 1).relatedEntitySecondaryLabel;
                if (!curSecondaryLabel.equals(prevSecondaryLabel)) {
                    viewType = 0;
                }
            }
        }
        return viewType;
    }

    /**
     * getView(): builds the contact item within the ListView and initializes it with the supplied
     * data.
     *
     * @param position The position that signifies the specific item within the adapter.
     * @param convertView The view that is to be converted into the intended contact layout.
     * @param parent The parent that holds the previously stated view as well.
     * @return
     * The built contact view item with the associated layout and image setup.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = convertView;
        final int viewType = getItemViewType(position);

        ContactCursorAdapter.ContactViewHolder viewHolder;

        // A recycled view is reused only if its holder was built for the same type; a plain holder
        // has no header fields, so a header row needs a fresh layout.
        if (result == null || ((ContactCursorAdapter.ContactViewHolder) result.getTag()).viewType
                != viewType) {

            int layout = -1;
            if (viewType == 0) {
                layout = R.layout.row_contact_with_header;
            } else if (viewType == 1) {
                layout = R.layout.row_contact;
            }

            result = activity.getLayoutInflater().inflate(layout, parent, false);
            viewHolder = new ContactCursorAdapter.ContactViewHolder();
            viewHolder.viewType = viewType;

            if (viewType == 0) {
                viewHolder.groupNameText = (TextView) result.findViewById(R.id.row_header_groupName);
                viewHolder.separator = result.findViewById(R.id.row_header_separator);
                viewHolder.space = result.findViewById(R.id.row_header_space);
            }

            viewHolder.nameText = (TextView) result.findViewById(R.id.row_contact_txtName);
            viewHolder.companyNameText = (TextView) result.findViewById(R.id.row_contact_txtCompanyName);
            viewHolder.titleOrRoleText = (TextView) result.findViewById(R.id.row_contact_txtTitleOrRole);
            viewHolder.emailButton = (ImageButton) result.findViewById(R.id.row_contact_btnEmail);
            viewHolder.phoneButton = (ImageButton) result.findViewById(R.id.row_contact_btnPhone);
            viewHolder.contentLayout = (LinearLayout) result.findViewById(R.id.row_contact_content);

            // Keeps the content background of the first inflated row so directory entries can get
            // it back after a recycled row was set to white.
            if (defaultBackground == null) {
                defaultBackground = viewHolder.contentLayout.getBackground();
            }

            result.setTag(viewHolder);
        } else {
            viewHolder = (ContactCursorAdapter.ContactViewHolder) result.getTag();
        }

        // Every entry is expected to be a RelatedContact; any other RelatedEntity throws
        // ClassCastException.
        final RelatedContact relatedContact = (RelatedContact) contacts.get(position);

        // The first header gets a white separator and no space above it. Later headers get the
        // separator drawable and a gap. An empty label falls back to the Unknown_Company string.
        if (viewType == 0) {
            if (position == 0) {
                viewHolder.separator.setBackgroundResource(android.R.color.white);
                viewHolder.space.setVisibility(View.GONE);
            } else {
                viewHolder.separator.setBackgroundResource(R.drawable.list_separator);
                viewHolder.space.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(relatedContact.relatedEntitySecondaryLabel)) {
                viewHolder.groupNameText.setText(relatedContact.relatedEntitySecondaryLabel);
            } else {
                viewHolder.groupNameText.setText(activity.getString(R.string.Unknown_Company));
            }
        }

        // Entries outside the directory get a white background. Directory entries get the saved
        // default, so a recycled row never keeps the white.
        if (!relatedContact.relatedEntityInDirectory) {
            viewHolder.contentLayout.setBackgroundResource(android.R.color.white);
        } else {
            // setBackground exists only from API 16 (JELLY_BEAN); older devices need
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.contentLayout.setBackground(defaultBackground);
            } else {
                viewHolder.contentLayout.setBackgroundDrawable(defaultBackground);
            }
        }

        viewHolder.nameText.setText(relatedContact.relatedEntityName);
        // The company name line is always hidden in this adapter.
        viewHolder.companyNameText.setVisibility(View.GONE);
        // With headers the secondary label is already in the group header, so this line shows the
        // role. Without headers it shows the secondary label instead.
        if (showHeaders && !TextUtils.isEmpty(relatedContact.roleOrRelationship)) {
            viewHolder.titleOrRoleText.setText(relatedContact.roleOrRelationship);
            viewHolder.titleOrRoleText.setVisibility(View.VISIBLE);
        } else if (!showHeaders && !TextUtils.isEmpty(relatedContact.relatedEntitySecondaryLabel)) {
            viewHolder.titleOrRoleText.setText(relatedContact.relatedEntitySecondaryLabel);
            viewHolder.titleOrRoleText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.titleOrRoleText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(relatedContact.email)) {
            viewHolder.emailButton.setImageResource(R.drawable.email);
            viewHolder.emailButton.setClickable(true);
            viewHolder.emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email dialog takes a list of addresses; a contact here supplies exactly
                    // one.
                    ArrayList<String> items = new ArrayList<String>();
                    items.add(relatedContact.email);
                    EmailDialogFragment newFragment = new EmailDialogFragment();
                    newFragment.setArguments(
                            EmailDialogFragment.createArguments(relatedContact.relatedEntityName, items));
                    newFragment.show(activity.getSupportFragmentManager(), "EmailDialog");
                }
            });
        } else {
            viewHolder.emailButton.setImageResource(R.drawable.noemail);
            viewHolder.emailButton.setClickable(false);
        }

        // Calling is offered when either the work or the mobile number is present. Both go to the
        // dialog, and either may be empty.
        if (TextUtils.isEmpty(relatedContact.workPhone) && TextUtils.isEmpty(relatedContact.mobilePhone)) {
            viewHolder.phoneButton.setImageResource(R.drawable.nophone);
            viewHolder.phoneButton.setClickable(false);
        } else {
            viewHolder.phoneButton.setImageResource(R.drawable.phone);
            viewHolder.phoneButton.setClickable(true);
            viewHolder.phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallDialogFragment newFragment = new CallDialogFragment();
                    newFragment.setArguments(CallDialogFragment.createArguments(relatedContact.relatedEntityName,
                            relatedContact.workPhone, null, relatedContact.mobilePhone));
                    newFragment.show(activity.getSupportFragmentManager(), "CallDialog");
                }
            });
        }

        return result;
    }

}
