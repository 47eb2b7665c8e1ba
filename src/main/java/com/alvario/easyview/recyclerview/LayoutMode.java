package com.alvario.easyview.recyclerview;

public enum LayoutMode {
    VERT,   // 기본값: vert
    HORZ,   // horz
    GRID;  // grid

    /**
     * Tries an exact constant name first, then "0" to "2". Null, empty and anything else give
     * VERT.
     */
    /** The stored index of the mode: its position in the list-mode choices (VERT, HORZ, GRID). */
    public int getIndex() {
        return ordinal();
    }

    public static LayoutMode fromString(String value) {
        if (value == null || value.isEmpty()) {
            return VERT;
        }
        for (LayoutMode mode : values()) {
            if (value.equals(mode.name())) {
                return mode;
            }
        }

        switch (value) {
            case "0":
                return VERT;
            case "1":
                return HORZ;
            case "2":
                return GRID;
            default:
                return VERT;
        }
    }
}
