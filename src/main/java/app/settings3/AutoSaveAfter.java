/*
 * Maps the auto-save-after setting between enum constants, ordinal codes and constant-name keys;
 * any unknown, null or empty input falls back to NONE.
 */
package app.settings3;

public enum AutoSaveAfter {

    NONE,
    CLOSE_FILE,
    CLOSE_APP;


    /**
     * Searches the ordinals one by one, so code 2 gives CLOSE_APP and 3 or -1 gives NONE.
     */
    public static AutoSaveAfter fromCode(int code) {
        for (AutoSaveAfter t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static AutoSaveAfter parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (AutoSaveAfter t : values()) {
            if (value.equals(t.getKey())) {
                return t;
            }
        }
        return NONE;
    }


    public int getCode() {
        return this.ordinal();
    }

    public String getKey() {
        return this.name();
    }
}
