/*
 * Converts stored integers, names or digit strings to an image fit mode, with FIT_CENTER as the
 * fallback.
 */
package app.settings3;

public enum ImageFitMode {
    FIT_CENTER, CENTER_CROP, AUTO_CROP;

    public static ImageFitMode fromValue(int inValue) {
        for (ImageFitMode e : values()) {
            if (inValue == e.getValue()) return e;
        }
        return FIT_CENTER;
    }

    public static ImageFitMode fromString(String inValue) {
        if (inValue == null || inValue.isEmpty()) return FIT_CENTER;

        for (ImageFitMode e : values()) {
            if (inValue.equalsIgnoreCase(e.name())) return e;
        }

        // Names are tried first, case-insensitively; only then does digit text such as "1" map to
        // CENTER_CROP, matching its ordinal.
        switch (inValue) {
            case "0": return FIT_CENTER;
            case "1": return CENTER_CROP;
            case "2": return AUTO_CROP;
        }

        return FIT_CENTER;
    }

    public int getValue() { return ordinal(); }
}
