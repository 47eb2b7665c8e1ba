/*
 * Border side settings whose integer code is each constant's declaration position.
 */
package html;

public enum BorderSide {
    NONE, FALSE, NORMAL, TOP, BOTTOM, LEFT, RIGHT;

    public int code() {
        return ordinal();
    }

}
