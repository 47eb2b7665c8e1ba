/*
 * Keeps one global pending-open record in static fields; reset restores empty text, position -1
 * and a zero count.
 */
package app.reader.options;

public abstract class PendingOpen
{
    public static String text = "";
    public static int position = -1;
    public static int count = 0;

    public static void reset()
    {
        text = "";
        position = -1;
        count = 0;
    }
}
