/*
 * Picks exact or fast searching from a name or an ordinal; anything unrecognised means EXACT.
 */
package app.reader.options;

public enum SearchMode {
    EXACT, FAST;

    public static SearchMode fromString(String str) {
        if (str == null || str.isEmpty()) return EXACT;
        for (SearchMode mode : values()) {
            if (str.equalsIgnoreCase(mode.name())) return mode;
        }
        // No digit strings are read, so "1" yields EXACT, not FAST.
        return EXACT;
    }

    public static SearchMode fromValue(int value) {
        for (SearchMode mode : values()) {
            if (value == mode.getValue()) return mode;
        }
        return EXACT;
    }

    public int getValue() {
        return ordinal();
    }
}
