/*
 * Handles the expand and collapse of the search action in the options menu and shows a status text
 * behind lists. While search is open a shadow view is shown and every other menu item is hidden;
 * collapsing clears the query, restores the items and rebuilds the menu. setBackgroundStatus maps
 * each ListStatus to a visible message or hides the text.
 */
package com.belsaro.synthesis.common;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.belsaro.synthesis.R;

public class SearchActionListener implements MenuItem.OnActionExpandListener {
    private final Activity activity;
    private final Menu menu;

    public static enum ListStatus {
        Idle,
        Searching,
        Loading,
        NoResults,
        NoneFollowed,
        Error,
        NoNetwork,
    }

    public SearchActionListener(Activity activity, Menu menu) {
        super();
        this.activity = activity;
        this.menu = menu;
    }

    public static void setBackgroundStatus(final Activity activity, final ListStatus status) {
        // Posting to the UI thread lets background loaders call this; an activity without the
        // background_text view is left unchanged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView statusText = (TextView)activity.findViewById(R.id.background_text);
                if (statusText != null) {
                    switch (status) {
                        // Idle hides the text; each other status shows it with its own string, and
                        // Loading and Searching append "...".
                        case Idle:
                            statusText.setVisibility(View.GONE);
                            break;
                        case Loading:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(activity.getString(R.string.Loading)+"...");
                            break;
                        case NoneFollowed:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(activity.getString(R.string.None_Followed));
                            break;
                        case NoResults:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(activity.getString(R.string.No_Results));
                            break;
                        case Searching:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(activity.getString(R.string.Searching)+"...");
                            break;
                        case Error:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(activity.getString(R.string.Error));
                            break;
                        case NoNetwork:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(activity.getString(R.string.No_Network));
                            break;
                    }
                }
            }
        });
    }

    private void setOtherItemsVisible(MenuItem exclude, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            if (mi != exclude) {
                mi.setVisible(visible);
            }
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // SearchView overlay is closing.
        if (menuItem.getItemId() == R.id.action_search) {
            SearchView searchView = (SearchView) menuItem.getActionView();
            // Passing true submits the empty query, so listeners of the query see the search
            // cleared.
            searchView.setQuery("", true);

            activity.findViewById(R.id.window_shadow).setVisibility(View.GONE);
            setOtherItemsVisible(menuItem, true);

            activity.invalidateOptionsMenu();

            // Returning true lets the search item collapse; any other item returns false.
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // SearchView overlay is opening.
        if (menuItem.getItemId() == R.id.action_search) {
            activity.findViewById(R.id.window_shadow).setVisibility(View.VISIBLE);
            setOtherItemsVisible(menuItem, false);
            return true;
        }
        return false;
    }
}
