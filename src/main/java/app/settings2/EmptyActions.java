/*
 * Holds one static method that does nothing when called.
 */
package app.settings2;

public abstract class EmptyActions {
    public static void doNothing()
    {
        // Do nothing
    }
}
