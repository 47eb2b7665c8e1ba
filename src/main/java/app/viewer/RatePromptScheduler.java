/*
 * Decides when a rate or share prompt may appear by storing, for each action, a time before which
 * the prompt stays hidden. markReviewed, markShared and markCancelled each save the current time
 * plus a delay. canShowRate compares the clock with the three stored values, and checkAndShow runs
 * the full chain of config, flags and popup check before opening the dialog. Each delay is a base
 * interval plus a random number of days or half-days, computed on first use and cached in a static
 * field.
 */
package app.viewer;

import android.content.Context;

import app.remote.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import java.util.Random;

/** 評価・シェア依頼の表示間隔を管理する再利用ユーティリティです。 */
public abstract class RatePromptScheduler {

    private static long shareDelay = 0;

    private static long reviewDelay = 0;

    private static long cancelDelay = 0;

    private static long shareBaseInterval = 1209600000L;

    private static long reviewBaseInterval = 3024000000L;

    private static long cancelBaseInterval = 259200000L;

    public static boolean suppressed = false;

    protected static void saveTimestamp(Context ctx, String key, long ts) {
        try {
            MyApp.instance.setLongValue(ctx, key, ts);
        } catch (Exception e) {
        }
    }

    private static boolean shouldPrompt(Context ctx) {
        try {
            if (!MyApp.instance.isProEdition()) {
                // Non-Pro editions switch to shorter bases. This only affects delays not yet
                // cached, since the getters reuse any positive cached value.
                shareBaseInterval = 725760000L;
                reviewBaseInterval = 1814400000L;
                cancelBaseInterval = 155520000L;
            }
            if (suppressed) return false;
            MyApp.instance.loadConfig(ctx);
            if (MyApp.instance.isPromptDisabled()) return false;
            if (MyApp.instance.isPromptBlocked()) return false;
            return canShowRate(ctx);
        } catch (Exception e) {
            return false;
        }
    }

    public static void onReset() {
    }

    public static void markReviewed(Context ctx) {
        try {
            // Fills the cached field if needed; the field, not the return value, is used on the
            // next line.
            getReviewDelay();
            saveTimestamp(ctx, "app.review", System.currentTimeMillis() + reviewDelay);
        } catch (Exception e) {
        }
    }

    public static void markShared(Context ctx) {
        try {
            getShareDelay();
            saveTimestamp(ctx, "app.share", System.currentTimeMillis() + shareDelay);
        } catch (Exception e) {
        }
    }

    public static void markCancelled(Context ctx) {
        try {
            getCancelDelay();
            saveTimestamp(ctx, "app.cancel", System.currentTimeMillis() + cancelDelay);
        } catch (Exception e) {
        }
    }

    public static boolean canShowRate(Context ctx) {
        if (MyApp.instance.isPromptDisabled()) return false;
        long review_ts = readTimestamp(ctx, "app.review");
        // A stored review or share time of 0 or less never blocks; a later time blocks until it
        // has passed.
        if (review_ts > 0 && System.currentTimeMillis() < review_ts) return false;
        long share_ts = readTimestamp(ctx, "app.share");
        if (share_ts > 0 && System.currentTimeMillis() < share_ts) return false;
        long cancel_ts = readTimestamp(ctx, "app.cancel");
        // The cancel time has no sign check, so any value of 0 or less always allows the prompt.
        return System.currentTimeMillis() > cancel_ts;
    }

    /**
     * Every refusal runs after before returning false, so the caller's follow-up still happens; on
     * success the dialog receives after instead. An exception finishes the activity without
     * running after.
     */
    public static boolean checkAndShow(AppCompatActivity ctx, Runnable after) {
        try {
            if (MyApp.instance.isPromptDisabled()) {
                if (after != null) after.run();
                return false;
            }
            if (!shouldPrompt(ctx)) {
                if (after != null) after.run();
                return false;
            }
            if (!ViewUtils.canShowPopup(ctx)) {
                if (after != null) after.run();
                return false;
            }
            MyApp.instance.showRateDialog(ctx, after);
            return true;
        } catch (Exception e) {
            MyApp.instance.finishActivity(ctx);
            return false;
        }
    }

    private static long getReviewDelay() {
        if (reviewDelay <= 0) {
            long extra = new Random().nextInt(14);
            // Example with the Pro base: extra 13 gives 3024000000 + 13 × 86400000 = 4147200000
            // ms; extra ranges from 0 to 13.
            reviewDelay = reviewBaseInterval + extra * 86400000L;
        }
        return reviewDelay;
    }

    private static long getShareDelay() {
        if (shareDelay <= 0) {
            long extra = new Random().nextInt(7);
            shareDelay = shareBaseInterval + extra * 86400000L;
        }
        return shareDelay;
    }

    private static long getCancelDelay() {
        if (cancelDelay <= 0) {
            long extra = new Random().nextInt(3);
            // Uses half-day steps: extra 0 to 2 adds 0, 43200000 or 86400000 ms to the base.
            cancelDelay = cancelBaseInterval + extra * 43200000L;
        }
        return cancelDelay;
    }

    private static long readTimestamp(Context ctx, String key) {
        return MyApp.instance.readUserLong(ctx, key);
    }
}
