/*
 * Settings screen showing the app version, the signed-in username and the last sync's time and
 * error from the provider's sync row. Its click handlers log out, open the acknowledgements
 * screen, or, for a short fixed list of accounts, start speech recognition whose result runs a
 * developer command. Logging out removes the first account of the app's type, then wipes local
 * data and restarts at login in a new task. A swipe on the content view goes back through
 * SwipeBackListener.
 */
package com.belsaro.synthesis.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.SwipeBackListener;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;

import java.text.ParseException;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();

        // Every touch on the content view is fed to the detector, and the listener returns whether
        // a gesture consumed it.
        gestureDetector = new GestureDetector(this, new SwipeBackListener(this, Anim.Directions.RIGHT));
        View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        getWindow().getDecorView().findViewById(android.R.id.content).
                setOnTouchListener(gestureTouchListener);

        try {
            // If the lookup of the app's own package throws, the exception is dropped and the
            // version text keeps its layout value.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView)findViewById(R.id.settings_version)).setText("Version "+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {}

        SynthesisApplication application = (SynthesisApplication) getApplicationContext();
        ((TextView)findViewById(R.id.settings_email)).setText(application.username);

        Cursor syncCursor = getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri,"sync"),null,null,null,null);
        // Only the first row is read; with no rows or a null cursor the sync views keep their
        // layout state.
        if (syncCursor != null && syncCursor.moveToFirst()) {
            String formattedDate = null;
            try {
                String rawDate = syncCursor.getString(syncCursor.getColumnIndex("syncDate"));
                // The stored value is parsed with the ISO format and reformatted for display; on
                // ParseException formattedDate stays null and the last-synced text is set empty.
                formattedDate = Util.displayDateFormat.format(Util.getIsoDateFormat().parse(rawDate));
            } catch (ParseException e) {}

            ((TextView)findViewById(R.id.settings_last_synced)).setText(formattedDate);
            String successFlag = syncCursor.getString(syncCursor.getColumnIndex("success"));
            // Success is stored as text and only "1" counts, so any other value, such as "0", puts
            // the details column into the error view and shows it.
            if (!successFlag.equals("1")) {
                ((TextView) findViewById(R.id.settings_sync_error)).
                        setText(syncCursor.getString(syncCursor.getColumnIndex("details")));
                findViewById(R.id.settings_sync_error).setVisibility(View.VISIBLE);
            }
        }
        // Closed outside the moveToFirst check so an empty cursor is closed too.
        if (syncCursor != null) {
            syncCursor.close();
        }
    }

    public void logout(View view) {
        AccountManager aMgr = AccountManager.get(this);
        Account[] synthAccounts = aMgr.getAccountsByType("com.belsaro.synthesis");
        // Only the first account is removed; with none, nothing is wiped and the screen stays.
        if (synthAccounts.length > 0) {
            // Below API 22 the older removeAccount with a Boolean result is used; from 22 on, the
            // overload taking this activity returns a Bundle. With a null handler both callbacks
            // run on the main thread, and both go to onAccountRemoved without reading the result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                aMgr.removeAccount(synthAccounts[0], new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        onAccountRemoved();
                    }
                }, null);
            }
            else {
                aMgr.removeAccount(synthAccounts[0], this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        onAccountRemoved();
                    }
                }, null);
            }
        }
    }

    private void onAccountRemoved () {
        FirebaseCrashlytics.getInstance().log("Account removed after logout. Wiping Data.");
        Util.wipeData();
        Intent restartOnLogin = new Intent(this, LoginActivity.class);
        // Data is already wiped by this point; NEW_TASK with CLEAR_TASK removes the existing task,
        // so back cannot return to screens of the removed account.
        restartOnLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(restartOnLogin);
        Anim.applyTransition(this, Anim.Directions.RIGHT);
    }

    public void goAcknowledge(View view) {
        Intent ackIntent = new Intent(this, AcknowledgeActivity.class);
        startActivity(ackIntent);
        Anim.applyTransition(this, Anim.Directions.LEFT);
    }

    public void goDeveloper(View view) {
        try {
            AccountManager aMgr = AccountManager.get(this);
            Account[] synthAccounts = aMgr.getAccountsByType("com.belsaro.synthesis");
            // With no accounts this index throws, and the catch below only logs it.
            Account currentUser = synthAccounts[0];

            // Only three fixed account names, compared ignoring case, go on; for any other account
            // the method returns without feedback.
            if (!currentUser.name.equalsIgnoreCase("developer.one@mail.example") &&
                    !currentUser.name.equalsIgnoreCase("developer.two@mail.example") &&
                    !currentUser.name.equalsIgnoreCase("developer.three@mail.example")) {
                return;
            }
            // Free-form recognition with a prompt; if no recognizer app is installed, the launch
            // throws into the same catch and is logged.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Developer Command Prompt");

            // The request code is what onActivityResult checks for.
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            Log.e("SettingsActivity", null, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled recognition are ignored.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            // The recognizer returns several candidate phrases, and a command runs when any
            // candidate equals its phrase exactly, tried in the order below. Candidates holding
            // both "reload all" and "clear synchronizations" run only the clear.
            ArrayList<String> commands = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (commands.contains("clear synchronizations")) {
                Util.clearSyncPreferences(this);
                Toast.makeText(this, "Cleared Synchronizations", Toast.LENGTH_LONG).show();
            }
            else if (commands.contains("reload all")) {
                Util.clearSyncPreferences(this);
                // Besides clearing sync preferences, issues a delete on the provider's base URI
                // with preventSync set to true.
                getContentResolver().delete(Util.withQueryParam(NexusDBProvider.contentUri, "preventSync", Boolean.TRUE), null, null);
                Toast.makeText(this, "Reloading Nexus Data", Toast.LENGTH_LONG).show();
            }
            else if (commands.contains("clear authorization checks")) {
                // Removes only the CHECK_REAUTH key, and apply writes the change in the
                // background.
                SharedPreferences prefs = this.getSharedPreferences("SynthesisPreferencesAuth", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("CHECK_REAUTH");
                editor.apply();
                Toast.makeText(this, "Cleared Auth Checks", Toast.LENGTH_LONG).show();
            }
            else if (commands.contains("force crash")) {
                // Thrown uncaught from onActivityResult, which crashes the app; the other branches
                // only show a toast.
                throw new RuntimeException("This is a crash");
            }
            else {
                Toast.makeText(this, "Command Not Recognized", Toast.LENGTH_LONG).show();
            }
        }
    }
}
