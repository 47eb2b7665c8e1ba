/*
 * Converts the save mode between ordinals, constant-name keys and digit strings, defaulting to
 * AUTO.
 */
package app.settings3;

public enum SaveMode {

    AUTO,
    MANUAL_SAVE,
    MANUAL_ALL,
    ;

    public static SaveMode fromCode(int code) {
        for (SaveMode t : values()) {
            if (code == t.getCode()) {
                return t;
            }
        }
        return AUTO;
    }


    public static SaveMode parse(String value) {
        if (value == null || value.isEmpty()) {
            return AUTO;
        }
        for (SaveMode t : values()) {
            if (value.equals(t.getKey())) {
                return t;
            }
        }
        // Digits go through an intermediate code one higher: "1" becomes 2 and gives MANUAL_SAVE,
        // and "2" becomes 3 and gives MANUAL_ALL. "0" becomes 1, which no case handles, so it
        // returns AUTO like any other unknown text.
        int iCode = -1;
        switch (value) {
            case "0":
                iCode = 1;
                break;
            case "1":
                iCode = 2;
                break;
            case "2":
                iCode = 3;
                break;
        }
        switch (iCode) {
            case 2:
                return MANUAL_SAVE;
            case 3:
                return MANUAL_ALL;
        }

        return AUTO;
    }


    public int getCode() {
        return this.ordinal();
    }

    public String getKey() {
        return this.name();
    }

}
