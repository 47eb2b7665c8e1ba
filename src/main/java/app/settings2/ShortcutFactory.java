/*
 * Wraps creating a ShortcutInfo.Builder for the given context and shortcut id.
 */
package app.settings2;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutFactory
{
    public static ShortcutInfo.Builder newShortcutBuilder(final Context context, final String s) {
        return new ShortcutInfo.Builder(context, s);
    }
}
