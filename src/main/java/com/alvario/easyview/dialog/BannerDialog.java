/*
 * Shows a dark banner listing ad options, the current reward-point balance, and two buttons. One
 * button plays a rewarded ad and rereads the balance when the ad's callback fires. The other
 * resets ads for 1500 points after a confirmation prompt. The balance and reset state live in
 * MyApp.settings, and updateCounter only reads them. updateCounter runs at construction, after an
 * ad, and after a successful reset. The constructor wires the views and calls show() itself, so
 * creating an instance is enough to display it.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.ezlib.text.EzSimpleTextView;

import java.util.Locale;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.settings3.LogLevel;
import app.theme.ThemeStyle;
import app.viewer.AdManager;
import app.viewer.AppUtils;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;

public class BannerDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public BannerDialog(final AppCompatActivity activity) {
        super(activity, R.layout._banner, 0, THEME, true);
        View v = null;
        String s = "";

        getBuilder().autoClose = false;

        // Fills the counter text before show(), so the balance is present from the start.
        updateCounter(activity);

        EzSimpleTextView ezSimpleTextView = getContentView().findViewById(R.id._banner_tv_message);
        // The string resource is the default message. When AppUtils.hasLocalizedFile finds
        // app/app_banner, that text, passed through localizeText, replaces it.
        s = MyApp.settings.getLocalizedString(activity, R.string.app_ad_banner_list);
        final TextBuilder textBuilder = new TextBuilder();
        if(AppUtils.hasLocalizedFile(activity, textBuilder, "app/app_banner")) {
            s = MyApp.settings.localizeText(activity, textBuilder.asString());
        }
        if(ezSimpleTextView != null) {
            ezSimpleTextView.setMultiLine(true);
            ezSimpleTextView.setMaxLine(999);
            ezSimpleTextView.setAllowBlank(true);
            // setWordwrap_Eng gets false only when the language equals ko, compared ignoring case.
            ezSimpleTextView.setWordwrap_Eng(!MyApp.settings.getLanguage().equalsIgnoreCase("ko"));
        }
        ViewUtils.setText(ezSimpleTextView, s);

        v = getContentView().findViewById(R.id._banner_btn_rewarded_counter);
        if(v != null)  {
            // Both button handlers capture the activity so they can reach settings and show
            // messages later.
            v.setOnClickListener(x->this.onFirstButtonClicked(activity,x));
            ViewUtils.setText(v, MyApp.settings.getLocalizedString(activity, R.string.app_ad_banner_counter));
        }

        v = getContentView().findViewById(R.id._banner_btn_reset);
        if(v != null)  {
            v.setOnClickListener(x->this.onSecondButtonClicked(activity,x));
            ViewUtils.setText(v, MyApp.settings.getLocalizedString(activity, R.string.app_ad_banner_reset));
        }

        show();
        rebuild();
    }

    private void onFirstButtonClicked(final AppCompatActivity activity, View view) {
        watchRewardAd(activity);
    }

    private void onSecondButtonClicked(final AppCompatActivity activity, View view) {
        onResetClicked(activity);
    }

    /**
     * Runs when the prompt's positive button is pressed. spendRewardPoints is asked for 1500
     * points, and a negative result returns with nothing else done. Otherwise ads are reset, the
     * counter is redrawn with the reduced balance, the done message is shown and posted, and the
     * prompt is dismissed. An exception anywhere here is swallowed, leaving the prompt open.
     */
    private void onResetConfirmed(final AppCompatActivity  activity, final DialogInterface dialog, int button) {
        try {
        	if(MyApp.settings.spendRewardPoints(activity, 1500) < 0) {
        		return;
        	}
            MyApp.settings.resetAds(activity);
            updateCounter(activity);
            MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, R.string.string_task_done, true);
            MyApp.settings.postMessage(activity, R.string.string_task_done, null);
            dialog.dismiss();
        } catch(Exception ignore) {
        }
    }

    /**
     * Dismisses the reset prompt on Cancel; errors from dismiss are ignored.
     */
    private static void onCloseClicked(final DialogInterface dialog, int button) {
        try {
            dialog.dismiss();
        } catch(Exception ignore) {

        }
    }

    private static void onDismissed(final DialogInterface   dialog) {
    }

    /**
     * Passed as the rewarded-ad completion callback so the balance is redrawn once the ad
     * finishes.
     */
    private void refreshCounter(final AppCompatActivity  activity) {
        updateCounter(activity);    
    }

    /**
     * Checks run in order. An earlier reset is reported first, then a balance under 1500, and the
     * prompt is built only if both pass. For example, with 1200 points and no earlier reset, the
     * second message is shown and no points are touched. The 1500 here must stay equal to the
     * amount spent in onResetConfirmed.
     */
    private void onResetClicked(final AppCompatActivity  activity) {
        try {
            if(MyApp.settings.isAdsResetAlready(activity)) {
                MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, R.string.string_as_app_ads_reset_already, true);
            } else if(MyApp.settings.getRewardPoints(activity) < 1500) {
                MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, R.string.string_as_app_ads_is_0, true);
            } else {
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
                        .setMessage(MyApp.settings.getLocalizedString(activity, R.string.string_as_app_ads_ask_reset))
                        .setPositiveButton(R.string.string_reset, (d, w) -> BannerDialog.this.onResetConfirmed(activity, d, w))
                        .setNegativeButton(R.string._cancel, (d, w) -> {
                            BannerDialog.onCloseClicked(d, w);
                        }).setOnDismissListener(d->onDismissed(d));
                ThemeHelper.showBuilderDialog(activity, builder);
            }
        } catch(Exception ignore) {
        }
    }

    /**
     * Formats the localized counter string with the current reward points in the default locale.
     * Any exception leaves the counter text as it was.
     */
    private void updateCounter(Context context) {
        try {
            TextView tv = getContentView().findViewById(R.id._banner_tv_counter);

            String fmt  = MyApp.settings.getLocalizedString(context, R.string.string_as_app_ads_rewarded);
            ViewUtils.setText(tv, String.format(Locale.getDefault(), fmt, MyApp.settings.getRewardPoints(context)));
        } catch(Exception ignore) {
        }
    }
    /**
     * This method does not change the balance; it only rereads it when showRewardedAd runs the
     * callback.
     */
    private void watchRewardAd(final AppCompatActivity  activity) {
        try {
            final BannerDialog dialog = this;
            AdManager.showRewardedAd(activity, () -> dialog.refreshCounter(activity));
        } catch(Exception ignore) {

        }
    }
}
