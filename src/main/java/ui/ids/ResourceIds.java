/*
 * Holds three fixed integer resource identifiers, assigned once in the static initializer and
 * final from then on.
 */
package ui.ids;

public abstract class ResourceIds {
    public static final int primaryResId;
    public static final int secondaryResId;
    public static final int accentResId;

    static {
        primaryResId = 2131297055;
        secondaryResId = 2131297795;
        accentResId = 2131298657;
    }
}
