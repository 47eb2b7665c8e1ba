/*
 * Converts the auto-save interval setting from ordinal codes or strings, and derives the
 * interval's length in milliseconds from the constant name.
 */
package app.settings3;

import app.remote.ViewUtils;

public enum AutoSaveMode {

    NONE,
    MIN_1,
    MIN_5,
    MIN_10,
    MIN_20,
    MIN_30,
    MIN_60;


    public static AutoSaveMode fromCode(int code) {
        for (AutoSaveMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    /**
     * Tries the exact constant name first, then accepts the digit strings "0" to "6", which equal
     * the ordinals; anything else gives NONE.
     */
    public static AutoSaveMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (AutoSaveMode t : values()) {
            if (value.equals(t.getKey())) {
                return t;
            }
        }
        switch (value) {
            case "0":
                return NONE;
            case "1":
                return MIN_1;
            case "2":
                return MIN_5;
            case "3":
                return MIN_10;
            case "4":
                return MIN_20;
            case "5":
                return MIN_30;
            case "6":
                return MIN_60;
            default:
                return NONE;
        }
    }


    public int getCode() {
        return this.ordinal();
    }

    public String getKey() {
        return this.name();
    }


    // 有効な場合、数字を取り出す

    public long getMinutes() {
        // Returns milliseconds, not minutes: ViewUtils.substringFrom is called from the position
        // after the last underscore and its result is parsed as a long, so a parsed 5 gives
        // 5*60*1000 = 300000. NONE has no underscore, so the index is -1 and 0 is returned, as it
        // is when parsing throws.
        try {
            String key = getKey();
            int index = key.lastIndexOf('_');
            if (index > 0) {
                String sts = ViewUtils.substringFrom(key, index + 1);
                return Long.parseLong(sts) * 60 * 1000;
            }
        } catch (Exception e) {
            // Nothing
        }
        return 0L;
    }
}
