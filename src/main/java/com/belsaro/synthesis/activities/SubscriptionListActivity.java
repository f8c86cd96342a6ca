/*
 * Base for tabbed subscription lists: a ToggleViewPager holds the pages, a SlidingTabLayout shows
 * their titles, and a search action filters the list on one page. Typing in the search box stores
 * the trimmed query, moves the pager to the filter page and restarts that page's loader so it
 * reloads. While search is expanded the tabs are hidden and swiping is disabled. Confirmations
 * from dialogs mark a community or topic as followed and show a centered toast.
 */
package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.SearchActionListener;
import com.belsaro.synthesis.common.SlidingTabLayout;
import com.belsaro.synthesis.common.ToggleViewPager;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.dialogs.ConfirmDialogFragment;
import com.belsaro.synthesis.dialogs.FollowDialogFragment;
import com.belsaro.synthesis.fragments.BaseListFragment;

public abstract class SubscriptionListActivity extends BaseNavActivity  implements FollowDialogFragment.FollowCallbacks, ConfirmDialogFragment.ConfirmCallbacks, SearchView.OnQueryTextListener
{
    ToggleViewPager pager;
    private SlidingTabLayout tabLayout;
    private MenuItem searchMenuItem;

    /**
     * Null until the first query change, then the trimmed search text.
     */
    public String searchQuery = null;

    /**
     * The page at index getFilterType(), captured by the adapter's instantiateItem;
     * onQueryTextChange needs it set, because it serves as both the loader owner and the loader
     * callbacks.
     */
    BaseListFragment subscriptionListFragment = null;

    abstract class TitledPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * One title per page in pager order; the array's length is the page count.
         */
        final String[] titles;

        TitledPagerAdapter(FragmentManager fm, String[] titles)
        {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount()
        {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

        /**
         * A recreated activity's pager finds its pages again without getItem, so the filter page
         * is remembered here as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object item = super.instantiateItem(container, position);
            // getFilterType() is compared with a page position here and passed to setCurrentItem,
            // so it must return a valid page index.
            if (position == getFilterType())
                subscriptionListFragment = (BaseListFragment) item;
            return item;
        }
    }

    protected abstract int getFilterType();
    protected abstract int getLoaderId();

    /**
     * Picks the hint from the concrete screen type; any other subclass gets -1.
     */
    private int getSearchHintResId()
    {
        if(CommunityListActivity.class.isInstance(this))
        {
            return R.string.search_communities_hint;
        }
        else if(TopicListActivity.class.isInstance(this))
        {
            return R.string.search_topics_hint;
        }

        return -1;
    }

    public void CloseSearch(View view)
    {
        searchMenuItem.collapseActionView();
    }


    @Override
    public void onCancelled(int code)
    {
    }


    @Override
    public void onConfirmed(int code, String id)
    {
        // Code 0 follows a community and code 1 a topic with the given id; other codes do nothing.
        // The boolean returned by Util.updateFollowing picks the Followed or Unfollowed toast.
        if (code == 0)
        {
            boolean IsFollowing = Util.updateFollowing(this, Types.SubscriptionTypes.Community, id, true);
            this.onFollowToggled(IsFollowing);
        }
        else if(code == 1)
        {
            boolean IsFollowing = Util.updateFollowing(this, Types.SubscriptionTypes.Topic, id, true);
            this.onFollowToggled(IsFollowing);
        }
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Example: typing "  sales " stores "sales", jumps to the filter page and reloads it, and
        // hides the window shadow; clearing the box while search is expanded shows the shadow
        // again.
        searchQuery = query.trim();
        pager.setCurrentItem(getFilterType(), true);

        // The loader will reload with the new filter
        LoaderManager.getInstance(subscriptionListFragment).restartLoader(getLoaderId(), null, subscriptionListFragment);

        //check for window shade
        if (TextUtils.isEmpty(searchQuery) && searchMenuItem.isActionViewExpanded())
        {
            findViewById(R.id.window_shadow).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.window_shadow).setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        // Returning true marks the submit as handled, so SearchView does not run its own submit
        // action; filtering already happens as the text changes.
        return true;
    }

    @Override
    public void onFollowToggled(boolean isFollowed)
    {
        if(isFollowed)
        {
            Toast followToast = Toast.makeText(this, "Followed", Toast.LENGTH_SHORT);
            followToast.setGravity(Gravity.CENTER, 0, 0);
            followToast.show();
        }
        else
        {
            Toast followToast = Toast.makeText(this, "Unfollowed", Toast.LENGTH_SHORT);
            followToast.setGravity(Gravity.CENTER, 0, 0);
            followToast.show();
        }

    }


    @Override
    public void onBackPressed()
    {
        // The first back collapses an expanded search and stays on this screen; only a later back
        // reaches the base handling.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
        {
            searchMenuItem.collapseActionView();
        }
        //don't call super, we collapsed the search, don't want to move back.
        else
        {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_list);
        // Order matters: setToolbarLogo acts only after setupToolbar has assigned toolbar.
        setupToolbar();
        syncDrawer();
        setToolbarLogo();

        pager = findViewById(R.id.subscription_pager);

        tabLayout = findViewById(R.id.subscription_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabView(R.layout.slider_text, R.id.slider_text);
        tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.ka_grey_4));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.subscription_list_actions, menu);

        // Add filtering search.
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // searchMenuItem is first assigned here, so CloseSearch depends on the menu having been
        // created; until then back falls through to the base handler.
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        //set up listeners to show/hide the tabs on search -
        searchMenuItem.setOnActionExpandListener(new SearchExpandListener(this, menu));

        Util.setupSearchView(searchView, searchMenuItem, getSearchHintResId());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Binding the tabs in onPostCreate runs after any subclass onCreate has finished, so a
        // pager adapter set there is already in place.
        tabLayout.setViewPager(pager);
    }

    /**
     * Hides the tabs and locks paging while search is expanded, so the results stay on the filter
     * page, and restores both on collapse; the parent listener's handling still runs each time.
     */
    private class SearchExpandListener extends SearchActionListener
    {
        SearchExpandListener(Activity activity, Menu menu)
        {
            super(activity, menu);
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item)
        {
            SubscriptionListActivity.this.findViewById(R.id.subscription_tabs).setVisibility(View.VISIBLE);
            SubscriptionListActivity.this.pager.setPagingEnabled(true);
            return super.onMenuItemActionCollapse(item);
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item)
        {
            SubscriptionListActivity.this.findViewById(R.id.subscription_tabs).setVisibility(View.GONE);
            SubscriptionListActivity.this.pager.setPagingEnabled(false);
            return super.onMenuItemActionExpand(item);
        }
    }
}
