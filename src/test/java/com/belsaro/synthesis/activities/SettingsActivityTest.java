/*
 * Robolectric tests of the Settings screen, each opened the way a user reaches it: a signed-in
 * Home activity is started, goSettings records the next intent, and that intent starts
 * SettingsActivity. The tests check the account and last-sync details, the sync error after a
 * failed sync, sign-out, and the acknowledgements screen. They also cover developer voice
 * commands, where say answers the speech-recognition request that Settings started with chosen
 * phrases. Shared preferences and the content provider are read directly to confirm what each
 * action changed.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.data.NexusDBProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens Settings from Home's drawer, as the user does. */
    private static SettingsActivity openSettings(Intent homeIntent) {
        // goSettings is called with null in place of a view, and the intent it starts is read from
        // the shadow rather than launched.
        HomeActivity home = Session.start(HomeActivity.class, homeIntent);
        home.goSettings(null);
        return Session.start(SettingsActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A right swipe of 500 pixels over 40 ms: down at x 100, a move to 300, up at 600. Y drifts
     * only from 900 to 910, so the motion reads as horizontal.
     */
    private static void swipeRight(View view) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 900, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 300, 905, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 600, 910, 0));
    }

    @Test
    public void settingsShowTheAccountAndLastSyncAndASwipeGoesBack() {
        Intent home = Session.signedIn();
        // A sync must have run, or the last-synced text would be empty.
        Session.sync();
        SettingsActivity settings = openSettings(home);

        assertTrue(text(settings, R.id.settings_version).startsWith("Version "));
        assertEquals(Session.EMAIL, text(settings, R.id.settings_email));
        assertFalse(text(settings, R.id.settings_last_synced).isEmpty());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_sync_error).getVisibility());
        // For this account the developer entry starts no activity, which is why the next started
        // activity is null.
        settings.goDeveloper(null);
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The swipe is dispatched to the content root, and going back finishes the activity.
        swipeRight(settings.findViewById(android.R.id.content));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aFailedLastSyncShowsItsError() {
        Intent home = Session.signedIn();
        // The server answers as unavailable, so the sync records a failure whose text, shown by
        // Settings, includes the 503 status.
        Device.server().setUnavailable(true);
        Session.sync();
        SettingsActivity settings = openSettings(home);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_sync_error).getVisibility());
        assertTrue(text(settings, R.id.settings_sync_error).contains("503"));
    }

    @Test
    public void signOutRemovesTheAccountWipesDataAndOpensLoginAsANewTask() {
        SettingsActivity settings = openSettings(Session.signedIn());

        settings.logout(null);
        // Sign-out completes asynchronously, and a started activity is the cue that it has
        // finished.
        Session.waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);

        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Exactly these two flags, so Login becomes the root of a fresh task and Settings cannot
        // be returned to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertNull(Session.account());
        // The expression yields null unless a communities row remains, so a failure message
        // reports the leftover rows.
        assertNull(settings.getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "communities"),
                null, null, null, null).moveToFirst() ? "rows left" : null);
    }

    @Test
    public void acknowledgementsOpenFromSettingsAndCloseOnBackOrUp() {
        SettingsActivity settings = openSettings(Session.signedIn());
        settings.goAcknowledge(null);
        Intent intent = shadowOf(settings).getNextStartedActivity();

        // The same intent starts two instances, so each closing path, the back press and the Up
        // menu item, is checked on a fresh activity.
        AcknowledgeActivity acknowledge = Session.start(AcknowledgeActivity.class, intent);
        acknowledge.onBackPressed();
        assertTrue(acknowledge.isFinishing());

        acknowledge = Session.start(AcknowledgeActivity.class, intent);
        shadowOf(acknowledge).clickMenuItem(android.R.id.home);
        assertTrue(acknowledge.isFinishing());
    }

    private static void say(SettingsActivity settings, String... phrases) {
        // The developer entry must have started a speech-recognition request. Its answer,
        // RESULT_OK with the phrases as EXTRA_RESULTS, is delivered back to Settings as that
        // request's result.
        Intent prompt = shadowOf(settings).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, prompt.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases)));
        shadowOf(settings).receiveResult(prompt, android.app.Activity.RESULT_OK, answer);
    }

    @Test
    public void developerCommandsRunOnlyForTheListedAccounts() {
        // Session.device() runs first, then sign-in with an account whose commands are expected to
        // run; the sign-in's next started activity is Home's intent.
        Session.device();
        Intent home = shadowOf(Session.signIn("developer.one@mail.example", "DevOnly#1")).getNextStartedActivity();
        SettingsActivity settings = openSettings(home);
        SharedPreferences syncs = RuntimeEnvironment.getApplication().getSharedPreferences("SynthesisPreferencesSyncs", 0);
        SharedPreferences auth = RuntimeEnvironment.getApplication().getSharedPreferences("SynthesisPreferencesAuth", 0);
        // CHECK_REAUTH appears after sign-in, and waiting for it lets the later command show that
        // the key was removed.
        Session.waitUntil(() -> auth.contains("CHECK_REAUTH"));

        settings.goDeveloper(null);
        // Each command needs its own goDeveloper call, because say consumes the started
        // recognition intent.
        say(settings, "clear synchronizations");
        assertTrue(syncs.getAll().isEmpty());
        assertEquals("Cleared Synchronizations", ShadowToast.getTextOfLatestToast());

        settings.goDeveloper(null);
        say(settings, "clear authorization checks");
        assertFalse(auth.contains("CHECK_REAUTH"));

        settings.goDeveloper(null);
        say(settings, "reload all");
        assertEquals("Reloading Nexus Data", ShadowToast.getTextOfLatestToast());
        // Right after "reload all", the communities table reads as empty.
        assertFalse(settings.getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "communities"),
                null, null, null, null).moveToFirst());

        settings.goDeveloper(null);
        say(settings, "open the pod bay doors");
        // An unrecognised phrase only shows a toast and changes nothing.
        assertEquals("Command Not Recognized", ShadowToast.getTextOfLatestToast());

        settings.goDeveloper(null);
        // "force crash" throws out of receiveResult on the test thread with the message "This is a
        // crash"; fail catches the case where nothing is thrown.
        try {
            say(settings, "force crash");
            fail("force crash must throw");
        } catch (RuntimeException expected) {
            assertEquals("This is a crash", expected.getMessage());
        }
    }
}
