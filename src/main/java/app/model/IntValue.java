/*
 * Holds a single int, set by the package-private constructor.
 */
package app.model;

public class IntValue implements ListDialog {
    private int alpha;

    IntValue(int alpha) {
        this.alpha = alpha;
    }
}
