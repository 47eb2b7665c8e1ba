/*
 * Maps sort-field ordinals and text back to constants, falling back to NAME for anything
 * unrecognized.
 */
package app.catalog;

public enum SortField {
    NAME,
    DATE,
    SIZE,
    EXT,
    ADD_DATE,
    MODIFY_DATE;

    public static SortField fromValue(int value) {
        for (SortField s : values()) {
            if (value == s.getValue()) {
                return s;
            }
        }
        return NAME;
    }

    /**
     * Tries a case-insensitive name match first, then the digit strings "0" to "5", which mirror
     * the ordinals. For example, "date" gives DATE, "3" gives EXT, and "7", null or empty give
     * NAME.
     */
    public static SortField parse(String s) {
        if (s != null && !s.isEmpty()) {
            for (SortField field : values()) {
                if (s.equalsIgnoreCase(field.name())) {
                    return field;
                }
            }
            switch (s) {
                case "0":
                    return NAME;
                case "1":
                    return DATE;
                case "2":
                    return SIZE;
                case "3":
                    return EXT;
                case "4":
                    return ADD_DATE;
                case "5":
                    return MODIFY_DATE;
                default:
                    return NAME;
            }
        }
        return NAME;
    }

    public int getValue() {
        return ordinal();
    }
}
