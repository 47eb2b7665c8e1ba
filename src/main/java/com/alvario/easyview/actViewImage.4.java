package com.alvario.easyview;

import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.catalog.BookEntry;
import app.catalog.FileType;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import app.decode.ThumbnailUtil;
import app.download.ThreadUtils;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.LayoutItem;
import app.settings3.MediaAction;
import app.settings3.ReaderAction;
import app.reader.options.KeyAction;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.reader.options.ViewMode;
import app.settings.FileListPageView;
import app.settings.MenuRow;
import panels.OptionsPanel;
import app.settings.PagedMenuPanel;
import app.settings.PreferencesPanel;
import app.settings.ReaderMenuPanel;
import app.settings.ScaleSettingsPanel;
import app.storage.StorageProvider;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.AdManager;
import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.PagePreloader;
import app.viewer.SyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class actViewImage extends AppCompatActivity {
    public static int activeCount;
    public static long lastCheckTime;
    protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
    protected final PointF downPoint = new PointF(0.0f, 0.0f);
    protected final PointF lastPoint = new PointF(-1.0f, -1.0f);
    private final boolean autoRotate;
    private final int viewMode;
    private final KeyAction keyAction;
    private final ColorMode colorMode;
    private final boolean bookmarkEnabled;
    private final AdManager menuController;
    private final com.alvario.easyview.ezview.ViewerCore viewer;
    private final List pageList;
    protected WebtoonRecyclerView webtoonView;
    ReaderMenuPanel dialogHelper;
    private boolean webtoonMode;
    private WebtoonViewController webtoonAdapter;
    private Handler handler;
    private int lastOrientation;
    private int currentIndex;
    private int pendingIndex;
    private boolean firstLayoutDone;
    private boolean restoreRequested;
    private ViewMode settings;
    private Timer autoScrollTimer2;
    private ScaleSettingsPanel.ScaleListener cropController;
    private FileListPageView.PageCallback cropCallback;
    private LinearLayout bottomBar;
    private LinearLayout footerLayout;
    private MediaSessionHelper.MediaKeyHandler directionListener;
    private ButtonPanel dialog;
    private String currentFile;
    private final TtsController ttsController;
    private boolean instantClose;
    private Timer autoScrollTimer;

    /**
     * Returns the webtoon adapter's current name in webtoon mode. Otherwise it uses the page
     * view's file name, falling back to the app file's name when that is null or empty. Any
     * exception returns an empty string, which callers treat as "no file".
     */
    private String getCurrentFileName() {
        try {
            if (this.webtoonMode) {
                return this.webtoonAdapter.getCurrentFileName();
            }
            String fileName = this.getPageView().getFileName();
            // A null or empty name from the page view falls back to the underlying file's name.
            return fileName == null || fileName.isEmpty() ? this.getPageView().getAppFile().getName() : fileName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The static access methods below let listeners and helpers outside this class reach private
     * members through a reference to the activity.
     */
    static WebtoonViewController accessWebtoonController(actViewImage image) {
        return image.webtoonAdapter;
    }

    static void accessReloadPages(actViewImage image) {
        image.reloadPages();
    }

    static boolean accessSyncWhenAllowed(actViewImage image) {
        return image.syncWhenAllowed();
    }

    static AdManager accessMenuController(actViewImage image) {
        return image.menuController;
    }

    static MediaSessionHelper.MediaKeyHandler accessKeyListener(actViewImage image) {
        return image.getKeyListener();
    }

    static int accessRealPageMaxSynced(actViewImage image) {
        return image.getRealPageMaxSynced();
    }

    static ButtonPanel accessAutoScrollDialog(actViewImage image) {
        return image.dialog;
    }

    static ViewGroup accessToolbarContainer(actViewImage image) {
        return image.getToolbarContainer();
    }

    static void accessRefreshPageDisplay(actViewImage image) {
        image.refreshPageDisplay();
    }

    static TtsController accessClockState(actViewImage image) {
        return image.ttsController;
    }

    static OptionsPanel.Listener accessOptionsListener(actViewImage image) {
        return image.getOptionsListener();
    }

    static ViewMode accessViewMode(actViewImage image) {
        return image.settings;
    }

    static PreferencesPanel.PreferencesListener accessMenuCallback(actViewImage image) {
        return image.getMenuCallback();
    }

    static KeyAction accessKeyAction(actViewImage image) {
        return image.keyAction;
    }

    static PageViewMode accessFileViewMode(actViewImage image, String name) {
        return image.getFileViewMode(name);
    }

    static Handler accessHandler(actViewImage image) {
        return image.handler;
    }

    /**
     * Enabled icons get a fixed highlight colour; disabled ones get the configured icon colour. A
     * null view is skipped, and tint errors are ignored.
     */
    private void applyTint(ImageView icon, boolean enabled) {
        if (icon == null) {
            return;
        }
        try {
            if (enabled) {
                ViewUtils.setHighlightColor(icon, -16711681);
            } else {
                ViewUtils.setIconTint(icon, MyApp.config.getIconColor(icon.getContext()));
            }
        } catch (Exception ignored) {
        }
    }

    private ViewGroup getToolbarContainer() {
        return (ViewGroup) findViewById(2131297351);
    }

    private ViewGroup getSecondaryContainer() {
        return (ViewGroup) findViewById(2131297352);
    }

    /**
     * The footer is looked up once inside the controls layout and cached. If the layout is not
     * available, null is returned.
     */
    private LinearLayout getFooterLayout() {
        try {
            if (this.footerLayout == null) {
                this.footerLayout = (LinearLayout) getControlsLayout().findViewById(2131297310);
            }
            return this.footerLayout;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isControlsVisible() {
        boolean visible = false;
        try {
            LinearLayout layout = getControlsLayout();
            if (layout == null) {
                return false;
            }
            visible = ViewUtils.isVisible(layout);
        } catch (Exception ignored) {
        }
        return visible;
    }

    /**
     * The button shows only outside webtoon mode, and then reflects whether the page view's mode
     * is active.
     */
    private void updateIcon(ImageView btn) {
        try {
            ViewUtils.setVisible(btn, !this.webtoonMode);
            if (this.webtoonMode) return;

            if (this.getPageView() == null) return;

            MenuRow.applyButtonState(btn,
                    this.getPageView().isModeActive()
                            ? MenuRow.ButtonState.SELECTED
                            : MenuRow.ButtonState.ENABLED,
                    true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the preview button, seek bar, percent text and toon button found in the container. Any
     * missing view is skipped, and an error stops binding the views that follow.
     */
    private void setupControls(final ViewGroup container) {

        try {
            final ImageButton btnPreview = (ImageButton) container.findViewById(2131296618);
            if (btnPreview != null) {
                btnPreview.setOnClickListener(this::onPagePreviewClick);
                applyTint(btnPreview, MyApp.config.isPagePreviewEnabled());
            }
            ViewUtils.setTooltip(btnPreview, 2131822257);
            final AppCompatSeekBar seekBar = findSeekBarIn(container);
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code must not trigger a jump
                        // back into the page.
                        if (fromUser) {
                            actViewImage.seekToProgress(actViewImage.this, progress, false, false);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The seek preview starts and ends only past page 2 and only when the
                        // preview setting is on. Both callbacks check the same condition, so every
                        // begin has a matching end.
                        if (actViewImage.getCurrentPage2(actViewImage.this) > 2) {
                            if (MyApp.config.isSeekPreviewEnabled()) {
                                actViewImage.beginSeek(actViewImage.this, actViewImage.getFileName2(actViewImage.this));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (actViewImage.getCurrentPage2(actViewImage.this) > 2) {
                            if (MyApp.config.isSeekPreviewEnabled()) {
                                actViewImage.endSeek(actViewImage.this);
                            }
                        }
                    }
                });

                seekBar.setOnClickListener(v -> onSeekClick(v));
            }
            final TextView textPercent = (TextView) container.findViewById(2131298384);
            if (textPercent != null) {
                ViewUtils.setTooltip(textPercent, 2131822256);
                textPercent.setOnClickListener(v -> onPageInfoClick(v));
            }

            final Button btnToon = (Button) container.findViewById(2131296617);
            if (btnToon != null) {
                ViewUtils.setTooltip(btnToon, 2131822558);
                btnToon.setOnClickListener(v -> openToonMode(v));
            }
        } catch (Exception ignored) {
        }
    }

    private void onSeekClick(View view) {
        seekToPage(getCurrentPageIndex());
    }

    private void onPageInfoClick(View view) {

        try {
            resetSeekState();
            if (this.getPageView() == null) {
                return;
            }
            // Shown as 1-based. For example, page index 49 of 200 gives 50 * 100 / 200 = 25.00
            // percent. The value is capped at 100, and stays 0 when the total is below 1.
            final int currentPage = this.getCurrentPageIndex() + 1;
            final int totalCount = getPageMaxCount();

            float percent = 0.0f;
            if (totalCount >= 1) {
                float val = (currentPage * 100.0f) / totalCount;
                if (val >= 100.0f) val = 100.0f;
                // Rounded to two decimals through a locale-formatted string. If the locale uses a
                // decimal comma, parsing fails and the percent falls back to 0.
                String prog = String.format(Locale.getDefault(), "%.2f", val);
                try {
                    percent = Float.parseFloat(prog);
                } catch (Exception e) {
                    percent = 0.0f;
                }
            }
            com.alvario.easyview.ezview.PageJumpDialog.show(this, getControlsLayout(), percent, currentPage, totalCount, true, new ImagePageListener(this));
        } catch (Exception ignored) {
        }
    }

    /**
     * Created once and reused. Each value callback copies one cut edge from config into the viewer
     * and saves the options.
     */
    private ScaleSettingsPanel.ScaleListener getCutListener() {
        if (this.cropController == null) {
            this.cropController = new ScaleSettingsPanel.ScaleListener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onFirstValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutBottom(MyApp.config.getCutBottom());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSecondValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutCenter(MyApp.config.getCutCenter());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onThirdValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutLeft(MyApp.config.getCutLeft());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onResetRequested() {
                    if (actViewImage.getViewer(actViewImage.this) == null) {
                        return;
                    }
                    try {
                        actViewImage.getViewer(actViewImage.this).resetCut();
                        actViewImage.getViewer(actViewImage.this).getOption().cutState.reset();
                    } catch (Exception ignored) {
                    } finally {
                        actViewImage.getViewer(actViewImage.this).applyCut();
                        actViewImage.resetCropState(actViewImage.this);
                        actViewImage.accessRefreshPageDisplay(actViewImage.this);
                        MyApp.config.saveOptions();
                    }
                }

                @Override
                public void onFourthValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutRight(MyApp.config.getCutRight());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFifthValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutTop(MyApp.config.getCutTop());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }
            };
        }
        return this.cropController;
    }

    /**
     * Updates the same running/stopped icon in the menu panel, the auto-scroll dialog and the
     * toolbar. The footer shows while running only when the auto-scroll bar setting is on.
     */
    private void updateAutoScrollIcon(boolean running) {
        int iconRes;
        if (running) {
            iconRes = 2131231410;
        } else {
            iconRes = 2131231409;
        }
        try {
            PagedMenuPanel menuPanel = this.dialogHelper;
            if (menuPanel != null) {
                menuPanel.setButtonIcon(LayoutItem.BUTTON_AUTO_SCROLL, iconRes);
            }
            ButtonPanel autoScrollDialog = this.dialog;
            if (autoScrollDialog != null && autoScrollDialog.getAutoScrollButton() != null) {
                this.dialog.getAutoScrollButton().setImageResource(iconRes);
            }
            ImageView icon = (ImageView) getToolbarContainer().findViewById(2131296425);
            if (icon != null) {
                icon.setImageResource(iconRes);
            }
            if (MyApp.config.isAutoScrollBarEnabled()) {
                updateFooterVisibility(running);
            } else {
                updateFooterVisibility(false);
            }
        } catch (Exception ignored) {
        }
    }

    private void updatePreviewButton() {
        try {
            if (this.webtoonMode) {
                return;
            }

            if (this.getPageView() == null) return;

            updateIcon((ImageButton) this.getControlsLayout().findViewById(2131296706));
        } catch (Exception ignored) {
        }
    }

    private void resetSeekLayout(ViewGroup container) {
        try {
            ViewUtils.setLayoutWidth((ViewGroup) container.findViewById(2131297432), -1);
            ViewUtils.setLayoutWidth((TextView) container.findViewById(2131298384), -1);
        } catch (Exception ignored) {
        }
    }

    private ImageView getPreviewImage() {
        try {
            return (ImageView) getSecondaryContainer().findViewById(2131296434);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Needs both access checks and a non-empty file name. When sync completes, the returned file
     * is opened through a file-open message.
     */
    private void offerFileOpen() {
        if (!FeatureAccessChecker.requireEcAccess(this)) {
            return;
        }
        try {
            if (!FeatureAccessChecker.requireAccessFlag(
                    this, false)) {
                return;
            }
            final String filename = getCurrentFileName();
            if (filename.isEmpty()) {
                return;
            }
            SyncManager.startSyncWithCheck(
                    this,
                    true,
                    filename,
                    new SyncManager.SyncCallback() {
                        @Override
                        public void onFailure(String errorMessage) {
                            super.onFailure(errorMessage);
                        }

                        @Override
                        public void onComplete(String file) {
                            super.onComplete(file);
                            actViewImage.sendMessageTo(actViewImage.this,
                                    AppMessage.WM_FILE_OPEN_REQ,
                                    new String[]{file});
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * A positive lastCheckTime means a check was done before, so the existing sync result is read
     * instead of posting a new upload. Nothing is posted while the options screen is marked as
     * created.
     */
    private void syncUpload() {
        try {
            if (!MyApp.config.isSyncEnabled()) {
                return;
            }
            // Clear any status left over from an earlier sync before deciding what to do.
            SyncManager.statusText = "";
            if (lastCheckTime > 0L) {
                getSyncResult();
                return;
            }
            if (actOption.created) {
                return;
            }
            MyApp.config.postMessage(AppMessage.WM_SYNC_UPLOAD.getValue(), new String[]{getCurrentFileName()});
        } catch (Exception ignored) {
        }
    }

    private void syncUploadFile() {
        if (!FeatureAccessChecker.requireEcAccess(this)) {
            return;
        }
        try {
            if (!FeatureAccessChecker.requireAccessFlag(
                    this, false)) {
                return;
            }
            MyApp.config.postMessage(
                    AppMessage.WM_SYNC_UPLOAD_ONE_FILE.getValue(),
                    new String[]{getCurrentFileName()});
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false only when access is denied. Otherwise it returns true, whether or not the
     * upload actually ran.
     */
    private boolean syncWhenAllowed() {
        if (!FeatureAccessChecker.requireEcAccess(this)) {
            return false;
        }
        syncUpload();
        return true;
    }

    /**
     * Created once and reused. Next and previous ignore presses that allowAction rejects but still
     * report them as handled. Volume keys return false so the system handles them.
     */
    private MediaSessionHelper.MediaKeyHandler getKeyListener() {
        if (this.directionListener == null) {
            this.directionListener = new MediaSessionHelper.MediaKeyHandler() {
                @Override
                public void onKeyStart(boolean longPress) {
                    super.onKeyStart(longPress);
                    if (actViewImage.getViewer(actViewImage.this) != null) {
                        actViewImage.getViewer(actViewImage.this).onMediaKey();
                    }
                }

                @Override
                public boolean onNext(boolean longPress) {
                    if (!MediaSessionHelper.allowAction(longPress)) {
                        return true;
                    }
                    final ReaderAction action = MyApp.config.getNextKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.NEXT, longPress);
                    return true;
                }

                @Override
                public boolean onPause2(boolean longPress) {
                    final ReaderAction action = MyApp.config.getPlayPauseKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.PAUSE, longPress);
                    return true;
                }

                @Override
                public boolean onPlay2(boolean longPress) {
                    final ReaderAction action = MyApp.config.getPlayPauseKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.PLAY, longPress);
                    return true;
                }

                @Override
                public boolean onPrevious(boolean longPress) {
                    if (!MediaSessionHelper.allowAction(longPress)) {
                        return true;
                    }
                    final ReaderAction action = MyApp.config.getPrevKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.PREV, longPress);
                    return true;
                }

                @Override
                public boolean onVolumeDown(boolean longPress) {
                    return false;
                }

                @Override
                public boolean onVolumeUp(boolean longPress) {
                    return false;
                }
            };
        }
        return this.directionListener;
    }

    private boolean isRightToLeft() {
        return MyApp.config.isBookModeEnabled()
                && MyApp.config.getBookDirection() == ViewDirection.RIGHT_LEFT;
    }

    /**
     * Makes sure the root handler exists before returning it.
     */
    private Handler getHandlerSafe() {
        initRootHandler();
        return this.handler;
    }

    private void setPreviewVisible(boolean show) {
        ViewUtils.setVisible(findViewById(2131297488), show);
    }

    /**
     * Restarts the ticker: after 500 ms, then every 1500 ms, a title-bar update is posted while
     * elapsedTime stays positive. The timer cancels itself once the time reaches zero or on any
     * error.
     */
    private void startClockTimer() {
        stopClockTimer();
        // Nothing to show until some time has passed, so no timer is started.
        if (this.ttsController.elapsedTime <= 0L) {
            return;
        }
        try {
            this.autoScrollTimer = new Timer();
            this.autoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (actViewImage.accessClockState(actViewImage.this).elapsedTime > 0L) {
                            actViewImage.sendMessageTo(actViewImage.this, AppMessage.WM_TITLE_BAR_UPDATE_DATE, new String[0]);
                        } else {
                            actViewImage.cancelClock(actViewImage.this);
                        }
                    } catch (Exception ex) {
                        actViewImage.cancelClock(actViewImage.this);
                    }
                }
            }, 500L, 1500L);
        } catch (Exception ignored) {
        }
    }

    /**
     * The field is always cleared, even if cancel throws, so a later start never sees a stale
     * timer.
     */
    private void stopClockTimer() {
        if (this.autoScrollTimer == null) {
            return;
        }
        try {
            this.autoScrollTimer.cancel();
        } catch (Exception ignored) {
        } finally {
            this.autoScrollTimer = null;
        }
    }

    private void clearContent() {
        if (this.getPageView() != null) {
            this.getPageView().clearContent();
        }
    }

    /**
     * Skipped while the page view is missing, closing or busy. When prepareProgress declines, only
     * a redraw is done.
     */
    private void showLoadingStatus(String text, int index, int total) {
        if (this.getPageView() == null) {
            return;
        }
        if (this.getPageView().isClosing()) {
            return;
        }
        if (this.getPageView().isBusy()) {
            return;
        }
        try {
            final boolean showResult = this.getPageView().prepareProgress(text, index, total);
            if (showResult == false) {
                if (this.getPageView() != null) {
                    this.getPageView().redraw();
                }
                return;
            }
            try {
                // The progress update is posted to the handler. If posting fails, loading is
                // cleared and a delayed close is sent instead.
                getHandlerSafe().post(() -> {
                    showProgress(text, index, total);
                });
            } catch (Exception ignored) {
                try {
                    if (this.getPageView() != null) {
                        this.getPageView().setLoading(false);
                    }
                    sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                } catch (Exception ex) {
                    if (this.getPageView() != null) {
                        this.getPageView().redraw();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loading is always cleared and the view redrawn afterwards, even when the update throws.
     */
    private void showProgress(String text, int index, int total) {
        try {
            try {
                if (this.getPageView() == null) {
                    return;
                }
                sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
                this.getPageView().updateProgress(text, index, total);
            } catch (Exception ignored) {
                sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            }
        } finally {
            if (this.getPageView() != null) {
                this.getPageView().setLoading(false);
                this.getPageView().redraw();
            }
        }
    }

    // Folders recognised as webtoons open in the webtoon list; anything else,
    // and a webtoon attempt that does not end in a return, opens in the page viewer.
    private void openFile(final PageViewMode type, final String filePath, final BookEntry pathChain, final String filename, final FileType fileType, boolean setPage) {
        PageViewMode listSetting = type;
        // AUTO mode turns into webtoon only when the setting is on and the file's folder is
        // recognised as a webtoon folder; any lookup error leaves the mode as AUTO.
        if (type == PageViewMode.AUTO && MyApp.config.isAutoWebtoonEnabled()) {
            try {
                String listPath = com.alvario.easyview.ezview.ViewerCore.getFolderPath(this, filePath);
                if (ThumbnailUtil.isWebtoonPath(this.getApplicationContext(), listPath)) {
                    listSetting = PageViewMode.WEB_TOON;
                }
            } catch (Exception ignored) {
            }
        }

        // Webtoon path: it either returns after handing the page list to the webtoon view, or
        // falls through to the page-viewer setup below. A text file that fails webtoon loading
        // returns early with a text-open request instead.
        if (listSetting.isWebtoon()) {
            // Clear the selection and cancel outstanding preloads before loading, so work for the
            // previous file cannot fill the list being built here.
            this.viewer.selectedIndex = -1;
            PagePreloader.cancelAll();
            try {
                List list = new ArrayList();
                this.viewer.loadPages(this, list, pathChain, filename, -1, 0);
                // An empty first load gets one retry. The storage provider that owns the file
                // lists the folder of the first path segment, and that listing is loaded as the
                // page source.
                if (list.isEmpty()) {
                    try {
                        final StorageProvider comic = FileOps.getDataStore().findProvider(this.getBaseContext(), filename);
                        if (comic != null) {
                            String path = StoragePaths.stripRootAlias(this.getBaseContext(), ViewUtils.normalizePath(pathChain.getFirstSegment()));
                            final List filter = comic.listFiles(this.getBaseContext(), path);
                            if (filter != null) {
                                // The list is cleared before the second load, so only pages from
                                // the provider listing are kept.
                                list.clear();
                                this.viewer.setFileList(filter);
                                this.viewer.loadPagesFrom(false, this, list, pathChain, filename, -1, 0);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                try {
                    // The adapter takes its page source from the viewer whether or not pages were
                    // found; if the adapter is not ready yet, the failure is ignored.
                    this.webtoonAdapter.getPageState().pageSource = viewer.getPageSource();
                } catch (Exception ignored) {
                }

                // Pages were found, so the activity switches to webtoon mode. The shared list gets
                // a copy of the loaded pages, and the webtoon view receives the path through a
                // message instead of being filled directly here.
                if (!list.isEmpty()) {
                    this.webtoonMode = true;
                    // Keep this flag off while in webtoon mode; the fallback below turns it back
                    // on with enable().
                    ThreadUtils.enabled = false;
                    this.pageList.clear();
                    this.pageList.addAll(new ArrayList(list));
                    this.sendMessage(AppMessage.WM_FILE_TOON_PAGE_SETDATA, pathChain.toString());
                    return;
                }
                try {
                    this.webtoonMode = false;
                    ThreadUtils.enable();
                    ViewUtils.hideView(this.webtoonView);
                    ViewUtils.showView(this.getPageView());
                    this.getPageView().setRootHandler(this.handler);
                    // Only image files get the error close. A non-image file is handed to the text
                    // opener by path instead.
                    if (!FileType.isImageType(fileType)) {
                        MyApp.config.postMessage(AppMessage.WM_FILE_OPEN_REQ_TEXT.getValue(), new String[]{filePath});
                        return;
                    }
                    // The 100 ms delay lets the progress close message from the finally block be
                    // handled before the error close.
                    this.sendMessageDelayed(AppMessage.WM_VIEW_CLOSE_ERROR, 100);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                this.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            } finally {
                try {
                    this.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                } catch (Exception ignored) {
                }
            }
        }
        // Page-viewer path, reached for non-webtoon modes and for webtoon attempts that did not
        // return. The webtoon view is hidden and the page view gets the root handler before the
        // open message is queued.
        this.webtoonMode = false;
        ViewUtils.hideView(this.webtoonView);
        ViewUtils.showView(this.getPageView());
        this.getPageView().setRootHandler(this.handler);
        // setPage picks the threaded auto-open message; both variants are posted with zero delay
        // and carry the file name.
        if (setPage) {
            this.sendMessageDelayed(AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, filename);
        } else {
            this.sendMessageDelayed(AppMessage.WM_FILE_OPEN_REQ_AUTO, 0, filename);
        }
    }

    private void finishLoading() {
        if (this.getPageView() != null) {
            this.getPageView().finishLoading();
        }
    }
}
