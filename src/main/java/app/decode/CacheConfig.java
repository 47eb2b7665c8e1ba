/*
 * Lists the image quality levels, whose declaration order doubles as the stored level index and as
 * the ranking computeSampleSpec compares. It also turns stored ints or strings back into a level,
 * falling back to AUTO for anything unknown.
 */
package app.decode;

import com.alvario.easyview.MyApp;

public enum CacheConfig {
    AUTO,       // 0
    VERY_LOW,   // 1
    LOW,        // 2
    MID,        // 3
    HIGH,       // 4
    ULTRA,      // 5
    THUMB_MODE; // 6

    public static CacheConfig fromValue(int value) {
        CacheConfig[] all = values();
        for (CacheConfig v : all) {
            if (value == v.getLevelIndex()) {
                return v;
            }
        }
        return AUTO;
    }

    /**
     * Names match case-insensitively before the digit forms are tried; the digits cover 0 to 5
     * only, so "6" yields AUTO while fromValue(6) yields THUMB_MODE.
     */
    public static CacheConfig fromString(String s) {

        if (s == null || s.isEmpty()) return AUTO;

        for (CacheConfig v : values()) {
            if (s.equalsIgnoreCase(v.name())) {
                return v;
            }
        }

        switch (s) {
            case "0": return AUTO;
            case "1": return VERY_LOW;
            case "2": return LOW;
            case "3": return MID;
            case "4": return HIGH;
            case "5": return ULTRA;
            default: break;
        }

        return AUTO;
    }

    public static CacheConfig resolveThumb(CacheConfig quality, boolean thumbMode) {
        return thumbMode ? THUMB_MODE : quality;
    }

    public static CacheConfig thumbFromDefault(boolean thumbMode) {
        return resolveThumb(MyApp.settings.getImageQuality(), thumbMode);
    }

    /**
     * THUMB_MODE reports LOW's percent, 40, and AUTO shares MID's 60.
     */
    public int getPercent() {
        CacheConfig level = (this == THUMB_MODE) ? CacheConfig.LOW : this;
        if (level == ULTRA) return 100;
        if (level == HIGH) return 80;
        if (level == AUTO) return 60;
        if (level == MID) return 60;
        if (level == LOW) return 40;
        if (level == VERY_LOW) return 30;
        return 80;
    }

    public int getLevelIndex() {
        return ordinal();
    }

}
