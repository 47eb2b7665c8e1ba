/*
 * Maps the view settings between ordinal codes, exact constant names and digit strings, and
 * reports the range of valid codes; any unknown input yields AUTO.
 */
package app.settings3;

public enum ViewSettings {

    AUTO,
    VERT,
    HORZ,
    VERT_REVERSE,
    HORZ_REVERSE,
    AUTO_APP;


    public static ViewSettings fromCode(int code) {
        for (ViewSettings t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return AUTO;
    }

    public static ViewSettings parse(String value) {
        if (value == null || value.isEmpty()) {
            return AUTO;
        }
        for (ViewSettings t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        // Digits "0" to "5" equal the ordinals, so "5" gives AUTO_APP.
        switch (value) {
            case "0":
                return AUTO;
            case "1":
                return VERT;
            case "2":
                return HORZ;
            case "3":
                return VERT_REVERSE;
            case "4":
                return HORZ_REVERSE;
            case "5":
                return AUTO_APP;
            default:
                return AUTO;
        }
    }


    /**
     * Scans every constant, starting from the first; since codes are ordinals, this returns 5 for
     * the six constants here and follows any added constant without change.
     */
    public static int maxCode() {
        int maxCode = ViewSettings.values()[0].getCode();
        for (ViewSettings t : values()) {
            if (maxCode < t.getCode()) {
                maxCode = t.getCode();
            }
        }
        return maxCode;
    }

    /**
     * Runs the same scan for the smallest code, which is 0 because the first ordinal is 0.
     */
    public static int minCode() {
        int minCode = ViewSettings.values()[0].getCode();
        for (ViewSettings t : values()) {
            if (minCode > t.getCode()) {
                minCode = t.getCode();
            }
        }
        return minCode;
    }


    public int getCode() {
        return this.ordinal();
    }
}
