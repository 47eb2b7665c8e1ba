/*
 * Reports that no CHM fallback load is possible: both static methods return false without
 * examining their arguments.
 */
package app.book;

import android.content.Context;

public abstract class ChmFallbackLoader extends BaseHandler
{
    public static boolean canLoad(Context context, BookItem item)
    {
        return false;
    }

    public static boolean tryLoad(Context context, BookItem item, String srcPath, String destPath)
    {
        return false;
    }
}
