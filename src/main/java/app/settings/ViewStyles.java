/*
 * Tints the ImageView children of a view group for a given colour. Whether the colour is light
 * picks both the tint and a background drawable, and getOpacity maps the stored icon opacity step
 * to a strength from 0.1 to 1.0. applyToGroup takes an int colour and applyColorString parses a
 * colour string; both end in applyTint.
 */
package app.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;

import java.util.List;

import app.remote.ColorUtils;
import app.remote.ViewUtils;

import app.viewer.ButtonLayoutHelper;

import app.settings3.PercentStep;

public abstract class ViewStyles {
    /**
     * Used whenever the stored step is DEFAULT; since it is a mutable static, changing it alters
     * every later getOpacity result.
     */
    public static PercentStep defaultPercent = PercentStep.PER_50;

    private static void applyTint(Context context, ViewGroup container, int resolvedColor) {
        if (container == null) {
            return;
        }

        try {
            boolean isLightColor = ColorUtils.isLight(resolvedColor);
            float tintStrength = getOpacity();

            for (View child : (List<View>) ViewUtils.getChildViews(container)) {
                // Children that are not ImageViews are left untouched.
                if (!(child instanceof ImageView)) continue;

                ButtonLayoutHelper.applyIconTint((ImageView) child, isLightColor, tintStrength);

                int iconDrawable = isLightColor
                        ? 2131230870
                        : 2131230871;
                ViewUtils.setBackgroundRes(child, iconDrawable);
            }
        } catch (Exception exception) {
        }
    }


    public static int resolveColor(Context context, int resolvedColor) {
        // Returns the colour unchanged; the context is not used.
        return resolvedColor;
    }

    public static float getOpacity() {
        PercentStep stepEnum = MyApp.settings.getIconOpacity();

        // Example: DEFAULT with defaultPercent at PER_50 gives 0.5f, and PER_30 gives 0.3f.
        if (stepEnum == PercentStep.DEFAULT) {
            stepEnum = defaultPercent;
        }

        switch (stepEnum) {
            case PER_10:
                return 0.1f;
            case PER_20:
                return 0.2f;
            case PER_30:
                return 0.3f;
            case PER_40:
                return 0.4f;
            case PER_60:
                return 0.6f;
            case PER_70:
                return 0.7f;
            case PER_80:
                return 0.8f;
            case PER_90:
                return 0.9f;
            case PER_100:
                return 1.0f;
            case PER_50:
            default:
                // PER_50 and any step not listed above fall through to 0.5f.
                return 0.5f;
        }
    }

    public static void applyToGroup(Context context, ViewGroup toolbarGroup, int iconColor) {
        if (toolbarGroup == null) {
            return;
        }

        try {
            int color =
                    resolveColor(context, iconColor);
            applyTint(context, toolbarGroup, color);
        } catch (Exception e) {
        }
    }

    public static void applyColorString(Context context, ViewGroup group,
                                        String setting, String colorString) {
        if (group == null) {
            return;
        }
        try {
            // An unparsable string makes Color.parseColor throw IllegalArgumentException, which is
            // caught, leaving the group untinted.
            int resolvedColor = Color.parseColor(colorString);
            applyTint(context, group, resolvedColor);
        } catch (Exception e) {
        }
    }
}
