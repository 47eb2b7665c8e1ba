// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
// No Microsoft account is on this machine and no browser can sign one in: the application holds no
// account, an interactive sign-in fails as it does on a device without a browser, and a silent one
// asks for the interactive sign-in.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.ArrayList;
import java.util.List;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    PublicClientApplication() {
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
            IMultipleAccountApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        callback.onError(new MsalClientException("no_available_browser_found", "No browser is available to sign in."));
    }

    @Override
    public void getAccounts(LoadAccountsCallback callback) {
        callback.onTaskCompleted(getAccounts());
    }

    @Override
    public List<IAccount> getAccounts() {
        return new ArrayList<>();
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback) {
        callback.onError(new MsalUiRequiredException("no_account_found", "The account is not signed in on this device."));
    }
}
