/*
 * Dropbox SDK exception that also records a timeout, converted to milliseconds at construction.
 */
package app.error;

import com.dropbox.core.DbxException;

import java.util.concurrent.TimeUnit;

public class DurationException extends DbxException {

    private final long timeoutMillis;

    public DurationException(String title, String excMessage) {
        // No duration is given here, so the timeout is 0 ms.
        this(title,excMessage,0,TimeUnit.MILLISECONDS);
    }

    public DurationException(String title, String excMessage, long duration,
                                TimeUnit unit) {
        super(title,excMessage);
        // TimeUnit.toMillis saturates at Long.MAX_VALUE on overflow; for example, 5 SECONDS stores
        // 5000.
        this.timeoutMillis=unit.toMillis(duration);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

}
