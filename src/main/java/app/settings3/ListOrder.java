/*
 * Maps the list order setting from ordinal codes or case-insensitive constant names. SOUND_n has
 * ordinal n, so fromCode(3) gives SOUND_3 and 7 gives NONE. parse accepts no digit strings.
 */
package app.settings3;

public enum ListOrder {

    NONE,
    SOUND_1,
    SOUND_2,
    SOUND_3,
    SOUND_4,
    SOUND_5,
    SOUND_6;


    public static ListOrder fromCode(int code) {
        for (ListOrder t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static ListOrder parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (ListOrder t : values()) {
            if (value.equalsIgnoreCase(t.name())) {
                return t;
            }
        }
        return NONE;
    }


    public int getCode() {
        return this.ordinal();
    }
}
