/*
 * Holds the network download count limit, parsed from ordinals or from names compared ignoring
 * case, with ALL as the fallback.
 */
package app.settings3;

public enum NetworkDownLimit {

    ALL,
    DOWN_3,
    DOWN_5,
    DOWN_10,
    DOWN_20;


    public static NetworkDownLimit fromCode(int code) {
        for (NetworkDownLimit t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return ALL;
    }

    public static NetworkDownLimit parse(String value) {
        if (value == null || value.isEmpty()) {
            return ALL;
        }
        for (NetworkDownLimit t : values()) {
            if (value.equalsIgnoreCase(t.name())) {
                return t;
            }
        }
        return ALL;
    }


    public int getCode() {
        return this.ordinal();
    }


    /**
     * Reads the count from the constant, so DOWN_10 gives 10; ALL takes the default branch and
     * returns 0.
     */
    public int getDownloadCount() {
        switch (this) {
            case DOWN_3:
                return 3;
            case DOWN_5:
                return 5;
            case DOWN_10:
                return 10;
            case DOWN_20:
                return 20;
            default:
                return 0;
        }
    }
}
