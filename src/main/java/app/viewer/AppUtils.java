/*
 * Static helpers for the viewer. The variant checks read the build type from MyApp.config and
 * compare configured string resources case-insensitively. getWarningRes turns those checks into a
 * message resource id, where 0 means no message. The other helpers format a duration, load an
 * asset text with a language fallback, read the status bar height, and reflectively scale an int
 * held inside a ViewPager2's inner RecyclerView. Every config or reflection failure is swallowed
 * and yields a neutral result: false, 0, an empty result or no change.
 */
package app.viewer;

import app.build.SourceType;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.catalog.AssetText;
import app.prefs.TextBuilder;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class AppUtils {

    public static boolean isFloatingMode(Activity activity) {
        return false;
    }

    /**
     * Any exception from the config lookup leaves the result false, so a failing config reads as
     * "not AAB".
     */
    public static boolean isAab(Context context) {
        boolean isAab = false;

        try {
            isAab = MyApp.config.getBuildType(context) == SourceType.AAB;
        } catch (Exception ignored) {
        }

        return isAab;
    }

    /**
     * An AAB build is never the universal variant. Otherwise the string in R.string.privacy_policy
     * must equal the string in R.string.pof, ignoring case.
     */
    public static boolean isUniversalVariant(Context context) {
        boolean isUniversalVariant = false;
        try {
            if (isAab(context))
                return false;

            String apkVariant = MyApp.config.getResourceString(context, R.string.privacy_policy);
            String flavorUniversalVariant = MyApp.config.getResourceString(context, R.string.pof);

            isUniversalVariant = apkVariant.equalsIgnoreCase(flavorUniversalVariant);
        } catch (Exception ignored) {
        }

        return isUniversalVariant;
    }

    /**
     * This works like isUniversalVariant, but compares against R.string.context_menu_translate.
     */
    public static boolean isSplitVariant(Context context) {
        boolean isSplitVariant = false;
        try {
            if (isAab(context))
                return false;

            String apkVariant = MyApp.config.getResourceString(context, R.string.privacy_policy);
            String flavorSplitVariant = MyApp.config.getResourceString(context, R.string.context_menu_translate);

            isSplitVariant = apkVariant.equalsIgnoreCase(flavorSplitVariant);
        } catch (Exception ignored) {
        }

        return isSplitVariant;
    }

    /**
     * The result is text_only_cloud_notice for AAB builds. It is 0 when the privacy_policy string
     * matches forge_and_checker or when a lookup throws. In every other case it is the
     * privacy_policy resource id.
     */
    public static int getLanguageWarningRes(Context context) {
        try {
            if (isAab(context)) return R.string.text_only_cloud_notice;

            String apkVariant = MyApp.config.getResourceString(context, R.string.privacy_policy);
            String storeAppVariant = MyApp.config.getResourceString(context, R.string.forge_and_checker);

            if (apkVariant.equalsIgnoreCase(storeAppVariant)) return 0;
        } catch (Exception e) {
            return 0;
        }

        return R.string.privacy_policy;
    }

    /**
     * The checks run in order: AAB first, then split, then universal. The first match decides the
     * result, and 0 means no warning.
     */
    public static int getWarningRes(Context context) {
        try {
            if (isAab(context)) return getAabMessageRes(context);

            // probeVariant returns 0 in every case, so a split variant ends here with no message.
            if (isSplitVariant(context)) return probeVariant(context);

            if (isUniversalVariant(context)) return getVariantMessageRes(context);

        } catch (Exception ignored) {
        }

        return 0;
    }

    public static int getAabMessageRes(Context context) {
        int warningMessage = 0;

        try {
            // The build type is checked again, so this method also gives 0 when called directly
            // for a non-AAB build.
            if (!isAab(context)) return 0;
            warningMessage = R.string.music_notice;
        } catch (Exception ignored) {
        }

        return warningMessage;
    }

    public static int getVariantMessageRes(Context context) {
        int warningMessage = 0;

        try {
            if (!isUniversalVariant(context)) return 0;
            warningMessage = R.string.library_notice;
        } catch (Exception ignored) {
        }

        return warningMessage;
    }

    public static int probeVariant(Context context) {
        try {
            isSplitVariant(context);
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * A null context, a missing dimension or a negative size all give 0.
     */
    public static int getStatusBarHeight(Context context) {

        if (context == null) return 0;

        int statusBarHeight = 0;

        try {
            int comparisonValue = context.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            if (comparisonValue >= 0) statusBarHeight = comparisonValue;
        } catch (Exception ignored) {
        }

        return statusBarHeight;
    }

    /**
     * Units other than SECONDS are divided by 1000, so they are treated as milliseconds. For
     * example, 3725000 ms gives 3725 s, which splits into 5 s, 2 min and 1 h. The parts are joined
     * largest first as "1"+animation+" 2"+lite+" 5"+android.
     */
    public static String formatDuration(Context context, long srcTime, TimeUnit workingTimeUnit) {
        // Zero and negative durations give an empty string.
        if (srcTime <= 0) return "";

        if (workingTimeUnit != TimeUnit.SECONDS) srcTime /= 1000;

        long seconds = srcTime % 60;
        long srcTimeLeft = srcTime / 60;

        long minutes = srcTimeLeft % 60;
        srcTimeLeft = srcTimeLeft / 60;

        long hours = srcTimeLeft % 60;
        srcTimeLeft = srcTimeLeft / 60;

        long days = srcTimeLeft % 60;

        String results = "";
        // Each larger unit is prepended to the text built so far. The trim removes the trailing
        // space left when the smaller units were zero, so 3600 s gives just "1"+animation.
        if (seconds > 0) {
            results = String.format(Locale.getDefault(), "%d", seconds) + app.remote.ViewUtils.getString(context, R.string.android) + results;
            results = results.trim();
        }

        if (minutes > 0) {
            results = String.format(Locale.getDefault(), "%d", minutes) + app.remote.ViewUtils.getString(context, R.string.lite) + " " + results;
            results = results.trim();
        }

        if (hours > 0) {
            results = String.format(Locale.getDefault(), "%d", hours) + app.remote.ViewUtils.getString(context, R.string.animation) + " " + results;
            results = results.trim();
        }

        if (days > 0) {
            results = String.format(Locale.getDefault(), "%d", days) + app.remote.ViewUtils.getString(context, R.string.api) + " " + results;
            results = results.trim();
        }

        return results;
    }

    /**
     * The lookups run in order and the first asset that decodes wins. With language "de" and file
     * "help" the order is help_de, then help_en, then plain help.
     */
    public static boolean hasLocalizedFile(Context context, TextBuilder fileContent, String filename) {
        String osLanguageCode = MyApp.config.getLanguageCode();
        // Korean uses the file without a language suffix
        if (osLanguageCode.equalsIgnoreCase("ko")) osLanguageCode = "";
        if (!osLanguageCode.isEmpty())
            osLanguageCode = "_" + osLanguageCode;

        if (AssetText.decodeAssetInto(context, filename + osLanguageCode, fileContent))
            return true;

        if (AssetText.decodeAssetInto(context, filename + "_en", fileContent))
            return true;

        return AssetText.decodeAssetInto(context, filename, fileContent);
    }

    public static void hookApplication(Activity activity) {
    }

    /**
     * A negative scale falls back to 4, while 0 is used as given. The value read from the inner
     * field is multiplied in place, so a value of 50 becomes 200 under the default. Any missing
     * field, failed cast or access failure leaves the view unchanged.
     */
    public static void scaleFlingVelocity(ViewPager2 viewPager, int flingScale) {
        if (flingScale < 0) flingScale = 4;

        try {
            Field fieldRv = ViewPager2.class.getDeclaredField("j");
            fieldRv.setAccessible(true);

            RecyclerView recyclerView = (RecyclerView) fieldRv.get(viewPager);
            Field fieldTouchSlop = RecyclerView.class.getDeclaredField("V");

            fieldTouchSlop.setAccessible(true);
            Object minimumVelocity = fieldTouchSlop.get(recyclerView);

            if (minimumVelocity == null) return;

            fieldTouchSlop.set(recyclerView, (int) minimumVelocity * flingScale);
        } catch (Exception ignored) {
        }
    }

    public static void applyDefaultFlingScale(ViewPager2 viewPager) {
        scaleFlingVelocity(viewPager, -1);
    }

}
