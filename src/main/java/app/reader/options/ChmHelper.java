package app.reader.options;

/**
 * When read-aloud starts by itself; the order is the order of the option_launchmode labels.
 */
public enum ChmHelper {
    NONE, ON_OPEN, ON_RESUME;

    public int getIndex() {
        return ordinal();
    }

    public int getValue() {
        return ordinal();
    }

    /** Values outside the list give NONE. */
    public static ChmHelper fromValue(int value) {
        for (ChmHelper mode : values()) {
            if (mode.ordinal() == value) {
                return mode;
            }
        }
        return NONE;
    }
}
