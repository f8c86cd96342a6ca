/*
 * Base for drawer screens with a search action. Back first collapses an open search. When the
 * screen was opened from an entity, the up arrow closes it directly. The search and filter actions
 * are hidden while the navigation drawer is open. Extras in the launching intent decide the entity
 * case and can supply the action bar title.
 */
package com.belsaro.synthesis.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.fragments.EntityListFragment;

public abstract class SearchActivity extends BaseNavActivity implements EntityListFragment.StringCallback
{
    public String searchQuery;
    public MenuItem searchMenuItem;

    public void CloseSearch(View view)
    {
        searchMenuItem.collapseActionView();
    }


    /**
     * True when the intent carries a non-empty EXTRA_ENTITY_ID or any EXTRA_RELATIONSHIPS value;
     * an intent with no extras gives false.
     */
    boolean hasEntityExtras()
    {
        Bundle args = getIntent().getExtras();
        return args != null &&
                (!TextUtils.isEmpty(args.getString("EXTRA_ENTITY_ID")) || args.getSerializable("EXTRA_RELATIONSHIPS") != null);
    }

    /**
     * Leaves the current title when EXTRA_TITLE is missing or empty, or when there is no action
     * bar.
     */
    void applyTitleExtra()
    {
        Bundle args = getIntent().getExtras();
        if(args != null)
        {
            String title = args.getString("EXTRA_TITLE");
            if(!TextUtils.isEmpty(title))
            {
                ActionBar ab = getSupportActionBar();
                if(ab != null)
                {
                    ab.setTitle(title);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When started from an entity, the back/up button should return to the entity view.
        if(hasEntityExtras() && item.getItemId() == android.R.id.home)
        {
            // Finishing here skips BaseActivity's route through onBackPressed, so an expanded
            // search cannot swallow the up tap.
            finish();
            Anim.applyTransition(this, Anim.Directions.RIGHT);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (drawerLayout != null)
        {
            // While the drawer's navItems pane is open the search and filter actions are hidden,
            // and they are shown again otherwise; a menu lacking either item is left as it is.
            boolean isDrawerOpen = drawerLayout.isDrawerOpen(navItems);

            MenuItem nav_search = menu.findItem(R.id.action_search);
            if(nav_search != null)
            {
                nav_search.setVisible(!isDrawerOpen);
            }

            MenuItem nav_filter = menu.findItem(R.id.action_filter);
            if (nav_filter != null)
            {
                nav_filter.setVisible(!isDrawerOpen);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
