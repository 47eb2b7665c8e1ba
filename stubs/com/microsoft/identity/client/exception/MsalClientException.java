// Sign-in stand-in for MSAL (com.microsoft.identity.client:msal), which is not on Maven Central.
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode, String message) {
        super(errorCode, message);
    }
}
