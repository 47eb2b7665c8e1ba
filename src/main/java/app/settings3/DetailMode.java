/*
 * Maps the detail mode setting from ordinal codes or from constant names compared ignoring case,
 * so "simple" gives SIMPLE; anything unmatched, null or empty gives NONE.
 */
package app.settings3;

public enum DetailMode {

    NONE,
    SIMPLE,
    DETAIL;


    public static DetailMode fromCode(int code) {
        for (DetailMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static DetailMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (DetailMode t : values()) {
            if (value.equalsIgnoreCase(t.name())) {
                return t;
            }
        }
        return NONE;
    }


    public int getCode() {
        return this.ordinal();
    }
}
