/*
 * Converts a stored font-source setting, given as a name or a number, to a constant, and gives
 * back its ordinal as the int code.
 */
package app.reader.options;

public enum FontSource {
    NAME, SYSTEM;

    public static FontSource fromString(String str) {
        if (str == null || str.isEmpty()) return NAME;
        for (FontSource src : values()) {
            if (str.equalsIgnoreCase(src.name())) return src;
        }
        // Only reached when no name matched, case ignored; any other text falls to NAME.
        switch (str) {
            case "0":
                return NAME;
            case "1":
                return SYSTEM;
        }
        return NAME;
    }

    public static FontSource fromValue(int value) {
        for (FontSource action : values()) {
            if (value == action.getValue()) return action;
        }
        return NAME;
    }

    public int getValue() {
        return ordinal();
    }
}
