/*
 * Resolves the page view mode from a name, a digit string or an ordinal, and groups the web-toon
 * modes through a name-prefix test. Text input falls back to AUTO, while int input falls back to
 * NONE.
 */
package app.reader.options;

public enum PageViewMode {
    NONE, AUTO, SPLIT, FIT_WIDTH, FIT_HEIGHT, TWO_PAGE, AUTO_ROTATE_LEFT, AUTO_ROTATE_RIGHT, AUTO_TWO_PAGE, WEB_TOON, WEB_TOON_AUTO, WEB_TOON_SPLIT, SPLIT_VERT, SPLIT_SCROLL;

    public static PageViewMode fromString(String str) {
        // Blank text yields AUTO, not NONE; so does any text that is neither a name nor a listed
        // digit string.
        if (str == null || str.isEmpty()) return AUTO;
        for (PageViewMode mode : values()) {
            if (str.equalsIgnoreCase(mode.name())) return mode;
        }
        switch (str) {
            case "0":
                return NONE;
            case "1":
                return AUTO;
            case "2":
                return SPLIT;
            case "3":
                return FIT_WIDTH;
            case "4":
                return FIT_HEIGHT;
            case "5":
                return TWO_PAGE;
            case "6":
                return AUTO_ROTATE_LEFT;
            case "7":
                return AUTO_ROTATE_RIGHT;
            case "8":
                return AUTO_TWO_PAGE;
            case "9":
                return WEB_TOON;
            case "10":
                return WEB_TOON_AUTO;
            case "11":
                return WEB_TOON_SPLIT;
        }
        return AUTO;
    }

    public static PageViewMode fromValue(int value) {
        for (PageViewMode mode : values()) {
            if (value == mode.getValue()) return mode;
        }
        return NONE;
    }

    public int getValue() {
        return ordinal();
    }

    /**
     * True for WEB_TOON, WEB_TOON_AUTO and WEB_TOON_SPLIT; any new constant whose name starts with
     * WEB_TOON joins them.
     */
    public boolean isWebToon() {
        return name().startsWith(WEB_TOON.name());
    }
}
