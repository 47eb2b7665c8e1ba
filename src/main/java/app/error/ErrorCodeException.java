/*
 * Dropbox SDK exception that keeps the AuthError detail given at construction alongside its title
 * and message.
 */
package app.error;

import com.dropbox.core.DbxException;

import com.dropbox.core.v2.auth.AuthError;

public class ErrorCodeException extends DbxException {

    private final AuthError detail;

    public ErrorCodeException(String title, String message, AuthError detail) {
        super(title,message);
        this.detail=detail;
    }
}
