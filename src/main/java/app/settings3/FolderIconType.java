/*
 * Converts the folder icon style between ordinal codes and strings, using NONE as the fallback
 * everywhere.
 */
package app.settings3;

public enum FolderIconType {

    NONE,
    BRACKET,
    ICON;


    public static FolderIconType fromCode(int code) {
        for (FolderIconType t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static FolderIconType parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (FolderIconType t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        // The digits "0" to "2" equal the ordinals, so parse("2") and fromCode(2) both give ICON,
        // and "3" gives NONE.
        switch (value) {
            case "0":
                return NONE;
            case "1":
                return BRACKET;
            case "2":
                return ICON;
            default:
                return NONE;
        }
    }


    public int getCode() {
        return this.ordinal();
    }
}
