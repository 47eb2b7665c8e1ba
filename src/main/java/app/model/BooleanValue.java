/*
 * Wraps one boolean as a Value, returned unchanged by isFlag.
 */
package app.model;

public class BooleanValue implements Value {
    private boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean isFlag() {
        return value;
    }
}
