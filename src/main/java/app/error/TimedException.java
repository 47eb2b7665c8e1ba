/*
 * DurationException variant whose only constructor requires a duration and its unit.
 */
package app.error;

import java.util.concurrent.TimeUnit;

public class TimedException extends DurationException {
    public TimedException(String title, String message, long duration, TimeUnit unit) {
        super(title,message,duration,unit);
    }
}
