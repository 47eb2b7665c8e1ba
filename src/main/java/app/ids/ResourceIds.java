/*
 * Holds one fixed integer resource identifier, assigned once at class load.
 */
package app.ids;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131298652;
    }
}
