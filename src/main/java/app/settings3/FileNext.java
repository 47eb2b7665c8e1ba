/*
 * Maps the next-file setting from codes or strings to one of two constants, defaulting to NONE.
 */
package app.settings3;

public enum FileNext {

    NONE,
    OPEN_FILE;


    public static FileNext fromCode(int code) {
        for (FileNext t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static FileNext parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (FileNext t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        // Besides the names, "2", "OPEN_NOW" and "CONFIRM" all give OPEN_FILE, while "1" is not
        // listed and yields NONE; fromCode(1) still gives OPEN_FILE.
        switch (value) {
            case "0":
                return NONE;
            case "2":
            case "OPEN_NOW":
            case "CONFIRM":
                return OPEN_FILE;
            default:
                return NONE;
        }
    }


    public int getCode() {
        return this.ordinal();
    }
}
