// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
// The token a sign-in gave, for its account.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    String getAuthorizationHeader();

    IAccount getAccount();
}
