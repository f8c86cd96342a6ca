/*
 * A piece of the device that Robolectric's account manager lacks: notifyAccountAuthenticated,
 * which on a device tells whether the account is held. Registered in robolectric.properties.
 */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Arrays;

@Implements(AccountManager.class)
public class DeviceAccountManager extends ShadowAccountManager {

    /**
     * Only checks that the account is among getAccounts() and stores nothing, whereas on a device
     * the call also records the time the account was last authenticated.
     */
    @Implementation
    protected boolean notifyAccountAuthenticated(Account account) {
        return Arrays.asList(getAccounts()).contains(account);
    }
}
