// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

import java.util.List;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void getAccounts(LoadAccountsCallback callback);

    List<IAccount> getAccounts() throws InterruptedException, MsalException;

    void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback);
}
