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
import com.belsaro.synthesis.activities.CompanyListActivity;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.dialogs.CallDialogFragment;
import com.belsaro.synthesis.dialogs.MapDialogFragment;
import com.belsaro.synthesis.entities.RelatedCompany;
import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * CompanyAdapter extends BaseAdapter. It displays related companies grouped under
 * headers, with buttons to call or map each company.
 */
public class CompanyAdapter extends BaseAdapter {

    private final ArrayList<RelatedEntity> companies;
    private final CompanyListActivity activity;

    private Drawable defaultBackground = null;

    /**
     * Constructor for CompanyAdapter. Sorts the related entities by role or relationship
     * and name so that they can be shown with their headers.
     *
     * @param activity The activity that spawns this CompanyAdapter.
     * @param companies The related companies to display.
     */
    public CompanyAdapter(Activity activity, ArrayList<RelatedEntity> companies) {
        // Only a CompanyListActivity may create this adapter; any other activity throws
        // ClassCastException.
        this.activity = (CompanyListActivity) activity;
        this.companies = companies;
        // Sorts the caller's list in place. Grouping equal labels next to each other is what lets
        // getItemViewType find a group's start by comparing a row with its neighbour.
        Collections.sort(this.companies, Util.RelatedEntityComparator.ascending(
                Util.RelatedEntityComparator.getComparator(
                        Util.RelatedEntityComparator.ROLEORRELATIONSHIP_SORT,
                        Util.RelatedEntityComparator.NAME_SORT)));
    }

    /**
     * getItem(): obtains the company at a certain position.
     * 
     * @param i The position of the company item.
     * @return
     * The company at that position.
     */
    public RelatedEntity getItem(int i) {
        return companies.get(i);
    }

    /**
     * getCount(): gets the amount of related companies for this item.
     * 
     * @return
     * The amount of companies for the item.
     */
    public int getCount() {
        return companies.size();
    }

    /**
     * getItemId(): obtains an ID based off a certain position.
     * 
     * @param i The position that signifies an item's index.
     * @return
     * The position "i" itself.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * getViewTypeCount(): Defines the number of viable view types a company item can portray.
     * 
     * @return
     * The number of different view types a company adapter can utilize.
     */
    public int getViewTypeCount() {
        // Type 0 is a row with a header, type 1 a plain row. ListView keeps a recycle pool per
        // type, so getItemViewType must return only 0 or 1.
        return 2;
    }

    /**
     * getItemViewType(): On inspection, if the position of a company item is equal to an index, an
     * associated viewType is assigned.
     * 
     * @param position The specific position that signifies an item's index.
     * @return
     * The view type to be associated with the items given position.
     */
    public int getItemViewType(int position) {
        // A row opens a new group when it is first or its role or relationship differs from the
        // previous row's: roles A, A, B give types 0, 1, 0.
        int viewType = 1;
        if (position == 0) {
            viewType = 0;
        } else {
            String curRoleOrRelationship = companies.get(position).roleOrRelationship;
            String prevRoleOrRelationship = companies.get(position - 1).roleOrRelationship;
            if (!curRoleOrRelationship.equals(prevRoleOrRelationship)) {
                viewType = 0;
            }
        }
        return viewType;
    }

    /**
     * getView(): populates and initializes the items in the XML layout.
     * 
     * @param position The given position of the related company item.
     * @param convertView The view to be associated with the related company item.
     * @param parent The parent that contains the related company item.
     * @return
     * The view that contains all company information.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = convertView;
        final int viewType = getItemViewType(position);

        CompanyCursorAdapter.CompanyViewHolder viewHolder;

        // A recycled view is reused only if its holder was built for the same type; a plain holder
        // has no header fields, so a header row needs a fresh layout.
        if (result == null || ((CompanyCursorAdapter.CompanyViewHolder) result.getTag()).viewType != viewType) {
            int layout = -1;
            if (viewType == 0) {
                layout = R.layout.row_company_with_header;
            } else if (viewType == 1) {
                layout = R.layout.row_company;
            }

            result = activity.getLayoutInflater().inflate(layout, parent, false);
            viewHolder = new CompanyCursorAdapter.CompanyViewHolder();
            viewHolder.viewType = viewType;

            if (viewType == 0) {
                viewHolder.groupNameText = (TextView) result.findViewById(R.id.row_header_groupName);
                viewHolder.separator = result.findViewById(R.id.row_header_separator);
                viewHolder.space = result.findViewById(R.id.row_header_space);
            }

            viewHolder.nameText = (TextView) result.findViewById(R.id.row_company_txtName);
            viewHolder.cityText = (TextView) result.findViewById(R.id.row_company_txtCity);
            viewHolder.phoneButton = (ImageButton) result.findViewById(R.id.row_company_btnPhone);
            viewHolder.mapButton = (ImageButton) result.findViewById(R.id.row_company_btnMap);
            viewHolder.contentLayout = (LinearLayout) result.findViewById(R.id.row_company_content);

            // Keeps the content background of the first inflated row so directory entries can get
            // it back after a recycled row was set to white.
            if (defaultBackground == null) {
                defaultBackground = viewHolder.contentLayout.getBackground();
            }

            result.setTag(viewHolder);
        } else {
            viewHolder = (CompanyCursorAdapter.CompanyViewHolder) result.getTag();
        }

        // Every entry is expected to be a RelatedCompany; any other RelatedEntity throws
        // ClassCastException.
        final RelatedCompany relatedCompany = (RelatedCompany) companies.get(position);

        // The first header gets a white separator and no space above it; later headers get the
        // separator drawable and a gap.
        if (viewType == 0) {
            if (position == 0) {
                viewHolder.separator.setBackgroundResource(android.R.color.white);
                viewHolder.space.setVisibility(View.GONE);
            } else {
                viewHolder.separator.setBackgroundResource(R.drawable.list_separator);
                viewHolder.space.setVisibility(View.VISIBLE);
            }
            // With no role or relationship, the header shows the NO_ROLE_ASSIGNED string instead.
            if (!TextUtils.isEmpty(relatedCompany.roleOrRelationship)) {
                viewHolder.groupNameText.setText(relatedCompany.roleOrRelationship);
            } else {
                viewHolder.groupNameText.setText(activity.getString(R.string.NO_ROLE_ASSIGNED));
            }
        }

        // Entries outside the directory get a white background. Directory entries get the saved
        // default, so a recycled row never keeps the white.
        if (!relatedCompany.relatedEntityInDirectory) {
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

        viewHolder.nameText.setText(relatedCompany.relatedEntityName);

        if (!TextUtils.isEmpty(relatedCompany.relatedEntitySecondaryLabel)) {

            viewHolder.cityText.setText(relatedCompany.relatedEntitySecondaryLabel);
            viewHolder.cityText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cityText.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a recycled row never calls the previous
        // company.
        if (!TextUtils.isEmpty(relatedCompany.workPhone)) {
            viewHolder.phoneButton.setImageResource(R.drawable.phone);
            viewHolder.phoneButton.setClickable(true);
            viewHolder.phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallDialogFragment newFragment = new CallDialogFragment();
                    newFragment.setArguments(CallDialogFragment.createArguments(relatedCompany.relatedEntityName,
                            relatedCompany.workPhone, null, null));
                    newFragment.show(activity.getSupportFragmentManager(), "CallDialog");
                }
            });
        } else {
            viewHolder.phoneButton.setImageResource(R.drawable.nophone);
            viewHolder.phoneButton.setClickable(false);
        }

        // The map dialog gets the whole address as its first street line, with every other part
        // null.
        if (!TextUtils.isEmpty(relatedCompany.address)) {
            viewHolder.mapButton.setImageResource(R.drawable.map);
            viewHolder.mapButton.setClickable(true);
            viewHolder.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapDialogFragment newFragment = new MapDialogFragment();
                    newFragment.setArguments(MapDialogFragment.createArguments(relatedCompany.address, null, null,
                            null, null, null, null, null));
                    newFragment.show(activity.getSupportFragmentManager(), "MapDialog");
                }
            });
        } else {
            viewHolder.mapButton.setImageResource(R.drawable.nomap);
            viewHolder.mapButton.setClickable(false);
        }

        return result;
    }

}
