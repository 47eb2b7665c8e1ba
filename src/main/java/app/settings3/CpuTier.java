/*
 * Maps the CPU tier setting from ordinal codes or exact constant names, falling back to NORMAL;
 * NORMAL is ordinal 0, so HIGH is 1 and LOW is 2.
 */
package app.settings3;

public enum CpuTier {

    NORMAL,
    HIGH,
    LOW;


    public static CpuTier fromCode(int code) {
        for (CpuTier t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return NORMAL;
    }

    public static CpuTier parse(String value) {
        if (value == null || value.isEmpty()) {
            return NORMAL;
        }
        for (CpuTier t : values()) {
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
