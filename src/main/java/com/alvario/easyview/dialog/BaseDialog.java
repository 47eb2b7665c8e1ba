/*
 * Base for the app's dialogs. The constructor builds an AppDialog from a layout id and resolves a
 * ThemeInfo from the requested ThemeStyle and the user's preferences. It then styles the content
 * view, hides or keeps the ad slot, wires the cancel button and the optional focus listener, and
 * marks the instance ready. show() registers cancelable dialogs in a shared newest-first list,
 * attaches the show and dismiss listeners and displays the dialog; the show callback adjusts
 * window flags and the top spacer, notifies hooks and the listener, and sets up the banner.
 * Dismissal runs handleDismiss, which undoes the bookkeeping and calls onAfterDismiss and the
 * listener unless the activity is finishing. Nearly every step sits in a catch-all block, so
 * failures are swallowed rather than thrown.
 */
package com.alvario.easyview.dialog;

import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import app.reader.options.ViewMode;

import ui.theme.ThemeMode;

import app.remote.ItemAdapter;
import app.remote.ViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

import app.download.ThreadUtils;

import app.viewer.MessageDispatcher;
import app.viewer.AdManager;
import app.viewer.ThemeHelper;
import app.viewer.ButtonLayoutHelper;


public abstract class BaseDialog {
    /**
     * Adapts EasyDialog.DialogCallback: onDismissed and onShown, which BaseDialog calls, forward
     * to the inherited onDismiss and onShow.
     */
    public static abstract class DialogCallback extends EasyDialog.DialogCallback {

        // DismissListener
        public void onDismissed() {
            onDismiss();
        }

        // ShowListener
        public void onShown() {
            onShow();
        }

    }

    // Dialogs currently shown, newest first
    protected static final List openDialogs = new ArrayList<>();
    /**
     * Mode this dialog claims from MessageDispatcher in the constructor and releases in
     * handleDismiss.
     */
    protected final ViewMode dialogType = ViewMode.DIALOG;
    /**
     * Handed to ThemeHelper.applyAndStoreTheme when the constructor applies the initial theme.
     */
    protected final ItemAdapter settings = new ItemAdapter();
    public AppDialog dialog = null;
    protected AppCompatActivity activity = null;
    protected DialogCallback listener = null;
    /**
     * The constructor forces this to true, and it is passed as the override flag to resolveTheme,
     * so the stored theme name wins over the requested style.
     */
    protected boolean applyStatusBar = true;
    protected boolean fullScreen = false;
    protected boolean adjustSoftInput = false;
    /**
     * Set only as the last constructor step, so show() does nothing if a subclass calls it from
     * onInit or an earlier constructor step.
     */
    protected boolean ready = false;
    protected ThemeStyle theme = ThemeStyle.DARK;
    protected ThemeInfo themeConfig = null;
    public ViewGroup contentView;
    private LinearLayout adContainer;
    /**
     * Layout id of the ad slot; it is reset to 0 whenever ads are off, and 0 makes onShow skip
     * banner setup.
     */
    private int adViewId = 0;
    private AdManager adHelper = null;
    /**
     * When true, any focus change on the content view dismisses the dialog.
     */
    private boolean focusAware = false;
    /**
     * Decides whether the dialog enters openDialogs, and so whether dismissAll can close it.
     */
    private boolean cancelable = true;
    private Timer timer = null;
    private long timeoutMillis = 0;

    /**
     * Runs inside the constructor before the theme is resolved and before dialog and contentView
     * are assigned, so both are still null here.
     */
    public void onInit() {
    }

    public void onAfterDismiss() {
    }

    public void setDialogListener(DialogCallback dialogListener) {
        this.listener = dialogListener;
    }

    /**
     * A null themeConfig throws here and the exception is ignored, leaving the status bar
     * untouched.
     */
    public void applyStatusBarColor(AppCompatActivity activity2) {
        try {
            if (this.applyStatusBar) {
                ThemeHelper.applyTheme(activity2, ThemeMode.fromName(this.themeConfig.styleName));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The white-background flag takes precedence: applyWindowStyle then uses the light tint
     * whatever isLightStatusBar returns.
     */
    public void applyStyle(AppCompatActivity activity2, ViewGroup viewGroup) {
        applyWindowStyle(activity2, viewGroup, isLightStatusBar(), hasWhiteBackground());
    }

    /**
     * Sets contentView as the dialog content again; a null dialog or any other failure is ignored.
     */
    public void attachContent() {
        try {
            getDialog().setContentView(contentView);
        } catch (Exception e) {
        }
    }

    /**
     * Needs a finished constructor (ready) and a dialog; otherwise it returns without showing
     * anything.
     */
    public void show() {
        try {
            if (!this.ready) {
                return;
            }

            AppDialog dialog2 = this.dialog;
            if (dialog2 == null) {
                return;
            }

            // Same condition as in handleDismiss, so only dialogs added here are removed there.
            if (this.cancelable) {
                pushOpenDialog(dialog2);
            }

            // Applied before showing and again in onShow, after the window flags have been
            // cleared.
            setSoftInputMode(this.adjustSoftInput);

            // With the white-background preference, the content is attached through BaseDialog2
            // and painted white before display.
            if (MyApp.prefs.isWhiteBackground(getActivity())) {
                try {
                    BaseDialog2.attachTo(getActivity(), this.contentView, true, true);
                    ViewUtils.setBackgroundColor(this.contentView, Color.parseColor("#FFFFFF"));
                } catch (Exception e) {
                }
            }

            try {
                // In portrait, the optional image_window spacer is sized to the top bar height and
                // revealed only when taller than 5 px. onShow later resizes it to the status bar
                // height.
                if (!ViewUtils.isLandscape(getActivity())) {
                    View findViewById = this.contentView.findViewById(R.id.image_window);
                    if (findViewById != null) {
                        findViewById.getLayoutParams().height = ViewUtils.getTopBarHeight(getActivity());
                        if (findViewById.getLayoutParams().height > 5) {
                            ViewUtils.showView(findViewById);
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Both listeners are set again on every show() call, replacing the earlier ones.
            this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    BaseDialog.this.onShow(dialogInterface);
                }
            });

            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    handleDismiss(dialogInterface);
                }
            });

            this.dialog.show();
        } catch (Exception e2) {
        }
    }

    /**
     * Rebuilds the ad container so it holds the ad view followed by the no-ad image, first
     * matching its width to the dialog's decor view. It needs setupAdView to have created adHelper
     * and found the container.
     */
    public void refreshAdView() {
        try {
            if (getDialog() == null || this.adHelper == null || this.adContainer == null) {
                return;
            }

            try {
                Window window = getDialog().getWindow();
                if (window != null) {
                    this.adContainer.getLayoutParams().width = window.getDecorView().getWidth();
                }
            } catch (Exception e) {
            }

            // The placeholder is looked up before removeAllViews so it can be added back after the
            // ad view.
            ImageView imageView = (ImageView) this.adContainer.findViewById(R.id.image_view_no_ad);
            AdView adView = this.adHelper.getOrCreateAdView(this.adContainer);
            this.adContainer.removeAllViews();
            this.adContainer.addView(adView);
            this.adContainer.addView(imageView);
            this.adHelper.onContainerAttached(this.adContainer);
        } catch (Exception e2) {
        }
    }

    public void onAfterShow() {
    }

    /**
     * Hides the window's decor view; onShow calls this before theming the window, and
     * updateDecorView shows it again afterwards.
     */
    public void adjustDecorView() {
        try {
            AppDialog dialog2 = this.dialog;
            if (dialog2 == null) {
                return;
            }

            Window window = dialog2.getWindow();
            if (window == null) {
                return;
            }

            if (window.getDecorView() == null) {
                return;
            }

            ViewUtils.hideView(window.getDecorView());
        } catch (Exception e) {
        }
    }

    /**
     * Inserting at index 0 keeps the list newest first.
     */
    public static void pushOpenDialog(AppDialog appDialog) {
        try {
            openDialogs.add(0, appDialog);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the first entry equal to the dialog and reports true; an empty list or a dialog that
     * is not present gives false.
     */
    public static boolean removeOpenDialog(AppDialog appDialog) {
        try {
            if (openDialogs.size() <= 0) {
                return false;
            }

            int indexOf = openDialogs.indexOf(appDialog);
            if (indexOf >= 0) {
                openDialogs.remove(indexOf);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The shared list is copied and cleared first, so dismiss callbacks that call removeOpenDialog
     * cannot shift the list being walked. Dialogs close newest first, and a failing dismiss is
     * skipped.
     */
    public static void dismissAll() {
        try {
            ArrayList<Object> arrayList = new ArrayList<>(openDialogs);
            openDialogs.clear();
            while (!arrayList.isEmpty()) {
                try {
                    ((AppDialog) arrayList.get(0)).dismiss();
                } catch (Exception e) {
                }

                arrayList.remove(0);
                if (arrayList.size() <= 0) {
                    return;
                }
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Does nothing off the main thread, because that return leaves the whole method. On the main
     * thread it hides the keyboard for the activity and the dialog, then clears focus from each
     * EditText under contentView.
     */
    public void hideKeyboard(Context context) {
        try {
            if (!ThreadUtils.isMainThread(false)) {
                return;
            }
            ViewUtils.hideKeyboard(this.activity);
            // The focused view supplies the window token; with no focused view this step is
            // skipped.
            if (getDialog().getCurrentFocus() != null) {
                ((InputMethodManager) Objects.requireNonNull(context)
                        .getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), 2);
            }
        } catch (Exception e) {
        }

        try {
            List arrayList = new ArrayList();
            // ViewUtils.collectViews fills the list from contentView; only EditText entries lose
            // focus.
            ViewUtils.collectViews(arrayList, this.contentView);
            Iterator it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }

                View view = (View) it.next();
                if (view instanceof EditText) {
                    ViewUtils.clearFocus(view);
                }
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Called from the dialog's show listener. It hides the action bar, resets window flags and
     * soft input, and applies system UI flags for full-screen modes. It then sizes the spacer,
     * themes the window, notifies hooks, sets up the banner and may schedule auto-dismiss.
     */
    private void onShow(DialogInterface dialogInterface) {
        try {
            AppCompatActivity activity2 = getActivity();
            ActionBar actionBar = activity2.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } catch (Exception e) {
        }

        try {
            Window window = this.dialog.getWindow();
            if (window != null) {
                // Clears a fixed set of window flags, then reapplies the soft input mode chosen by
                // adjustSoftInput.
                window.clearFlags(131080);
                setSoftInputMode(this.adjustSoftInput);
            }
        } catch (Exception e2) {
        }

        // True for any of the four FULL screen modes; it also tells applyWindowThemeSame that the
        // window is full-screen.
        boolean z = false;
        try {
            // Set to 1 only for the two _HIDE modes, which add extra visibility flags below.
            int i = 0;
            Window window2 = this.dialog.getWindow();
            if (window2 != null) {
                app.settings3.ViewMode screenMode = MyApp.prefs.getScreenMode();
                // Display info is refreshed before the flags and spacer heights are computed.
                ViewUtils.refreshDisplayInfo(getActivity());
                if (screenMode == app.settings3.ViewMode.FULL) {
                    z = true;
                } else if (screenMode == app.settings3.ViewMode.FULL_HIDE) {
                    z = true;
                    i = 1;
                } else if (screenMode == app.settings3.ViewMode.FULL_NOTCH) {
                    z = true;
                } else if (screenMode == app.settings3.ViewMode.FULL_NOTCH_HIDE) {
                    z = true;
                    i = 1;
                }
                if (z) {
                    // 5380 is the base set of system UI visibility flags; the _HIDE modes also OR
                    // in 2 and 512, giving 5894.
                    int i2 = 5380;
                    if (i != 0) {
                        i2 = 5380 | 2 | 512;
                    }
                    window2.getDecorView().setSystemUiVisibility(i2);
                }
            }
        } catch (Exception e3) {
        }

        try {
            if (!ViewUtils.isLandscape(getActivity())) {
                View findViewById = this.contentView.findViewById(R.id.image_window);
                if (findViewById != null) {
                    // Here the spacer takes the status bar height, unlike show(), which used the
                    // top bar height.
                    findViewById.getLayoutParams().height = ViewUtils.getStatusBarHeight(getActivity());
                    if (findViewById.getLayoutParams().height > 5) {
                        ViewUtils.showView(findViewById);
                    }
                }
            }
        } catch (Exception e4) {
        }

        try {
            // The decor view stays hidden while the window theme, onAfterShow and the listener
            // run, and updateDecorView reveals it afterwards.
            adjustDecorView();

            try {
                Window window3 = this.dialog.getWindow();
                ButtonLayoutHelper.applyWindowThemeSame(getActivity(), window3, MyApp.prefs.getThemeColor(getActivity()), z);
            } catch (Exception e5) {
            }

            onAfterShow();

            DialogCallback dialogListener = this.listener;
            if (dialogListener != null) {
                dialogListener.onShown();
            }

            updateDecorView();

            try {
                // Banner setup runs only if an ad slot id survived the constructor and that view
                // exists in the layout; setupAdView must come before refreshAdView.
                if (this.adViewId > 0 && (this.adContainer = (LinearLayout) this.contentView.findViewById(this.adViewId)) != null) {
                    this.adContainer = (LinearLayout) this.contentView.findViewById(R.id.layout_ad);
                    setupAdView(this.contentView.getContext());
                    refreshAdView();
                }
            } catch (Exception e6) {
            }

            // A positive timeout with a timer schedules a DismissTask, which calls dismiss2 after
            // timeoutMillis.
            if (this.timeoutMillis > 0 && this.timer != null) {
                this.timer.schedule(new DismissTask(this), this.timeoutMillis);
            }
        } catch (Exception e7) {
        }
    }

    /**
     * Counterpart of adjustDecorView: makes the decor view visible again.
     */
    public void updateDecorView() {
        try {
            AppDialog dialog2 = this.dialog;
            if (dialog2 == null) {
                return;
            }

            Window window = dialog2.getWindow();
            if (window == null) {
                return;
            }

            if (window.getDecorView() == null) {
                return;
            }

            ViewUtils.showView(window.getDecorView());
        } catch (Exception e) {
        }
    }

    /**
     * True selects soft input mode 5 and false selects mode 2. The call does nothing without a
     * dialog or window, or off the main thread.
     */
    public void setSoftInputMode(boolean z) {
        if (this.dialog == null) {
            return;
        }

        try {
            if (!ThreadUtils.isMainThread(false)) {
                return;
            }

            Window window = this.dialog.getWindow();
            if (window == null) {
                return;
            }

            if (z) {
                window.setSoftInputMode(5);
            } else {
                window.setSoftInputMode(2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registered only when focusAware; gaining and losing focus both dismiss the dialog.
     */
    private void onFocusChanged(View view, boolean z) {
        try {
            if (getDialog() != null) {
                dismiss2();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bound to the optional cancel_button found in the constructor.
     */
    private void onCancelClick(View view) {
        try {
            dismiss2();
        } catch (Exception e) {
        }
    }

    /**
     * Dismiss listener. It balances the constructor's openCount increment, clears
     * AppDialog.showing, hides the keyboard, releases the dispatcher mode and unregisters the
     * dialog before running the subclass and listener hooks.
     */
    private void handleDismiss(DialogInterface dialogInterface) {
        try {
            EasyDialog.openCount--;
            // The count is clamped so it never goes negative; for example, a dismiss at count 0
            // gives -1, which is reset to 0.
            if (EasyDialog.openCount < 0) {
                EasyDialog.openCount = 0;
            }

            AppDialog.showing = false;
            hideKeyboard(getActivity());
            MessageDispatcher.releaseForMode(this.dialogType);

            if (this.cancelable) {
                removeOpenDialog(this.dialog);
            }

            try {
                // If the activity is finishing, only the banner release runs.
                Activity activity2 = this.activity;
                // If the activity is finishing, neither onAfterDismiss nor the listener run;
                // finally still clears activity.
                if (activity2 != null && (activity2 != null && activity2.isFinishing())) {
                    releaseAdView();
                    return;
                }
            } catch (Exception e) {
            }

            // onAfterDismiss runs before the pending banner is released.
            onAfterDismiss();
            releaseAdView();

            // Checked again because onAfterDismiss may have led the activity to finish.
            Activity activity3 = this.activity;
            if (activity3 != null && activity3.isFinishing()) {
                return;
            }

            DialogCallback dialogListener = this.listener;
            if (dialogListener != null) {
                dialogListener.onDismissed();
            }
        } catch (Exception e2) {
        } finally {
            // Clears activity on every path, so getActivity() returns null after dismissal.
            this.activity = null;
        }
    }

    /**
     * Asks adHelper to show its next pending banner, but only when the dialog, ad container and
     * helper all exist.
     */
    public void releaseAdView() {
        try {
            if (getDialog() != null && this.adContainer != null && this.adHelper != null) {
                this.adHelper.showNextPendingBanner(this.contentView.getContext());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates adHelper lazily on first use. It calls destroy when the helper is not already
     * skipping ads and the user is ad-free, sets forced-banner mode, attaches a banner to
     * layout_ad and initializes the ad SDK.
     */
    private void setupAdView(Context context) {
        try {
            if (this.adHelper == null) {
                this.adHelper = new AdManager(context);
            }

            // Forced-banner mode is on when either the force preference or the ad-free flag is
            // set.
            boolean z = MyApp.prefs.shouldForceBanner() || MyApp.prefs.isAdFree(context);
            if (!this.adHelper.shouldSkipAds() && MyApp.prefs.isAdFree(context)) {
                this.adHelper.destroy();
            }

            this.adHelper.setForceBanner(z);
            this.adContainer = (LinearLayout) this.contentView.findViewById(R.id.layout_ad);
            this.adHelper.addBanner(this.adContainer);
            this.adHelper.initializeSdk(context);
        } catch (Exception e) {
        }
    }

    /**
     * z2 paints the activity decor white and forces the light tint; otherwise z alone chooses the
     * tint. For example, (z=false, z2=true) still tints as light.
     */
    public static void applyWindowStyle(AppCompatActivity activity2, ViewGroup viewGroup, boolean z, boolean z2) {
        if (z2) {
            try {
                activity2.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"));
            } catch (Exception e) {
            }

            z = true;
        }
        ThemeHelper.applyDefaultTint(viewGroup, z);
    }

    /**
     * Also paints the decor white when config.fullscreen is set, before applyWindowStyle runs.
     */
    public static void applyTheme(AppCompatActivity activity2, ViewGroup viewGroup, ThemeInfo config) {
        try {
            if (config.fullscreen) {
                try {
                    activity2.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"));
                } catch (Exception e) {
                }
            }

            // edgeToEdge carries the light-status-bar result and fullscreen carries the
            // white-background flag, both set in buildThemeConfig.
            applyWindowStyle(activity2, viewGroup, config.edgeToEdge, config.fullscreen);
        } catch (Exception ex4) {
        }
    }

    /**
     * AUTO and AUTO_FULL become DARK, LIGHT or BLACK, or their _FULL forms, from the resolved
     * theme mode; any other mode falls back to dark. Any exception returns the style as resolved
     * up to that point.
     */
    public static ThemeStyle resolveTheme(Context context, ThemeStyle themeStyle, boolean z) {
        try {
            ThemeMode mode;
            if (themeStyle == ThemeStyle.AUTO) {
                mode = ThemeMode.resolve(context, ThemeHelper.readThemeMode(context));
                if (mode == ThemeMode.DARK) {
                    themeStyle = ThemeStyle.DARK;
                } else if (mode == ThemeMode.LIGHT) {
                    themeStyle = ThemeStyle.LIGHT;
                } else if (mode == ThemeMode.BLACK) {
                    themeStyle = ThemeStyle.BLACK;
                } else {
                    themeStyle = ThemeStyle.DARK;
                }
            } else if (themeStyle == ThemeStyle.AUTO_FULL) {
                mode = ThemeMode.resolve(context, ThemeHelper.readThemeMode(context));
                if (mode == ThemeMode.DARK) {
                    themeStyle = ThemeStyle.DARK_FULL;
                } else if (mode == ThemeMode.LIGHT) {
                    themeStyle = ThemeStyle.LIGHT_FULL;
                } else if (mode == ThemeMode.BLACK) {
                    themeStyle = ThemeStyle.BLACK_FULL;
                } else {
                    themeStyle = ThemeStyle.DARK_FULL;
                }
            }

            if (z) {
                // With z, the stored theme name overrides the style: SYSTEM, TIMED and USER names
                // become DARK, and _FULL is appended when the style so far is a full one. Example:
                // stored "light" with DARK_FULL gives LIGHT_FULL; a name with no matching constant
                // makes valueOf throw, so the earlier style is kept.
                String themeId = MyApp.prefs.getThemeName(context).toUpperCase();
                if (themeId.startsWith("SYSTEM") || themeId.startsWith("TIMED") || themeId.startsWith("USER")) {
                    themeId = "DARK";
                }

                if (themeStyle.name().contains("_FULL")) {
                    themeId = themeId + "_FULL";
                }

                themeStyle = ThemeStyle.valueOf(themeId);
            }

            return themeStyle;
        } catch (Exception e) {
            return themeStyle;
        }
    }

    /**
     * Returns a config even on failure; its fields then hold ThemeInfo defaults. A style matched
     * by no branch keeps the default dialog and theme resources.
     */
    public static ThemeInfo buildThemeConfig(Activity activity2, ThemeStyle themeStyle, boolean z) {
        ThemeInfo config = new ThemeInfo();
        try {
            boolean landscape = ViewUtils.isLandscape(activity2);
            ThemeStyle resolveTheme = resolveTheme(activity2, themeStyle, z);
            // AUTO can still come back, for example when resolveTheme fails before resolving it;
            // it is treated as light here.
            if (resolveTheme == ThemeStyle.AUTO) {
                resolveTheme = ThemeStyle.LIGHT;
            } else if (resolveTheme == ThemeStyle.AUTO_FULL) {
                resolveTheme = ThemeStyle.LIGHT_FULL;
            }

            // DIALOG, BLACK and DARK use the same dark resources and differ only in styleName; the
            // _FULL branches also set fullWidth, and landscape swaps in the Dialog2 theme.
            if (resolveTheme == ThemeStyle.DIALOG) {
                config.themeResId = R.style.AppStyle_Dialog;
                if (landscape) {
                    config.themeResId = R.style.AppStyle_Dialog2;
                }

                config.alertThemeResId = R.style.themeColorDialog;
                config.styleName = "dark";
            } else if (resolveTheme == ThemeStyle.BLACK) {
                config.themeResId = R.style.AppStyle_Dialog;
                if (landscape) {
                    config.themeResId = R.style.AppStyle_Dialog2;
                }
                config.alertThemeResId = R.style.themeColorDialog;
                config.styleName = "black";
            } else if (resolveTheme == ThemeStyle.DARK) {
                config.themeResId = R.style.AppStyle_Dialog;
                if (landscape) {
                    config.themeResId = R.style.AppStyle_Dialog2;
                }
                config.alertThemeResId = R.style.themeColorDialog;
                config.styleName = "dark";
            } else if (resolveTheme == ThemeStyle.LIGHT) {
                config.themeResId = R.style.AppStyleLight_Dialog;
                if (landscape) {
                    config.themeResId = R.style.AppStyleLight_Dialog2;
                }
                config.alertThemeResId = R.style.themeColorLightDialog;
                config.styleName = "light";
            } else if (resolveTheme == ThemeStyle.BLACK_FULL) {
                config.themeResId = R.style.AppStyle_Dialog;
                if (landscape) {
                    config.themeResId = R.style.AppStyle_Dialog2;
                }
                config.alertThemeResId = R.style.themeColorDialog;
                config.styleName = "black";
                config.fullWidth = true;
            } else if (resolveTheme == ThemeStyle.DARK_FULL) {
                config.themeResId = R.style.AppStyle_Dialog;
                if (landscape) {
                    config.themeResId = R.style.AppStyle_Dialog2;
                }
                config.alertThemeResId = R.style.themeColorDialog;
                config.styleName = "dark";
                config.fullWidth = true;
            } else if (resolveTheme == ThemeStyle.LIGHT_FULL) {
                config.themeResId = R.style.AppStyleLight_Dialog;
                if (landscape) {
                    config.themeResId = R.style.AppStyleLight_Dialog2;
                }
                config.alertThemeResId = R.style.themeColorLightDialog;
                config.styleName = "light";
                config.fullWidth = true;
            }

            config.style = resolveTheme;
            // Preference answer for whether the resolved style has a light status bar; it becomes
            // edgeToEdge below.
            boolean lightStatusBar = MyApp.prefs.isLightTheme(activity2, resolveTheme);
            // A white background overrides the style: light resources, LIGHT or LIGHT_FULL chosen
            // by the resolved name's suffix, fullscreen and a light status bar. Example: DARK_FULL
            // becomes LIGHT_FULL and keeps fullWidth set.
            if (MyApp.prefs.isWhiteBackground(activity2)) {
                config.fullscreen = true;
                config.styleName = "light";

                if (resolveTheme.name().endsWith("_FULL")) {
                    config.style = ThemeStyle.LIGHT_FULL;
                    config.themeResId = R.style.AppStyleLight_Dialog;
                    if (landscape) {
                        config.themeResId = R.style.AppStyleLight_Dialog2;
                    }
                    config.alertThemeResId = R.style.themeColorLightDialog;
                } else {
                    config.style = ThemeStyle.LIGHT;
                    config.themeResId = R.style.AppStyleLight_Dialog;
                    if (landscape) {
                        config.themeResId = R.style.AppStyleLight_Dialog2;
                    }
                    config.alertThemeResId = R.style.themeColorLightDialog;
                }

                lightStatusBar = true;
            }

            config.edgeToEdge = lightStatusBar;
        } catch (Exception e) {
        }
        return config;
    }

    /**
     * Builds the config and stores its styleName as the current ThemeMode through ThemeHelper; the
     * config is returned even when storing fails.
     */
    public static ThemeInfo applyInitialTheme(AppCompatActivity activity2, ItemAdapter ItemAdapter, ThemeStyle themeStyle, boolean z) {
        ThemeInfo buildThemeConfig = buildThemeConfig(activity2, themeStyle, z);
        try {
            ThemeHelper.applyAndStoreTheme(activity2, ItemAdapter, ThemeMode.fromName(buildThemeConfig.styleName), false);
        } catch (Exception e) {
        }

        return buildThemeConfig;
    }

    /**
     * fullscreen in ThemeInfo records the white-background choice; a missing config gives false.
     */
    public boolean hasWhiteBackground() {
        ThemeInfo config = this.themeConfig;
        if (config == null) {
            return false;
        }
        return config.fullscreen;
    }

    /**
     * edgeToEdge records the light-status-bar choice; a missing config gives false.
     */
    public boolean isLightStatusBar() {
        ThemeInfo config = this.themeConfig;
        if (config == null) {
            return false;
        }
        return config.edgeToEdge;
    }

    /**
     * Defaults focusAware and cancelable to true.
     */
    public BaseDialog(AppCompatActivity activity2, int i, int i2, ThemeStyle themeStyle, boolean z) {
        this(activity2, i, i2, themeStyle, z, true);
    }

    /**
     * Defaults cancelable to true.
     */
    public BaseDialog(AppCompatActivity activity2, int i, int i2, ThemeStyle themeStyle, boolean z, boolean z2) {
        this(activity2, i, i2, themeStyle, z, z2, true);
    }

    /**
     * i is the layout id and i2 the ad slot id; z2 sets focusAware and z3 sets cancelable. The
     * open count rises first and handleDismiss lowers it again.
     */
    public BaseDialog(AppCompatActivity activity2, int i, int i2, ThemeStyle themeStyle, boolean z, boolean z2, boolean z3) {
        EasyDialog.openCount++;
        this.activity = activity2;
        this.applyStatusBar = true;
        this.focusAware = z2;
        this.cancelable = z3;
        this.theme = themeStyle;
        this.adViewId = i2;
        // The ad slot is cleared up front when the user is ad-free or ads are disabled.
        if (MyApp.prefs.isAdFree() || !MyApp.prefs.isAdsEnabled()) {
            this.adViewId = 0;
        }

        onInit();
        this.fullScreen = false;
        this.themeConfig = applyInitialTheme(activity2, this.settings, this.theme, this.applyStatusBar);
        // The requested style is replaced by the resolved one, and fullScreen takes the config's
        // fullWidth.
        this.theme = this.themeConfig.style;
        this.fullScreen = this.themeConfig.fullWidth;
        this.dialog = new AppDialog(activity2, i, this.themeConfig.themeResId);
        ViewGroup viewGroup = this.dialog.contentView;
        this.contentView = viewGroup;

        // If AppDialog did not inflate the layout, it is inflated here without a parent and stored
        // back on the dialog, so both refer to the same view.
        if (viewGroup == null) {
            this.dialog.contentView = (ViewGroup) LayoutInflater.from(activity2).inflate(i, null);
            this.contentView = this.dialog.contentView;
        }

        applyTheme(activity2, this.contentView, this.themeConfig);
        // If any ad check says no, both the generic layout_ad and the given slot are hidden and
        // adViewId is zeroed, so onShow skips banner setup.
        if (this.adViewId == 0 || MyApp.prefs.isAdFree() || MyApp.prefs.isAdFree(activity2)) {
            ViewUtils.hideView(this.contentView.findViewById(R.id.layout_ad));
            ViewUtils.hideView(this.contentView.findViewById(this.adViewId));
            this.adViewId = 0;
        }

        if (this.focusAware) {
            this.contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean z) {
                    onFocusChanged(view, z);
                }
            });
        }

        try {
            // The cancel button is optional; layouts without it simply get no click handler.
            ImageButton imageButton = (ImageButton) this.contentView.findViewById(R.id.cancel_button);
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCancelClick(view);
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            applyStatusBarColor(activity2);
        } catch (Exception e2) {
        }

        // ready is set only after construction, and then the dispatcher moves from NONE to this
        // dialog's mode.
        this.ready = true;
        MessageDispatcher.releaseForMode(ViewMode.NONE);
        MessageDispatcher.initHandler(activity2, this.dialogType);
    }

    public AppDialog getDialog() {
        return this.dialog;
    }

    public AppCompatActivity getActivity() {
        return this.activity;
    }

    public ViewGroup getContentView() {
        return this.contentView;
    }

    public void closeKeyboard() {
        hideKeyboard(getActivity());
    }

    /**
     * Hides the keyboard while the dialog still has focus, then dismisses; the dismiss listener
     * set in show() runs handleDismiss.
     */
    public void dismiss2() {
        try {
            hideKeyboard(getActivity());
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
