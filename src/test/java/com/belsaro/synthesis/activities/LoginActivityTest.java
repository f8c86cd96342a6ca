/*
 * Covers sign-in end to end against a stub server: the form's local checks, and a successful
 * sign-in that stores an encrypted account and runs a first sync. It also covers the message shown
 * for each refusal, and a restart that reads the stored account back. Finally, it covers Home's
 * periodic session check, which signs out a session whose password was changed on the server.
 * Tests read synced data through the content provider by path and check the account manager, the
 * application object and the intents each screen starts.
 */
package com.belsaro.synthesis.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.auth.PbeCipher;
import com.belsaro.synthesis.data.NexusDBProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Authority under which the account's periodic and automatic sync settings are checked.
     */
    private static final String AUTHORITY = "com.belsaro.synthesis.data.NexusDBProvider";
    private StubServer server;
    private SynthesisApplication app;

    @Before
    public void setUp() {
        server = Session.device();
        app = (SynthesisApplication) RuntimeEnvironment.getApplication();
    }

    private int count(String path) {
        // Counts the rows the provider returns for a path under its content URI;
        // try-with-resources closes the cursor even when counting throws.
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, path), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void launcherFormRefusesEmptyAndMalformedEmailWithoutARequest() {
        // Starting through the launcher intent goes through the same entry point a user taps.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        EditText email = activity.findViewById(R.id.login_email);
        EditText password = activity.findViewById(R.id.login_password);

        email.setText("");
        password.setText("secret");
        activity.findViewById(R.id.sign_in_button).performClick();
        // An empty email is caught before the format check, giving the required-field error rather
        // than the invalid one.
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(email.getError()));

        email.setText("jane.doe-at-acme.example");
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), String.valueOf(email.getError()));

        // Neither bad address reached the server, and no next screen was started.
        assertTrue(server.requests().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheAccountRunsTheFirstSyncAndOpensHome() {
        // signIn returns the login activity, whose next started activity must be Home.
        Intent home = shadowOf(Session.signIn(Session.EMAIL, Session.PASSWORD)).getNextStartedActivity();

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        AccountManager accounts = AccountManager.get(app);
        Account account = Session.account();
        assertEquals(Session.EMAIL, account.name);
        // The stored password decrypts back to the original with the app's key, yet differs from
        // it as stored, so it is not kept in readable form.
        assertEquals(Session.PASSWORD, PbeCipher.decrypt(accounts.getPassword(account), "ENCRYPTION_KEY_PLACEHOLDER".toCharArray()));
        assertNotEquals(Session.PASSWORD, accounts.getPassword(account));
        // Tenant details from sign-in are saved on the account and also held in the application
        // object.
        assertEquals(server.tenantUrl("acme"), accounts.getUserData(account, "clientApiBaseUrl"));
        assertEquals("acme", accounts.getUserData(account, "clientID"));
        assertEquals(Session.EMPLOYEE_ID, accounts.getUserData(account, "employeeID"));
        assertEquals(Session.EMAIL, app.username);
        assertEquals(server.tenantUrl("acme"), app.baseUrl);
        assertEquals(Session.EMPLOYEE_ID, app.getCurrentEmployeeId());

        // The first sync has already filled settings, the Home stream and communities by the time
        // Home is started.
        assertEquals(5, count("settings/availableEntities"));
        assertTrue(count(NexusDBProvider.makeStreamContextPath(com.belsaro.synthesis.objects.StreamContext.ContextTypes.Home,
                null, com.belsaro.synthesis.objects.StreamContext.ContextModifier.All) + "/items") >= 15);
        assertTrue(count("communities") > 0);
        // Sign-in registers exactly one periodic sync and turns on automatic sync for the
        // provider.
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }

    @Test
    public void eachRefusedSignInShowsItsMessage() {
        // A malformed domain is refused before any request is sent; unknown domain, unknown
        // employee and wrong password then each get their own field error.
        Activity activity = Session.signIn("jane.doe@acme_example", Session.PASSWORD);
        assertEquals(activity.getString(R.string.error_invalid_email_domain),
                String.valueOf(((EditText) activity.findViewById(R.id.login_email)).getError()));
        assertTrue(server.requests().isEmpty());

        activity = Session.signIn("jane.doe@unknown.example", Session.PASSWORD);
        assertEquals(activity.getString(R.string.error_invalid_email_domain),
                String.valueOf(((EditText) activity.findViewById(R.id.login_email)).getError()));

        activity = Session.signIn("nobody@acme.example", Session.PASSWORD);
        assertEquals(activity.getString(R.string.error_invalid_email_employee),
                String.valueOf(((EditText) activity.findViewById(R.id.login_email)).getError()));

        activity = Session.signIn(Session.EMAIL, "wrong");
        assertEquals(activity.getString(R.string.error_incorrect_password),
                String.valueOf(((EditText) activity.findViewById(R.id.login_password)).getError()));

        // With the server unavailable, a toast replaces any field error.
        server.setUnavailable(true);
        activity = Session.signIn(Session.EMAIL, Session.PASSWORD);
        assertTrue(ShadowToast.showedToast("Server error. Try again later."));

        // The last attempt started nothing, and none of the refused attempts left an account
        // behind.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(Session.account());
    }

    @Test
    public void aNewStartLoadsTheStoredAccountAndGoesStraightHome() {
        Session.signIn(Session.EMAIL, Session.PASSWORD);
        // A new process: nothing held in memory until the application loads the stored account.
        app.username = null;
        app.password = null;
        // Clearing the held credentials and session and rerunning onCreate makes the application
        // read them back from the stored account, as a fresh process would.
        app.resetSession();
        app.onCreate();
        assertEquals(Session.EMAIL, app.username);
        assertEquals(Session.PASSWORD, app.password);
        assertEquals(server.tenantUrl("acme"), app.baseUrl);

        // With credentials loaded, the login screen forwards straight to Home instead of waiting
        // on the form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void homesHourlyCheckStampsAValidSessionAndSignsOutARefusedOne() {
        Intent homeIntent = shadowOf(Session.signIn(Session.EMAIL, Session.PASSWORD)).getNextStartedActivity();
        // CHECK_REAUTH in these preferences is the stamp Home's check writes after a valid
        // session.
        android.content.SharedPreferences auth = app.getSharedPreferences("SynthesisPreferencesAuth", 0);

        // The first Home's check and its first-run sync end before the password changes
        View status = Session.start(HomeActivity.class, homeIntent).findViewById(R.id.status_page);
        // Waiting for the status page to hide as well lets the first-run sync finish before the
        // password changes.
        Session.waitUntil(() -> auth.contains("CHECK_REAUTH") && status.getVisibility() == View.GONE);
        assertNotNull(Session.account());

        // Removing the stamp makes the next Home run its check again, this time against the
        // changed password.
        auth.edit().remove("CHECK_REAUTH").commit();
        server.store().changePassword("acme", Session.EMAIL, "changed elsewhere");
        HomeActivity home = Session.start(HomeActivity.class, homeIntent);
        Session.waitUntil(() -> Session.account() == null);
        Session.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Home may start other activities first, so skip them until the intent for LoginActivity.
        while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue(home.isFinishing());
        // The refused check finishes Home and leaves no stamp, so the next Home checks again.
        assertFalse(auth.contains("CHECK_REAUTH"));

        // The sign-in form comes back filled in and retries: the old password is refused, the data kept
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        EditText password = login.findViewById(R.id.login_password);
        assertEquals(Session.EMAIL, ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        assertEquals(Session.PASSWORD, password.getText().toString());
        // The form retries on its own, so the error appears without a click.
        Session.waitUntil(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), String.valueOf(password.getError()));
        // Synced data survives the sign-out.
        assertTrue(count("communities") > 0);

        // Signing in with the new password reaches Home again.
        password.setText("changed elsewhere");
        login.findViewById(R.id.sign_in_button).performClick();
        Session.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
