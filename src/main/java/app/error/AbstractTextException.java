/*
 * Abstract base that passes a title, a message and optionally a cause unchanged to the
 * DbxException constructors of the Dropbox SDK.
 */
package app.error;

import com.dropbox.core.DbxException;

public abstract class AbstractTextException extends DbxException {

    public AbstractTextException(String title, String excMessage) {
        super(title,excMessage);
    }

    public AbstractTextException(String title, String excMessage, Throwable cause) {
        super(title,excMessage,cause);
    }
}
