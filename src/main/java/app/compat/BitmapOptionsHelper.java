package app.compat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Applies the app's pixel format to decode options.
 */
public final class BitmapOptionsHelper {

    private BitmapOptionsHelper() {
    }

    public static void applyConfig(BitmapFactory.Options options, Bitmap.Config config) {
        if (options == null || config == null) return;
        options.inPreferredConfig = config;
    }
}
