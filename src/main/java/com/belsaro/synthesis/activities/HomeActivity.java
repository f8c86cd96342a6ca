/*
 * Hosts the home stream behind an account check. onCreate starts AccountCheckTask in the
 * background, adds the home StreamFragment under the tag "StreamFragment", and, when no sync date
 * is recorded, runs SyncTask, which shows a status overlay while SynthesisSyncAdapter performs one
 * sync on a background thread. The account check may send the user to LoginActivity and wipe local
 * data. statusView and statusMessage are looked up only on the first-sync path, and SyncTask is
 * the only user of setStatusVisible.
 */
package com.belsaro.synthesis.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.fragments.StreamFragment;
import com.belsaro.synthesis.objects.StreamContext;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeActivity extends BaseNavActivity implements StreamFragment.StreamListener {

    private static final String logTag = HomeActivity.class.getSimpleName();
    /**
     * Set at the start of onCreate so the runnable in onStreamEmpty has a context for its toast.
     */
    private Activity activity;
    private boolean loginRedirect = false;

    private void navigateToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        Anim.applyTransition(this, Anim.Directions.RIGHT);
        finish();
    }

    /**
     * Fades statusView to full or zero opacity over the platform's short animation time. The view
     * is made VISIBLE first so a fade-in from GONE can be seen, and it is set GONE only when the
     * fade-out ends, so it then stops taking layout space.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setStatusVisible(final boolean visible) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(visible ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private View statusView;

    private TextView statusMessage;

    public void CloseSearch(View view) {
        // Uses the tag given when the fragment was added in onCreate and forwards the close with a
        // null view.
        StreamFragment frag = (StreamFragment)getSupportFragmentManager().findFragmentByTag("StreamFragment");
        frag.CloseSearch(null);
    }

    @Override
    public void onStreamEmpty() {
        // Posted through runOnUiThread, so the toast is shown on the UI thread whichever thread
        // calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Stream Empty", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks that an account exists and, at most once an hour, that the session is still authorized.
     */
    private class AccountCheckTask extends AsyncTask<Void, Void, AccountCheckTask.AccountCheckResult> {
        @Override
        protected AccountCheckResult doInBackground(Void... params) {
            // The reauth check runs at most once an hour. The cutoff is now minus one hour, and
            // the stored CHECK_REAUTH time must be earlier than it; its default of 1 ms makes the
            // first run always check. For example, a last check at 09:30 with now at 10:15 gives a
            // cutoff of 09:15, and 09:30 is not before it, so no request is made.
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account[] accounts = accountManager.getAccountsByType("com.belsaro.synthesis");
            if(accounts.length > 0) {
                Calendar now = Calendar.getInstance();
                now.add(Calendar.HOUR, -1);
                Date lastTime = now.getTime();

                SharedPreferences prefs = getSharedPreferences("SynthesisPreferencesAuth", MODE_MULTI_PROCESS);
                Date lastCheck = new Date(prefs.getLong("CHECK_REAUTH", 1L));

                if (lastCheck.before(lastTime)) {
                    try {
                        APIClient apiClient = new APIClient();
                        // The response is ignored. Only a 401 counts as a lost session: the
                        // accounts are removed and the result says logged out.
                        apiClient.getJSON("/settings/employeeIDbyemail/" + SynthesisApplication.getAppContext().username);
                    }
                    catch (APIClient.NexusAPIException e) {
                        if(e.responseCode == 401) {
                            Util.removeAccounts();
                            return new AccountCheckResult(false, true);
                        }
                    }

                    // Also reached after API errors other than 401, so those still delay the next
                    // check by an hour.
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putLong("CHECK_REAUTH", new Date().getTime());
                    editPrefs.commit();
                }

                return new AccountCheckResult(true, true);
            }
            else {
                // With no account, both flags are false, which means a redirect to login and a
                // data wipe.
                FirebaseCrashlytics.getInstance().log("Account missing but we're in HomeActivity?");
                return new AccountCheckResult(false, false);
            }
        }

        /**
         * The results are (true, true) normally, (false, true) after a 401, and (false, false)
         * with no account.
         */
        class AccountCheckResult {
            boolean loggedIn;
            boolean sessionValid;
            AccountCheckResult(boolean _loggedIn, boolean _sessionValid) {
                loggedIn = _loggedIn;
                sessionValid = _sessionValid;
            }
        }

        @Override
        protected void onPostExecute(AccountCheckResult response) {
            // Runs on the UI thread. After a 401, the accounts are already removed and the user is
            // redirected, but local data is kept; only the no-account case also wipes it.
            if (!response.loggedIn) {
                loginRedirect = true;
                navigateToLogin();
            }
            if(!response.sessionValid)
                Util.wipeData();
        }
    }

    /**
     * Checks the account in the background and displays the home stream,
     * running a first sync when none has been done yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this;

        new AccountCheckTask().execute();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        setupToolbar();
        syncDrawer();
        setToolbarLogo();

        if (!loginRedirect) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.stream_container, StreamFragment.newInstance(StreamContext.ContextTypes.Home, null), "StreamFragment")
                    .commit();
        }

        // A null last-sync date marks a first run. Only then are the status views looked up and a
        // sync started; otherwise navigation visibility is updated straight away.
        if (!loginRedirect && Util.getLastSyncDate() == null) {
            statusView = findViewById(R.id.status_page);
            statusMessage = (TextView) findViewById(R.id.progress_status_message);
            new SyncTask().execute();
        }
        else {
            updateNavVisibility();
        }
    }

    /**
     * Sync data with backend
     */
    private class SyncTask extends AsyncTask {

        /**
         * Runs a sync in the background unless one is already running.
         *
         * @param params Object array, unused.
         * @return null.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean syncAlreadyRunning = false;
            // Any running sync for the NexusDBProvider authority means no second sync is started
            // next to it.
            List<SyncInfo> currentSyncs = ContentResolver.getCurrentSyncs();
            for (int i = 0; i < currentSyncs.size(); i++) {
                String authority = currentSyncs.get(i).authority;
                if (authority.equals(NexusDBProvider.AUTHORITY))
                    syncAlreadyRunning = true;
            }
            if (!syncAlreadyRunning) {
                // acquireContentProviderClient returns null when no provider matches, which is why
                // the finally block checks before releasing. The release runs even if
                // onPerformSync throws.
                ContentProviderClient providerClient = getContentResolver().acquireContentProviderClient(NexusDBProvider.contentUri);
                try {
                    final AccountManager accountManager = AccountManager.get(getApplicationContext());
                    final Account accounts[] = accountManager.getAccountsByType("com.belsaro.synthesis");
                    if (accounts.length > 0) {
                        // Only the first account of the app's type is synced, called directly on
                        // this background thread with null extras and a null sync result.
                        SynthesisSyncAdapter adapter = new SynthesisSyncAdapter(getApplicationContext(), false);
                        adapter.onPerformSync(accounts[0], null, "com.belsaro.synthesis", providerClient, null);
                    }
                } finally {
                    if (providerClient != null)
                        providerClient.release();
                }
            }
            return null;
        }

        /**
         * Hide status indicator when done and update the navigation.
         *
         * @param param Object unused.
         */
        @Override
        protected void onPostExecute(Object param) {
            // Runs on the UI thread after the sync. It fades the overlay out, then makes the same
            // navigation update that onCreate makes when no sync is needed.
            setStatusVisible(false);
            updateNavVisibility();
        }

        /**
         * Display status indicator when starting.
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; statusMessage and statusView were
            // looked up in onCreate just before execute().
            statusMessage.setText(R.string.login_progress_settings);
            setStatusVisible(true);
        }
    }

}
