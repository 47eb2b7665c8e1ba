/*
 * Alignment values whose numeric code is each constant's declaration position, convertible from
 * ints and from strings.
 */
package html;

public enum Alignment {
    NONE, LEFT, CENTER, RIGHT, TOP, BOTTOM;

    public int code() {
        return ordinal();
    }
    /**
     * Returns the constant whose ordinal equals code; any other value, such as -1 or 6, gives
     * NONE.
     */
    public static Alignment fromCode(int code) {
        for (Alignment a : values()) {
            if (code == a.code()) {
                return a;
            }
        }
        return NONE;
    }

    /**
     * Tries a case-insensitive name match first ("center" gives CENTER), then a single digit 0-5
     * mapped to the constant at that position ("3" gives RIGHT); null, empty and anything else,
     * such as "7" or " left", give NONE.
     */
    public static Alignment parse(String value) {
        if (value == null) {
            return NONE;
        }
        if (value.isEmpty()) {
            return NONE;
        }
        for (Alignment a : values()) {
            if (value.equalsIgnoreCase(a.name())) {
                return a;
            }
        }
        // These digit mappings are hard-coded to the declaration order, so they agree with
        // fromCode only while the constants keep that order.
        int check = -1;
        switch (value) {
            case "0":
                check = 0;
                break;
            case "1":
                check = 1;
                break;
            case "2":
                check = 2;
                break;
            case "3":
                check = 3;
                break;
            case "4":
                check = 4;
                break;
            case "5":
                check = 5;
                break;
        }
        switch (check) {
            case 0:
                return NONE;
            case 1:
                return LEFT;
            case 2:
                return CENTER;
            case 3:
                return RIGHT;
            case 4:
                return TOP;
            case 5:
                return BOTTOM;
            default:
                return NONE;
        }
    }

    /**
     * getValue and fromValue are plain aliases of code and fromCode.
     */
    public int getValue() {
        return code();
    }

    public static Alignment fromValue(int value) {
        return fromCode(value);
    }
}
