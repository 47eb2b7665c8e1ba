/*
 * Stands in for AndroidX's androidx.appcompat.content.res.AppCompatResources (not served from Maven
 * Central). Only the members that the app calls are added here.
 */
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
