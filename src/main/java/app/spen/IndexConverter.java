/*
 * Lists six action kinds and converts integers or strings into them. Anything unrecognised falls
 * back to NONE, which the gesture controller treats as "skip this gesture".
 */
package app.spen;

public enum IndexConverter {
    NONE,
    PAGE_MOVE,
    TTS,
    AUTO_SCROLL,
    PAGE_PREV,
    PAGE_NEXT;

    /**
     * Scans the constants linearly by ordinal. For example, 3 gives AUTO_SCROLL, while 7 or -1
     * gives NONE.
     */
    public static IndexConverter fromOrdinal(int n) {
        IndexConverter[] values = IndexConverter.values();
        for (IndexConverter value : values) {
            if (n == value.getOrdinal()) {
                return value;
            }
        }
        return IndexConverter.NONE; // Default value
    }

    /**
     * Null and empty input both return NONE. A case-insensitive name match comes first, so "tts"
     * gives TTS. Next come the exact digit strings "0" to "5". Anything else, such as "6", " 1" or
     * "01", gives NONE.
     */
    public static IndexConverter parse(String type) {
        if (type == null || type.isEmpty()) {
            return NONE;
        }

        // 先嘗試以枚舉常數名稱(不分大小寫)匹配
        for (IndexConverter value : IndexConverter.values()) {
            if (type.equalsIgnoreCase(value.name())) {
                return value;
            }
        }

        // 再嘗試以序數匹配
        int ordinal;
        // Only exact single-digit strings match. Any other text becomes -1 and ends at the NONE
        // fallback.
        switch (type) {
            case "0":
                ordinal = 0;
                break;
            case "1":
                ordinal = 1;
                break;
            case "2":
                ordinal = 2;
                break;
            case "3":
                ordinal = 3;
                break;
            case "4":
                ordinal = 4;
                break;
            case "5":
                ordinal = 5;
                break;
            default:
                ordinal = -1;
                break;
        }
        // These fixed mappings follow the declaration order. Reordering the constants would change
        // fromOrdinal's results but not these cases.
        switch (ordinal) {
            case 0:// "0"
                return NONE;
            case 1: // "1"
                return PAGE_MOVE;
            case 2: // "2"
                return TTS;
            case 3: // "3"
                return AUTO_SCROLL;
            case 4: // "4"
                return PAGE_PREV;
            case 5: // "5"
                return PAGE_NEXT;
            default:
                break;
        }
        return NONE;
    }

    public int getOrdinal() {
        return ordinal();
    }

}
