/*
 * Activity for a find screen. onCreate prepares the shared controller, inflates the find layout,
 * and applies theme and display settings. It then builds the dialog panel, shows or hides the
 * banner, binds the close button and lazily creates a FindController that reloads results. The
 * controller reaches the activity through a HostCallbacks object that hands out a main-looper
 * Handler, whose messages go first to MessageDispatcher and then to a local MSG_ switch. Lifecycle
 * callbacks keep a static instance counter and PendingTaskCounter in step, pause, resume and
 * destroy banners, and reapply privacy and theme settings; most steps swallow their exceptions, so
 * a failing step is skipped while the rest still run.
 */
package com.alvario.easyview;

import app.catalog.ListAdapter;
import app.download.ThreadUtils;
import app.reader.options.ViewMode;
import app.remote.ErrorLogger;
import app.remote.ItemAdapter;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.FindController;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.LogLevel;
import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.PendingTaskCounter;
import app.viewer.PendingValueHolder;
import app.viewer.SyncManager;
import app.viewer.ThemeHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.recyclerview.FileListManager;

import config.ContextConfig;

import app.filelist.FileListPage;

import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * actMainFind
 * -----------
 * Find screen Activity with its theme, banner and message handling.
 */
public class actMainFind extends AppCompatActivity {

    /**
     * Number of live instances.
     */
    public static int instanceCount = 0;

    // ────────────────────────────────────────────────────────────────
    // State / UI Core
    // ────────────────────────────────────────────────────────────────
    protected final ItemAdapter activityState = new ItemAdapter();

    private final boolean isTranslucent = false;

    /**
     * Starts as DARK_FULL and is replaced by the style that showDialog's built dialog state
     * reports.
     */
    protected ThemeStyle themeMode = ThemeStyle.DARK_FULL;
    /**
     * Null until showDialog runs; getPresenter passes whatever value it holds at that moment to
     * bindPanel.
     */
    protected ThemeInfo dialogState = null;
    private final AdManager bannerManager = new AdManager(this);
    // Handlers / lifecycle
    private ViewGroup contentRoot = null;
    /**
     * False until the first onStop completes, so the hide-and-flush branch in onStop runs only
     * from the second stop onward.
     */
    private boolean wasStopped = false;
    /**
     * Created lazily on the main looper by getUiHandler and set back to null in onDestroy.
     */
    private Handler uiHandler = null;
    // Wake and activity flags
    private final PowerManager.WakeLock wakeLock = null;
    private final boolean isActive = true;
    /**
     * Cached lookup of frame_container, filled on first use by getContainerView.
     */
    private ViewGroup containerView = null;
    /**
     * Created once by getPresenter and reused for the activity's lifetime.
     */
    private FindController presenter = null;

    // ────────────────────────────────────────────────────────────────
    // Lifecycle
    // ────────────────────────────────────────────────────────────────
    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped through ContextConfig before the framework attaches it, so
        // every later lookup through this activity uses the wrapped context.
        super.attachBaseContext(ContextConfig.wrap(base));
    }

    /**
     * Binds views, prepares the handler and reloads the results.
     */
    public void initialize() {
        // bindViews already creates the presenter, so the reload call below reuses that instance
        // rather than building another.
        bindViews();
        ensureHandler();
        getPresenter().reloadResultsPublic();
    }

    // ────────────────────────────────────────────────────────────────
    // System events
    // ────────────────────────────────────────────────────────────────
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration updates are skipped once the activity is finishing.
        if (isFinishing()) return;
        try {
            MyApp.settings.updateConfiguration(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── 0. Init core ────────────────────────────────────────────────
        try {
            // These run before setContentView; a failure is swallowed and the rest of onCreate
            // still runs against MyApp.settings.
            PendingValueHolder.initBase(this);
            AppController.prepareActivity(this);
            MyApp.settings.initApp(this);
            MyApp.settings.updateConfiguration(this);
        } catch (Exception ignored) { }

        // ── 1. Apply privacy setting ────────────────────────────────────
        applyPrivacySettings();

        // ── 2. Inflate layout ────────────────────────────────────────────
        setContentView(R.layout.activity_find);
        // Counted only after the layout inflates; onDestroy decrements it and clamps at zero.
        ++instanceCount;

        // ── 3. Bind root view ────────────────────────────────────────────
        contentRoot = findViewById(R.id.show);
        try {
            contentRoot.setKeepScreenOn(true);
            contentRoot.setSystemUiVisibility(128);
        } catch (Exception ignored) { }

        // ── 4. Apply global theme ────────────────────────────────────────
        MyApp.settings.applyTheme(this, contentRoot, false);

        // ── 5. Process settings ──────────────────────────────────────────
        initSettings();

        // ── 6. Create banner AFTER settings ──────────────────────────────
        refreshAdVisibility();

        // ── 7. Initialize UI ─────────────────────────────────────────────
        initialize();
    }

    @Override
    public void onDestroy() {
        try {
            --instanceCount;
            // Clamped so that an unmatched destroy never leaves the counter negative.
            if (instanceCount < 0) instanceCount = 0;
            getPresenter().clearBookmarkCache();
            try {
                ListAdapter.refresh();
            } catch (Exception ignored) {
            }
            try {
                // getUiHandler creates a main-looper handler if none exists, so only a handler on
                // some other looper is quit; the main looper itself must not be quit.
                if (getUiHandler() != null && getUiHandler().getLooper() != Looper.getMainLooper()) getUiHandler().getLooper().quit();
            } catch (Exception ignored) {
            }
            // Nulled so that peekHandlerOf reports no handler after destruction and ensureHandler
            // would build a new one.
            uiHandler = null;
            if (bannerManager != null) bannerManager.destroy();
            MessageDispatcher.releaseForMode(ViewMode.NONE);
        } catch (Exception ignored) {
        } finally {
            super.onDestroy();
            try {
                Runtime.getRuntime().gc();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles clicks on the app's own banner.
     */
    public void onMyBannerClick(View view) {
        MyApp.settings.onBannerClick(this);
    }

    /**
     * Hides the panel when it is shown.
     */
    public void onNoActionClick(View view) {
        try {
            LinearLayout panel = findViewById(R.id.panel_new);
            if (ViewUtils.isShown(panel)) ViewUtils.hide(panel);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        try {
            // Banners are paused only while the activity stays alive; when finishing, onDestroy
            // destroys them instead.
            if (bannerManager != null && !isFinishing()) bannerManager.pauseBanners(this);
        } catch (Exception ignored) {
        } finally {
            super.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            StoragePaths.initialize(this, true);
            applyPrivacySettings();
            try {
                // Pairs with setAppVisible(false) in onStop, which runs from the second stop
                // onward.
                MyApp.settings.setAppVisible(true);
                FileOps.getCacheManager().attach(this);
            } catch (Exception ignored) {
            }
            MyApp.settings.handleRestart(this);
            initSettings();
            MyApp.settings.applyDisplaySettings(this);
            MyApp.settings.applyScreenMode(this, contentRoot, wakeLock, ColorMode.MAIN, false, false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call sits outside any try block, so unlike the steps below an exception here leaves
        // onResume.
        MyApp.settings.applyTheme(this, contentRoot, false);
        try {
            PendingValueHolder.initBase(this);
            SyncManager.checkSyncReady(this);
        } catch (Exception ignored) { }
        applyPrivacySettings();
        // Rebuilds the handler if onDestroy or anything else left it null.
        ensureHandler();
        try {
            if (bannerManager != null) {
                bannerManager.resumeBanners(this, true);
                // Runs after banners resume, so a banner that is still missing gets attached and
                // the panel's visibility follows the current ad flags.
                refreshAdVisibility();
            }
        } catch (Exception ignored) { }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Incremented once per start and decremented once per stop in onStop, keeping the two in
        // pairs.
        PendingTaskCounter.increment();
    }

    @Override
    protected void onStop() {
        try {
            PendingTaskCounter.decrement();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Theme reapply on stop happens only on Android R and later, and only when the
                // controller asks for it and the activity is not finishing.
                if (MyApp.settings.shouldReapplyTheme() && !isFinishing()) {
                    MyApp.settings.applyTheme(this, contentRoot, false);
                }
            }
            // On the first stop this is skipped and only the flag is set, so a single stop never
            // marks the app invisible.
            if (wasStopped) {
                MyApp.settings.setAppVisible(false);
                ErrorLogger.flush();
                MyApp.settings.handleStop(this);
            }
            wasStopped = true;
        } catch (Exception ignored) {
        } finally {
            super.onStop();
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Banner ad logic
    // ────────────────────────────────────────────────────────────────

    /**
     * Shows or hides the banner container and, if no banner is attached yet,
     * attaches one after a short delay.
     */
    private void refreshAdVisibility() {
        try {
            // Settings are reloaded before the ad flags are read, so the flags reflect the latest
            // stored values.
            MyApp.settings.loadSettings(this);
            boolean hideBanner = MyApp.settings.isAdFree() || MyApp.settings.isAdsDisabled(this);
            // Existing banners are destroyed only when ads are disabled for this activity and the
            // manager is not skipping ads; the ad-free flag alone only hides the panel.
            if (!bannerManager.shouldSkipAds() && MyApp.settings.isAdsDisabled(this)) {
                bannerManager.destroy();
            }
            ViewGroup panel = findViewById(R.id.panel_banner);
            ViewUtils.setVisible(panel, !hideBanner);
            // A manager that already has containers only gets its panel visibility changed here,
            // with no new banner added.
            if (!bannerManager.hasNoContainers()) {
                return; // Banner already exists
            }
            boolean finalHideBanner = hideBanner;
            TimerTask bannerTask = new TimerTask() {
                private void attachBanner(boolean hideBanner5, ViewGroup panel2) {
                    try {
                        bannerManager.setForceBanner(hideBanner5);
                        bannerManager.addBanner(panel2);
                        bannerManager.initializeSdk(actMainFind.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void run() {
                    try {
                        ThreadUtils.runOnUi(
                                actMainFind.this,
                                () -> {
                                    attachBanner(finalHideBanner, panel);
                                }
                        );
                    } catch (Exception ignored) {
                    }
                }
            };
            // The attach runs 100 ms later on a Timer thread and then moves to the UI thread
            // through runOnUi; each call that finds no banner creates a new Timer.
            new Timer().schedule(bannerTask, 100);
        } catch (Exception ex) {
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Privacy settings
    // ────────────────────────────────────────────────────────────────

    private void applyPrivacySettings() {
        // Called from onCreate, onRestart and onResume, so privacy settings are reapplied each
        // time the screen comes back.
        MyApp.settings.applyPrivacySettings(this, false);
    }

    // ────────────────────────────────────────────────────────────────
    // Handler safety
    // ────────────────────────────────────────────────────────────────

    /**
     * Prepare Handler lazily.
     */
    private void ensureHandler() {
        try {
            // getUiHandler already stores the handler it creates, so this assignment only
            // re-stores the same instance.
            if (uiHandler == null) uiHandler = getUiHandler();
        } catch (Exception ignored) {
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Lifecycle helper methods
    // ────────────────────────────────────────────────────────────────

    /**
     * Binds the close button and creates the presenter.
     */
    private void bindViews() {
        try {
            // The close button is looked up inside frame_container, not the whole window; a
            // missing button is skipped.
            ImageView closeBtn = getContainerView().findViewById(R.id.btnCloseScreen);
            if (closeBtn != null) {
                closeBtn.setOnClickListener(this::onCloseClick);
            }
        } catch (Exception e) { }
        try {
            // Forces presenter creation now so that its panel is bound to the container; the
            // return value is discarded.
            getPresenter();
        } catch (Exception e) {
        }
    }

    private void initSettings() {
        try {
            // Display settings are applied before the dialog panel is built by showDialog.
            MyApp.settings.applyDisplaySettings(this);
            showDialog(false);
        } catch (Exception e) {
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Message handling
    // ────────────────────────────────────────────────────────────────

    /**
     * Core message dispatcher (wrapper).
     */
    private boolean handleMessage(Message msg) {
        try {
            // Dispatch works on a copy because the Looper recycles the original Message once this
            // callback returns.
            Message safeMsg = new Message();
            safeMsg.copyFrom(msg);
            try {
                if (safeMsg.getData() != null)
                    safeMsg.getData().getString("file");
            } catch (Exception ignored) {
            }
            AppMessage message = AppMessage.fromValue(safeMsg.what);
            // MessageDispatcher gets the first chance; only messages it does not consume fall
            // through to the local switch. A false return lets the Handler fall back to its own
            // handleMessage.
            if (MessageDispatcher.handleMessage(this, safeMsg, message)) return true;
            return handleAppMessage(safeMsg);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Handle AppMessage actions.
     */
    private boolean handleAppMessage(Message message) {
        try {
            AppMessage type = AppMessage.fromValue(message.what);

            // Only AppMessage values whose text starts with MSG_ are handled here; anything else
            // reports unhandled.
            if (!type.getText().startsWith("MSG_")) return false;

            try {
                if (message.getData() != null) {
                    message.getData().getString("file");
                }
            } catch (Exception ignored) { }

            // Any MSG_ value not listed falls to default and enters play mode, just as
            // MSG_FILE_NOT_FOUND does after updating the current list view.
            switch (type) {
                case MSG_HIDE:
                    ErrorLogger.flush();
                    break;
                case MSG_WAIT_WORK:
                    MessageDispatcher.showLevelResourceFlagged(this.getApplicationContext(), LogLevel.SYSTEM, R.string.play_list_wait, true);
                    break;

                case MSG_FILE_NOT_FOUND:
                    try {
                        if (getCurrentView() != null) {
                            getCurrentView().updateView();
                        }
                        MyApp.settings.enterPlayMode(this);
                    } catch (Exception ignored) { }

                    break;
                default:
                    MyApp.settings.enterPlayMode(this);
                    break;
            }

            // Every MSG_ type reports handled, including MSG_FILE_NOT_FOUND when its inner block
            // throws; only a failure outside the cases returns false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handle user clicks on close button.
     */
    private void onCloseClick(View view) {
        // Guards against calling finish twice when the button is tapped again while the activity
        // is closing.
        if (!this.isFinishing()) {
            finish();
        }
    }

    private void showDialog(boolean b) {
        try {
            ThemeHelper.onThemeApplied(this);

            // Built from activityState and the current themeMode; the style it settles on replaces
            // themeMode, so a later call starts from that style.
            dialogState = BaseDialog2.buildStyleFor(
                    actMainFind.this, this.activityState, themeMode, true);
            themeMode = dialogState.style;

            ViewGroup layoutContainer = (ViewGroup) this.findViewById(R.id.panel_dialogs);
            // The built dialog state is inflated into the panel_dialogs container of the current
            // layout.
            BaseDialog2.inflateInto(actMainFind.this, layoutContainer, dialogState);

            boolean shouldHaveRounded = MyApp.settings.useRoundedCorners(actMainFind.this);
            ButtonLayoutHelper.applyActivityThemeSame(actMainFind.this, MyApp.settings.getThemeSetting(actMainFind.this), shouldHaveRounded);
        } catch (Exception e) {}
    }

    private FindController getPresenter() {
        try {
            // A controller is created only while the field is null; any exception returns the
            // field as it stands, which is null if the constructor itself failed.
            if (presenter == null) {
                presenter = new FindController(new FileListPage.HostCallbacks() {
                    @Override
                    public Handler getHandler() {
                        try {
                            // The handler is ensured on each request, so the controller gets a
                            // main-looper handler even if onDestroy or a failed start left the
                            // field null.
                            ensureHandler();
                            return uiHandler;
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    @Override
                    public AppCompatActivity getActivity() {
                        return actMainFind.this;
                    }

                    @Override
                    public void onResult(boolean saved, String str) {
                        try {
                            // A result that was not saved always closes the screen; a saved one
                            // closes it only when the path is a named-volume path. For example,
                            // saved=true with a path that is not on a named volume keeps the
                            // screen open.
                            if (saved && !StoragePaths.isNamedVolumePath(getActivity(), str)) {
                                return;
                            }
                            finish();
                        } catch (Exception e) {
                        }
                    }
                });
                // In onCreate, showDialog runs before initialize, so dialogState is normally set
                // by the time the panel is bound here.
                presenter.bindPanel(getContainerView(), dialogState);
            }
            return presenter;
        } catch (Exception e) {
            return presenter;
        }
    }

    private ViewGroup getContainerView() {
        if (containerView == null) {
            containerView = findViewById(R.id.frame_container);
        }
        return containerView;
    }

    private FileListManager getCurrentView() {
        // Goes through getPresenter, so asking for the current view can itself create the
        // controller.
        return getPresenter().getListAdapter();
    }

    private Handler getUiHandler() {
        if (uiHandler == null) {
            // Bound to the main looper with handleMessage as its callback, so messages sent from
            // any thread are handled on the UI thread.
            uiHandler = new Handler(
                    Looper.getMainLooper(),
                    this::handleMessage
            );
        }
        return uiHandler;
    }

    /**
     * Returns the field without creating a handler, so the result is null before the first ensure
     * and after onDestroy.
     */
    static Handler peekHandlerOf(actMainFind activity) {
        return activity.uiHandler;
    }

    static void ensureHandlerOf(actMainFind activity) {
        activity.ensureHandler();
    }
}
