// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface SilentAuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);
}
