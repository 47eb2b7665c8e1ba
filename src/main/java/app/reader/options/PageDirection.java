/*
 * Reads the page-turn direction setting from a name or a digit string and converts to and from its
 * ordinal code; unknown input of either kind yields NONE.
 */
package app.reader.options;

public enum PageDirection {
    NONE, VIEW_DIRECTION, LEFT_RIGHT, RIGHT_LEFT;

    public static PageDirection fromString(String str) {
        if (str == null || str.isEmpty()) return NONE;
        // Name match is case-sensitive here, so "left_right" misses and, not being a digit string,
        // ends as NONE.
        for (PageDirection direction : values()) {
            if (str.equals(direction.name())) return direction;
        }
        switch (str) {
            case "0":
                return NONE;
            case "1":
                return VIEW_DIRECTION;
            case "2":
                return LEFT_RIGHT;
            case "3":
                return RIGHT_LEFT;
        }
        return NONE;
    }

    public static PageDirection fromValue(int value) {
        for (PageDirection direction : values()) {
            if (value == direction.getValue()) return direction;
        }
        return NONE;
    }

    public int getValue() {
        return ordinal();
    }
}
