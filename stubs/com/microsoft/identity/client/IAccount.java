// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
// A signed-in Microsoft account.
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();

    String getAuthority();
}
