/*
 * Holds a single long timeout, set by the package-private constructor.
 */
package app.model;

public class TimeoutHolder implements ListDialog {
    private long timeout;

    TimeoutHolder(long timeout) {
        this.timeout = timeout;
    }
}
