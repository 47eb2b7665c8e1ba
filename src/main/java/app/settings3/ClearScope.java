/*
 * Maps stored integers or strings to a clear scope, with NONE as the fallback for anything
 * unrecognised; each constant's stored integer is its declaration position.
 */
package app.settings3;

public enum ClearScope {
    NONE, FILE, ALL;

    public static ClearScope fromValue(int inValue) {
        for (ClearScope e : values()) {
            if (inValue == e.getValue()) return e;
        }
        return NONE;
    }

    public static ClearScope fromString(String inValue) {
        if (inValue == null || inValue.isEmpty()) return NONE;

        for (ClearScope e : values()) {
            if (inValue.equalsIgnoreCase(e.name())) return e;
        }

        // Digit strings from ordinal storage come after the name check, e.g. "2" gives ALL.
        switch (inValue) {
            case "0": return NONE;
            case "1": return FILE;
            case "2": return ALL;
            default:return NONE;
        }

    }

    public int getValue() { return ordinal(); }
}
