/*
 * Maps the memory tier setting from ordinal codes or exact, case-sensitive constant names, so
 * "high" gives NORMAL; NORMAL is also the fallback for null, empty or unknown input.
 */
package app.settings3;

public enum MemoryTier {

    NORMAL,
    HIGH,
    LOW;


    public static MemoryTier fromCode(int code) {
        for (MemoryTier t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NORMAL;
    }

    public static MemoryTier parse(String value) {
        if (value == null || value.isEmpty()) {
            return NORMAL;
        }
        for (MemoryTier t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        return NORMAL;
    }


    public int getCode() {
        return this.ordinal();
    }
}
