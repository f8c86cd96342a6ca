/*
 * Signs a user in from an email and password: it finds the organization's API base URL through the
 * directory service using the email's domain, checks the credentials against that API, then stores
 * an Android account and cached credentials, runs a first sync, schedules hourly sync and opens
 * HomeActivity. attemptLogin checks the form on the UI thread and starts one UserLoginTask. The
 * task reads the activity's email and password fields, posts errors and progress text back through
 * runOnUiThread, and returns a Boolean that onPostExecute uses to navigate or restore the form.
 * loginTask is non-null only while a task is outstanding. onCreate either jumps to HomeActivity
 * when a token is cached or retries sign-in with cached credentials.
 */
package com.belsaro.synthesis.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.auth.PbeCipher;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.APIClient.NexusAPIException;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.objects.StreamContext;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Written on the UI thread by attemptLogin and read later by UserLoginTask on its background
     * thread, so they must be set before the task is executed.
     */
    private String email;
    private String password;

    private EditText emailView;
    private EditText passwordView;
    private View loginFormView;
    private View statusView;
    private TextView progressMessageView;

    /**
     * Acts as the re-entry guard: attemptLogin returns early while it is non-null, and both
     * onPostExecute and onCancelled set it back to null.
     */
    private UserLoginTask loginTask = null;

    private AccountManager accountManager;

    /**
     * Counts the tasks this instance has started; it is never reset on success, only after the
     * wipe at ten.
     */
    private int loginAttempts;

    public LoginActivity() {
        loginAttempts = 0;
    }

    /**
     * Attempts to sign in the account specified by the login form
     * If there are form errors it displays them
     * If no network is detected, shows a toast message and does not execute
     * <code>UserLoginTask<code/> to attempt authentication
     */
    private void attemptLogin() {
        if (loginTask != null) return; // do not attempt to authenticate twice
        //reset errors
        emailView.setError(null);
        passwordView.setError(null);

        // get the user-entered credentials
        email = emailView.getText().toString();
        password = passwordView.getText().toString();

        // The password is checked before the email, so when both fail the email check overwrites
        // focusView and focus lands on the email field.
        boolean cancel = false;
        View focusView = null;

        // check for a valid password
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }
        // check for a valid email address
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
            cancel = true;
        } else if (!email.contains("@") || email.split("@").length != 2) {
            emailView.setError(getString(R.string.error_invalid_email));
            focusView = emailView;
            cancel = true;
        }
        if (cancel) {
            // error getting valid credentials
            focusView.requestFocus();
        } else {
            if (Util.isNetworkConnected(this)) {
                // attempt to authenticate
                try {
                    // getCurrentFocus can return null when no view has focus; any failure while
                    // hiding the keyboard is ignored so sign-in still proceeds.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception ignored) {
                }
                // Reset because the running task replaces this text at each stage.
                progressMessageView.setText(R.string.login_progress_signing_in); //reset progress message
                showProgress(true);  //show progress indicator
                loginTask = new UserLoginTask(LoginActivity.this);
                // The check comes before the increment, so the wipe runs on the eleventh task
                // started. Calls one to ten raise the count to 10; the next call sees 10, wipes,
                // resets to 0, then increments to 1.
                if (loginAttempts == 10) {
                    FirebaseCrashlytics.getInstance().log("10 logins attempted. Wiping Data.");
                    //after 10 logins, wipe the stored data
                    Util.wipeData();
                    loginAttempts = 0;
                }
                loginAttempts++;
                // doInBackground runs off the UI thread, and onPostExecute runs back on it with
                // the result.
                loginTask.execute((Void) null);
            } else {
                // With no network no task is created, so loginTask stays null and the user can
                // retry right away.
                Toast toast = Toast.makeText(this, R.string.No_Network, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * An inner class, so besides the activity reference it reads the outer email, password and
     * view fields directly and calls runOnUiThread, getApplication and showProgress on the
     * activity.
     */
    class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final LoginActivity activity;

        UserLoginTask(LoginActivity activity) {
            this.activity = activity;
        }

        /**
         * Stores the current time as the last refresh of the home stream.
         */
        private void updateLastRefresh() {
            // Writes the current time, formatted by Util's ISO format, into the lastRefresh column
            // of the Home stream-context row. The row is chosen by the path built from the Home
            // type, its name and the All modifier, since no selection is passed.
            ContentValues values = new ContentValues(1);
            values.put("lastRefresh", Util.getIsoDateFormat().format(new Date()));
            ContentResolver contentResolver = activity.getContentResolver();
            Uri contentUri = NexusDBProvider.contentUri;
            StreamContext.ContextTypes homeType = StreamContext.ContextTypes.Home;
            contentResolver.update(Uri.withAppendedPath(contentUri,
                    NexusDBProvider.makeStreamContextPath(homeType, homeType.toString(), StreamContext.ContextModifier.All)), values, null, null);
        }

        /**
         * Works in stages: directory lookup by domain, tenant settings with the credentials, local
         * account storage, first data sync, then sync scheduling. Every failure returns false
         * after posting a message where the code shows one. Only reaching the end returns true.
         * NexusAPIExceptions other than 404 from either lookup are rethrown to the outer catch,
         * which turns 401, 503 and other codes into messages.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            final SynthesisApplication currentApp = (SynthesisApplication) getApplication();

            // Left unassigned on purpose: every path that reaches the account step must have set
            // them, which holds because each catch below returns or rethrows.
            String clientApiBaseURL;
            String clientId;
            String employeeId;
            String sharepointLogin;
            String externalAccessUrl;
            Boolean externalAccessEnabled;

            try {
                //look up the location of the nexus API for the organization specified by the domain part of the email
                try {
                    // attemptLogin already ensured exactly two parts, so index 1 is the domain. It
                    // is checked before any request, so for example "corp_x.com" fails on the
                    // underscore without a network call.
                    if(hasInvalidDomainChars(email.split("@")[1])) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emailView.setError(getString(R.string.error_invalid_email_domain));
                                emailView.requestFocus();
                            }
                        });
                        // tracking: log failed login attempts due to invalid domain
                        Bundle eventCtx = new Bundle();
                        eventCtx.putBoolean("success", false);
                        eventCtx.putString("Message", "invalid domain");
                        currentApp.firebaseAnalytics.logEvent("login", eventCtx);
                        return false;
                    }
                    try {
                        // connect to the nexus directory service to get the api base url
                        String nexusEndpoint = APIClient.getDirectoryUrl();
                        APIClient nexusClient = new APIClient(null, null, Uri.parse(nexusEndpoint));
                        //find the location of the nexus api for the organization
                        JSONObject nexusResponse = nexusClient.getJSON("/mobile/?domain=" + email.split("@")[1]);
                        // look up whether external access is enabled
                        externalAccessEnabled = nexusResponse.optInt("externalAccessEnabled") == 1;
                        externalAccessUrl = nexusResponse.optString("externalAccessURL");
                        //get the location of the client's API endpoints
                        //note: only endpoints[0] is used
                        JSONArray endpoints = nexusResponse.getJSONArray("endpoints");
                        JSONObject firstEndpoint = (JSONObject) endpoints.get(0);
                        clientApiBaseURL = firstEndpoint.getString("baseURL");
                    } catch (NullPointerException e) { //unhandleable nullptr exception
                        FirebaseCrashlytics.getInstance().log("Error getting clientBaseURL in LoginActivity. mEmail=" + email);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emailView.setError(getString(R.string.error_invalid_email_domain));
                                emailView.requestFocus();
                            }
                        });
                        // tracking: log failed login attempts due to invalid domain
                        Bundle eventCtx = new Bundle();
                        eventCtx.putBoolean("success", false);
                        eventCtx.putString("Message", "invalid domain");
                        currentApp.firebaseAnalytics.logEvent("login", eventCtx);
                        return false;
                    } catch (NexusAPIException e) {
                        // 404 from the directory means the domain is not known, so the email field
                        // gets the domain error. Any other code is rethrown.
                        if (e.responseCode == 404) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emailView.setError(getString(R.string.error_invalid_email_domain));
                                    emailView.requestFocus();
                                }
                            });
                            // tracking: log failed login attempts due to invalid domain
                            Bundle eventCtx = new Bundle();
                            eventCtx.putBoolean("success", false);
                            eventCtx.putString("Message", "invalid domain");
                            currentApp.firebaseAnalytics.logEvent("login", eventCtx);
                            return false;
                        } else {
                            // handled with the other API errors below
                            throw e;
                        }
                    }
                    // Applies only to base URLs containing "KASynthesis". String.replace changes
                    // every occurrence of both substrings.
                    if (clientApiBaseURL.contains("KASynthesis")) {
                        // rewrite KASynthesis URLs to their KASynthesis45 counterparts
                        clientApiBaseURL = clientApiBaseURL.replace("nexus4", "nexus45").replace("KASynthesis", "KASynthesis45");
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }

                //authenticate against the tenant API to get the user's settings
                try {
                    // The first request made with the user's credentials; a wrong password
                    // surfaces here as a NexusAPIException with code 401.
                    APIClient tenantClient = new APIClient(email, password, Uri.parse(clientApiBaseURL));
                    JSONObject result = tenantClient.getJSON("settings/userSettings");
                    // optString returns an empty string when clientID is absent, so toLowerCase
                    // never sees null.
                    clientId = result.optString("clientID").toLowerCase();
                    // Only the first result is used; a missing or empty results array throws
                    // JSONException and is reported as an employee error.
                    JSONArray arr = result.getJSONArray("results");
                    sharepointLogin = arr.getJSONObject(0).optString("sharepointLogin");
                    employeeId = arr.getJSONObject(0).optString("employeeID");
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emailView.setError(getString(R.string.error_invalid_email_employee));
                            emailView.requestFocus();
                        }
                    });
                    // tracking: log failed login attempts due to invalid user
                    Bundle eventCtx = new Bundle();
                    eventCtx.putBoolean("success", false);
                    eventCtx.putString("Message", "invalid domain");
                    currentApp.firebaseAnalytics.logEvent("login", eventCtx);
                    return false;
                } catch (NexusAPIException e) {
                    // 404 from the settings call means the employee is not found. Other codes go
                    // to the outer catch.
                    if (e.responseCode == 404) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emailView.setError(getString(R.string.error_invalid_email_employee));
                                emailView.requestFocus();
                            }
                        });
                        // tracking: log failed login attempts due to invalid user
                        Bundle eventCtx = new Bundle();
                        eventCtx.putBoolean("success", false);
                        eventCtx.putString("Message","invalid user");
                        currentApp.firebaseAnalytics.logEvent("login", eventCtx);
                        return false;
                    }
                    // handled with the other API errors below
                    throw e;
                }
            } catch (NexusAPIException e) {
                //log API errors not handled above
                FirebaseCrashlytics.getInstance().recordException(e);
                // Each case shows its own message and logs a failed "login" event. A refused
                // connection is recognised only from the exception text starting with "Connection
                // to" and ending with "refused".
                switch (e.responseCode) {
                    case 401:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                passwordView.setError(getString(R.string.error_incorrect_password));
                                passwordView.requestFocus();
                            }
                        });
                        // tracking: log failed login attempts due to a wrong password
                        Bundle eventCtxPassword = new Bundle();
                        eventCtxPassword.putBoolean("success", false);
                        eventCtxPassword.putString("Message","invalid password");
                        currentApp.firebaseAnalytics.logEvent("login", eventCtxPassword);
                        break;
                    case 503:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Server error. Try again later.", Toast.LENGTH_LONG).show();
                            }
                        });
                        // tracking: log failed login attempts due to service outage
                        Bundle eventCtxOtherErr = new Bundle();
                        eventCtxOtherErr.putBoolean("success", false);
                        eventCtxOtherErr.putString("Message","auth service down");
                        currentApp.firebaseAnalytics.logEvent("login", eventCtxOtherErr);
                        break;
                    default:
                        final NexusAPIException exception = e;

                        if (exception.getMessage().startsWith("Connection to") &&
                                exception.getMessage().endsWith("refused")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Communication problem: check firewall.", Toast.LENGTH_LONG).show();
                                }
                            });
                            Bundle eventCtxException = new Bundle();
                            eventCtxException.putBoolean("success", false);
                            eventCtxException.putString("Message","connection refused");
                            currentApp.firebaseAnalytics.logEvent("login", eventCtxException);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                                }

                            });
                            Bundle eventCtxException = new Bundle();
                            eventCtxException.putBoolean("success", false);
                            eventCtxException.putString("Message","unknown");
                            currentApp.firebaseAnalytics.logEvent("login", eventCtxException);
                        }
                        break;
                }
                // Every branch of the switch falls through to here, so every API error ends the
                // attempt.
                return false;
            }
            //at this point, we should be authenticated with creds and have the user's settings
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 progressMessageView.setText(R.string.login_progress_credentials);
                              }
                          }); 
            // The account type must match the type queried with getAccountsByType below and in
            // onCreate, and the email is the account name.
            String type = "com.belsaro.synthesis";
            Account account = new Account(email, type);

            // AccountManager user data holds only strings, so the Boolean is stored as "true" or
            // "false".
            Bundle userData = new Bundle();
            userData.putString("clientID", clientId);
            userData.putString("employeeID", employeeId);
            userData.putString("clientApiBaseUrl", clientApiBaseURL);
            userData.putString("externalAccessEnabled", externalAccessEnabled.toString());
            userData.putString("externalAccessURL", externalAccessUrl);
            userData.putString("sharepointLogin", sharepointLogin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // notifyAccountAuthenticated is only available from API 23
                accountManager.notifyAccountAuthenticated(account);
            }
            // The stored password is the PbeCipher-encrypted form. addAccountExplicitly returns
            // false when it does not add the account, for example when one with this name already
            // exists, and that case only skips the log line.
            if (accountManager.addAccountExplicitly(account, PbeCipher.encrypt(password,"ENCRYPTION_KEY_PLACEHOLDER".toCharArray()), userData)) {
                FirebaseCrashlytics.getInstance().log("Account added to AccountManager"); //log on success
            }
            // Success is judged by reading clientApiBaseUrl back rather than by the add result, so
            // an account already stored under this email with that key also passes.
            if(accountManager.getUserData(account, "clientApiBaseUrl") != null) {
                //logs success if accountmanager successfully saved userData
                FirebaseCrashlytics.getInstance().log("API base URL verified in AccountManager");
                // The same values go to the application object, and the employee ID also goes to
                // its own preferences file. apply writes asynchronously.
                currentApp.saveCredentials(email, password, Uri.parse(clientApiBaseURL), externalAccessEnabled, externalAccessUrl, sharepointLogin, clientId, employeeId);
                SharedPreferences sp = SynthesisApplication.getAppContext().getSharedPreferences("SynthesisPreferencesAuth", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("EmployeeID", employeeId);
                edit.apply();
                //also update crashlytics info
                FirebaseCrashlytics.getInstance().setCustomKey("apiUrl", clientApiBaseURL);
                FirebaseCrashlytics.getInstance().setCustomKey("user", email);
            } else { //fail: log error in AccountManager
                // On failure the count of accounts of this type is logged to help diagnose why the
                // data was not readable.
                Account[] loginAccounts = accountManager.getAccountsByType("com.belsaro.synthesis");
                FirebaseCrashlytics.getInstance().log(loginAccounts.length + " accounts found after login.");
                FirebaseCrashlytics.getInstance().log("API base URL couldn't be verified in AccountManager. Tried to add: " + clientApiBaseURL);
                Exception e = new Exception("Local account not saved during log in.");
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
            //sync settings, identities, and stream with local database and set up periodic sync
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  progressMessageView.setText(R.string.login_progress_settings);
                              }
                          });
            // update client and entity settings from server
            SynthesisSyncAdapter syncAdapter;
            // The provider client is acquired by hand because the adapter is used outside a system
            // sync; the finally block releases it on every path, including the early return in the
            // catch.
            syncAdapter = new SynthesisSyncAdapter(activity, false);
            syncAdapter.providerClient = activity.getContentResolver().acquireContentProviderClient(NexusDBProvider.contentUri);
            try {
                // Runs in order: client settings, entity definitions, home stream, lastRefresh
                // stamp, communities. Any exception aborts the login, while the account and cached
                // credentials saved above remain stored.
                syncAdapter.syncClientSettings(account);
                //download entity definitions
                syncAdapter.syncAvailableEntities(); 
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      progressMessageView.setText(R.string.login_progress_stream);
                                  }
                              });
                // download items for the home stream
                SynthesisSyncAdapter.refreshStream(StreamContext.ContextTypes.Home, StreamContext.ContextModifier.All, null, false, 1);
                // Stamped only after the stream download returns, so the time marks a completed
                // refresh.
                updateLastRefresh();
                // download the available communities
                SynthesisSyncAdapter.syncCommunitiesFromResolver(activity.getContentResolver());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Error getting settings from server.", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            } finally {
                if (syncAdapter.providerClient != null) {
                    syncAdapter.providerClient.release();
                }
            }
            //set up the schedule for recurring local db updates from the server
            runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      progressMessageView.setText(R.string.login_progress_syncing);
                                  }
                              });
            // Turns on global auto-sync, marks the account syncable for the provider authority and
            // enables automatic sync for it. It then adds a periodic sync with empty extras every
            // 60 * 60 = 3600 seconds, since addPeriodicSync takes seconds.
            ContentResolver.setMasterSyncAutomatically(true);
            ContentResolver.setIsSyncable(account, NexusDBProvider.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, NexusDBProvider.AUTHORITY, true);
            Bundle extras = new Bundle();
            long interval = 60 * 60;
            ContentResolver.addPeriodicSync(
                account,
                NexusDBProvider.AUTHORITY,
                extras,
                interval);
            return true;
        }

        /**
         * The parameter receives the domain, not the full email. find returns true at the first
         * character outside letters, digits, '-' and '.': "example.com" gives false, "ex
         * ample.com" gives true.
         */
        boolean hasInvalidDomainChars(String email) {
            Pattern pattern = Pattern.compile("[^a-zA-Z0-9-\\.]");
            Matcher matcher = pattern.matcher(email);
            return matcher.find();
        }

        /**
         * Runs on the UI thread. Clearing loginTask first lets a new attempt start. On success
         * HomeActivity opens with a left transition and this activity is not finished. On failure
         * the form returns and a generic toast joins any field error the background set.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            loginTask = null;
            final SynthesisApplication currentApp = (SynthesisApplication) getApplication();


            if (success) {
                Intent intent = new Intent(activity, HomeActivity.class);
                activity.startActivity(intent);
                Anim.applyTransition(activity, Anim.Directions.LEFT);
                // tracking: log successful login
                Bundle eventCtx = new Bundle();
                eventCtx.putBoolean("success", true);
                currentApp.firebaseAnalytics.logEvent("login", eventCtx);
            } else {
                showProgress(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(activity, "Unable to log in", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        }

        /**
         * Clears the guard and restores the form, so a cancelled task does not block later
         * attempts.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            showProgress(false);
        }
    }

    /**
     * Must run before anything touches the views or the sign-in button, since it sets the layout
     * and assigns every view field.
     */
    private void initViews() {
        // hook onto ui controls and set actions
        setContentView(R.layout.activity_login);

        // Prefills the email from the intent extra when the launcher supplied one.
        email = getIntent().getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");
        emailView = (EditText) findViewById(R.id.login_email);
        emailView.setText(email);
        passwordView = (EditText) findViewById(R.id.login_password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the form's login IME action and a plain enter key (IME_NULL) submit the
                // form.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        loginFormView = findViewById(R.id.login_form);
        statusView = findViewById(R.id.status_page);
        progressMessageView = (TextView) findViewById(R.id.progress_status_message);

        // Also used by onCreate, which calls callOnClick on this button to retry sign-in without
        // user input.
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * Sends the whole task to the background instead of finishing this activity, so back never
     * leaves the login screen for the previous one.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Shows the progress UI and hides the login form
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        //make sure we have a reasonably modern API version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible first so the cross-fade is seen. The listeners then set
            // the faded-out view to GONE. With show true, the status view fades to alpha 1 and the
            // form to 0 and then becomes GONE.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            statusView.setVisibility(View.VISIBLE);
            statusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     statusView.setVisibility(show ? View.VISIBLE : View.GONE);
                                 }
                             });
            loginFormView.setVisibility(View.VISIBLE);
            loginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                                 }
                             });
        } else {
            //for older API versions, just show/hide the progress indicator
            statusView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without animation support the two views simply swap visibility.
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, hence before super.onCreate
        // and any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
                                        
        accountManager = AccountManager.get(this);
        SynthesisApplication currentApp = (SynthesisApplication) this.getApplication();

        // All three cached values are required. When an auth token is also present, HomeActivity
        // starts without initViews ever running, so this activity has no layout and is not
        // finished.
        if (currentApp.baseUri != null &&
            !TextUtils.isEmpty(currentApp.username) &&
            !TextUtils.isEmpty(currentApp.password)) {

            if (!TextUtils.isEmpty(currentApp.getAuthToken())) { // credentials are cached in the Application context
                // track it with crashlytics
                FirebaseCrashlytics.getInstance().setCustomKey("apiUrl", currentApp.baseUri.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("user",currentApp.username);
                // we're already logged in
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            } else {
                //if we already have global creds, prefill login fields for the user
                initViews();
                // Prefills the cached credentials, then asks AccountManager to remove every stored
                // account of this type with no callback, so the call does not wait for removal to
                // finish.
                emailView.setText(currentApp.username);
                passwordView.setText(currentApp.password);
                AccountManager accountMgr = AccountManager.get(this);
                Account[] softwareAccts = accountMgr.getAccountsByType("com.belsaro.synthesis");
                for (Account act : softwareAccts) {
                    // remove the stored accounts before logging in again
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // The overload taking an Activity exists from API 22 (LOLLIPOP_MR1); older
                        // versions use the three-argument form.
                        accountMgr.removeAccount(act, this, null, null);
                    } else { //Android 21 and below
                        accountMgr.removeAccount(act, null, null);
                    }
                }
                // Depends on initViews having attached the click listener, which calls
                // attemptLogin with the prefilled fields.
                findViewById(R.id.sign_in_button).callOnClick(); //simulate click to retry auth
            }
        } else {
            // No cached credentials: just show the empty form.
            initViews();
        }
    }
}
