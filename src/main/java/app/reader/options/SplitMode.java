/*
 * Converts the split setting between text, ordinals and constants.
 */
package app.reader.options;

// 페이지 나누기
public enum SplitMode {
    NONE, AUTO, SPLIT;

    public static SplitMode fromString(String str) {
        // Text defaults to AUTO when blank or unknown, whereas fromValue defaults to NONE, so
        // fromValue(5) and fromString("5") differ.
        if (str == null || str.isEmpty()) return AUTO;
        for (SplitMode splitMode : values()) {
            if (str.equalsIgnoreCase(splitMode.name())) return splitMode;
        }
        switch (str) {
            case "0":
                return NONE;
            case "1":
                return AUTO;
            case "2":
                return SPLIT;
        }
        return AUTO;
    }

    public static SplitMode fromValue(int value) {
        for (SplitMode splitMode : values()) {
            if (value == splitMode.getValue()) return splitMode;
        }
        return NONE;
    }

    /**
     * The ordinal serves as the code that fromValue reads back.
     */
    public int getValue() {
        return ordinal();
    }
}
