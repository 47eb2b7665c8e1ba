/*
 * Converts stored integers or names to a folder scope, falling back to DEFAULT; the integer form
 * is the declaration position, so reordering constants changes stored meanings.
 */
package app.settings3;

public enum FolderScope {
    DEFAULT,
    SUBFOLDER,
    ALL,
    ;

    public static FolderScope fromValue (int inValue) {
        for (FolderScope e : values()) {
            if (inValue == e.getValue()) return e;
        }
        return DEFAULT;
    }

    public static FolderScope fromString(String inValue) {
        if (inValue == null || inValue.isEmpty()) return DEFAULT;

        for (FolderScope e : values()) {
            if (inValue.equalsIgnoreCase(e.name())) return e;
        }

        return DEFAULT;
    }

    public int getValue() {
        return ordinal();
    }
}
