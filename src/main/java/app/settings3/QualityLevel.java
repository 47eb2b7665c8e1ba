/*
 * Maps the quality level from ordinal codes or exact constant names; AUTO is ordinal 0 and the
 * fallback for null, empty, unknown or lowercase text.
 */
package app.settings3;

public enum QualityLevel {

    AUTO,
    HIGH,
    LOW;


    public static QualityLevel fromCode(int code) {
        for (QualityLevel t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return AUTO;
    }

    public static QualityLevel parse(String value) {
        if (value == null || value.isEmpty()) {
            return AUTO;
        }
        for (QualityLevel t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        return AUTO;
    }


    public int getCode() {
        return this.ordinal();
    }
}
