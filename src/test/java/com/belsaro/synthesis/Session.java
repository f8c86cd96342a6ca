/*
 * Test helpers that bring a Robolectric device to a known state and then drive the app as a user
 * and the system would. device() waits out work left by an earlier test and clears static state
 * that a real new process would not have, then resets the stub server. signIn and signedIn go
 * through the real login screen, and sync() binds SyncService and runs the adapter through its
 * binder. waitUntil is the shared wait: background tasks post their results to the paused main
 * looper, which runs only when a test idles it.
 */
package com.belsaro.synthesis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.belsaro.synthesis.activities.LoginActivity;
import com.belsaro.synthesis.data.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.Device;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: a device with the replacement server at the seed's data, a user signed in through
 * the login screen, the sync manager's part, and waiting for the app's background work.
 */
public final class Session {
    public static final String EMAIL = "jane.doe@acme.example";
    public static final String PASSWORD = "Passw0rd!";
    /**
     * The seed's employee id for the account that signs in with EMAIL; tests compare post authors
     * against it.
     */
    public static final String EMPLOYEE_ID = "E1001";

    private Session() {
    }

    /** A device as it comes, with the replacement server back at the seed's data. */
    public static StubServer device() {
        try {
            // A previous test's screens died with their process: the work they left running ends
            // first, and what it posts back to the main thread is dropped.
            CountDownLatch drained = new CountDownLatch(1);
            // The serial executor runs its tasks in order, so this task runs only after everything
            // queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            if (!drained.await(60, TimeUnit.SECONDS)) throw new AssertionError("earlier work did not end");
            // AndroidX loaders run on their own pool, which the serial executor does not cover, so
            // that pool is polled until it is idle and empty.
            Field loaderPool = Class.forName("androidx.loader.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            loaderPool.setAccessible(true);
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) loaderPool.get(null);
            while (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) Thread.sleep(20);
            ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
            // A new process has no FileProvider path roots yet; the test runner keeps the
            // previous test's, with its data directory.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        // The server is restarted only after the earlier work has ended, so no leftover request
        // reaches the fresh data.
        Device.restartServer();
        return Device.prepare(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds: the app's background tasks post back to it. */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit uses the wall clock rather than Robolectric's clock, because the awaited work
        // runs on real threads.
        long end = System.currentTimeMillis() + 30_000;
        // Idling once before the first check lets results that are already posted count.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Types the credentials into a new login screen and taps sign in, as a user does; returns the
     * screen once the sign-in has ended, successfully or not.
     */
    public static LoginActivity signIn(String email, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled in.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        View status = activity.findViewById(R.id.status_page);
        // A successful sign-in starts another activity and a failed one hides the status page, so
        // either ends the wait.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || status.getVisibility() != View.VISIBLE);
        return activity;
    }

    /** A device with the seed's first user signed in (the login's first sync done); returns Home's intent. */
    public static Intent signedIn() {
        device();
        // getNextStartedActivity takes the intent off the queue; a failed sign-in starts nothing
        // and gives null.
        Intent home = shadowOf(signIn(EMAIL, PASSWORD)).getNextStartedActivity();
        if (home == null) throw new AssertionError("sign in failed");
        return home;
    }

    public static Account account() {
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.belsaro.synthesis");
        // Null when no account of the app's type exists.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Runs a sync of the account as Android's sync manager does: it binds SyncService and starts
     * the sync through the binder it hands out, then waits for the adapter to finish.
     */
    public static SyncResult sync() {
        try {
            // A new process has no sync adapter yet; the test runner keeps the class between tests.
            Field adapter = SyncService.class.getDeclaredField("syncAdapter");
            adapter.setAccessible(true);
            adapter.set(null, null);

            // The sync manager is a system service: its calls come from the system's uid.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            SyncService service = Robolectric.setupService(SyncService.class);
            // This is the action the sync manager binds with.
            IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
            CountDownLatch finished = new CountDownLatch(1);
            SyncResult[] result = new SyncResult[1];
            // startSync returns at once and the adapter reports through onFinished, possibly on
            // another thread, so a latch and a one-element array carry the result back.
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult syncResult) {
                    result[0] = syncResult;
                    finished.countDown();
                }
            }, "com.belsaro.synthesis.data.NexusDBProvider", account(), new Bundle());
            // The reset keeps later calls in the test from appearing to come from the system uid.
            ShadowBinder.reset();
            if (!finished.await(60, TimeUnit.SECONDS)) throw new AssertionError("sync did not finish");
            // Runs any main-thread work that the sync posted before the result is returned.
            shadowOf(Looper.getMainLooper()).idle();
            return result[0];
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the intent names, as the host does. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Lets the results that onCreate's background work has already posted run before the test
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
