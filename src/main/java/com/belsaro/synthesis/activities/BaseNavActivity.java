/*
 * Gives its subclasses a navigation drawer whose employee, contact, project, company and
 * opportunity entries are shown or hidden by the rows of the provider's settings/availableEntities
 * query. onCreate opens that cursor, onResume puts a content observer on it and onPause takes it
 * off, so provider changes are followed only while the screen is in front. Each change re-queries
 * and recomputes the entries. Subclasses call setupDrawer after setContentView; until then
 * drawerLayout is null and the lifecycle and back handling skip all drawer work. A locked drawer
 * stays closed and gets no toggle.
 */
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;

abstract class BaseNavActivity extends BaseActivity {

    /**
     * Set only by setupDrawer and null until it runs, which is what the drawerLayout != null
     * checks below test for.
     */
    DrawerLayout drawerLayout;
    View navItems;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null when the query in onCreate threw or returned null; the register and unregister helpers,
     * onDestroy and updateNavVisibility all check for that before use.
     */
    private Cursor entityCursor;
    /**
     * Remembered so syncDrawer can rebuild with the same mode; while true, onOptionsItemSelected
     * never hands the item to the toggle.
     */
    private boolean navLocked = false;

    /**
     * The Handler is made on the thread that builds the activity, so onChange runs there and may
     * touch the nav views.
     */
    private final ContentObserver entitiesObserver = new ContentObserver(
            new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            try {
                // Taken off the old cursor first; the IllegalStateException raised when it is not
                // registered there is ignored so the refresh still goes on.
                entityCursor.unregisterContentObserver(this);
            } catch (IllegalStateException e) {
                //do nothing, very odd
            }
            entityCursor.close();

            // Each change swaps in a fresh cursor, closing the old one, and moves the observer onto
            // it before the nav entries are refreshed.
            entityCursor = getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "settings/availableEntities"), null, null, null, null);
            entityCursor.registerContentObserver(this);

            // Recomputed from the new cursor, so a type added or removed in the provider shows or
            // hides its entry straight away.
            updateNavVisibility();
            super.onChange(selfChange);
        }
    };

    @Override
    protected void onDestroy() {
        // The observer is taken off before the cursor is closed; the helper already ignores a null
        // cursor.
        unregisterObserver();
        if (entityCursor != null) {
            entityCursor.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On SQLiteException the cursor stays null and the failure is only recorded in
            // Crashlytics, so the nav entries keep their layout state.
            entityCursor = getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "settings/availableEntities"), null, null, null, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onResume() {
        if (drawerLayout != null) {
            // Registered on resume and dropped on pause so no change callbacks arrive while the
            // screen is hidden; the drawer is closed both times so it is never found open on
            // return.
            registerObserver();
            drawerLayout.closeDrawer(navItems);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (drawerLayout != null) {
            unregisterObserver();
            drawerLayout.closeDrawer(navItems);
        }
        super.onPause();
    }

    private void unregisterObserver()
    {
        try {
            // Tolerates a null cursor and an observer that is not registered, since both onPause
            // and onDestroy call this.
            if (entityCursor != null)
                entityCursor.unregisterContentObserver(entitiesObserver);
        } catch (IllegalStateException e) {
            //do nothing, very odd
        }
    }

    private void registerObserver()
    {
        if (entityCursor != null)
            entityCursor.registerContentObserver(entitiesObserver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only when the drawer is unlocked and the toggle consumed the item by
        // opening or closing the drawer; anything else goes to the base class.
        if (!navLocked && drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            // Run after restore so the toggle icon matches whether the drawer came back open or
            // closed.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(navItems))
        {
            drawerLayout.closeDrawer(navItems);
        } else {
            super.onBackPressed();
        }
    }

    void syncDrawer() {
        // Repeats setupDrawer with the stored lock mode, finding the views again and, when
        // unlocked, building a new toggle.
        setupDrawer(navLocked);
    }

    /**
     * Needs a layout that contains nav_layout and nav_items to be set already. Locked: the drawer
     * is kept closed, no toggle is built and visibility is not recomputed. Unlocked: a toggle
     * becomes the drawer listener and the entries are set from the cursor.
     */
    void setupDrawer(boolean isLocked) {
        navLocked = isLocked;
        drawerLayout = findViewById(R.id.nav_layout);
        navItems =  findViewById(R.id.nav_items);

        if (navLocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navItems);
        } else {
            // Both overrides pass 0.0f as the slide offset to super, so onDrawerSlide sees 0
            // whatever the drawer position.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, 0.0f);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    super.onDrawerSlide(drawerView, 0.0f);
                }
            };

            // Set the drawer toggle as the DrawerListener
            drawerLayout.setDrawerListener(drawerToggle);

            // Needed here because the observer only reacts to later changes, not to the data
            // already in the cursor.
            updateNavVisibility();
        }
    }

    /**
     * Each of the five entries is VISIBLE when Util.cursorContainsValue finds that type's string
     * in the entityType column, else GONE. With rows for Project and Contact only, projects and
     * contacts show and employees, companies and opportunities are hidden. A null or closed cursor
     * returns at once and changes nothing.
     */
    void updateNavVisibility() {
        if (entityCursor == null || entityCursor.isClosed()) {
            return;
        }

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
