/*
 * Parses the spacing setting from a name, case ignored, or from a digit string, and maps ordinals
 * back; every unrecognised input gives NONE.
 */
package app.reader.options;

// 문장 간격
public enum SpacingMode {
    NONE, NORMAL, ADD_SPACE;

    public static SpacingMode fromString(String str) {
        if (str == null || str.isEmpty()) return NONE;
        for (SpacingMode mode : values()) {
            if (str.equalsIgnoreCase(mode.name())) return mode;
        }
        switch (str) {
            case "0":
                return NONE;
            case "1":
                return NORMAL;
            case "2":
                return ADD_SPACE;
        }
        return NONE;
    }

    public static SpacingMode fromValue(int value) {
        for (SpacingMode mode : values()) {
            if (value == mode.getValue()) return mode;
        }
        return NONE;
    }

    /**
     * The ordinal doubles as the stored code, so the constant order must stay fixed.
     */
    public int getValue() {
        return ordinal();
    }
}
