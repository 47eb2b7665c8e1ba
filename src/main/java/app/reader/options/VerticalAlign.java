/*
 * Parses the vertical alignment setting from a name, case ignored, or from digits 0 to 3, and maps
 * ordinals back, with DEFAULT for anything else.
 */
package app.reader.options;

// 세로 정렬
public enum VerticalAlign {
    DEFAULT, TOP, MID, BOTTOM;

    public static VerticalAlign fromString(String str) {
        if (str == null || str.isEmpty()) return DEFAULT;
        for (VerticalAlign align : values()) {
            if (str.equalsIgnoreCase(align.name())) return align;
        }

        // Digit strings mirror the ordinals, so fromString("2") and fromValue(2) both give MID.
        switch (str) {
            case "0":
                return DEFAULT;
            case "1":
                return TOP;
            case "2":
                return MID;
            case "3":
                return BOTTOM;
        }

        return DEFAULT;
    }

    public static VerticalAlign fromValue(int value) {
        for (VerticalAlign align : values()) {
            if (value == align.getValue()) return align;
        }
        return DEFAULT;
    }

    public int getValue() {
        return ordinal();
    }
}
