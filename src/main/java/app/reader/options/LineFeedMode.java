/*
 * Parses the line-feed setting from a constant name or a digit string, and maps an int index back
 * to a constant. Each constant carries two numbers: its ordinal index and a separate code from
 * getValue.
 */
package app.reader.options;

// 줄 피드
public enum LineFeedMode {
    NONE, ARRANGE_LINE, DELETE_LINE, ARRANGE_PARAGRAPH, ALL;

    public static LineFeedMode fromString(String str) {
        if (str == null || str.isEmpty()) return NONE;
        for (LineFeedMode feedMode : values()) {
            if (str.equalsIgnoreCase(feedMode.name())) return feedMode;
        }
        switch (str) {
            case "0":
                return NONE;
            case "1":
                return ARRANGE_LINE;
            case "2":
                return DELETE_LINE;
            case "3":
                return ARRANGE_PARAGRAPH;
            case "4":
                return ALL;
        }
        return NONE;
    }

    /**
     * Matches by ordinal through getIndex, not by getValue, so fromValue(1) gives ARRANGE_LINE.
     */
    public static LineFeedMode fromValue(int index) {
        for (LineFeedMode feedMode : values()) {
            if (index == feedMode.getIndex()) return feedMode;
        }
        return NONE;
    }

    // 서수와 다른 별도의 숫자 코드를 돌려준다.
    public int getValue() {
        // Codes run NONE 0, DELETE_LINE 1, ARRANGE_PARAGRAPH 2, ARRANGE_LINE 3, which is not the
        // ordinal order.
        if (this == NONE) {
            return 0;
        } else if (this == ARRANGE_LINE) {
            return 3;
        } else if (this == ARRANGE_PARAGRAPH) {
            return 2;
        } else if (this == DELETE_LINE) {
            return 1;
        }
        return 0;
    }

    public int getIndex() {
        return ordinal();
    }
}
