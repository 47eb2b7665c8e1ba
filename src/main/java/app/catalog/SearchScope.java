/*
 * Maps search-scope ordinals and names back to constants, defaulting unknown input to FILENAME.
 */
package app.catalog;

public enum SearchScope {
    NONE,
    FILENAME,
    CONTENTS,
    ALL;

    public static SearchScope fromValue(int value) {
        for (SearchScope s : values()) {
            if (value == s.getValue()) return s;
        }
        return FILENAME;
    }

    /**
     * Exact, case-sensitive match; a null name throws NullPointerException.
     */
    public static SearchScope fromName(String name) {
        for (SearchScope s : values()) {
            if (name.equals(s.name())) return s;
        }
        return FILENAME;
    }

    public int getValue() {
        return ordinal();
    }
}
