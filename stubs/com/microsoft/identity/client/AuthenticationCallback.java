// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
