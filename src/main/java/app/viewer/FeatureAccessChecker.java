/*
 * Static gates that screens call before opening a licensed or sync feature. Each gate except
 * isSyncAvailable returns true when its MyApp or SyncManager check passes, and otherwise shows an
 * error message through MessageDispatcher and returns false. An exception thrown during any check
 * also yields false, without a message. Several methods only forward to another gate, so changing
 * a gate also changes the methods that forward to it.
 */
package app.viewer;

import androidx.appcompat.app.AppCompatActivity;

import app.settings3.LogLevel;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

/**
 * 画面から共通利用するアクセス権判定です。
 */
public abstract class FeatureAccessChecker {

    public static boolean requireBasicAccess(AppCompatActivity act) {
        try {
            // Basic access depends only on the licence check against the activity, and a refusal
            // shows the pro-only message resource.
            if (MyApp.instance.isBasicLicensed(act)) {
                return true;
            }
            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_msg_pro_only);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean requireProAccess(AppCompatActivity act) {
        try {
            // A Pro edition passes without any licence lookup; otherwise the licence check on the
            // activity decides.
            if (MyApp.instance.isProEdition()) {
                return true;
            }
            if (MyApp.instance.isProLicensed(act)) {
                return true;
            }
            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_msg_pro_only);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean requireExtraAccess(AppCompatActivity act) {
        try {
            if (MyApp.instance.isExtraLicensed(act)) {
                return true;
            }
            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_msg_enterprise_only);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean requireStandardOrPro(AppCompatActivity act) {
        try {
            // Runs the same two checks as requireProAccess, in the same order and with the same
            // refusal message.
            if (MyApp.instance.isProEdition()) {
                return true;
            }
            if (MyApp.instance.isProLicensed(act)) {
                return true;
            }
            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_msg_pro_only);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean requireExtraOrPro(AppCompatActivity act) {
        try {
            // The Extra edition passes outright; otherwise a Pro licence is accepted, and a
            // refusal shows the enterprise-only message.
            if (MyApp.instance.isExtraEdition()) {
                return true;
            }
            if (MyApp.instance.isProLicensed(act)) {
                return true;
            }
            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_msg_enterprise_only);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean requireAccessFlag(AppCompatActivity act, boolean hasAccess) {
        try {
            // The flag goes to SyncManager unchanged, and a refusal shows the message asking for a
            // remote account.
            if (SyncManager.hasRemoteAccount(hasAccess)) {
                return true;
            }
            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_sync_need_remote_account);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** The enterprise (or Pro) features; refused without that licence. */
    public static boolean requireEcAccess(AppCompatActivity act) {
        return requireExtraOrPro(act);
    }

    public static boolean hasStandardOrPro(AppCompatActivity act) {
        // Forwards to requireStandardOrPro, so a refusal here also shows its message.
        return requireStandardOrPro(act);
    }

    public static boolean checkLogin(AppCompatActivity act, boolean logError) {
        // Passes logError on as the flag for requireAccessFlag; the refusal message appears
        // whenever the check fails, whatever this value is.
        return requireAccessFlag(act, logError);
    }

    /** Sync works only with a remote account; no message is shown here. */
    public static boolean isSyncAvailable(AppCompatActivity act) {
        try {
            // Same check as requireAccessFlag(act, false), but without the refusal message.
            return SyncManager.hasRemoteAccount(false);
        } catch (Exception e) {
            return false;
        }
    }
}
