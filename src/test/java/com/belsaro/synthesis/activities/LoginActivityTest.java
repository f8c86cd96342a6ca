package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belsaro.synthesis.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belsaro.synthesis.Session;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = Session.device();
    }

    private Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belsaro.synthesis");
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    private static void signIn(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void launcherFormRefusesEmptyAndMalformedEmailWithoutARequest() {
        Activity activity = launch();
        int requestsBefore = server.requests().size();
        EditText email = activity.findViewById(R.id.login_email);

        signIn(activity, "", "secret");
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(email.getError()));

        signIn(activity, "ann.lee-at-acme.example", "secret");
        assertEquals(activity.getString(R.string.error_invalid_email), String.valueOf(email.getError()));

        assertEquals(requestsBefore, server.requests().size());
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheAccountSyncsAndOpensHome() {
        Intent home = Session.signedIn();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }
}
