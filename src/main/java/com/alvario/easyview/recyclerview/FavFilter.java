/*
 * Three-way mode stored either as an int (its ordinal) or as text. Both readers fall back to NONE
 * for anything they do not recognize.
 */
package com.alvario.easyview.recyclerview;

public enum FavFilter {
    NONE, HORZ, SPLIT;

    public int getValue() {
        return ordinal();
    }

    public static FavFilter fromValue(int value) {
        for (FavFilter mode : values()) {
            // Example: 1 gives HORZ, while 7 or -1 match no ordinal and give NONE.
            if (value == mode.getValue()) {
                return mode;
            }
        }
        return NONE;
    }

    public static FavFilter parse(String text) {
        if (text == null || text.isEmpty()) {
            return NONE;
        }

        // 1) enum 이름으로 시도
        for (FavFilter v : values()) {
            if (text.equals(v.name())) return v;
        }

        // 2) 숫자 값으로 시도
        switch (text) {
            case "0":
                return NONE;
            case "1":
                return HORZ;
            case "2":
                return SPLIT;
            default:
                return NONE;
        }
    }
}
