/*
 * Maps the network download mode from ordinal codes or from names compared ignoring case, so
 * "next_file" gives NEXT_FILE; digit strings and other unmatched text give NONE.
 */
package app.settings3;

public enum NetworkDownMode {

    NONE,
    FILE_OPEN,
    NEXT_FILE,
    FOLDER_OPEN;


    public static NetworkDownMode fromCode(int code) {
        for (NetworkDownMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static NetworkDownMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (NetworkDownMode t : values()) {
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
