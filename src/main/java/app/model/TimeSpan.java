/*
 * Carries four timestamps and a count, exposed as start, end, step, limit and count. The
 * constructor takes them in that same order, so alpha is the start and delta is the limit.
 */
package app.model;

import app.time.Timestamp;

public class TimeSpan implements ListDialog, Value {
    /**
     * Shared constants for timestamps of 0 and -1; every reference uses the same instance.
     */
    public static final Timestamp ZERO = new Timestamp(0L);
    public static final Timestamp MINUS_ONE = new Timestamp(-1L);

    private final Timestamp alpha;
    private final Timestamp beta;
    private final Timestamp gamma;
    private final Timestamp delta;
    private long epsilon;

    public TimeSpan(Timestamp alpha,
                    Timestamp beta,
                    Timestamp gamma,
                    Timestamp delta,
                    long epsilon) {
        this.alpha = alpha;
        this.beta = beta;
        this.gamma = gamma;
        this.delta = delta;
        this.epsilon = epsilon;
    }

    public Timestamp getLimit() {
        return delta;
    }

    public Timestamp getStart() {
        return alpha;
    }

    public long getCount() {
        return epsilon;
    }

    public Timestamp getEnd() {
        return beta;
    }

    public Timestamp getStep() {
        return gamma;
    }
}
