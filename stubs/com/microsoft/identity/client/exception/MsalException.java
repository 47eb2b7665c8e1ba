// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
// Base of the sign-in errors: an error code and a message.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
