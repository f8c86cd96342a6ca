/*
 * Base for the app's activities: it sets up the toolbar and its logo, moves between top-level
 * screens, opens the stream screen and pairs screen changes with slide transitions. Moving forward
 * uses Anim's LEFT transition and leaving uses RIGHT. Subclasses call setupToolbar before
 * setToolbarLogo, because the logo is applied only once toolbar is set. The go* handlers take a
 * View so they can serve as click handlers, and all of them go through navigateTo.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.objects.StreamContext;

import java.io.File;

public abstract class BaseActivity extends AppCompatActivity
{
    Toolbar toolbar;


    /**
     * isInstance also matches subclasses, so being on a screen of the destination type or a
     * subtype of it counts as already being there. In that case nothing is started, and a
     * BaseNavActivity closes its drawer instead.
     */
    private void navigateTo(Class<?> destinationClass)
    {
        if (!destinationClass.isInstance(this))
        {
            Intent intent = new Intent(this, destinationClass);
            startActivity(intent);
            Anim.applyTransition(this, Anim.Directions.LEFT);
        }
        else if(this instanceof BaseNavActivity)
        {
            ((BaseNavActivity)this).drawerLayout.closeDrawers();
        }
    }


    void setupToolbar()
    {
        // A subclass may assign toolbar first; otherwise the layout must already be set so that
        // R.id.toolbar can be found.
        if(toolbar == null)
        {
            toolbar = findViewById(R.id.toolbar);
        }
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // Home-as-up installs the default up indicator, which the navigation icon set next
        // replaces; taps on it arrive in onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);

        //change the back arrow before animation
        toolbar.setNavigationIcon(R.drawable.backarrow);
    }


    public void openStream(StreamContext.ContextTypes contextType, String contextID, String contextName)
    {
        Intent intent = new Intent(this, StreamActivity.class);
        intent.putExtras(
                StreamActivity.createArguments(contextType, contextID, contextName));
        startActivity(intent);
        Anim.applyTransition(this, Anim.Directions.LEFT);
    }


    void setToolbarLogo()
    {
        if(toolbar != null)
        {
            // get the file that the mini logo is written to
            File miniLogoFile = new File(getFilesDir(), "mobileMiniLogo.jpg");

            // A mini logo file in the app's files directory takes precedence over the bundled
            // default logo.
            if (miniLogoFile.exists())
            {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapDrawable.createFromPath(miniLogoFile.getPath());
                // Matching the display density scales the decoded bitmap to the screen instead of
                // drawing it at its raw pixel size.
                bitmapDrawable.setTargetDensity(getResources().getDisplayMetrics());
                toolbar.setLogo(bitmapDrawable);
            }
            else
            {
                // set logo to our default
                toolbar.setLogo(R.drawable.logos_topnavbar);
            }

            // move toolbar logo to left corner
            toolbar.setContentInsetStartWithNavigation(0);
        }
    }


    public void goCommunities(View view)
    {
        navigateTo(CommunityListActivity.class);
    }


    public void goCompanies(View view)
    {
        navigateTo(CompanyListActivity.class);
    }


    public void goContacts(View view)
    {
        navigateTo(ContactListActivity.class);
    }


    public void goEmployees(View view)
    {
        navigateTo(EmployeeListActivity.class);
    }


    public void goHome(View view)
    {
        navigateTo(HomeActivity.class);
    }


    public void goOpportunities(View view)
    {
        navigateTo(OpportunityListActivity.class);
    }


    public void goProjects(View view)
    {
        navigateTo(ProjectListActivity.class);
    }


    public void goSettings(View view)
    {
        navigateTo(SettingsActivity.class);
    }


    public void goTopics(View view)
    {
        navigateTo(TopicListActivity.class);
    }


    @Override
    public void onBackPressed()
    {
        // Only HomeActivity keeps the platform back behaviour; any other screen finishes and
        // slides out RIGHT, opposite to the LEFT slide it came in with.
        if(this instanceof HomeActivity)
        {
            super.onBackPressed();
        }
        else
        {
            finish();
            Anim.applyTransition(this, Anim.Directions.RIGHT);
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
        switch (item.getItemId())
        {
            // Routing the up arrow through onBackPressed lets subclass overrides, such as
            // collapsing a search, apply to it as well.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request code 0 is handled here and never reaches the superclass; a cancelled request
            // gives empty arrays, which the length check guards before the first entry is read.
            // Other codes go to the superclass.
            case 0:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    boolean requestPermissionsResult = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
