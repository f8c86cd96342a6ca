/*
 * Checks that asking the app's account authenticator to add an account returns an intent for
 * LoginActivity. The service is bound with the authenticator action and its binder is wrapped as
 * IAccountAuthenticator. addAccount answers through a response stub whose onResult keeps the
 * bundle, and that bundle's KEY_INTENT names the screen to start.
 */
package com.belsaro.synthesis.auth;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.belsaro.synthesis.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    @Test
    public void addingAnAccountFromTheSystemOpensTheLoginScreen() throws Exception {
        // The caller is the system's account manager, which holds this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // One-slot array so the anonymous response can hand the bundle back to the test.
        Bundle[] result = new Bundle[1];

        // The bundle is read right after addAccount returns, so onResult must have been called by
        // then.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error fails the test with the authenticator's message.
                throw new AssertionError(errorMessage);
            }
        }, "com.belsaro.synthesis", null, null, new Bundle());

        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
