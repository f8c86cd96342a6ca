package com.belsaro.synthesis.activities;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.b_2;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.crashlytics.g;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;

/**
 * Adds a navigation drawer whose entries follow the entity types returned by the
 * settings/availableEntities query, refreshed whenever that data changes.
 */
abstract class BaseNavActivity extends BaseActivity {

    DrawerLayout drawerLayout;
    View navItems;
    private b_2 drawerToggle;
    private Cursor entityCursor;
    private boolean navLocked = false;

    /**
     * The Handler is created with the activity on its thread, so onChange and the view updates in
     * updateNavVisibility run there.
     */
    private final ContentObserver entitiesObserver = new ContentObserver(
            new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Unregistering an observer that is not registered throws IllegalStateException, which
            // is ignored here.
            try {
                entityCursor.unregisterContentObserver(this);
            } catch (IllegalStateException e) {
                //do nothing, very odd
            }

            // Each change swaps in a fresh cursor and moves the observer onto it before the nav
            // entries are refreshed.
            entityCursor = getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "settings/availableEntities"), null, null, null, null);
            entityCursor.registerContentObserver(this);

            updateNavVisibility();
            super.onChange(selfChange);
        }
    };

    @Override
    protected void onDestroy() {
        unregisterObserver();
        // The observer is detached before the cursor is closed.
        if (entityCursor != null) {
            entityCursor.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed query leaves entityCursor null, and updateNavVisibility then does nothing.
        try {
            entityCursor = getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "settings/availableEntities"), null, null, null, null);
        } catch (SQLiteException e) {
            g.a().d(e);
        }
    }

    @Override
    protected void onResume() {
        // The observer is attached only while the activity is resumed, and only once setupDrawer
        // has run.
        if (drawerLayout != null) {
            registerObserver();
            drawerLayout.f(navItems);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (drawerLayout != null) {
            unregisterObserver();
            drawerLayout.f(navItems);
        }
        super.onPause();
    }

    private void unregisterObserver()
    {
        try {
            entityCursor.unregisterContentObserver(entitiesObserver);
        } catch (IllegalStateException e) {
            //do nothing, very odd
        }
    }

    private void registerObserver()
    {
        entityCursor.registerContentObserver(entitiesObserver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the drawer is locked, or before a toggle exists, menu items go to the superclass.
        if (!navLocked && drawerToggle != null && drawerToggle.g(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.k();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.f(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.D(navItems))
        {
            drawerLayout.f(navItems);
        } else {
            super.onBackPressed();
        }
    }

    void syncDrawer() {
        setupDrawer(navLocked);
    }

    /**
     * When locked, the drawer stays closed, no toggle is created and the entries keep their layout
     * visibility. syncDrawer calls this again with the last lock state, building a new toggle when
     * unlocked.
     */
    void setupDrawer(boolean isLocked) {
        navLocked = isLocked;
        drawerLayout = findViewById(R.id.nav_layout);
        navItems =  findViewById(R.id.nav_items);

        if (navLocked) {
            drawerLayout.U(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navItems);
        } else {
            // Both overrides pass 0.0f as the slide offset to super, so b sees 0 whatever the
            // drawer position.
            drawerToggle = new b_2(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void b(View drawerView, float slideOffset) {
                    super.b(drawerView, 0.0f);
                }

                @Override
                public void c(View drawerView) {
                    super.c(drawerView);
                    super.b(drawerView, 0.0f);
                }
            };

            // Set the drawer toggle as the DrawerListener
            drawerLayout.setDrawerListener(drawerToggle);

            updateNavVisibility();
        }
    }

    void updateNavVisibility() {
        // A closed or missing cursor leaves every entry as it is.
        if (entityCursor == null || entityCursor.isClosed()) {
            return;
        }

        // Each entry is shown only if some row's entityType equals that type's enum name.
        if (!Util.cursorContainsValue(entityCursor, "entityType", Types.EntityTypes.Employee.toString())) {
            navItems.findViewById(R.id.nav_employees).setVisibility(View.GONE);
        } else {
            navItems.findViewById(R.id.nav_employees).setVisibility(View.VISIBLE);
        }
        if (!Util.cursorContainsValue(entityCursor, "entityType", Types.EntityTypes.Contact.toString())) {
            navItems.findViewById(R.id.nav_contacts).setVisibility(View.GONE);
        } else {
            navItems.findViewById(R.id.nav_contacts).setVisibility(View.VISIBLE);
        }
        if (!Util.cursorContainsValue(entityCursor, "entityType", Types.EntityTypes.Project.toString())) {
            navItems.findViewById(R.id.nav_projects).setVisibility(View.GONE);
        } else {
            navItems.findViewById(R.id.nav_projects).setVisibility(View.VISIBLE);
        }
        if (!Util.cursorContainsValue(entityCursor, "entityType", Types.EntityTypes.Company.toString())) {
            navItems.findViewById(R.id.nav_companies).setVisibility(View.GONE);
        } else {
            navItems.findViewById(R.id.nav_companies).setVisibility(View.VISIBLE);
        }
        if (!Util.cursorContainsValue(entityCursor, "entityType", Types.EntityTypes.Opportunity.toString())) {
            navItems.findViewById(R.id.nav_opportunities).setVisibility(View.GONE);
        } else {
            navItems.findViewById(R.id.nav_opportunities).setVisibility(View.VISIBLE);
        }
    }
}
