package com.alvario.easyview;

import reader.PageRenderer;
import app.reader.options.ViewMode;

import listeners.PageSource;
import app.spen.ReadingListener;

import panels.ColorPanel;
import panels.DisplayPanel;
import panels.GesturePanel;
import app.settings.ReaderMenuPanel;
import app.settings.RotationPanel;
import panels.SettingsPanel;
import panels.ToolbarPanel;
import android.content.Context;
import android.graphics.PointF;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ViewerCore;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import java.util.List;
import java.util.Timer;

import app.download.BackgroundTask;
import app.download.ThreadUtils;

import app.tts.TtsCallback;
import app.tts.TtsManager;
import app.tts.TtsState;

import app.remote.ActivityTracker;
import app.remote.IntHolder;
import app.remote.IntentLauncher;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.AdManager;
import common.AppSettings;
import app.viewer.BookmarkManager;
import common.ContextUtils;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.PhoneCallMonitor;

import app.settings3.AppMessage;
import app.settings3.LogLevel;
import model.ViewState;
import model.ViewerStatus;

import app.prefs.TextBuilder;
import text.TextCache;
import app.text.TextWrapper;
import app.catalog.FileType;

public class actViewImage extends AppCompatActivity {
    // ── TTS loop state ────────────────────────────────────────────

    public static long    lastCheckTime;
    public static boolean defaultEnabled    = true;

    // ── Touch / scroll tracking ───────────────────────────────────
    protected final ScrollInputHelper touchHelper       = new ScrollInputHelper(this);
    protected final PointF downPoint     = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint  = new PointF(-1.0F, -1.0F);

    // ── System ────────────────────────────────────────────────────
    private final boolean isReadOnly;
    private final int viewMode;
    private final ViewMode settings;
    private final ViewState viewState;
    private final boolean autoRotate;
    private final boolean autoFit;
    private final List pageList;
    private final AdManager menuController;
    private final IntentLauncher firstPageSlot;
    private final IntentLauncher authInfo;
    private final ViewerCore viewer;
    private final OneShotFlags activityGuard;
    private final List pageList2;
    private final BackgroundTask loader;
    private final BackgroundTask animator;
    private final NavHistory navHistory;
    private final BookmarkManager bookmarkManager;
    protected       WebtoonRecyclerView webtoonView;
    protected       int               lineSize;
    protected       int               currentPage;
    protected       int               lastPageIndex;
    protected       int               pageCount;

    // ── Auto-scroll ───────────────────────────────────────────────
    protected volatile boolean   autoScrollPaused;
    protected volatile int       idleSeconds;
    protected volatile int       scrollTicks;
    ToolbarPanel toolbarPanel;
    private final PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock ttsWakeLock;
    private ViewGroup contentLayout;

    // ── Result ────────────────────────────────────────────────────

    private boolean backKeyPressed;
    private int currentIndex;
    private TEzViewImage imageView;
    private WebtoonViewController webtoonController;
    private         long              lastTouchTime;
    private ViewerStatus viewerStatus;
    private String fileName;
    private int savePos;
    private int pageOffset;
    private int pageTotal;
    private boolean cropCallback;
    private boolean webtoonMode;
    private PageRenderer pageRenderer;
    private Timer autoScrollTimer;
    private PageSource pageSource;
    private ReadingListener readingListener;
    private GesturePanel.GestureHandler gestureController;
    private SettingsPanel.Listener menuListener;
    private DisplayPanel.Listener displayListener;
    private RotationPanel.RotationListener rotationListener;
    private ColorPanel.Listener colorListener;
    private ReaderMenuPanel menuPanel;
    private ReaderMenuPanel.MenuListener menuPanelListener;
    private boolean webtoonActive;
    private ImageView overlayImage;
    private int pendingPage;

    public class TtsController {
        private final int           ownerId;
        public                      boolean  enabled;
        public                      int      pageIndex;
        public                      int      storedPage;
        public                      long     elapsedTime;
        private                     TtsCallback callback;
        private                     TtsManager engine;
        private                     boolean  reloadRequested;
        private                     boolean  busy;
        private                     boolean  repeatPending;
        private                     PowerManager.WakeLock wakeLock;
        private final TextCache     textCache;
        private                     boolean  pageChanged;
        private                     String   lastText;
        private                     int      lastIndex;
        protected final List        sentences;
        private final int           baseChunkSize;
        private                     int      chunkSize;
        private final ViewState     viewState;
        private final BaseCallback  listener;

        // ── Lifecycle ────────────────────────────────────────────────────────

        public void stopSpeech() {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewImage.this.getBaseContext());
                }
                // Stopping is skipped while the engine is missing or uninitialized, but the
                // speaking UI is refreshed in every case.
                if (engine != null && isEngineReady()) {
                    engine.stop(ContextUtils.wrap(actViewImage.this.getBaseContext()));
                    onEngineChanged();
                }
                actViewImage.updateSpeakingUi(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public boolean isReading() {
            boolean result = false;
            try {
                if (engine != null && isEngineReady()) {
                    result = engine.isSpeaking();
                }
            } catch (Exception ignored) {
            }
            return result;
        }

        public void restartWithSettings(Context context, boolean reload) {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewImage.this.getBaseContext());
                }
                // The position is reset before the engine restarts so the start command reads from
                // a cleared index.
                resetPosition(false);
                // An empty language setting is replaced with the default before the list is loaded
                // and applied to the engine.
                if (MyApp.settings.getTtsLanguage().isEmpty()) {
                    AppSettings appSettings = MyApp.settings;
                    appSettings.setTtsLanguage(appSettings.getDefaultLanguage());
                }
                MyApp.settings.loadList(actViewImage.this.getBaseContext());
                if (engine != null && isEngineReady()) {
                    engine.stop(ContextUtils.wrap(actViewImage.this.getBaseContext()));
                    try {
                        engine.setLanguage(ContextUtils.wrap(actViewImage.this.getBaseContext()),
                                MyApp.settings.getTtsLanguage(), false);
                    } catch (Exception ignored) {
                    }
                    try {
                        engine.setPitch(MyApp.settings.getTtsPitch());
                        engine.setSpeechRate(MyApp.settings.getTtsSpeed());
                    } catch (Exception ignored) {
                    }
                    applyTtsSettings();
                    // Speech start is delayed by 200 ms, and only when the engine was ready to be
                    // reconfigured.
                    actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_START, 200);
                }
            } catch (Exception ignored) {
            }
        }

        public void onStartPlayback() {
        }

        /**
         * Restores defaults: chunk size 10, no cached text, and -1 for every position meaning "not
         * chosen".
         */
        public void resetState() {
            chunkSize = 10;
            pageChanged = false;
            lastText = "";
            lastIndex = -1;
            pageIndex = -1;
            storedPage = -1;
            sentences.clear();
        }

        public void setPlaying(boolean playing) {
            try {
                if (engine != null && isEngineReady()) {
                    engine.setPlaying(playing);
                }
            } catch (Exception ignored) {
            }
        }

        public boolean prepareText(int index) {
            String previous = lastText;
            String current = getCurrentFileName();
            // Same non-empty file and same index means the sentences are already built, so nothing
            // is reread.
            if (!previous.isEmpty() && current.equals(previous) && index == lastIndex) {
                return false;
            }
            // The text cache is only cleared when the file changes; moving to another index in the
            // same file keeps it.
            if (previous.isEmpty() || !current.equals(previous)) {
                textCache.clear();
            }
            sentences.clear();
            resetState();
            lastText = current;
            lastIndex = index;
            String text = readPageText(index);
            TextBuilder buffer = new TextBuilder(text);
            // Without a line feed in the first 4 KB, lines are split on carriage returns
            int separator = buffer.indexOf(0, 4096, '\n', false) < 0 ? 13 : 10;
            buffer.normalize();
            // The reflow width is stored in chunkSize, replacing the default of 10 set by
            // resetState just above.
            TextWrapper.reflow(buffer, chunkSize = TextWrapper.averageLineLength(buffer, 10, false));
            List lines = ViewUtils.splitLines(buffer.asString(), separator);
            sentences.addAll(lines);
            return true;
        }

        // ── Playback state ───────────────────────────────────────────────────

        public void stopSpeaking(Context context) {
            // Unlike resetContinue, this also shuts the engine down, builds a fresh one and then
            // releases its resources.
            try {
                repeatPending = false;
                if (isReady()) {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821688, false);
                }
                stopSpeech();
                // releaseEngine sets engine to null, so ensureEngine on the next line builds a new
                // TtsManager when TTS is still allowed.
                releaseEngine();
                ensureEngine(context);
                resetPosition(true);
                setStarted(false);
                pageIndex = -1;
                elapsedTime = 0L;
                TtsManager.setState(TtsState.ENABLED);
                actViewImage.setPlaybackState(actViewImage.this, false);
                actViewImage.refreshControls(actViewImage.this);
                pageIndex = -1;
                clearPlaybackState(context);
                releaseResources();
                if (!actViewImage.this.isAutoScrolling()) {
                    actViewImage.refreshPageLayout(actViewImage.this);
                    actViewImage.setRunning(actViewImage.this, false);
                }
                actViewImage.refreshSession(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void speakNext(Context context) {
            try {
                MyApp.settings.refreshIfExpired(context);
                if (!isReady()) {
                    actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_STOP);
                    return;
                }
                if (!isEngineReady()) {
                    actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_STOP);
                    return;
                }
                boolean continuous;
                try {
                    TtsManager manager = engine;
                    if (manager != null) {
                        continuous = manager.isContinuous();
                    } else {
                        continuous = false;
                    }
                } catch (Exception ignored) {
                    continuous = false;
                }
                // A position chosen in the viewer replaces the current one
                if (actViewImage.hasPendingPosition(actViewImage.this)) {
                    actViewImage.setPendingPosition(actViewImage.this, false);
                    pageIndex = actViewImage.getPendingPosition(actViewImage.this);
                }
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                // pageIndex is reassigned to getCurrentPage() inside the call, which returns
                // pageIndex itself, so the text is always read for the index fixed by the two
                // checks above.
                String text = getPageText(pageIndex = getCurrentPage(), continuous);
                // The page-changed flag is consumed here, so a second call in the same pass sees
                // false; if advancing fails, speech stops instead of rereading the old page.
                if (consumePageChanged()) {
                    if (!moveToNextPage(context)) {
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_STOP);
                        return;
                    }
                    resetState();
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    }
                    text = getPageText(pageIndex = getCurrentPage(), continuous);
                }
                savePosition(context, pageIndex);
                try {
                    TtsManager.setAudioStream(MyApp.settings.getTtsAudioStream());
                } catch (Exception ignored) {
                }
                try {
                    TtsManager.setSentencePause(MyApp.settings.getTtsSentencePause());
                } catch (Exception ignored) {
                }
                speak(text);
                try {
                    // After speaking, the saved position already points one past the spoken index,
                    // so a later resume starts on the following entry rather than repeating it.
                    savePosition(context, pageIndex = getNextPage());
                    TtsManager.setAudioStream(MyApp.settings.getTtsAudioStream());
                    TtsManager.setSentencePause(MyApp.settings.getTtsSentencePause());
                } catch (Exception ignored) {
                }
                actViewImage.refreshControls(actViewImage.this);
            } catch (Exception ignored) {
            } finally {
                actViewImage.postMessage(actViewImage.this, AppMessage.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
                AppSettings appSettings = MyApp.settings;
                actViewImage image = actViewImage.this;
                appSettings.updateWakeLock(image, actViewImage.getControlLayer(image),
                        actViewImage.getWakeLock(actViewImage.this), true);
                MyApp.settings.flushState();
            }
        }

        public void pauseSpeaking(Context context) {
            try {
                if (isReading()) {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821685, false);
                }
                try {
                    if (!StoragePaths.isInitialized()) {
                        StoragePaths.ensureInitialized(context);
                    }
                    TtsManager manager = engine;
                    if (manager != null) {
                        manager.stop(ContextUtils.wrap(context));
                    }
                } catch (Exception ignored) {
                }
                setPlaying(false);
                TtsManager.setState(TtsState.PAUSE);
                actViewImage.setPlaybackState(actViewImage.this, false);
                actViewImage.refreshControls(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void resumeSpeaking(Context context) {
            try {
                MyApp.settings.refreshIfExpired(context);
                if (!isReady()) {
                    stopSpeech();
                    TtsManager.setState(TtsState.ENABLED);
                    actViewImage.setPlaybackState(actViewImage.this, false);
                } else {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821686, false);
                    TtsManager.setState(TtsState.PLAY);
                    actViewImage.setPlaybackState(actViewImage.this, true);
                    try {
                        if (actViewImage.shouldRestart(actViewImage.this)) {
                            onStartPlayback();
                        }
                    } catch (Exception ignored) {
                    }
                    // A stored page of 0 is treated like "none" and refetched from settings with
                    // -1 as the fallback, so a saved first page is looked up again each resume.
                    if (storedPage <= 0) {
                        storedPage = MyApp.settings.getTtsPosition(actViewImage.this.getBaseContext(),
                                actViewImage.getFileName(actViewImage.this), -1L);
                    }
                    // A still-negative position after the lookup falls back to loadPosition for
                    // the current file.
                    if ((pageIndex = storedPage) < 0) {
                        loadPosition(context, actViewImage.getFileName(actViewImage.this), false);
                    }
                    setPlaying(true);
                    updateNotification(actViewImage.this);
                    actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, 200);
                }
            } catch (Exception ignored) {
            }
        }

        public void startSpeaking(Context context) {
            startSpeaking(context, 0);
        }

        /**
         * Same reset as stopSpeaking but keeps the existing engine, so speech can start again
         * without reinitializing.
         */
        public void resetContinue(Context context) {
            try {
                repeatPending = false;
                if (isReady()) {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821688, false);
                }
                stopSpeech();
                resetPosition(true);
                setStarted(false);
                pageIndex = -1;
                elapsedTime = 0L;
                TtsManager.setState(TtsState.ENABLED);
                actViewImage.setPlaybackState(actViewImage.this, false);
                actViewImage.refreshControls(actViewImage.this);
                pageIndex = -1;
                clearPlaybackState(context);
                if (!actViewImage.this.isAutoScrolling()) {
                    actViewImage.refreshPageLayout(actViewImage.this);
                    actViewImage.setRunning(actViewImage.this, false);
                }
                actViewImage.refreshSession(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void startSpeaking(Context context, int delay) {
            try {
                // The engine is created or given a callback before the readiness check, so a first
                // call may return early while initialization is still in progress.
                try {
                    TtsManager manager = engine;
                    if (manager == null) {
                        ensureEngine(context);
                    } else if (manager.getCallback() == null) {
                        engine.setCallback(createCallback(context));
                    }
                } catch (Exception ignored) {
                }
                MyApp.settings.refreshIfExpired(context);
                if (!isEngineReady()) {
                    return;
                }
                // When TTS is not available for this file a toast is shown, but playback state is
                // still switched to PLAY below.
                if (!isReady()) {
                    MessageDispatcher.showToast(actViewImage.this.getBaseContext(), LogLevel.NORMAL,
                            2131821687, false);
                }
                TtsManager.setState(TtsState.PLAY);
                setStarted(true);
                actViewImage.setPlaybackState(actViewImage.this, true);
                actViewImage.refreshSession(actViewImage.this);
                resetPosition(false);
                loadPosition(context, actViewImage.getFileName(actViewImage.this), false);
                updateNotification(actViewImage.this);
                startTimer();
                actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, delay);
            } catch (Exception ignored) {
            } finally {
                AppSettings appSettings = MyApp.settings;
                actViewImage image = actViewImage.this;
                appSettings.updateWakeLock(image, actViewImage.getControlLayer(image),
                        actViewImage.getWakeLock(actViewImage.this), true);
            }
        }

        // ── Queries ───────────────────────────────────────────────────────────

        public boolean isReady() {
            if (!MyApp.settings.isTtsAvailable(actViewImage.this)) {
                enabled = false;
            }
            if (!FileType.isTextFile(actViewImage.getFileName(actViewImage.this))) {
                enabled = false;
            }
            return enabled;
        }

        public void releaseEngine() {
            try {
                clearPlaybackState(actViewImage.this.getBaseContext());
                TtsManager manager = engine;
                if (manager != null) {
                    manager.shutdown(ContextUtils.wrap(actViewImage.this.getBaseContext()));
                    onEngineChanged();
                }
                engine = null;
                actViewImage.updateSpeakingUi(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void clearCallback() {
            callback = null;
        }

        public void releaseResources() {
            ActivityTracker.isImageViewing();
            try {
                clearPlaybackState(actViewImage.this.getBaseContext());
                TtsManager manager = engine;
                if (manager != null) {
                    manager.release(ContextUtils.wrap(actViewImage.this.getBaseContext()));
                    onEngineChanged();
                }
                actViewImage.updateSpeakingUi(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void clearPlaybackState(Context context) {
            try {
                // The clock page index is cleared first so it resets even when the storage or
                // preference calls fail.
                actViewImage.getClockState(actViewImage.this).pageIndex = -1;
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewImage.this.getBaseContext());
                }
                MyApp.settings.clearTempTtsPrefs(context);
                MyApp.settings.clearOldTtsPosition(actViewImage.this.getBaseContext());
            } catch (Exception ignored) {
            }
        }

        public String getPageText(int index, boolean continuous) {
            return getSentenceText(index);
        }

        /**
         * Returns null outside image viewing; otherwise the callback is built once and reused
         * until clearCallback drops it.
         */
        public TtsCallback createCallback(Context context) {
            if (!ActivityTracker.isImageViewing()) {
                return null;
            }
            if (callback == null) {
                callback = new TtsCallback() {

                    private void notifyCompleted() {
                        if (actViewImage.getViewer(actViewImage.this) != null) {
                            try {
                                actViewImage.getViewer(actViewImage.this).onRefresh(false);
                                actViewImage.getViewer(actViewImage.this).onAutoScrollStop();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    @Override
                    public void onDone(String utteranceId, int result) {
                        try {
                            super.onDone(utteranceId, result);
                            if (ActivityTracker.isImageViewing()) {
                                TtsController.this.ensureEngine(context);
                                // A negative result is treated as no delay before the next chunk
                                // is requested.
                                int delay = result < 0 ? 0 : result;
                                actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, delay);
                                return;
                            }
                        } catch (Exception ignored) {
                            actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, 100);
                            return;
                        } finally {
                            AppSettings appSettings = MyApp.settings;
                            actViewImage image = actViewImage.this;
                            appSettings.scheduleScreenDim(image, actViewImage.getControlLayer(image),
                                    actViewImage.getWakeLock(actViewImage.this));
                        }
                    }

                    @Override
                    public void onError() {
                        super.onError();
                        // Errors reset the active and busy flags and clear saved playback state
                        // before the viewing check, so cleanup happens even after the viewer is
                        // gone.
                        TtsController.setActive(TtsController.this, false);
                        TtsController.setBusy(TtsController.this, false);
                        actViewImage.onTtsStopped(actViewImage.this);
                        TtsController.finishUtterance(TtsController.this);
                        TtsController controller = TtsController.this;
                        controller.clearPlaybackState(controller.getOwner().getBaseContext());
                        if (!ActivityTracker.isImageViewing()) {
                            return;
                        }
                        // This extra error message is sent only for the -90 code, ahead of the
                        // general error command.
                        if (IntHolder.getValue() == -90) {
                            actViewImage.this.dispatchCommand(AppMessage.MSG_ERROR_MSG, 100);
                        }
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_ERROR);
                    }

                    @Override
                    public void onStopped(boolean check) {
                        try {
                            super.onStopped(check);
                            TtsController.setActive(TtsController.this, false);
                            TtsController.setBusy(TtsController.this, false);
                            TtsController controller = TtsController.this;
                            controller.clearPlaybackState(controller.getOwner().getBaseContext());
                            TtsManager.setTextType(MyApp.settings.getTtsTextType());
                            if (!ActivityTracker.isImageViewing()) {
                                return;
                            }
                            actViewImage.finishSetup(actViewImage.this);
                            if (actViewImage.getViewer(actViewImage.this) != null) {
                                // Viewer refresh and auto-scroll stop are posted to the UI thread
                                // because this callback may arrive from the speech engine's
                                // thread.
                                ThreadUtils.runOnUi(actViewImage.this, () -> notifyCompleted());
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        if (!ActivityTracker.isImageViewing()) {
                            return;
                        }
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_PAUSE);
                    }

                    @Override
                    public void onResume() {
                        super.onResume();
                        // The engine is ensured before the viewing check, so a resume may recreate
                        // it even when no command is sent.
                        TtsController.this.ensureEngine(context);
                        if (!ActivityTracker.isImageViewing()) {
                            return;
                        }
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_RESUME);
                    }
                };
            }
            return callback;
        }

        public int getCurrentPage() {
            return pageIndex;
        }

        public int getNextPage() {
            return pageIndex + 1;
        }

        // Returns the page-changed flag once and clears it
        public boolean consumePageChanged() {
            if (pageChanged) {
                pageChanged = false;
                return true;
            }
            return false;
        }

        /**
         * Does nothing outside image viewing, without a viewer, without TTS, or without an
         * existing engine; the reload flag is still recorded in the last case.
         */
        public void reloadEngine(Context context, boolean reload) {
            if (!ActivityTracker.isImageViewing()) {
                return;
            }
            if (actViewImage.getViewer(actViewImage.this) == null) {
                return;
            }
            if (!MyApp.settings.isTtsAvailable(actViewImage.this)) {
                return;
            }
            try {
                reloadRequested = reload;
                if (engine == null) {
                    return;
                }
                // The media session is released before being registered again so only one
                // registration for this activity stays active.
                MediaSessionHelper.release(actViewImage.getMediaSession(actViewImage.this));
                actViewImage image = actViewImage.this;
                MediaSessionHelper.registerSession(image, actViewImage.getMediaSession(image),
                        MyApp.settings.getMediaButtonMode(), actViewImage.getSessionCallback(actViewImage.this));
                try {
                    PhoneCallMonitor.callActive = false;
                    actViewImage.resetCallState(actViewImage.this);
                } catch (Exception ignored) {
                }
                actViewImage.prepareViewer(actViewImage.this);
                engine.restart(ContextUtils.wrap(context));
                applyTtsSettings();
                restartWithSettings(context, reload);
            } catch (Exception ignored) {
            }
        }

        public void ensureEngine(Context context) {
            if (!MyApp.settings.isTtsAvailable(actViewImage.this)) {
                return;
            }
            if (!ActivityTracker.isImageViewing()) {
                return;
            }
            try {
                TtsManager manager = engine;
                // A failed construction leaves engine null, which isEngineReady reports as not
                // ready.
                if (manager == null) {
                    engine = new TtsManager(actViewImage.this.getApplicationContext(), true, createCallback(context));
                } else if (manager.getCallback() == null) {
                    engine.setCallback(createCallback(context));
                }
                applyTtsSettings();
            } catch (Exception ignored) {
                engine = null;
            }
        }

        /**
         * The flag argument is not used; both call forms clear the index and the page-changed flag
         * the same way.
         */
        public void resetPosition(boolean flag) {
            pageIndex = -1;
            pageChanged = false;
        }

        public boolean isEngineReady() {
            TtsManager manager = engine;
            return manager != null && manager.isInitialized();
        }

        public boolean isSpeakingNow() {
            boolean result = false;
            try {
                if (engine != null && isReady() && isEngineReady() && isReading()) {
                    result = engine.isSpeakingNow();
                }
            } catch (Exception ignored) {
            }
            return result;
        }

        final actViewImage getOwner() {
            return actViewImage.this;
        }
    }

    public abstract static class BaseCallback {
    }
}
