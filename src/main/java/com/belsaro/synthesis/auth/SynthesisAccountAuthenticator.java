/*
 * Answers the AccountManager's requests for this app's account type, reached through the binder
 * AuthenticatorService exposes. Adding an account is handed to LoginActivity: the method returns
 * an intent carrying the caller's response object, so the activity can report the outcome.
 * Credential confirmation, token and update requests return null. editProperties is refused with
 * UnsupportedOperationException, and feature checks always answer false. Every callback first
 * writes its own name to the Crashlytics log.
 */
package com.belsaro.synthesis.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.activities.LoginActivity;

public class SynthesisAccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Used to build the LoginActivity intent; AuthenticatorService passes itself here.
	 */
	private final Context context;

	public SynthesisAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		FirebaseCrashlytics.getInstance().log("addAccount()");
		final Intent intent = new Intent(context, LoginActivity.class);
        // Carrying the response lets LoginActivity deliver the new account, or a cancel, back to
        // the AccountManager caller waiting on it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // A bundle holding KEY_INTENT tells the AccountManager that the user must finish this step
        // in that activity instead of getting a result here.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
	}
	
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		FirebaseCrashlytics.getInstance().log("confirmCredentials()");
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		FirebaseCrashlytics.getInstance().log("editProperties()");
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		FirebaseCrashlytics.getInstance().log("getAuthToken()");
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		FirebaseCrashlytics.getInstance().log("getAuthTokenLabel()");
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		FirebaseCrashlytics.getInstance().log("hasFeatures()");
		final Bundle result = new Bundle();
        // Every feature list is answered false, so account searches for this type that require
        // features find nothing.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
	}
	
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		FirebaseCrashlytics.getInstance().log("updateCredentials()");
		return null;
	}

}
