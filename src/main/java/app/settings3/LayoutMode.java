/*
 * Maps the layout mode between ordinal codes and constant-name keys, falling back to NONE.
 */
package app.settings3;

public enum LayoutMode {

    NONE,
    ALL,
    READ;


    public static LayoutMode fromCode(int code) {
        for (LayoutMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NONE;
    }

    public static LayoutMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (LayoutMode t : values()) {
            if (value.equals(t.getKey())) {
                return t;
            }
        }
        // After the name lookup, "1" is the only digit accepted and it gives ALL; "2" yields NONE,
        // while fromCode(2) yields READ.
        if (value.equals("1")) {
            return ALL;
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
