/*
 * Lets the Android account framework reach the app's account authenticator. onCreate builds one
 * SynthesisAccountAuthenticator bound to this service, and onBind hands every binding client that
 * authenticator's binder. Each lifecycle step leaves a Crashlytics log line.
 */
package com.belsaro.synthesis.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AuthenticatorService extends Service {

	private SynthesisAccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		FirebaseCrashlytics.getInstance().log(("getBinder()...  returning the AccountAuthenticator binder for intent " + intent));
		return authenticator.getIBinder();
	}

    @Override
    public void onCreate() {
    	FirebaseCrashlytics.getInstance().log("Synthesis Authentication Service started.");
    	// The framework calls onCreate before any onBind, so the authenticator exists by the time
    	// its binder is requested.
    	authenticator = new SynthesisAccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {
    	FirebaseCrashlytics.getInstance().log("Synthesis Authentication Service stopped.");
    }
}
