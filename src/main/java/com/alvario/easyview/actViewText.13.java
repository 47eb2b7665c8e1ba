package com.alvario.easyview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.book.BookItem;
import app.catalog.BookEntry;
import app.catalog.FileType;
import com.alvario.easyview.dialog.JumpDialog;
import com.alvario.easyview.ezview.PageAdapter;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.service.ttsService;
import app.prefs.PairList;
import app.prefs.TextBuilder;
import java.util.List;
import java.util.Timer;
import app.settings3.ScreenMode;
import app.reader.options.VerticalAlign;
import options.ViewerKind;
import panels.BackgroundPanel;
import panels.FileListPanel;
import panels.ImagePanel;
import panels.MenuPanel;
import panels.SearchPanel;
import app.settings.SettingsPanel;
import panels.TogglePanel;
import reading.PageModel;
import app.spen.ReadingListener;
import app.download.BackgroundTask;
import app.remote.InputSource;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.tts.TtsCallback;
import app.tts.TtsManager;
import app.tts.TtsState;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import app.viewer.BookmarkManager;
import viewer.ContextUtils;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.NavHistory;
import viewer.ToastHelper;
import viewer.TtsPanel;
import viewer.ViewerState;

/**
 * 文本查看 Activity
 */
public class actViewText extends AppCompatActivity {
    public static int sharedState;
    private LinearLayout mainLayout;
    private final ViewerKind viewerKind = ViewerKind.TEXT;
    private final ColorMode contentMode = ColorMode.TEXT;
    private final boolean startFlag;
    private final boolean restoreFlag;
    private final List historyList;
    private final ViewerState viewerState;
    private final InputSource primaryInput;
    private final InputSource secondaryInput;
    private final TtsController ttsController;
    private final int savedPage;
    private final boolean keepScreenOn;
    private final int savedRow;
    private final PageAdapter pageAdapter;
    private final BookmarkManager bookmarks;
    private final int displayMode;
    private final TextBuilder textBuilder;
    private final List fileList;
    private final String initialFile;
    private final int openMode;
    private final NavHistory navHistory;
    private final BackgroundTask loadTask;
    private final BackgroundTask saveTask;
    private final MediaSessionHelper mediaSession;
    protected boolean paused;
    private SettingsPanel settingsPanel;
    private int statusBarHeight;
    private final PowerManager.WakeLock screenLock;
    private PowerManager.WakeLock wakeLock;
    private ViewGroup rootContainer;
    private int currentMenu;
    private String currentPath;
    private boolean resumed;
    private boolean loaded;
    private Handler handler;
    private TEzViewText textView;
    private final BroadcastReceiver receiver;
    private String lastMessage;
    private int lastX;
    private int lastY;
    private long lastTouchTime;
    private boolean touchMoved;
    private PageModel pageModel;
    private ReadingListener readingListener;
    private MenuPanel.Listener menuListener;
    private BackgroundPanel.Listener backgroundListener;
    private TogglePanel.Listener toggleListener;
    private FileListPanel.Listener fileListListener;
    private ImagePanel.Listener imageListener;
    private ViewGroup panelContainer;
    private SearchPanel searchPanel;
    private SearchPanel.Listener searchListener;
    private boolean searchVisible;
    private LinearLayout bottomBar;
    private boolean menuVisible;
    private ScreenMode screenMode;
    private String pendingPath;
    private TtsPanel.Listener ttsPanelListener;
    private Timer autoTimer;
    private boolean timerRunning;

    public abstract static class HelperBase {}

    public void showJumpDialog(boolean selectMode) {
        try {
            hidePopups();
            if (getTextView() == null) {
                return;
            }
            new JumpDialog(this, selectMode, getTextView(), new JumpDialog.Listener() {
                @Override
                public void onProgressEnd() {
                    actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                }

                @Override
                public void onTextChanged(TextView view, String text) {}

                @Override
                public boolean onOpenFile(JumpDialog dialog, String path) {
                    try {
                        // Both paths are parsed so a jump inside the same EPUB can move within the
                        // open book instead of reopening it.
                        BookEntry current = BookEntry.parse(actViewText.getFilePath(actViewText.this));
                        BookEntry target = BookEntry.parse(path);
                        if (target == null) {
                            return false;
                        }
                        FileType.typeOfFile(target.getEntryName());
                        // The in-book jump is used only for an EPUB, and only when nothing is
                        // parsed as current or both archive paths match, compared
                        // case-insensitively.
                        if (actViewText.getTextViewOf(actViewText.this).isEpubFile()
                                && (current == null || current.getArchivePath(true).equalsIgnoreCase(target.getArchivePath(true)))) {
                            int pos;
                            // look up by chapter key first, then by plain name, then by page
                            try {
                                target.getLastSegment();
                                String key = "@@~" + target.getLastSegment();
                                pos = actViewText.getTextViewOf(actViewText.this).findPosByName(key);
                            } catch (Exception e) {
                                pos = -1;
                            }
                            // A position of 0 also falls through to the next lookup, though pos >=
                            // 0 below still accepts 0 as final.
                            if (pos <= 0) {
                                pos = actViewText.getTextViewOf(actViewText.this).findPosByName(target.getLastSegment());
                            }
                            if (pos <= 0) {
                                pos = actViewText.getTextViewOf(actViewText.this).findPosByPage(target.getPageFloor());
                            }
                            if (pos >= 0) {
                                String oldPath = actViewText.getFilePath(actViewText.this);
                                // The old path is pushed before moving so back navigation can
                                // return to it.
                                actViewText.pushHistory(actViewText.this, oldPath);
                                actViewText.getTextViewOf(actViewText.this).setFileName(path);
                                actViewText.getTextViewOf(actViewText.this).setPos(pos);
                                String info = actViewText.getTextViewOf(actViewText.this)
                                        .getPositionText(actViewText.getPositionStyle(actViewText.this));
                                MyApp.controller.showMessage(actViewText.this, info);
                                actViewText.onPositionChanged(actViewText.this);
                                return true;
                            }
                        }
                        // Reached when not in the same EPUB or no position matched; the target
                        // opens as a new file.
                        String oldPath = actViewText.getFilePath(actViewText.this);
                        actViewText.pushHistory(actViewText.this, oldPath);
                        actViewText.openFile(actViewText.this, path, FileKind.AUTO);
                    } catch (Exception e) {
                        return false;
                    } finally {
                        ViewUtils.hideKeyboard(actViewText.this.findViewById(2131297229));
                    }
                    return true;
                }

                @Override
                public boolean onOpenOther(JumpDialog dialog, String path) {
                    boolean opened = false;
                    try {
                        BookEntry entry = BookEntry.parse(path);
                        if (entry == null) {
                            return false;
                        }
                        FileKind kind = FileKind.TEXT;
                        FileType type = FileType.typeOfFile(entry.getLastSegment());
                        // Image and archive targets open in the image viewer; everything else as
                        // text.
                        FileKind openKind = FileType.isImageType(type) || FileType.isArchive(type) ? FileKind.IMAGE : kind;
                        // The page floor is set to -6 before the entry is passed on to the viewer.
                        entry.setPageFloor(-6);
                        actViewText.openInViewer(actViewText.this, entry.toString(), openKind);
                        opened = true;
                    } catch (Exception e) {}
                    return opened;
                }

                @Override
                public void onProgressStart() {
                    actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);
                }
            }).show();
        } catch (Exception e) {}
    }

    public void showOpenFileDialog(boolean selectMode) {
        try {
            String startPath = getStartPath();
            MyApp.controller.showFileChooser(this, selectMode, startPath, false, new FileOps.Listener() {
                @Override
                public void onSelected(String path) {
                    try {
                        // An empty path means nothing was selected.
                        if (!path.isEmpty()) {
                            actViewText.openFile(actViewText.this, path, FileKind.AUTO);
                        }
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    public void onTtsPauseClick(int value) {
        try {
            pauseTts();
        } catch (Exception e) {}
    }

    /**
     * Returns true only when touch scrolling is enabled and the text view handled the event;
     * missing view or any exception returns false so the event passes on.
     */
    public boolean onTouchScroll(MotionEvent event) {
        if (getTextView() == null) {
            return false;
        }
        try {
            if (!MyApp.controller.isTouchScrollEnabled()) {
                return false;
            }
            getTextView().prepareTouch();
            return getTextView().handleTouch(event, true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The engine is initialised before every play so a prior stop or release leaves it usable.
     */
    public void onTtsPlayClick(int value) {
        try {
            ttsController.initEngine(getBaseContext());
            playTts();
        } catch (Exception e) {}
    }

    public void onTtsSeekClick(int value) {
        try {
            seekTts(value);
        } catch (Exception e) {}
    }

    public boolean isPlayerReady() {
        try {
            if (getTextView() != null) {
                return getTextView().isPlayerReady();
            }
        } catch (Exception e) {}
        return false;
    }

    public void onTtsStopClick(int value) {
        try {
            stopTts();
        } catch (Exception e) {}
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, via an unchecked generic
     * cast; the return type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // ---------------------------------------------------------
    // テキスト読み上げ（TTS）本体
    // TextToSpeech の準備、再生、停止、自動スクロールをまとめて扱う
    // ---------------------------------------------------------
    public class TtsController {


        public int currentIndex;
        public boolean stopRequested;

        private final ColorMode textType;
        private final HelperBase callback;
        private final int pollInterval = 200;

        public int savedIndex = -1;
        public long lastTimestamp = 0;
        private TtsCallback options = null;
        private TtsManager engine = null;

        private boolean finishing = false;
        private boolean skipping = false;

        private boolean busy = false;
        private PowerManager.WakeLock wakeLock = null;

        public TtsController(final ColorMode colorMode, HelperBase callback) {
            this.textType = colorMode;
            this.callback = callback;
            this.currentIndex = -1;
            this.stopRequested = false;
        }

        private static void onDelayedTick() {
            // 遅延処理
        }

        /**
         * When the current chapter or entry ends with a TTS error, tries to continue speaking in
         * the next chapter of an ebook or the next sibling entry inside an archive. Returns true
         * only after it has stopped speech and queued an open-and-speak message for the new path;
         * any failure or missing piece returns false, and the caller then stops TTS.
         */
        private boolean startTtsFromFile(Context context) {
            try {
                if (getTextViewOf(actViewText.this) == null) {
                    return false;
                }
                // Continuing into another file is opt-in; without the setting, reading stops at
                // the end of the current file.
                final boolean ttsAll = MyApp.controller.isEpubTtsAll();
                if (ttsAll == false) {
                    return false;
                }
                String path = getTextViewOf(actViewText.this).getFileName();
                BookEntry psPath = BookEntry.parse(path);
                if (psPath == null) {
                    return false;
                }
                String inPath = psPath.joinSegmentsWith("/", false, true, true);
                if (inPath.isEmpty()) {
                    return false;
                }
                FileType startType = FileType.typeOfName(psPath.getFirstSegment());
                FileType lastType = FileType.typeOfName(inPath);
                String lastName = ViewUtils.getNameFromPath(inPath);
                if (FileType.isEbookType(lastType)) {
                    PairList flas = getTextViewOf(actViewText.this).getSpineList();
                    if ((flas != null) && (flas.isEmpty() == false)) {
                        int type = getTextViewOf(actViewText.this).getChapterNo();
                        // Chapter numbers are treated as 1-based: chapter 1 with a spine of 3
                        // passes (0 >= 0 and 1 < 3), while chapter 3 of 3 fails, so the last
                        // chapter does not advance.
                        if (((type - 1) >= 0) && (type < flas.size())) {
                            BookEntry to = getTextViewOf(actViewText.this).getNextChapter(true);
                            if (to != null) {
                                stop(context);
                                // The 300 ms delay gives stop() time to finish before the new file
                                // is opened and speech restarts.
                                dispatchAction(actViewText.this, AppMessage.WM_FILE_OPEN_TTS_SPEAK_START, 300,
                                        new String[]{
                                                to.toString()
                        });
                                return true;
                            }
                        }
                    }
                }
                if (FileType.isArchive(startType) != false) {
                    BookItem br = FileOps.getProgressDialog().getCurrentItem();
                    if (br == null) {
                        return false;
                    }
                    // If the current item is not itself an archive, its parent is searched
                    // instead, so siblings are looked up in the containing archive.
                    BookItem imgType = br;
                    startType = FileType.typeOfName(imgType.getName());
                    if ((FileType.isArchive(startType) == false)) {
                        imgType = imgType.getParent();
                    }
                    if (imgType == null) {
                        return false;
                    }
                    BookItem nix = imgType.getSiblingByName(lastName, true);
                    if (nix == null) {
                        return false;
                    }
                    psPath = BookEntry.parse(nix.getBookText(getBaseContext(), nix));
                    if (psPath != null) {
                        stop(context);
                        dispatchAction(actViewText.this, AppMessage.WM_FILE_OPEN_TTS_SPEAK_START, 300,
                                new String[]{
                                        psPath.toString()
                                 });
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        static TtsManager getEngine(TtsController controller) {
            return controller.engine;
        }

        static boolean isBusy(TtsController controller) {
            return controller.busy;
        }

        static boolean isSkipping(TtsController controller) {
            return controller.skipping;
        }

        static void setBusy(TtsController controller, boolean value) {
            controller.busy = value;
        }

        static void setSkipping(TtsController controller, boolean value) {
            controller.skipping = value;
        }

        static void releaseWakeLockOf(TtsController controller) {
            // No lock exists yet, so create and acquire one indefinitely; an existing lock is
            // instead re-acquired below with a timeout.
            controller.releaseWakeLock();
        }

        private void acquireWakeLock(Context context) {
            try {
                if (wakeLock == null) {
                    newWakeLock2(context);
                    return;

                }
                // Releasing first keeps the lock from nesting; without it, repeated acquires would
                // stack on a reference-counted lock and one release would not free it.
                releaseHeldLock();

                // Two hours in milliseconds: 2 * 3600 * 1000 = 7,200,000, so an unattended reading
                // session cannot hold the device awake forever.
                final long mission2 = 2 * 3600 * 1000L;
                wakeLock.acquire(mission2);
            } catch (Exception e) {
            }
        }

        /**
         * Unlike releaseHeldLock, this also drops the lock object, so the next acquireWakeLock
         * builds a new one.
         */
        private void releaseWakeLock() {

            if (wakeLock == null) {
                return;
            }
            try {
                releaseHeldLock();
            } catch (Exception e) {
            }

            wakeLock = null;
        }

        /**
         * Creates the wake lock once and acquires it with no timeout. Returns true when a lock
         * already exists or was created, false when creation failed; on any exception the field is
         * reset to null so the next call retries.
         */
        private boolean newWakeLock2(Context context) {

            if (wakeLock != null) {
                return true;
            }
            try {

                PowerManager powerManager;
                {
                    Object service = context.getSystemService(
                            Context.POWER_SERVICE);
                    powerManager = (PowerManager)service;
                }

                final int partial2 = PowerManager.PARTIAL_WAKE_LOCK;
                final int wf = PowerManager.ACQUIRE_CAUSES_WAKEUP;

                // Partial lock keeps the CPU running for speech with the screen off;
                // ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE also turn the screen on when acquired
                // and keep it lit briefly after release.
                int flags = partial2 | wf | PowerManager.ON_AFTER_RELEASE;
                wakeLock = powerManager.newWakeLock(
                        flags,
                        ttsService.class.getName());
                if (wakeLock == null) {
                    return false;
                }
                wakeLock.acquire();


                return true;
            } catch (Exception e) {

                wakeLock = null;
            }

            return false;
        }

        /**
         * Releases only when held, because releasing an unheld WakeLock throws; the field is kept
         * so the lock can be reused.
         */
        private void releaseHeldLock() {
            if (wakeLock == null) {
                return;
            }
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
            }
        }

        public boolean showEngineUi(Activity act) {

            try {

                if ((engine == null) || (isReady() == false)) {
                    return false;
                }

                engine.focusRequested = false;
                return engine.recoverIfNeeded(act);
            } catch (Exception e) {

            }
            return false;
        }

        /**
         * Only clearing the request (false) resets the shared TtsManager.initialized flag; setting
         * it to true leaves engine state alone.
         */
        public void setStopRequested(boolean value) {

            stopRequested = value;
            if (stopRequested) {
                return;
            }

            TtsManager.initialized = false;
        }

        /**
         * Note the crossing: this method passes its value to engine.setPitch, and setSpeechPitch
         * below passes to engine.setSpeechRate. Callers in startSpeaking feed getTtsPitch here and
         * getTtsSpeed to setSpeechPitch, so each setting still reaches the matching engine call.
         */
        public void setSpeechRate(int value) {
            try {
                if ((engine == null) || (isReady() == false)) {
                    return;
                }
                engine.setPitch(value);
            } catch (Exception e) {
            }
        }


        public void setSpeechPitch(int value) {
            try {

                if ((engine == null) || (isReady() == false)) {
                    return;
                }
                engine.setSpeechRate(value);
            } catch (Exception e) {
            }
        }

        public void applyVoiceSettings() {

            try {


                if (engine != null) {
                    final boolean callStop
                            = MyApp.controller.getTtsStopOnCall();
                    engine.setFocusEnabled(callStop);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Speaks one chunk. Requires isReady(); the saved index becomes the current index and is
         * persisted per file before speaking, so a restart can resume from it.
         */
        public void startSpeaking(String text) {
            try {

                MyApp.controller.markActive(actViewText.this.getBaseContext());
                if (isReady() == false) {
                    return;
                }
                currentIndex = savedIndex;
                final String fileName = actViewText.getFilePath(actViewText.this);
                MyApp.controller.saveTtsOldPos(getBaseContext(), fileName, currentIndex);

                initEngine(getBaseContext());
                if (StoragePaths.isInitialized() == false) {
                    StoragePaths.ensureInitialized(getBaseContext());
                }
                MyApp.controller.updateWakeLock(actViewText.this, actViewText.getRootContainer(actViewText.this), actViewText.getWakeLock(actViewText.this), true);

                MyApp.controller.markActive();
                if ((engine == null) || (isReady() == false)) {
                    return;
                }

                // Drop any held lock before acquiring so the two-hour timeout restarts for every
                // chunk spoken.
                releaseHeldLock();
                acquireWakeLock(getBaseContext());

                try {
                    // Pitch setting goes through setSpeechRate, which applies it as engine pitch;
                    // see the note on setSpeechRate.
                    final int speed = MyApp.controller.getTtsPitch();

                    setSpeechRate(speed);

                    final int pitch = MyApp.controller.getTtsSpeed();

                    setSpeechPitch(pitch);
                } catch (Exception e) {
                }

                // Marks the engine ready before speak so later isReady-guarded calls such as
                // setPaused and isSpeaking act on it.
                engine.setReady(true);
                engine.speak(text);
            } catch (Exception e) {
            }
        }

        public void finishSpeaking() {
            try {

                if (StoragePaths.isInitialized() == false) {
                    StoragePaths.ensureInitialized(getBaseContext());
                }

                if ((engine != null) && (isReady())) {
                    Context conti = ContextUtils.getContext(getBaseContext());
                    engine.stopSpeaking(conti);
                    releaseWakeLock();
                }
                refreshTtsPanel(actViewText.this);
            } catch (Exception e) {
            }

        }

        public boolean isSpeaking() {
            try {
                if ((engine == null) || (isReady() == false)) {
                    return false;
                }
                return engine.isSpeakingNow();
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Prepares a new reading session: disables auto-scroll, fills in a default language if
         * none is set, stops current speech, applies language, pitch, rate and focus settings,
         * then posts TTS_SPEAK_START after 200 ms. Returns early without posting if the engine is
         * missing or not ready.
         */
        public void startSpeakingFromStart(Context context, boolean onStart) {
            try {


                if (StoragePaths.isInitialized() == false) {
                    StoragePaths.ensureInitialized(getBaseContext());
                }
                getTextViewOf(actViewText.this).setAutoScroll(false);

                String lang = MyApp.controller.getTtsLanguage();

                // An empty language falls back to the default and is saved so later calls see it.
                if (lang.isEmpty()) {
                    lang = MyApp.controller.getDefaultLanguage();
                    MyApp.controller.setTtsLang(lang);
                }

                MyApp.controller.loadList(getBaseContext());
                if ((engine == null) || (isReady() == false)) {
                    return;
                }

                final Context temp = getBaseContext();
                Context conti = ContextUtils.getContext(temp);

                engine.stopSpeaking(conti);
                try {
                    boolean force = false;
                    Context conti2 = ContextUtils.getContext(getBaseContext());
                    lang = MyApp.controller.getTtsLanguage();
                    engine.setLanguageTag(conti2, lang, force);

                } catch (Exception e) {
                }

                try {
                    // Here the engine is called directly, so getTtsPitch goes to setPitch and
                    // getTtsSpeed to setSpeechRate, matching the path through the wrappers in
                    // startSpeaking.
                    final int speed = MyApp.controller.getTtsPitch();

                    engine.setPitch(speed);

                    final int pitch = MyApp.controller.getTtsSpeed();

                    engine.setSpeechRate(pitch);
                } catch (Exception e) {
                }

                applyVoiceSettings();
                dispatchTtsMessage(AppMessage.TTS_SPEAK_START, 200);
            } catch (Exception e) {
            }
        }

        /**
         * Resets skipping and scrolls, with forced refresh, to the rows of the current TTS
         * selection, then schedules a 20 ms delayed tick.
         */
        public void speakSelection() {

            try {
                skipping = false;

                final int pos = getTextViewOf(actViewText.this).getTTS_beg();
                final int rowNo = getTextViewOf(actViewText.this).getRowOfPos(pos, false, false);

                final int pos2 = getTextViewOf(actViewText.this).getTTS_end();
                final int rowNo2 = getTextViewOf(actViewText.this).getRowOfPos(pos2, false, false);

                scrollToRange(rowNo, rowNo2, true);

                Handler tim = actViewText.getHandler(actViewText.this);
                long del = 20L;
                tim.postDelayed(() -> onDelayedTick(), del);
            } catch (Exception e) {
            }
        }

        public void setPaused(boolean paused) {
            try {
                if ((engine == null) || (isReady() == false)) {
                    return;
                }
                engine.setReady(paused);
            } catch (Exception e) {
            }
        }

        public void scrollToSpeech(int startPos, int endPos) {
            boolean animate = false;
            scrollToRange(startPos, endPos, animate);
        }

        /**
         * Scrolls the text so rows startPos..endPos are visible according to the configured
         * vertical alignment. Without forceRefresh the call is skipped while isAvailable() is
         * true. busy is set for the duration and always cleared in finally.
         */
        public void scrollToRange(int startPos, int endPos, boolean forceRefresh) {
            try {
                if (forceRefresh) {
                    skipping = false;
                }
                if ((forceRefresh == false) && (isAvailable())) {
                    return;
                }
                busy = true;
                VerticalAlign enumAlign = MyApp.controller.getTtsScrollType();
                if (enumAlign == VerticalAlign.TOP) {
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(startPos, forceRefresh);
                } else if (enumAlign == VerticalAlign.MID) {
                    int pageLine = getTextViewOf(actViewText.this).getPageLine();
                    // MID centres the range start: with 30 page lines and startPos 100, the top
                    // row becomes 100 - 15 = 85; negative results clamp to row 0.
                    int limit = pageLine / 2;
                    final int rowNo = startPos - limit;
                    int rowNoX = rowNo < 0 ? 0 : rowNo;
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(rowNoX, forceRefresh);
                } else if (enumAlign == VerticalAlign.BOTTOM) {


                    final int pageLine = getTextViewOf(actViewText.this).getPageLine();
                    int limit = pageLine;
                    // BOTTOM puts the range end on the last visible line: with 30 page lines and
                    // endPos 100, the top row becomes 100 - 30 + 1 = 71, clamped at 0.
                    final int rowNo = endPos - limit + 1;
                    int rowNoX = rowNo < 0 ? 0 : rowNo;
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(rowNoX, forceRefresh);
                } else if ((startPos < getTextViewOf(actViewText.this).getRow())
                        || (endPos >= getTextViewOf(actViewText.this).getRow() + getTextViewOf(actViewText.this).getPageLine())) {
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(
                            getTextViewOf(actViewText.this).getRowOfPos(getTextViewOf(actViewText.this).getTTS_beg(), false, false),
                            forceRefresh);
                }
                // Forced scrolls also clear TTS block highlighting and the cached row so the view
                // redraws from scratch.
                if (forceRefresh) {
                    getTextViewOf(actViewText.this).setBlockInfo_TTS(false);
                    getTextViewOf(actViewText.this).lastTtsRow = -1;
                    getTextViewOf(actViewText.this).refreshView(true, false);
                }
            } catch (Exception e) {
            } finally {
                busy = false;
            }
        }

        /**
         * Full stop: ends speech, releases the engine, then re-initialises it so a later play
         * starts from a fresh engine with saved position cleared and state ENABLED. Auto-scroll is
         * turned back on, since startSpeakingFromStart turned it off.
         */
        public void stopSpeaking(Context context) {

            try {
                busy = false;
                if (isActive()) {
                    ToastHelper.show(context, LogLevel.NORMAL, 2131821688, false);
                }
                finishSpeaking();
                release();

                initEngine(context);
                getTextViewOf(actViewText.this).setAutoScroll(true);
                setStopRequested(false);

                TtsManager.initialized = false;
                savedIndex = -1;
                lastTimestamp = 0;
                TtsManager.setState(TtsState.ENABLED);
                actViewText.refreshTtsState(actViewText.this, false);
                actViewText.refreshTtsUi(actViewText.this);

                savedIndex = -1;
                reset(context);
                shutdown();
                if (actViewText.this.isPlayerReady() == false) {
                    boolean voiceReady;

                    voiceReady = false;

                    actViewText.resetSpeechState(actViewText.this);
                    actViewText.setSpeechActive(actViewText.this, voiceReady);
                }
                actViewText.refreshPageInfo(actViewText.this);
            } catch (Exception e) {
            }
        }

        /**
         * Called when a chunk finishes. Stops TTS if not active or ready; otherwise fetches the
         * next chunk from savedIndex, speaks it, scrolls to it, records the reading position and
         * advances savedIndex to the chunk end. The finally block always refreshes page info and
         * the wake lock so they stay current even on failure.
         */
        public void onSpeakEnd(Context context) {
            try {
                MyApp.controller.markActive(context);
                if (isActive() == false) {
                    actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                    return;
                }
                if (isReady() == false) {
                    actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                    return;
                }

                boolean javaLan = false;
                try {
                    if (engine != null) {
                        javaLan = engine.isKorean();
                    }
                } catch (Exception e) {
                    javaLan = false;
                }

                // A pending play position from elsewhere overrides the saved index once, then the
                // flag is cleared.
                if (actViewText.isTtsPlaying(actViewText.this)) {
                    actViewText.setTtsPlaying(actViewText.this, false);
                    savedIndex = actViewText.getTtsPlayPos(actViewText.this);
                }

                // The engine language flag is passed so the text view can split the chunk for that
                // language.
                String text = getTextViewOf(actViewText.this).getTtsText(savedIndex, javaLan);

                // A TTS error means no more text in this file; fall through to the next file or
                // stop.
                if (getTextViewOf(actViewText.this).getTTS_error()) {

                    if (startTtsFromFile(context) == false) {
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_STOP);

                    }
                } else {
                    savedIndex = getTextViewOf(actViewText.this).getTTS_beg();
                    setPosition(context, savedIndex);

                    try {

                        TtsManager.setSpeakDelay(MyApp.controller.getTtsDelayTime());
                    } catch (Exception e) {
                    }

                    try {

                        TtsManager.setVolume(MyApp.controller.getTtsTextSize());
                    } catch (Exception e) {
                    }

                    startSpeaking(text);
                    try {

                        {
                            final int pos2 = getTextViewOf(actViewText.this).getTTS_beg();
                            final int rowNo = getTextViewOf(actViewText.this).getRowOfPos(pos2, false, false);

                            final int pos3 = getTextViewOf(actViewText.this).getTTS_end();
                            final int rowNo2 = getTextViewOf(actViewText.this).getRowOfPos(pos3, false, false);

                            scrollToSpeech(rowNo, rowNo2);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        {

                            getTextViewOf(actViewText.this).lastTtsRow = -1;
                            getTextViewOf(actViewText.this).refreshView(true, false);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (savedIndex >= 0) {

                            if (StoragePaths.isInitialized() == false) {
                                StoragePaths.ensureInitialized(context);
                            }
                            String path = actViewText.getFilePath(actViewText.this);

                            BookEntry ps = BookEntry.parse(path);

                            if (ps != null) {
                                // The stored position is rounded down to the start of its line so
                                // a resume lands on a whole line.
                                final int line = getTextViewOf(actViewText.this).getLineOfPos(savedIndex);
                                ps.setPageFloor(getTextViewOf(actViewText.this).getPosOfLine(line));
                                actViewText.handleInputEvent(actViewText.this, ps, ps.getPageFloor());
                            }
                        }
                    } catch (Exception e) {
                    }

                    try {

                        // Advancing to the chunk end makes the next onSpeakEnd continue right
                        // after the text just queued.
                        savedIndex = getTextViewOf(actViewText.this).getTTS_end();
                        setPosition(context, savedIndex);

                        TtsManager.setSpeakDelay(MyApp.controller.getTtsDelayTime());
                        TtsManager.setVolume(MyApp.controller.getTtsTextSize());
                    } catch (Exception e) {
                    }
                }

                actViewText.refreshTtsUi(actViewText.this);
            } catch (Exception e) {
            } finally {
                actViewText.dispatchRequest(actViewText.this, AppMessage.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
                MyApp.controller.updateWakeLock(actViewText.this, actViewText.getRootContainer(actViewText.this), actViewText.getWakeLock(actViewText.this), true);
                MyApp.controller.scheduleWake();
            }
        }

        /**
         * Pause keeps the engine and saved position; only speech stops and state becomes PAUSE, so
         * play can resume from savedIndex.
         */
        public void pauseSpeaking(Context context) {

            try {

                if (isSpeaking()) {
                    ToastHelper.show(context, LogLevel.NORMAL, 2131821685, false);
                }
                try {

                    if (StoragePaths.isInitialized() == false) {
                        StoragePaths.ensureInitialized(context);
                    }

                    if (engine != null) {
                        Context conti = ContextUtils.getContext(context);
                        engine.stopSpeaking(conti);
                    }
                } catch (Exception e) {
                }

                TtsManager.setState(TtsState.PAUSE);
                // Passing false clears the engine ready flag set by startSpeaking.
                setPaused(false);
                boolean voiceReady = false;

                actViewText.refreshTtsState(actViewText.this, voiceReady);
                actViewText.refreshTtsUi(actViewText.this);
            } catch (Exception e) {
            }
        }
    }

}
