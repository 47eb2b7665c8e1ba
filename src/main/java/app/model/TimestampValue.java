/*
 * Wraps one long as a Value, returned unchanged by getValue.
 */
package app.model;

public class TimestampValue implements Value {
    private long theta;

    public TimestampValue(long theta) {
        this.theta = theta;
    }

    public long getValue() {
        return theta;
    }
}
