/*
 * Style flag values coded by their declaration position; fromCode maps any code outside 0-5 to
 * FALSE, not to NONE.
 */
package html;

public enum StyleFlag {
    NONE, FALSE, TRUE, SMALL_SIZE, BIG_SIZE, HIDE;

    public  int code() {
        return ordinal();
    }
    public static StyleFlag fromCode(int code) {
        for (StyleFlag f : values()) {
            if (code == f.code()) {
                return f;
            }
        }
        return FALSE;
    }
}
