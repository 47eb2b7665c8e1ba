package com.alvario.easyview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.ezview.PageAdapter;
import com.alvario.easyview.ezview.TEzViewText;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import types.ExitAction;
import app.settings3.LogLevel;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import java.util.List;
import app.reader.options.ViewMode;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.remote.ActivityTracker;
import app.remote.IntHolder;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.settings.FileListPageView;
import app.settings.ImageMenuPanel;
import app.settings.TextViewSettingsPage;
import app.settings.ToggleSettingsPanel;
import app.tts.TtsCallback;
import app.tts.TtsManager;
import app.tts.TtsState;
import viewer.AppCore;
import app.viewer.BookmarkManager;
import viewer.ContextHelper;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.PhoneCallMonitor;
import viewer.ViewFlags;

public class actViewText extends AppCompatActivity {
    public static int lastState;
    private final ViewMode viewType = ViewMode.TEXT;
    private final ColorMode textKind = ColorMode.TEXT;
    private final boolean isPaused;
    private final boolean isLocked;
    private final List items;
    private final BookmarkManager bookmarkManager;
    private final IntentLauncher gestureListenerLeft;
    private final IntentLauncher gestureListenerRight;
    private final TtsController ttsController;
    private final int fontSize;
    private final int lineSpacing;
    private final PageAdapter pageAdapter;
    private final PhoneCallMonitor phoneCallMonitor;
    private final int orientation;
    private final KeyValueStore keyValueStore;
    private final List bookmarks;
    private final TextBuilder bookContent;
    private final String fileName;
    private final int textColor;
    private final OneShotFlags oneShotFlags;
    private final BackgroundTask loadTask;
    private final BackgroundTask saveTask;
    private final BackgroundTask searchTask;
    private final NavHistory navHistory;
    protected boolean isActive;
    private FileListPageView fileListPage;
    private int lastPage;
    private ViewGroup rootView;
    private String title;
    private boolean keepScreenOn;
    private boolean isFinishing;
    private TEzViewText textViewer;
    private final BroadcastReceiver batteryReceiver;
    private String pendingText;
    private ExitAction listAdapter;
    private boolean scrolled;
    private TextViewSettingsPage.Listener settingsListener;
    private ToggleSettingsPanel.ToggleListener pageListener;
    private ViewGroup footerView;
    private ImageMenuPanel menuPanel;
    private LinearLayout buttonBar;
    private MediaSessionHelper.MediaKeyHandler keyHandler;

    /**
     * Drives text-to-speech for this activity. isActive() reports only stopRequested, so a session
     * counts as active between play, which sets it true, and stop, which clears it; engine
     * presence is checked separately by isReady().
     */
    public class TtsController {
        private final int code;
        public int savedIndex;
        public long lastTimestamp;
        private TtsCallback options;
        private TtsManager engine;
        private boolean finishing;
        private boolean skipping;
        private boolean busy;
        private final ColorMode textType;
        private final Observer observer;
        public int currentIndex;
        public boolean stopRequested;

        /**
         * Restarts or abandons speech depending on whether a session is already marked active.
         * Every failure is swallowed, so a thrown call leaves the state partly updated rather than
         * propagating.
         */
        public void resume(Context context) {
            try {
                MyApp.instance.refreshIfExpired(context);
                if (!isActive()) {
                    finishSpeaking();
                    TtsManager.setState(TtsState.ENABLED);
                    actViewText.setOverlayVisible(actViewText.this, false);
                } else {
                    MessageDispatcher.showLevelResourceFlagged(context, LogLevel.NORMAL, 2131821686, false);
                    TtsManager.setState(TtsState.PLAY);
                    actViewText.setOverlayVisible(actViewText.this, true);
                    try {
                        // A running auto-scroll would move the page under the speech highlight, so
                        // it is paused before reading restarts; a failure here must not block
                        // resuming.
                        if (actViewText.isAutoScrolling(actViewText.this)) {
                            pauseAutoScroll();
                        }
                    } catch (Exception e) {}
                    // A currentIndex of zero or below is treated as unset and replaced by the
                    // stored index for this file, with -1 returned when none exists.
                    if (currentIndex <= 0) {
                        currentIndex = MyApp.instance.getLastTtsIndex(actViewText.this.getBaseContext(), actViewText.getFilePath(actViewText.this), -1L);
                    }
                    // Fall back from the stored index to the saved position, then to the view's start
                    if ((savedIndex = currentIndex) < 0) {
                        loadTtsPosition(context, actViewText.getFilePath(actViewText.this), false);
                    }
                    // Last fallback: the viewer's own TTS start, so savedIndex is never left
                    // negative when it is passed to setTTS_beg.
                    if (savedIndex < 0) {
                        savedIndex = actViewText.getEzViewText(actViewText.this).getTTS_beg();
                    }
                    actViewText.getEzViewText(actViewText.this).setTTS_beg(savedIndex);
                    markResumed(true);
                    attachTo(actViewText.this);
                    // Posts TTS_SPEAK_DONE after 200 ms, the same message used when an utterance
                    // finishes, so the next chunk is spoken from savedIndex.
                    actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, 200);
                }
            } catch (Exception e) {}
        }

        public void play(Context context) {
            playDelayed(context, 0);
        }

        /**
         * Ends a session and returns the UI to the idle state. The stop notice is shown only if a
         * session was active, so repeated calls stay silent.
         */
        public void stop(Context context) {
            try {
                busy = false;
                if (isActive()) {
                    MessageDispatcher.showLevelResourceFlagged(context, LogLevel.NORMAL, 2131821688, false);
                }
                finishSpeaking();
                actViewText.getEzViewText(actViewText.this).setTtsEnabled(true);
                setStopRequested(false);
                // Clears the shared flag so the next play treats the engine as uninitialised.
                TtsManager.initialized = false;
                // savedIndex is reset to -1 both here and again after refreshPageInfo2, and
                // reset() clears it a third time, so no stale position survives a stop.
                savedIndex = -1;
                lastTimestamp = 0L;
                TtsManager.setState(TtsState.ENABLED);
                actViewText.setOverlayVisible(actViewText.this, false);
                actViewText.refreshPageInfo2(actViewText.this);
                savedIndex = -1;
                reset(context);
                // Speech state and controls are hidden only when no player is ready; otherwise
                // they stay visible.
                if (!actViewText.this.isPlayerReady()) {
                    actViewText.clearTtsState(actViewText.this);
                    actViewText.setControlsVisible(actViewText.this, false);
                }
                actViewText.refreshPageInfo(actViewText.this);
            } catch (Exception e) {}
        }

        /**
         * Starts speaking after delayMs milliseconds. The engine is created, or given back its
         * callback, before the readiness check, since isReady() is false while engine is null.
         */
        public void playDelayed(Context context, int delayMs) {
            try {
                try {
                    TtsManager current = engine;
                    if (current == null) {
                        initEngine(context);
                    } else if (current.getCallbackRef() == null) {
                        engine.setCallback(createListener(context));
                    }
                } catch (Exception e) {}
                MyApp.instance.refreshIfExpired(context);
                // An engine that is not playing aborts the start silently, but the finally block
                // still runs, so the wake lock is updated on every path.
                if (!isReady()) {
                    return;
                }
                // The start notice is shown only when no session is active yet, so re-entering
                // play while speaking does not repeat it.
                if (!isActive()) {
                    MessageDispatcher.showLevelResourceFlagged(actViewText.this.getBaseContext(), LogLevel.NORMAL, 2131821687, false);
                }
                TtsManager.setState(TtsState.PLAY);
                setStopRequested(true);
                actViewText.setOverlayVisible(actViewText.this, true);
                actViewText.refreshPageInfo(actViewText.this);
                actViewText.getEzViewText(actViewText.this).setTtsEnabled(false);
                // Passing false loads the saved position with a 0 ms window, where
                // loadTtsPosition(true) uses 30000 ms.
                loadTtsPosition(context, actViewText.getFilePath(actViewText.this), false);
                attachTo(actViewText.this);
                actViewText.getEzViewText(actViewText.this).refreshTts();
                actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, delayMs);
            } catch (Exception e) {} finally {
                AppCore app = MyApp.instance;
                actViewText activity = actViewText.this;
                app.updateWakeLock(activity, actViewText.getContentRoot(activity), actViewText.getWakeLock(actViewText.this), true);
            }
        }

        /**
         * Reports the requested play state, not whether audio is sounding; isSpeaking2 checks the
         * latter.
         */
        public boolean isActive() {
            return stopRequested;
        }

        /**
         * Unlike shutdown, this resets the engine and then drops the reference, so the next play
         * builds a new TtsManager.
         */
        public void release() {
            try {
                TtsManager.setState(TtsState.ENABLED);
                reset(actViewText.this.getBaseContext());
                TtsManager current = engine;
                if (current != null) {
                    current.reset(ContextHelper.getPlainContext(actViewText.this.getBaseContext()));
                    releaseWakeLock();
                }
                engine = null;
                actViewText.refreshTtsPanel(actViewText.this);
            } catch (Exception e) {}
        }

        public void clearListener() {
            options = null;
        }

        /**
         * Releases the engine but keeps the reference, so a later initEngine reuses it instead of
         * creating one.
         */
        public void shutdown() {
            ActivityTracker.isTextViewing();
            try {
                TtsManager.setState(TtsState.ENABLED);
                reset(actViewText.this.getBaseContext());
                TtsManager current = engine;
                if (current != null) {
                    current.release(ContextHelper.getPlainContext(actViewText.this.getBaseContext()));
                    releaseWakeLock();
                }
                actViewText.refreshTtsPanel(actViewText.this);
            } catch (Exception e) {}
        }

        /**
         * Clears the in-memory position and the temporary stored TTS prefs. StoragePaths is
         * initialised first because the prefs calls depend on it.
         */
        public void reset(Context context) {
            try {
                actViewText.getTtsController(actViewText.this).savedIndex = -1;
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewText.this.getBaseContext());
                }
                MyApp.instance.clearTempTtsPrefs(context);
                MyApp.instance.clearOldTtsPosition(actViewText.this.getBaseContext());
            } catch (Exception e) {}
        }

        /**
         * Returns null while no text view is showing, so an engine created then has no callback.
         * Otherwise one callback is built lazily and reused until clearListener drops it.
         */
        public TtsCallback createListener(Context context) {
            if (!ActivityTracker.isTextViewing()) {
                return null;
            }
            if (options == null) {
                options = new TtsCallback() {
                    private void redrawHighlight() {
                        if (actViewText.getEzViewText(actViewText.this) != null) {
                            try {
                                actViewText.getEzViewText(actViewText.this).setHighlight(false);
                                actViewText.getEzViewText(actViewText.this).redraw();
                            } catch (Exception e) {}
                        }
                    }

                    @Override
                    public void onDone(String utteranceId, int pageNumber) {
                        try {
                            super.onDone(utteranceId, pageNumber);
                            if (ActivityTracker.isTextViewing()) {
                                TtsController.this.initEngine(context);
                                int delay = pageNumber < 0 ? 0 : pageNumber;
                                actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, delay);
                                return;
                            }
                        } catch (Exception e) {
                            actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, 100);
                            return;
                        } finally {
                            AppCore app = MyApp.instance;
                            actViewText activity = actViewText.this;
                            app.refreshWakeLock(activity, actViewText.getContentRoot(activity), actViewText.getWakeLock(actViewText.this));
                        }
                    }

                    @Override
                    public void onError() {
                        // Busy and skipping flags are cleared and resources released before the
                        // view check, so an error always leaves the controller idle even when no
                        // text view is showing.
                        super.onError();
                        TtsController.setBusy(TtsController.this, false);
                        TtsController.setSkipping(TtsController.this, false);
                        actViewText.handleTtsError(actViewText.this);
                        TtsController.releaseResources(TtsController.this);
                        TtsController.this.reset(actViewText.this.getBaseContext());
                        if (!ActivityTracker.isTextViewing()) {
                            return;
                        }
                        // The -90 code adds a separate error message, posted after 100 ms, on top
                        // of the regular TTS_SPEAK_ERROR.
                        if (IntHolder.getValue() == -90) {
                            actViewText.this.dispatchTtsMessage(AppMessage.MSG_ERROR_MSG, 100);
                        }
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_ERROR);
                    }

                    @Override
                    public void onStart(boolean useTts) {
                        try {
                            super.onStart(useTts);
                            // Page scrolling follows speech only when both the scroll option and
                            // the control-button toggle are on.
                            actViewText.this.isActive = MyApp.instance.isTtsPageScroll() && MyApp.instance.toggleTtsControlButton();
                            TtsController.setBusy(TtsController.this, false);
                            TtsController.setSkipping(TtsController.this, false);
                            TtsController.this.reset(actViewText.this.getBaseContext());
                            TtsManager.setMode(MyApp.instance.getTtsTextType());
                            if (!ActivityTracker.isTextViewing()) {
                                return;
                            }
                            actViewText.onTtsStarted(actViewText.this);
                            actViewText.relayRefreshPageInfo(actViewText.this);
                            if (actViewText.getEzViewText(actViewText.this) != null) {
                                // Highlight redraw touches views, so it is posted to the UI thread
                                // because the callback may arrive on another thread.
                                ThreadUtils.runOnUi(actViewText.this, () -> redrawHighlight());
                            }
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        if (!ActivityTracker.isTextViewing()) {
                            return;
                        }
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE);
                    }

                    @Override
                    public void onResume() {
                        super.onResume();
                        // The engine is re-initialised before the view check, so its callback is
                        // restored even when the view is no longer showing.
                        TtsController.this.initEngine(context);
                        if (!ActivityTracker.isTextViewing()) {
                            return;
                        }
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_RESUME);
                    }
                };
            }
            return options;
        }

        /**
         * Begins speaking from the current position. It requires a visible text view and an
         * existing engine; autoStart is stored in finishing before the engine check.
         */
        public void refresh(Context context, boolean autoStart) {
            if (!ActivityTracker.isTextViewing()) {
                return;
            }
            if (actViewText.getEzViewText(actViewText.this) == null) {
                return;
            }
            try {
                finishing = autoStart;
                if (engine == null) {
                    return;
                }
                actViewText.prepareSpeech(actViewText.this);
                try {
                    // Pending auto-scroll is cancelled before speech so the two do not compete for
                    // the page position.
                    ViewFlags.pending = false;
                    actViewText.stopAutoScroll(actViewText.this);
                } catch (Exception e) {}
                actViewText.canScrollDown(actViewText.this);
                engine.prepare(ContextHelper.getPlainContext(context));
                applyVoiceSettings();
                speakFrom(context, autoStart);
            } catch (Exception e) {}
        }

        /**
         * Creates the engine once per controller, or reattaches the callback if it was lost. Any
         * failure leaves engine null, which makes isReady() false.
         */
        public void initEngine(Context context) {
            if (!ActivityTracker.isTextViewing()) {
                return;
            }
            try {
                TtsManager current = engine;
                if (current == null) {
                    engine = new TtsManager(actViewText.this.getApplicationContext(), false, createListener(context));
                } else if (current.getCallbackRef() == null) {
                    engine.setCallback(createListener(context));
                }
                applyVoiceSettings();
            } catch (Exception e) {
                engine = null;
            }
        }

        public boolean isReady() {
            TtsManager current = engine;
            return current != null && current.isPlaying();
        }

        /**
         * True only when an engine exists, a session is active, the engine is playing,
         * isSpeaking() agrees, and the engine reports live speech; any exception yields false.
         */
        public boolean isSpeaking2() {
            boolean speaking = false;
            try {
                if (engine != null && isActive() && isReady() && isSpeaking()) {
                    speaking = engine.isSpeakingNow();
                }
            } catch (Exception e) {}
            return speaking;
        }

        public boolean isAvailable() {
            return actViewText.this.isActive && skipping;
        }

        public void loadTtsPosition(Context context, String filePath, boolean autoStart) {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewText.this.getBaseContext());
                }
                // With autoStart the stored position is read with a 30000 ms window, otherwise
                // with 0 ms. On failure savedIndex keeps its previous value.
                long timeMillis = autoStart ? 30000L : 0L;
                savedIndex = MyApp.instance.getSavedTtsPosition(context, filePath, timeMillis);
            } catch (Exception e) {}
        }

        /**
         * Stores position for the current text view; StoragePaths must be initialised first or the
         * save is skipped through the swallowed exception.
         */
        public void setPosition(Context context, int position) {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewText.this.getBaseContext());
                }
                MyApp.instance.saveTtsPosition(context, actViewText.getEzViewText(actViewText.this), position);
            } catch (Exception e) {}
        }
    }

    public abstract static class Observer {}
}
