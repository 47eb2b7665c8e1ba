/*
 * Builds an about screen that shows the app name and version text, with three actions: mail,
 * feedback, and store or share. The constructor wires each control and registers a lifecycle
 * callback, then ends by calling show() and rebuild() from BaseDialog2. Each action records its
 * outcome with RatePromptScheduler: shared after mail, reviewed after the store or URL opens, and
 * cancelled on dismiss. Dismissing also runs the caller's closeAction. Colors are applied in
 * applyTheme, which runs from onShow rather than during construction.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.prefs.TextBuilder;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

import app.viewer.AppUtils;
import app.viewer.RatePromptScheduler;
import app.viewer.ThemeHelper;

public class AppInfoDialog extends BaseDialog2 {
    /**
     * Passed to the base constructor; applyTheme later branches on the resulting themeInfo.dark
     * flag.
     */
    private static final ThemeStyle defaultTheme = ThemeStyle.DARK_FULL;

    /**
     * May be null; it runs in onDismiss, after the scheduler has been marked cancelled.
     */
    private final Runnable closeAction;

    public AppInfoDialog(AppCompatActivity activity, Runnable closeAction) {
        super(activity, R.layout.dialog_about, 0, defaultTheme, false);
        // Set on the builder right after it is built and before show(), so it is in place when the
        // dialog opens.
        getBuilder().adjustResizeInput = false;
        this.closeAction = closeAction;

        ImageButton closeBtn = getContentView().findViewById(R.id.btn_close);
        if (closeBtn != null) {
            // This close button is separate from the btn_close_dialog icon that BaseDialog2 wires;
            // both end in handleClose.
            closeBtn.setOnClickListener(this::onCloseClicked);
        }

        // 앱 이름
        TextView tvAppName = getContentView().findViewById(R.id.tv_app_name);
        String appName = tvAppName.getText().toString();
        // The layout's own text is passed through formatText and written back, so the name shown
        // is the formatted form of the layout text.
        ViewUtils.setTextSafe(tvAppName, MyApp.util.formatText(activity, appName));

        // 버전
        TextView tvVersion = getContentView().findViewById(R.id.tv_version);
        String appVersion = tvVersion.getText().toString();
        TextBuilder tb = new TextBuilder();
        // If a localized app/app_share file fills tb, its text replaces the layout's version text;
        // otherwise the layout text is kept. Either way the result is formatted before display.
        if (AppUtils.hasLocalizedFile(activity, tb, "app/app_share"))
            appVersion = tb.asString();
        ViewUtils.setTextSafe(tvVersion, MyApp.util.formatText(activity, appVersion));

        // 메일
        TextView tvContact = getContentView().findViewById(R.id.tv_contact_us);
        if (tvContact != null)
            tvContact.setOnClickListener(v -> onMailClicked(activity, v));

        // 피드백
        TextView tvFeedback = getContentView().findViewById(R.id.tv_feedback);
        if (tvFeedback != null) {
            tvFeedback.setOnClickListener(v -> onFeedbackClicked(activity, v));
            // The click listener is set first, then the row is hidden if any one of the three
            // checks holds; openFeedback checks isFeedbackDisabled again at click time.
            if (MyApp.util.isFeedbackDisabled() || MyApp.util.isFeedbackHiddenFor(activity) || MyApp.util.isFeedbackUnavailable())
                ViewUtils.hide(tvFeedback);
        }

        // 평가 및 공유
        TextView tvStore = getContentView().findViewById(R.id.tv_store);
        if (tvStore != null)
            tvStore.setOnClickListener(v -> onStoreClicked(activity, v));

        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                super.onShow();
                // Theming runs after the base onShow, each time the dialog is shown.
                applyTheme();
            }

            @Override
            public void onDismiss() {
                // super.onDismiss runs first; if it or markCancelled throws, closeAction is
                // skipped and the error is swallowed.
                try {
                    super.onDismiss();
                    RatePromptScheduler.markCancelled(activity);
                    // 호출한 곳에 알림
                    if (closeAction != null)
                        closeAction.run();
                } catch (Exception ignored) {
                }
            }
        });

        // show() either shows the existing alert dialog or creates one; rebuild() then attaches
        // the content view.
        show();
        rebuild();
    }

    private void openFeedback(AppCompatActivity activity) {
        try {
            if (MyApp.util.isFeedbackDisabled())
                return;
            // Returns early when feedback is disabled; any failure while creating or sending
            // ARGBColor is swallowed.
            new ARGBColor(activity).send();
        } catch (Exception ignored) { }
    }

    private void openStoreOrShare(AppCompatActivity activity) {
        try {
            // resource id of the URL to open
            int resId = AppUtils.getLanguageWarningRes(activity);
            // A positive resource id selects a URL string from resources; 0 or less falls back to
            // the store listing for this app's package name.
            if (resId > 0) {
                String v = MyApp.util.getResString(activity, resId);
                ViewUtils.openUrl(activity, v);
            } else {
                String packageName = activity.getPackageName();
                ViewUtils.openStoreListing(activity, packageName);
            }
            // Reached only if opening did not throw; on failure showError runs and the scheduler
            // is left unmarked.
            RatePromptScheduler.markReviewed(activity);
        } catch (Exception e) {
            MyApp.util.showError(activity);
        }
    }

    private void sendMail(AppCompatActivity activity) {
        try {
            String email = MyApp.util.getResString(activity, R.string.mail_address);
            ViewUtils.sendEmail(activity, email);
            // Marked as shared only after sendEmail returns; a failure is swallowed without
            // marking.
            RatePromptScheduler.markShared(activity);
        } catch (Exception ignored) {
        }
    }

    private void onMailClicked(AppCompatActivity activity, View view) {
        sendMail(activity);
    }

    private void onFeedbackClicked(AppCompatActivity activity, View view) {
        openFeedback(activity);
    }

    private void onStoreClicked(AppCompatActivity activity, View view) {
        openStoreOrShare(activity);
    }

    private void applyTheme() {
        try {
            ViewGroup obCard = getContentView().findViewById(R.id.oblong_card);
            TextView tvContact = getContentView().findViewById(R.id.tv_contact_us);
            TextView tvFeedback = getContentView().findViewById(R.id.tv_feedback);
            TextView tvStore = getContentView().findViewById(R.id.tv_store);
            TextView tvAppName = getContentView().findViewById(R.id.tv_app_name);
            TextView tvVersion = getContentView().findViewById(R.id.tv_version);

            // Dark theme gets white backgrounds, v2 button drawables, zero-offset white shadows on
            // the name and version, and a black/dark-gray tint over the whole tree; any other
            // theme gets only a white/light-gray tint.
            if (getBuilder().themeInfo.dark) {
                ViewUtils.setBackgroundColor(getContentView(), Color.WHITE);
                ViewUtils.setBackgroundColor(obCard, Color.WHITE);
                ViewUtils.setBackgroundRes(tvContact, R.drawable.bg_button_v2);
                ViewUtils.setBackgroundRes(tvFeedback, R.drawable.bg_button_v2);
                ViewUtils.setBackgroundRes(tvStore, R.drawable.bg_button_v2);
                ViewUtils.setShadow(tvAppName, 0, 0, 0, Color.WHITE);
                ViewUtils.setShadow(tvVersion, 0, 0, 0, Color.WHITE);
                ThemeHelper.applyTintToTree(getContentView(), true, Color.BLACK, Color.DKGRAY);
            } else {
                ThemeHelper.applyTintToTree(getContentView(), false, Color.WHITE, Color.LTGRAY);
            }
        } catch (Exception ignored) {
        }
    }

    private void onCloseClicked(View view) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void showDialog() {
        // The rate prompt scheduler is reset before the base method opens the dialog.
        RatePromptScheduler.onReset();
        super.showDialog();
    }

}
