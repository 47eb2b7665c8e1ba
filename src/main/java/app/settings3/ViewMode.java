/*
 * Describes the screen display mode, parsed from ordinals, from names compared ignoring case, or
 * from digits. Each constant answers the hidden and notch questions from its own name.
 */
package app.settings3;

public enum ViewMode {

    NORMAL,
    FULL,
    FULL_HIDE,
    FULL_NOTCH,
    FULL_NOTCH_HIDE;


    public static ViewMode fromCode(int code) {
        for (ViewMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NORMAL;
    }

    public static ViewMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return NORMAL;
        }
        for (ViewMode t : values()) {
            if (value.equalsIgnoreCase(t.name())) {
                return t;
            }
        }
        // "0" to "4" equal the ordinals; anything else gives NORMAL.
        switch (value) {
            case "0":
                return NORMAL;
            case "1":
                return FULL;
            case "2":
                return FULL_HIDE;
            case "3":
                return FULL_NOTCH;
            case "4":
                return FULL_NOTCH_HIDE;
            default:
                return NORMAL;
        }
    }


    public int getCode() {
        return this.ordinal();
    }

    public boolean isNonNormal() {
        return (this != NORMAL);
    }

    /**
     * Checks the name suffix, so FULL_HIDE and FULL_NOTCH_HIDE count as hidden and FULL does not.
     */
    public boolean isHidden() {
        return this.name().endsWith("_HIDE");
    }

    /**
     * Matches both FULL_NOTCH and FULL_NOTCH_HIDE by their shared prefix.
     */
    public boolean isNotched() {
        return this.name().startsWith("FULL_NOTCH");
    }
}
