/*
 * Converts the quick path mode between ordinals and strings; the two lookups fall back to
 * different constants.
 */
package app.settings3;

public enum QuickPathMode {

    DIRECT,
    FOLDER_LIST,
    SUB_FOLDER_LIST;


    /**
     * An out-of-range code such as 5 yields SUB_FOLDER_LIST, whereas parse yields DIRECT for
     * unknown text.
     */
    public static QuickPathMode fromCode(int code) {
        for (QuickPathMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return SUB_FOLDER_LIST;
    }

    public static QuickPathMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return DIRECT;
        }
        for (QuickPathMode t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        // Digit strings equal the ordinals, so "1" gives FOLDER_LIST, the same as fromCode(1).
        switch (value) {
            case "0":
                return DIRECT;
            case "1":
                return FOLDER_LIST;
            case "2":
                return SUB_FOLDER_LIST;
            default:
                return DIRECT;
        }
    }


    public int getCode() {
        return this.ordinal();
    }
}
