/*
 * Converts the ruby setting between text, ordinal codes and constants, with AUTO as the fallback
 * for blank, unrecognised or out-of-range input.
 */
package app.reader.options;

public enum RubyMode {
    AUTO, DEFAULT, YOMIGANA, HTML_TAG, HWP, USER;

    public static RubyMode fromString(String str) {
        if (str == null || str.isEmpty()) return AUTO;
        for (RubyMode mode : values()) {
            // Names match case-insensitively, so "html_tag" and "HTML_TAG" both give HTML_TAG.
            if (str.equalsIgnoreCase(mode.name())) return mode;
        }
        switch (str) {
            case "0":
                return AUTO;
            case "1":
                return DEFAULT;
            case "2":
                return HTML_TAG;
            case "3":
                return HWP;
            case "4":
                return USER;
        }
        return AUTO;
    }

    public static RubyMode fromValue(int value) {
        for (RubyMode mode : values()) {
            if (value == mode.getValue()) return mode;
        }
        return AUTO;
    }

    /**
     * The ordinal is the code, so inserting a constant shifts every later stored code.
     */
    public int getValue() {
        return ordinal();
    }
}
