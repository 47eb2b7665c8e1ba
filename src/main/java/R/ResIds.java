/*
 * Holds one integer resource identifier, set when the class loads.
 */
package R;

public abstract class ResIds
{
    public static final int resourceId;
    static {
        resourceId = 2131298655;
    }
}
