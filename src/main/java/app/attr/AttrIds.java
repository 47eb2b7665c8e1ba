/*
 * Holds a no-flags constant and a one-element table of attribute ids.
 */
package app.attr;

public abstract class AttrIds {
    public static final int NO_FLAGS = 0x0;
    public static final int[] ATTR_IDS = new int[]{
            16842948
    };
}
