/*
 * Converts the confirm setting between ordinals and strings; the two lookups use different
 * fallbacks.
 */
package app.settings3;

public enum ConfirmMode {

    NONE,
    CONFIRM,
    OPEN;


    /**
     * An unmatched code yields CONFIRM, while parse below yields NONE for unmatched text.
     */
    public static ConfirmMode fromCode(int code) {
        for (ConfirmMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return CONFIRM;
    }

    public static ConfirmMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (ConfirmMode t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        // Digit strings equal the ordinals, so "2" gives OPEN, the same as fromCode(2).
        switch (value) {
            case "0":
                return NONE;
            case "1":
                return CONFIRM;
            case "2":
                return OPEN;
            default:
                return NONE;
        }
    }


    public int getCode() {
        return this.ordinal();
    }
}
