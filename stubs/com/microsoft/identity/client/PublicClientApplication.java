// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
// The browser sign-in is not rebuilt: an interactive sign-in completes with a plain local account,
// named by the setting "signin.account" (a system property; reader@localhost when unset), whose
// token is that name (the Graph replacement server of stubs/cloudserver takes it). The application
// then holds that account, and a silent sign-in for it completes too; for any other it asks for the
// interactive one. It refuses only after a test's own call to refuse(true).
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.ArrayList;
import java.util.List;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private static boolean refused = false;
    private final List<IAccount> accounts = new ArrayList<>();

    PublicClientApplication() {
    }

    /** Makes every later sign-in fail (true) or complete again (false). */
    public static void refuse(boolean refuse) {
        refused = refuse;
    }

    private static IAuthenticationResult result(IAccount account) {
        return new IAuthenticationResult() {
            public String getAccessToken() {
                return account.getUsername();
            }

            public String getAuthorizationHeader() {
                return "Bearer " + getAccessToken();
            }

            public IAccount getAccount() {
                return account;
            }
        };
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
            IMultipleAccountApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        if (refused) {
            callback.onError(new MsalClientException("access_denied", "The sign-in was refused."));
            return;
        }
        String name = System.getProperty("signin.account", "reader@localhost");
        IAccount account = new IAccount() {
            public String getUsername() {
                return name;
            }

            public String getAuthority() {
                return "local";
            }
        };
        accounts.removeIf(a -> a.getUsername().equals(name));
        accounts.add(account);
        callback.onSuccess(result(account));
    }

    @Override
    public void getAccounts(LoadAccountsCallback callback) {
        callback.onTaskCompleted(getAccounts());
    }

    @Override
    public List<IAccount> getAccounts() {
        return new ArrayList<>(accounts);
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback) {
        if (refused || !accounts.contains(account)) {
            callback.onError(new MsalUiRequiredException("no_account_found", "The account is not signed in on this device."));
            return;
        }
        callback.onSuccess(result(account));
    }
}
