package service;

import android.widget.ImageView;

import app.remote.ColorUtils;
import app.viewer.ButtonLayoutHelper;

import com.alvario.easyview.ezview.TEzViewText;

/**
 * Tints a toolbar icon that sits over the text so it stays visible: dark on a light page, light
 * on a dark one.
 */
public final class IconStyler {

    private IconStyler() {
    }

    public static void apply(TEzViewText viewer, ImageView icon) {
        if (viewer == null || icon == null) return;
        ButtonLayoutHelper.applyIconTint(icon, ColorUtils.isLight(viewer.getBackColorInt()), -1);
    }
}
