/*
 * Maps sort-mode ordinals and names back to constants, defaulting to FILE.
 */
package app.catalog;

public enum SortMode {
    FILE,
    NAME,
    NAME_DESC,
    DATE,
    DATE_DESC;

    public static SortMode fromValue(int value) {
        for (SortMode s : values()) {
            if (value == s.getValue()) return s;
        }
       return FILE;
    }

    /**
     * Accepts only names, ignoring case. Unlike SortField.parse, digit strings such as "1" give
     * FILE.
     */
    public static SortMode parse(String s) {
        if (s != null && !s.isEmpty()) {
            for (SortMode mode : values()) {
                if (s.equalsIgnoreCase(mode.name())) {
                    return mode;
                }
            }
           return FILE;
        }
       return FILE;
    }

    public int getValue() {
        return ordinal();
    }
}
