/*
 * Holds a single long, set by the package-private constructor.
 */
package app.model;

public class LongValue implements ListDialog {
    private long beta;

    LongValue(long beta) {
        this.beta = beta;
    }
}
