/*
 * Converts stored integers or strings to a tab menu, defaulting to MENU_TAB_FILE.
 */
package app.settings3;

public enum TabMenu {
    MENU_TAB_FILE,
    MENU_TAB_HISTORY,
    MENU_TAB_FAVOR,
    MENU_TAB_BOOKMARK,
    MENU_TAB_FIND,
    MENU_TAB_CONFIG,
    ;

    public static TabMenu fromValue(int inValue) {
        for (TabMenu e : values()) {
            if (inValue == e.getValue()) return e;
        }
        return MENU_TAB_FILE;
    }

    public static TabMenu fromString(String inValue) {
        if (inValue == null || inValue.isEmpty()) return MENU_TAB_FILE;

        for (TabMenu e : values()) {
            // Key match is case-sensitive, so "menu_tab_find" falls through to the digit switch
            // and then to MENU_TAB_FILE.
            if (inValue.equals(e.getKey())) return e;
        }

        // Digit text mirrors ordinals, e.g. "4" gives MENU_TAB_FIND.
        switch (inValue) {
            case "0": return MENU_TAB_FILE;
            case "1": return MENU_TAB_HISTORY;
            case "2": return MENU_TAB_FAVOR;
            case "3": return MENU_TAB_BOOKMARK;
            case "4": return MENU_TAB_FIND;
            case "5": return MENU_TAB_CONFIG;
        }

        return MENU_TAB_FILE;
    }

    public int getValue() { return ordinal(); }

    /**
     * The key is the constant's exact name, which fromString matches.
     */
    public String getKey() { return name(); }
}
