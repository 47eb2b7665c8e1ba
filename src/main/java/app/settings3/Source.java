/*
 * Maps the source setting between ordinal codes and strings, using NONE as the fallback.
 */
package app.settings3;

public enum Source {

    NONE,
    UPLOAD,
    UPLOAD_ONLY;


    public static Source fromCode(int code) {
        for (Source t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static Source parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (Source t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        // Only "0" and "1" are accepted as digits, so "2" gives NONE, although fromCode(2) gives
        // UPLOAD_ONLY.
        switch (value) {
            case "0":
                return NONE;
            case "1":
                return UPLOAD;
            default:
                return NONE;
        }
    }


    public int getCode() {
        return this.ordinal();
    }
}
