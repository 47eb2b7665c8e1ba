/*
 * Lists screen-off timeouts and turns an ordinal position into minutes.
 */
package app.reader.options;

public enum ScreenOffTime {
    NONE, MIN_10, MIN_20, MIN_30, MIN_60, MIN_90, HOUR_2;

    /**
     * Index 4 is MIN_60 and gives 60; 0 and any index outside 1 to 6 give 0.
     */
    public static int toMinutes(int index) {
        // NONE(0), 10, 20, 30, 60, 90, 120 minutes
        switch (index) {
            case 1:
                return 10;
            case 2:
                return 20;
            case 3:
                return 30;
            case 4:
                return 60;
            case 5:
                return 90;
            case 6:
                return 120;
        }
        return 0;
    }
}
