package com.belsaro.synthesis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belsaro.synthesis.auth.PbeCipher;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.data.CacheDataSourceFactory;

import java.io.File;

/**
 * The application: holds the signed-in user's credentials and the tenant's addresses in memory,
 * loaded from the stored account at start and saved again at sign in.
 */
public class SynthesisApplication extends Application {
    private static SynthesisApplication instance;

    public String username;
    public String password;
    public String authenticatorUsername;
    public Uri baseUri;
    public String baseUrl;
    public String documentBaseUrl;
    public String clientId;
    private String employeeId;

    public Object cachedUser;
    public Object cachedProfile;
    public boolean bypassProxy;

    public FirebaseAnalytics firebaseAnalytics;
    public CacheDataSourceFactory cacheDataSourceFactory;

    public static SynthesisApplication getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.belsaro.synthesis");
        if (accounts.length > 0) {
            username = accounts[0].name;
            password = PbeCipher.decrypt(accountManager.getPassword(accounts[0]), "ENCRYPTION_KEY_PLACEHOLDER".toCharArray());
            reloadClientSettings();
        }
    }

    /** Vcards written for sharing. */
    public static File getCacheDirectory() {
        return directory("vcards");
    }

    /** Images exported for sharing. */
    public static File getExportDir() {
        return directory("export");
    }

    /** Downloaded documents. */
    public static File getDownloadDirectory() {
        return directory("downloads");
    }

    private static File directory(String name) {
        File directory = new File(instance.getCacheDir(), name);
        directory.mkdirs();
        return directory;
    }

    public void saveCredentials(String email, String password, Uri apiUrl, Boolean externalAccessEnabled, String externalAccessUrl,
                                String sharepointLogin, String clientId, String employeeId) {
        this.username = email;
        this.password = password;
        setClientSettings(apiUrl, externalAccessEnabled, externalAccessUrl, sharepointLogin, clientId, employeeId);
    }

    /** Reads the tenant's settings again from the stored account's user data. */
    public void reloadClientSettings() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.belsaro.synthesis");
        if (accounts.length == 0) return;
        Account account = accounts[0];
        setClientSettings(Uri.parse(accountManager.getUserData(account, "clientApiBaseUrl")),
                Boolean.parseBoolean(accountManager.getUserData(account, "externalAccessEnabled")),
                accountManager.getUserData(account, "externalAccessURL"),
                accountManager.getUserData(account, "sharepointLogin"),
                accountManager.getUserData(account, "clientID"),
                accountManager.getUserData(account, "employeeID"));
    }

    private void setClientSettings(Uri apiUrl, Boolean externalAccessEnabled, String externalAccessUrl,
                                   String sharepointLogin, String clientId, String employeeId) {
        this.baseUri = apiUrl;
        this.baseUrl = apiUrl.toString();
        this.documentBaseUrl = Boolean.TRUE.equals(externalAccessEnabled) ? externalAccessUrl : null;
        this.authenticatorUsername = sharepointLogin;
        this.clientId = clientId;
        this.employeeId = employeeId;
    }

    /**
     * The Basic authorization of the held credentials, or null while none are held or the stored
     * account is gone (a refused session removes it; the credentials stay held to prefill login).
     */
    public String getAuthToken() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
                || AccountManager.get(this).getAccountsByType("com.belsaro.synthesis").length == 0) return null;
        return APIClient.buildBasicAuth(username, password);
    }

    public String getCurrentEmployeeId() {
        return employeeId;
    }

    /** Forgets the tenant's settings held for the signed-out user. */
    public void resetSession() {
        baseUri = null;
        baseUrl = null;
        documentBaseUrl = null;
        authenticatorUsername = null;
        clientId = null;
        employeeId = null;
    }
}
