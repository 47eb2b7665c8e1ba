/*
 * Plain DbxException carrying only a title and a message.
 */
package app.error;

import com.dropbox.core.DbxException;

public class PlainException extends DbxException {

    public PlainException(String title, String excMessage) {
        super(title,excMessage);
    }

}
