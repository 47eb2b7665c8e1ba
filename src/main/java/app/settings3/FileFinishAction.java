/*
 * Converts the end-of-file action between ordinals and strings, defaulting to KEEP for every
 * unknown input.
 */
package app.settings3;

public enum FileFinishAction {

    KEEP,
    RESET;


    public static FileFinishAction fromCode(int code) {
        for (FileFinishAction t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return KEEP;
    }

    public static FileFinishAction parse(String value) {
        if (value == null || value.isEmpty()) {
            return KEEP;
        }
        for (FileFinishAction t : values()) {
            if (value.equals(t.name())) {
                return t;
            }
        }
        // Accepts "0" and "1" as ordinal digits, so "1" gives RESET and "2" falls to KEEP.
        switch (value) {
            case "0":
                return KEEP;
            case "1":
                return RESET;
            default:
                return KEEP;
        }
    }


    public int getCode() {
        return this.ordinal();
    }
}
