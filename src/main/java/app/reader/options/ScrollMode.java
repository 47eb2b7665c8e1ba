/*
 * Parses the scroll mode from an exact name or a digit string, converts an ordinal back, and
 * defaults to NONE for anything unrecognised.
 */
package app.reader.options;

public enum ScrollMode {
    NONE, SCROLL, PAGE;

    public static ScrollMode fromString(String str) {
        if (str == null || str.isEmpty()) return NONE;
        for (ScrollMode scrollMode : values()) {
            // Case-sensitive: "scroll" does not match SCROLL and ends as NONE.
            if (str.equals(scrollMode.name())) return scrollMode;
        }
        switch (str) {
            case "0":
                return NONE;
            case "1":
                return SCROLL;
            case "2":
                return PAGE;
        }
        return NONE;
    }

    public static ScrollMode fromValue(int value) {
        for (ScrollMode scrollMode : values()) {
            if (value == scrollMode.getValue()) return scrollMode;
        }
        return NONE;
    }

    public int getValue() {
        return ordinal();
    }
}
