package com.alvario.easyview;

import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.catalog.BookEntry;

import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.ConfirmDialog;
import com.alvario.easyview.ezview.PageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import listener.SpeechCallback;

import app.reader.options.ViewMode;

import motion.MotionListener;
import motion.MotionSensor;

import pages.PageCache;

import app.settings.FileListPageView;
import app.settings.ImageMenuPanel;
import app.settings.SettingsPanel;
import app.settings.SettingsPanel3;
import app.settings.SettingsPanel4;
import app.settings.StatusToast;
import app.settings.TextViewSettingsPage;

import search.SearchResult;
import search.SearchSession;

import service.IconStyler;
import service.MediaButtons;
import service.NotificationControl;
import app.viewer.PhoneCallMonitor;
import service.ScreenLock;
import service.SyncManager;
import service.ViewSession;
import service.ViewerState;

import storage.FileCache;
import storage.TempFiles;

import app.settings3.AppMessage;
import app.settings3.ColorMode;
import types.ExitAction;
import app.settings3.MediaAction;
import app.settings3.ReaderAction;
import app.settings3.ScreenMode;

import util.ActivityStack;
import util.TaskQueue;
import util.TempData;
import app.remote.ViewUtils;

public class actViewText extends AppCompatActivity {
    private static String cachedText = "";
    private final ViewMode viewType = ViewMode.TEXT;
    private final ColorMode textKind = ColorMode.TEXT;
    private final boolean firstLaunch;
    private final boolean externalLaunch;
    private final List items;
    private final ViewSession viewSession;
    private final TaskQueue taskQueue;
    private final TtsController ttsController;
    private final int initialOrientation;
    private final int initialTheme;
    private final PageAdapter pageStore;
    private final SyncManager syncManager;
    private final SearchSession searchSession;
    private final ScreenLock screenLock;
    private final FileCache fileCache;
    protected boolean isActive;
    private StatusToast statusToast;
    private final PowerManager.WakeLock wakeLock;
    private ViewGroup rootView;
    private boolean menuOpen;
    private Handler handler;
    private String lastBackColor;
    private int pendingPage;
    private String searchText;
    private ExitAction pendingExitAction;
    private String lastPageStatus;
    private String lastSavedPosition;
    private MotionSensor motionSensor;
    private MotionListener motionListener;
    private SettingsPanel3.Callback settings3Callback;
    private TextViewSettingsPage.Callback textSettingsCallback;
    private SettingsPanel.Callback settingsCallback;
    private ImageMenuPanel.Callback imageMenuCallback;
    private ViewGroup menuContainer;
    private FileListPageView fileListView;
    private FileListPageView.Listener fileListListener;
    private boolean fileListShown;
    private LinearLayout headerLayout;
    private LinearLayout statusLayout;
    private int pageCount;
    private PhoneCallMonitor phoneMonitor;
    private MediaButtons.Listener mediaButtonListener;
    private ButtonPanel dialogHost;
    private Timer timer;
    private boolean autoScrollRunning;
    private int scrollSpeed;
    private boolean resumed;

    public abstract static class ViewCallback {}

    // 終了時の後処理
    private void cleanupOnFinish() {
        // Cleanup only runs when the activity is really finishing. A plain pause or a
        // configuration change returns here and keeps every resource.
        if (!isFinishing()) {
            return;
        }
        try {
            ActivityStack.remove(this);
            MyApp.config.viewerClosed = true;
            actMain.needsRefresh = true;
            // This outer try catches anything the inner block misses, so the session close below
            // still runs.
            try {
                // Each step in this block swallows its own failure. If one step throws, the rest
                // of the block is skipped, but the session close and file close that follow still
                // run.
                try {
                    BookEntry entry = BookEntry.parse(getCurrentFilePath());
                    if (entry != null) {
                        // The history is written only when the last-file record actually changed.
                        if (MyApp.config.saveLastFile(getApplicationContext(), entry)) {
                            updateRecentEntry(entry.toString());
                            MyApp.config.getHistory().save();
                        }
                        // The bookmark is saved at the entry's position whether or not the
                        // last-file record changed.
                        saveBookmark(entry, entry.getPosition());
                    }
                    MyApp.config.getHistory().detach(this);
                    MyApp.config.resetViewer();
                    MyApp.config.clearViewer(textKind);
                    if (isFinishing()) {
                        TempFiles.deleteAll();
                    }
                    stopAutoScroll();
                    stopMotionSensor();
                    unregisterReceivers();
                    searchText = "";
                    cachedText = "";
                    NotificationControl.clearListener();
                    NotificationControl.stop(NotificationControl.get(this));
                    // Speech is stopped here, before the controller is released further down, so
                    // release never runs while speech is still going.
                    ttsController.stopSpeaking();
                    PageCache.clear();
                    MyApp.config.saveSettings(getBaseContext());
                    MyApp.config.saveState(getBaseContext());
                    releaseMedia();
                    stopPhoneMonitor();
                    cancelTimer();
                    ttsController.release();
                    TempData.clear();
                    ViewerState.get().reset();
                    // The queue is copied into a local and checked for null before shutdown.
                    TaskQueue queue = taskQueue;
                    if (queue != null) {
                        queue.shutdown();
                    }
                } catch (Exception e) {
                }
                viewSession.close();
            } catch (Exception e) {
            }
            // These calls run outside the inner try. A failure there does not prevent the file
            // from closing or the viewer from being torn down.
            MyApp.config.closeFile(getCurrentFilePath());
            if (getTextViewer() != null) {
                getTextViewer().clearPageCache();
                getTextViewer().stopScroll();
                getTextViewer().releaseBitmaps();
                // The layout listener is cleared before the viewer is destroyed. This keeps
                // callbacks from reaching the finishing activity.
                getTextViewer().textLayout.listener = null;
                getTextViewer().closeFile();
                getTextViewer().destroy();
            }
        } finally {
            // This sits in finally so the text viewer state is always released, even when the work
            // above throws.
            ViewerState.release(ViewMode.TEXT);
        }
    }

    private void updateLockIcon(boolean locked) {
        ImageView view = (ImageView) findViewById(2131297035);
        ViewUtils.setSelectedState(view, locked);
        IconStyler.apply(getTextViewer(), view);
        IconStyler.apply(getTextViewer(), (ImageView) findViewById(2131297033));
    }

    /**
     * These static accessors let the anonymous listeners in this class reach private fields and
     * methods.
     */
    static ExitAction exitActionOf(actViewText text) {
        return text.pendingExitAction;
    }

    static void pauseTtsAction(actViewText text) {
        text.pauseTtsService();
    }

    static void stopReadingAction(actViewText text) {
        text.stopReading();
    }

    private void releaseTtsService() {
        try {
            getFileListView().release();
        } catch (Exception e) {
        }
    }

    private void attachTtsService() {
        try {
            getFileListView().attach(this);
        } catch (Exception e) {
        }
    }

    private void setupReaderViews() {
        try {
            ViewGroup decorView = getRootGroup();
            if (decorView == null) {
                return;
            }
            View notchView = decorView.findViewById(2131297792);
            // Large screens always use the standard inset, whatever the screen mode. The notch
            // inset applies only in FULL_NOTCH mode.
            if (ViewUtils.isLargeScreen(getBaseContext())) {
                ViewUtils.applyStandardInset(notchView);
            } else if (MyApp.config.getScreenMode(this) == ScreenMode.FULL_NOTCH) {
                ViewUtils.applyNotchInset(notchView);
            } else {
                ViewUtils.applyStandardInset(notchView);
            }
            // In e-ink mode the dialog area is forced to a white background with black text and
            // tinted icons.
            if (MyApp.config.isEinkMode(getBaseContext())) {
                View dialogRoot = (ViewGroup) decorView.findViewById(2131297299);
                // Without the dialog root, the focus setup below is also skipped.
                if (dialogRoot == null) {
                    return;
                }
                ViewUtils.setGroupAlpha(decorView, 1.0f);
                BaseDialog2.attachTo(this, decorView, true, true);
                ViewUtils.setBackgroundColor(dialogRoot, 0xffffffff);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131298497), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296664), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296662), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296663), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296665), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296666), 2131230937);
                List<View> views = new ArrayList<View>();
                ViewUtils.collectChildViews(views, dialogRoot);
                for (View view : views) {
                    ViewUtils.setTextColor(view, 0xff000000);
                    if (view instanceof ImageView) {
                        ViewUtils.setTintEnabled((ImageView) view, true);
                    }
                }
            }
            // The search field takes focus, and its key listener handles the find-next key.
            View focus = (EditText) findViewById(2131296996);
            if (focus != null) {
                try {
                    focus.requestFocus();
                } catch (Exception e) {
                }
                focus.setOnKeyListener((v_, keyCode, event) -> onKeyFindNext(v_, keyCode, event));
            }
        } catch (Exception e) {
        }
    }

    private void updatePlaybackControls() {
        try {
            // Controls are hidden entirely when speech is unavailable. The speech bar alone is
            // hidden when speech is disabled or idle. Controls are set up and the content
            // refreshed only for an active activity whose speech is not already busy.
            boolean ready = isTtsAvailable();
            if (!ready) {
                hideTtsControls();
            } else {
                ready = MyApp.config.isTtsEnabled();
                if (!ready) {
                    hideTtsBar();
                } else {
                    // Either state counts as active: the controller being active or the controller
                    // currently speaking.
                    boolean active = (ttsController.isActive() || ttsController.isSpeaking());
                    if (!active) {
                        hideTtsBar();
                    } else {
                        if (isActive) {
                            boolean speaking = TtsController.isBusy(ttsController);
                            if (!speaking) {
                                setupTtsControls();
                                refreshContent();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    static int pageCountOf(actViewText text) {
        return text.pageCount;
    }

    static void onPageSeekOf(actViewText text, int page) {
        text.onPageSeek(page);
    }

    static void resumeReadingAction(actViewText text) {
        text.resumeReading();
    }

    private void seekTtsTo(int page) {
        try {
            getFileListView().seek(page);
        } catch (Exception e) {
        }
    }

    /**
     * Any failure reaching the file list view reports speech as not running.
     */
    private boolean isTtsRunning() {
        try {
            FileListPageView list = getFileListView();
            return list.isRunning();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The page cache is cleared before settings are applied and the text laid out again, so stale
     * pages are not shown. A redraw happens only when asked for.
     */
    private void applyTextSettings(boolean redraw) {
        try {
            getTextViewer().textStyle = MyApp.config.getTextStyle();
            getTextViewer().clearPageCache();
            getTextViewer().applySettings();
            getTextViewer().relayout();
            if (redraw) {
                getTextViewer().redraw();
            }
        } catch (Exception e) {
        }
    }

    private void showActionDialog(ExitAction action) {
        showActionDialogWithText(action, "");
    }

    static PowerManager.WakeLock wakeLockOf(actViewText text) {
        return text.wakeLock;
    }

    static ViewGroup topPanelOf(actViewText text) {
        return text.getTopPanel();
    }

    static void showPanelsOf(actViewText text, boolean show) {
        text.showPanels(show);
    }

    private LinearLayout getStatusLayout() {
        try {
            // The status layout is looked up once and cached. Any failure returns null.
            if (statusLayout == null) {
                statusLayout = (LinearLayout) getMainLayout().findViewById(2131297310);
            }
            return statusLayout;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure reaching the file list view reports speech as not paused.
     */
    private boolean isTtsPaused() {
        try {
            FileListPageView list = getFileListView();
            return list.isPaused();
        } catch (Exception e) {
        }
        return false;
    }

    private void setupSyncListener() {
        try {
            // The listener is installed only once and an existing one is kept.
            if (syncManager.getListener() == null) {
                syncManager.setListener(new SyncManager.Listener() {
                    @Override
                    public String getCurrentPath() {
                        return actViewText.getFilePath(actViewText.this);
                    }

                    @Override
                    public void onPathChanged(String path) {
                        try {
                            if (actViewText.textViewerOf(actViewText.this) == null) {
                                actViewText.reloadViewerOf(actViewText.this);
                                return;
                            }
                            try {
                                BookEntry current = BookEntry.parse(actViewText.getFilePath(actViewText.this));
                                BookEntry target = BookEntry.parse(path);
                                if (current != null && target != null) {
                                    String currentPath = current.getPath(true, false);
                                    // For the same file, compared without case, only the position
                                    // is moved, so the open file is not reloaded.
                                    if (target.getPath(true, false).equalsIgnoreCase(currentPath)) {
                                        actViewText.textViewerOf(actViewText.this).setPos(target.getPosition());
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // This is reached when the paths differ, or when either path cannot be
                            // parsed. In both cases the new path is opened.
                            actViewText.textViewerOf(actViewText.this).openFile(path);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private void showActionDialogWithText(ExitAction action, String text) {
        try {
            pendingExitAction = action;
            String message = "";
            boolean openNext;
            // The dialog's boolean is true only for OPEN_NEXT.
            if (action == ExitAction.APP_EXIT) {
                message = getString(2131820796);
                openNext = false;
            } else if (action == ExitAction.VIEW_EXIT) {
                message = getString(2131820836);
                openNext = false;
            } else if (action == ExitAction.OPEN_LAST) {
                message = getString(2131820819);
                openNext = false;
            } else if (action == ExitAction.OPEN_NEXT) {
                message = getString(2131820820);
                openNext = true;
            } else {
                if (action == ExitAction.OPEN_TEXT_SELECT) {
                    message = getString(2131820822);
                }
                openNext = false;
            }
            // Any open dialogs are closed first, so only this confirmation is shown.
            BaseDialog2.closeAll();
            new ConfirmDialog(this, "", message, text, openNext, new ConfirmDialog.Listener() {
                @Override
                public void onCancel(ConfirmDialog dialog) {
                }

                @Override
                public void onConfirm(ConfirmDialog dialog, String input) {
                    // The action is read back from the field when the user confirms. APP_EXIT and
                    // VIEW_EXIT leave the viewer; every other action opens using the text the user
                    // entered.
                    if (actViewText.exitActionOf(actViewText.this) != ExitAction.APP_EXIT
                            && actViewText.exitActionOf(actViewText.this) != ExitAction.VIEW_EXIT) {
                        actViewText.openWithTextOf(actViewText.this, input);
                    } else {
                        actViewText.exitViewerOf(actViewText.this);
                    }
                }

                @Override
                public void onClose(ConfirmDialog dialog) {
                    // Closing the dialog always sends a view-close message, whether the user
                    // confirmed or cancelled.
                    actViewText.sendMessageOf(actViewText.this, AppMessage.WM_VIEW_CLOSE, new String[0]);
                }
            }).show();
        } catch (Exception e) {
        }
    }

    static boolean autoScrollRunningOf(actViewText text) {
        return text.autoScrollRunning;
    }

    static ViewGroup bottomPanelOf(actViewText text) {
        return text.getBottomPanel();
    }

    static void showBarsOf(actViewText text, boolean show) {
        text.showBars(show);
    }

    // 着信中は読み上げを一時停止し、通話終了後に再開する
    private void setupPhoneMonitor() {
        try {
            // When the setting is off, any running monitor is stopped rather than left running.
            if (!MyApp.config.isPhoneMonitorEnabled()) {
                stopPhoneMonitor();
                return;
            }
            // A monitor that already exists is reused, so repeated calls do not register a second
            // one.
            if (phoneMonitor != null) {
                return;
            }
            phoneMonitor = PhoneCallMonitor.startListening(this, textKind, new SpeechCallback() {
                @Override
                public void onIdle(String state) {
                    try {
                        if (actViewText.ttsControllerOf(actViewText.this) == null
                                || actViewText.ttsControllerOf(actViewText.this).getTts(actViewText.this.getBaseContext()) == null) {
                            return;
                        }
                        if (!actViewText.ttsControllerOf(actViewText.this).isActive()) {
                            return;
                        }
                        // The flag is set only when ringing interrupted active speech. Speech
                        // therefore resumes after a call only if this code paused it.
                        if (PhoneCallMonitor.enabled) {
                            PhoneCallMonitor.enabled = false;
                            actViewText.sendMessageOf(actViewText.this, AppMessage.TTS_SPEAK_RESUME, new String[0]);
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    } finally {
                        // The flag is cleared on every idle callback, including early returns and
                        // failures, so a later call never resumes by mistake.
                        PhoneCallMonitor.enabled = false;
                    }
                }

                @Override
                public void onRinging(String state) {
                    try {
                        // The flag is cleared first, so it ends up true only when speech was
                        // active and speaking at the moment of ringing.
                        PhoneCallMonitor.enabled = false;
                        if (actViewText.ttsControllerOf(actViewText.this) != null
                                && actViewText.ttsControllerOf(actViewText.this).getTts(actViewText.this.getBaseContext()) != null) {
                            if (!actViewText.ttsControllerOf(actViewText.this).isActive()) {
                                return;
                            }
                            if (!actViewText.ttsControllerOf(actViewText.this).isSpeaking()) {
                                return;
                            }
                            PhoneCallMonitor.enabled = true;
                            actViewText.sendMessageOf(actViewText.this, AppMessage.TTS_SPEAK_PAUSE, new String[0]);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void stopTtsService() {
        try {
            getFileListView().stop();
        } catch (Exception e) {
        }
    }

    private void startNotification() {
        try {
            // If the notification is already active it is not created again; speaking is restarted
            // instead.
            if (NotificationControl.isActive()) {
                restartSpeaking();
                return;
            }
            NotificationControl.start(NotificationControl.create(this));
        } catch (Exception e) {
        }
    }

    private void refreshBookmarks() {
        updateBookmarks(false);
    }

    static int scrollSpeedOf(actViewText text) {
        return text.scrollSpeed;
    }

    static PageAdapter pageAdapterOf(actViewText text) {
        return text.getPageAdapter();
    }

    static void refreshDisplayState(actViewText text) {
        text.setupTtsControls();
    }

    private void setupPageSeekBar(ViewGroup group) {
        try {
            ImageButton button = (ImageButton) group.findViewById(2131296618);
            // The tooltip call below runs even when the button is null.
            if (button != null) {
                button.setOnClickListener(this::onPagePreviewClick);
                tintPreviewButton(button, MyApp.config.isPagePreviewOn());
            }
            ViewUtils.setTooltip(button, 2131822257);
            AppCompatSeekBar bar = getPageSeekBar(group);
            if (bar != null) {
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // Only seeks made by the user move the page. Changes to the progress
                            // made in code are ignored.
                            if (fromUser && actViewText.textViewerOf(actViewText.this) != null) {
                                actViewText.textViewerOf(actViewText.this).setPage(progress);
                                actViewText.onPageSeekOf(actViewText.this, progress);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The seek history is recorded only for documents with more than two
                        // pages, and only when that setting is on. The start and stop of tracking
                        // use the same condition, so they stay paired.
                        if (actViewText.totalPagesOf(actViewText.this) > 2 && MyApp.config.isSeekHistoryOn()) {
                            actViewText text = actViewText.this;
                            actViewText.pushHistoryOf(text, actViewText.getFilePath(text));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (actViewText.totalPagesOf(actViewText.this) > 2 && MyApp.config.isSeekHistoryOn()) {
                            actViewText.seekFinishedOf(actViewText.this);
                        }
                    }
                });
                bar.setOnClickListener(view -> onSeekBarClick(view));
            }
            View pageLabel = (TextView) group.findViewById(2131298384);
            if (pageLabel != null) {
                ViewUtils.setTooltip(pageLabel, 2131822256);
                pageLabel.setOnClickListener(view -> onPageLabelClick(view));
            }
            View pageButton = (Button) group.findViewById(2131296617);
            if (pageButton != null) {
                ViewUtils.setTooltip(pageButton, 2131822558);
                pageButton.setOnClickListener(view -> onPageButtonClick(view));
            }
        } catch (Exception e) {
        }
    }

    private void pauseTtsService() {
        try {
            getFileListView().pause();
        } catch (Exception e) {
        }
    }

    /**
     * Window insets are applied before the system bars and layout are updated.
     */
    private void refreshLayout() {
        MyApp.config.applyWindowInsets(this);
        applySystemBars();
        updateLayout(true);
    }

    // ページ移動時に読書位置を保存し、表示を更新する
    private void onPageChanged(boolean restoring, boolean forced) {
        // With no viewer there is no position to save, so nothing is recorded.
        if (getTextViewer() == null) {
            return;
        }
        try {
            if (getTextViewer().isLoaded() && !getCurrentFilePath().isEmpty()) {
                BookEntry entry = BookEntry.parse(getCurrentFilePath());
                if (entry == null) {
                    return;
                }
                // The value -1 is passed as the page argument, the same as in the getBufferPos(-1)
                // calls below.
                int pos = getTextViewer().getPagePos(-1);
                int info_Page = getTextViewer().getInfo_Page();
                // The viewer's page index is zero-based and is shifted here to a one-based page
                // number. For example, index 9 with a maximum of 10 gives page 10, which is the
                // last page.
                int page = info_Page + 1;
                int info_PageMax = getTextViewer().getInfo_PageMax();
                // On the last page the saved position becomes the end of the text layout rather
                // than the page start, so the book is recorded as read to the end.
                if (page == info_PageMax) {
                    pos = getTextViewer().textLayout.getEndPos();
                }
                String positionKey = entry.positionKey(pos);
                cachedText = getCurrentFilePath();
                getTextViewer().setSkip(false);
                // The text info is fetched only when the document has at most one page.
                if (page <= 1 && info_PageMax <= 1) {
                    getTextViewer().getTextInfo();
                }
                // Saving is skipped while the viewer is busy. It is also skipped when the position
                // key matches the last one saved, compared without case, so repeated calls for the
                // same page do not rewrite history.
                if (!getTextViewer().isBusy()
                        && (lastSavedPosition.isEmpty() || !lastSavedPosition.equalsIgnoreCase(positionKey))) {
                    lastSavedPosition = positionKey;
                    if (MyApp.config.updateReadPosition(getTextViewer(), entry, pos)) {
                        try {
                            String path = entry.toString();
                            MyApp.config.addRecentFile(getBaseContext(), path, true, false, false);
                            MyApp.config.getHistory().save();
                            // The bookmark is written only while restoring, only when no edit is
                            // in progress, and only when bookmarks are enabled.
                            if (restoring && !isEditing() && !MyApp.config.isBookmarkDisabled(getBaseContext())) {
                                saveBookmark(entry, entry.getPosition());
                            }
                        } catch (Exception e) {
                        }
                        refreshBookmarks();
                    }
                    // The screen timeout and progress display are not touched once the activity is
                    // finishing.
                    if (!isFinishing()) {
                        MyApp.config.updateScreenTimeout(this, rootView, wakeLock);
                        updateProgress(pos);
                    }
                }
                boolean byteProgress = MyApp.config.isByteProgress();
                // The status is built as page/max#flag, for example "3/10#false". In byte mode it
                // is bufferPos/length#true instead. Because the flag is part of the string,
                // switching modes always counts as a change.
                String status = page + "/" + info_PageMax + "#" + byteProgress;
                if (byteProgress) {
                    status = getTextViewer().getBufferPos(-1) + "/" + getTextViewer().getFileBufLen() + "#" + byteProgress;
                }
                // 表示内容が変わっていなければ何もしない
                if (lastPageStatus.equals(status)) {
                    return;
                }
                lastPageStatus = status;
                updatePageInfo(true);
                if (!getTextViewer().isBusy() && !isEditing()) {
                    try {
                        MyApp.config.updateTitle(this, getCurrentFilePath());
                    } catch (Exception e) {
                    }
                    View statusBar = MyApp.config.getStatusBarView(this);
                    if (statusBar != null) {
                        int height = statusBar.getHeight();
                        String backImageColor = getTextViewer().getBackImageColor();
                        if (!lastBackColor.equals(backImageColor)) {
                            lastBackColor = backImageColor;
                        }
                        // If the status bar height no longer matches the stored value, the insets
                        // are reapplied and the page is redrawn to fit.
                        if (height != MyApp.config.getStatusBarHeight()) {
                            MyApp.config.applyWindowInsets(this);
                            getTextViewer().redraw();
                        }
                    }
                }
                int bufferPos = getTextViewer().getBufferPos(-1);
                int fileBufLen = getTextViewer().getFileBufLen();
                MyApp.config.showPageInfo(this, info_Page, info_PageMax, bufferPos, fileBufLen);
                updateInfoLayout(getInfoLayout(), info_Page, info_PageMax, bufferPos, fileBufLen);
                // Playback controls are refreshed only for real page moves, not while a position
                // is being restored.
                if (!restoring) {
                    // The busy flag is set only when the activity is active and the flag is not
                    // already set.
                    if (isActive && !TtsController.isBusy(ttsController)) {
                        TtsController.setBusy(ttsController, true);
                    }
                    updatePlaybackControls();
                }
            }
        } catch (Exception e) {
        }
    }

    static void setSettingsDialog(actViewText text, ButtonPanel dialog) {
        text.dialogHost = dialog;
    }

    static Handler handlerOf(actViewText text) {
        return text.getHandler();
    }

    static void cancelTimerOf(actViewText text) {
        text.cancelTimer();
    }

    private void styleSeekBarViews(ViewGroup group) {
        try {
            ViewGroup footer = (ViewGroup) group.findViewById(2131297432);
            ViewUtils.setBackgroundColor(footer, 0xffffffff);
            TextView title = (TextView) group.findViewById(2131298384);
            ViewUtils.setBackgroundColor(title, 0xffffffff);
        } catch (Exception e) {
        }
    }

    private void onPageSeek(int page) {
        seekTtsTo(page);
    }

    private void setupMotionSensor() {
        try {
            // When motion input is disabled the sensor is stopped. The sensor and listener are
            // otherwise created only once and reused on later calls.
            if (!MyApp.config.isMotionEnabled()) {
                stopMotionSensor();
                return;
            }
            if (motionSensor == null) {
                motionSensor = new MotionSensor();
            }
            if (motionListener == null) {
                motionListener = new MotionListener() {
                    @Override
                    public void onTiltForward(boolean first, float value) {
                        // A positive value is passed on as true and anything else as false. Each
                        // motion runs the action currently configured for it.
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getTiltForwardAction(), first, value > 0.0F);
                    }

                    @Override
                    public void onTiltBack(boolean first, float value) {
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getTiltBackAction(), first, value > 0.0F);
                    }

                    @Override
                    public void onFlip() {
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getFlipAction(), true, true);
                    }

                    @Override
                    public void onShake() {
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getShakeAction(), true, true);
                    }
                };
            }
            motionSensor.start(this, motionListener);
        } catch (Exception e) {
        }
    }

    private void showTextSettings() {
        try {
            SettingsPanel4.show(this, null, null, null);
        } catch (Exception e) {
        }
    }

    static void setMenuOpen(actViewText text, boolean open) {
        text.menuOpen = open;
    }

    static String sectionTextOf(actViewText text, SearchResult result, String start, String end) {
        return text.extractSectionText(result, start, end);
    }

    static void closeSearchOf(actViewText text) {
        text.closeSearch();
    }

    private void tintPreviewButton(ImageView view, boolean active) {
        // A null view is ignored. An active button gets a fixed tint; otherwise tinting follows
        // e-ink mode.
        if (view == null) {
            return;
        }
        try {
            if (active) {
                ViewUtils.setTint(view, 0xff00ffff);
            } else {
                ViewUtils.setTintEnabled(view, MyApp.config.isEinkMode(view.getContext()));
            }
        } catch (Exception e) {
        }
    }

    private MediaButtons.Listener getMediaButtonListener() {
        if (mediaButtonListener == null) {
            mediaButtonListener = new MediaButtons.Listener() {
                @Override
                public void onStateChanged(boolean pressed) {
                    // The base class handler runs first, then the viewer is refreshed if one
                    // exists.
                    super.onStateChanged(pressed);
                    if (actViewText.textViewerOf(actViewText.this) != null) {
                        actViewText.textViewerOf(actViewText.this).refreshView();
                    }
                }

                @Override
                public boolean onNext(boolean pressed) {
                    // Next and previous first pass through the shouldHandle filter. Play and pause
                    // always run their action.
                    if (!MediaButtons.shouldHandle(pressed)) {
                        return true;
                    }
                    ReaderAction action = MyApp.config.getNextKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.NEXT, pressed);
                    return true;
                }

                @Override
                public boolean onPause(boolean pressed) {
                    ReaderAction action = MyApp.config.getPlayKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.PAUSE, pressed);
                    return true;
                }

                @Override
                public boolean onPlay(boolean pressed) {
                    ReaderAction action = MyApp.config.getPlayKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.PLAY, pressed);
                    return true;
                }

                @Override
                public boolean onPrev(boolean pressed) {
                    if (!MediaButtons.shouldHandle(pressed)) {
                        return true;
                    }
                    ReaderAction action = MyApp.config.getPrevKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.PREV, pressed);
                    return true;
                }

                @Override
                public boolean onSeekForward(boolean pressed) {
                    // Returning false leaves seek keys unhandled by this listener.
                    return false;
                }

                @Override
                public boolean onSeekBack(boolean pressed) {
                    return false;
                }
            };
        }
        return mediaButtonListener;
    }

    private void attachNotification() {
        try {
            NotificationControl.attach(NotificationControl.get(this), getTtsCallback());
        } catch (Exception e) {
        }
    }

    /**
     * The font size is read from the viewer, then saved, and then the settings panel is refreshed
     * to show it.
     */
    private void saveFontSize() {
        try {
            MyApp.config.setFontSize(getTextViewer().getFontSize());
            MyApp.config.saveFontSettings(getBaseContext());
            SettingsPanel4.refresh(this);
        } catch (Exception e) {
        }
    }

    static void setPendingPage(actViewText text, int page) {
        text.pendingPage = page;
    }

    static ImageMenuPanel.Callback imageMenuCallbackOf(actViewText text) {
        return text.getImageMenuCallback();
    }

    static void restoreBrightnessOf(actViewText text) {
        text.restoreBrightness();
    }

    private void applyColors() {
        setColors(getTextViewer().getFontColor(), getTextViewer().getBackColor());
    }

    /**
     * This returns null instead of throwing if the lookup or the cast fails.
     */
    private ViewGroup getRootGroup() {
        try {
            return (ViewGroup) findViewById(2131297289);
        } catch (Exception e) {
            return null;
        }
    }
}
