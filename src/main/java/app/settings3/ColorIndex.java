/*
 * Reads and writes a two-value color slot setting whose fallback is BOTTOM for unknown codes and
 * strings.
 */
package app.settings3;

public enum ColorIndex {

    TOP,
    BOTTOM;


    public static ColorIndex fromCode(int code) {
        for (ColorIndex t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return BOTTOM;
    }

    /**
     * Names match ignoring case; after that only "FALSE", "false" or "0" select TOP, so "true" or
     * "1" land on BOTTOM.
     */
    public static ColorIndex parse(String value) {
        if (value == null || value.isEmpty()) {
            return BOTTOM;
        }
        for (ColorIndex t : values()) {
            if (value.equalsIgnoreCase(t.name())) {
                return t;
            }
        }
        switch (value) {
            case "FALSE":
            case "false":
            case "0":
                return TOP;
            default:
                return BOTTOM;
        }
    }

    public int getCode() {
        return this.ordinal();
    }
}
