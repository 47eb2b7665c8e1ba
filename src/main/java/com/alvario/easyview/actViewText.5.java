package com.alvario.easyview;

import app.catalog.FileType;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.reader.options.KeyAction;
import app.reader.options.ViewMode;
import app.remote.ColorUtils;
import app.remote.IntHolder;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.BackgroundSettingsPanel;
import app.settings.FileListPageView;
import app.settings.SettingsPanel3;
import app.settings.TextViewSettingsPage;
import app.settings.ToggleSettingsPanel;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.AppMessage;
import types.ExitAction;
import app.settings3.LogLevel;
import app.settings3.MediaAction;
import app.settings3.MenuCommand;
import app.settings3.PercentStep;
import app.settings3.ReaderAction;
import app.settings3.ResumeMode;
import types.SelectionCallback;
import app.prefs.TextBuilder;
import app.tts.TtsManager;
import app.viewer.AdManager;
import app.viewer.BookmarkManager;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.PhoneCallMonitor;
import viewer.TtsServiceHelper;

import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.ExtraOptionDialog;
import com.alvario.easyview.dialog.LevelDialog;
import com.alvario.easyview.dialog.ListOptionDialog;
import com.alvario.easyview.dialog.ShareDialog;
import com.alvario.easyview.dialog.TaskDialog2;
import com.alvario.easyview.ezview.EzViewHelper;

import java.util.List;
import java.util.Timer;

import app.spen.IndexConverter;
import app.spen.ReadingListener;
import spen.SPenHelper;

/**
 * Text-mode reader screen. Most handlers swallow every exception, so a failing step leaves the
 * screen as it was rather than closing it.
 */
public class actViewText extends AppCompatActivity {
    private boolean isSeeking;
    protected boolean isActive;
    private boolean isPaused;
    public static int instanceCount;
    private boolean autoScroll;
    private int backColor;
    private String backColorCache;
    private ViewGroup rootView;
    private ReadingListener filterState;
    private BackgroundSettingsPanel.Listener backgroundSettingsListener;
    public static boolean ttsAutoResume = true;
    public static long imageOpenTime;
    private SPenHelper pageModel;
    private int currentPos;
    private Handler uiHandler;
    private String pendingText;
    private String searchText;
    private String fileName;
    private TextViewSettingsPage.Listener textSettingsListener;
    private ToggleSettingsPanel.Listener toggleSettingsListener;
    private LinearLayout languageLabelLayout;
    private SettingsPanel3.Listener panelSettingsListener;
    private FileListPageView bannerView;
    private PhoneCallMonitor searchPanel;
    private ButtonPanel dialogHost;
    private final ViewMode viewType = ViewMode.TEXT;
    private final ColorMode textKind = ColorMode.TEXT;
    private final IntentLauncher gestureListenerLeft;
    private final IntentLauncher bookmarkStore;
    private final BackgroundTask dialogC;
    private ExitAction currentSource;
    private final PowerManager.WakeLock wakeLock;
    private final List items;
    private final AdManager pageStore;
    private final TtsController ttsController;
    private final BookmarkManager bookmarkManager;
    private final OneShotFlags audioFocus;
    private final NavHistory appSettings;
    private final int columnCount;
    private final com.alvario.easyview.ezview.PageAdapter ezView;

    /**
     * When TTS is active only the speech is stopped; otherwise the general reading stop runs with
     * false.
     */
    private void stopPlayback()
    {
        try
        {
            if (ttsController.isActive()) {
                stopTtsPlayback();
            } else {
                stopReading(false);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void handleSPenAction(IndexConverter actPage, boolean isSPen, boolean isLeft)
    {
        try
        {
            // The screen-dim timer is rescheduled before any filter, so every pen event counts as
            // user activity even when it is ignored.
            MyApp.controller.scheduleScreenDim(this, rootView, wakeLock);
            if (!MyApp.controller.isSPenUse()) {
                return;
            }
            // Actions are ignored when pen use is off, when the action is NONE, when the event is
            // not from the pen, or when no text view exists yet.
            if (actPage == IndexConverter.NONE) {
                return;
            }
            if (!isSPen) {
                return;
            }
            if (getTextView() == null)
            {
                return;
            }
            if (actPage == IndexConverter.PAGE_MOVE) {
                // PAGE_MOVE follows the side given by the caller, while PAGE_PREV and PAGE_NEXT
                // fix the direction whatever that side is.
                updatePageLeft(isLeft, true);
            }
            else if (actPage == IndexConverter.PAGE_PREV) {
                updatePageLeft(false, true);
            }
            else if (actPage == IndexConverter.PAGE_NEXT) {
                updatePageLeft(true, true);
            }
            else if (actPage == IndexConverter.TTS) {
                startReaderAction(ReaderAction.TTS, MediaAction.NONE, false);
            }
            else if (actPage == IndexConverter.AUTO_SCROLL) {
                startReaderAction(ReaderAction.AUTO_SCROLL, MediaAction.NONE, false);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void hideTopContainer()
    {
        ViewUtils.setVisible(this.getTopContainer(), false);
    }

    private void showPercentStepMenu(View target)
    {
        try
        {
            ViewUtils.SelectionCallback selectionListener = new ViewUtils.SelectionCallback() {
                @Override public boolean onSelected(int which)
                {
                    try
                    {
                        // The menu position maps straight to a PercentStep, so the order of the
                        // kv_percent_step_titles array must match PercentStep.fromIndex.
                        PercentStep spc = PercentStep.fromIndex(which);
                        MyApp.controller.setPercentStep(spc);
                        // The list is reloaded before the viewer refresh so that the refresh picks
                        // up the new step.
                        MyApp.controller.loadList(actViewText.this);
                        if (getPageViewer(actViewText.this) != null) {
                            getPageViewer(actViewText.this).refresh();
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    return true;
                }
            };
            ViewUtils.showPopupMenu(target, ViewUtils.getStringList(this, R.array.kv_percent_step_titles), selectionListener);
        }
        catch (Exception ignored)
        {
        }
    }

    private void applyThemeAndLayout()
    {
        try
        {
            applyAppTheme();
            onLayoutDone();
        }
        catch (Exception ignored)
        {
        }
    }

    private void stopTtsPlayback()
    {
        try
        {
            if (ttsController.isActive()) {
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            // The highlight and auto scroll are cleared even when TTS was not active, so this also
            // serves as a plain reset of reading state.
            getTextView().clearHighlight();
            if (getTextView().isAutoScrolling()) {
                getTextView().stopAutoScroll();
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void showReaderTimerDialog(View view)
    {
        try
        {
            new LevelDialog(this, new LevelDialog.Listener() {
                @Override
                public boolean onLevelChanged(int value) {
                    return super.onLevelChanged(value);
                }

                @Override
                public void onCreated(LevelDialog dialog) {
                    try {
                        if (dialog.getOkButton() != null) {
                            updateTimerDisplay(actViewText.this);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                @Override
                public void onSwitchChanged(boolean isChecked)
                {
                    updateTimerDisplay(actViewText.this);
                }

                @Override
                public boolean onApply(LevelDialog dialog) {
                    try {
                        onConfirm(dialog);
                        // The timer starts only for a positive level; a level of 0 just applies
                        // the settings and clears the timestamp in onConfirm.
                        if (dialog.getLevel() > 0) {
                            startReaderTimer(actViewText.this);
                        }
                        return true;
                    }
                    catch (Exception ignored) {
                        return false;
                    }
                }

                @Override
                public boolean onConfirm(LevelDialog dialog) {
                    try {
                        autoFinishEnabled(actViewText.this);
                        // The timestamp is reset to 0 so the next timer period is measured from a
                        // fresh start.
                        actViewText.this.ttsController.lastTimestamp = 0L;
                        updateTimerDisplay(actViewText.this);
                    }
                    catch (Exception ignored) {
                    }
                    return true;
                }
            }).show();
        }
        catch (Exception ignored)
        {
        }
    }

    private void hideSecondaryContainer()
    {
        ViewUtils.setVisible(this.getSecondaryContainer(), false);
    }

    private void updateFinishIcons(boolean init)
    {
        try
        {
            boolean refresh = false;
            boolean leftIcon = false;
            boolean rightIcon = false;
            String path;
            ResumeMode mode;
            // When not initialising, the header is hidden and both icons keep their previous
            // state.
            if (!init) {
                setHeaderVisible(false);
            }
            else {
                mode = MyApp.controller.getFinishReadDone();
                // The finish icon shows only with a text view, a mode other than NONE, a non-empty
                // path that is not on a named volume, and either ALWAYS or reading at the end.
                leftIcon = (getTextView() != null) && mode != ResumeMode.NONE && (path = getFilePath()) != null && !path.isEmpty() &&
                        !StoragePaths.isNamedVolumePath(getBaseContext(), path) && (mode == ResumeMode.ALWAYS || isAtEnd());
                mode = MyApp.controller.getFinishOpenNext();
                // The open-next icon uses the same test as the finish icon, driven by its own mode
                // setting.
                rightIcon = (getTextView() != null) && mode != ResumeMode.NONE && (path = getFilePath()) != null && !path.isEmpty() &&
                        !StoragePaths.isNamedVolumePath(getBaseContext(), path) && (mode == ResumeMode.ALWAYS || isAtEnd());
                updateToggleIcons(leftIcon);
                showOpenNextIcon(rightIcon);
                // The header is shown when at least one of the two icons is visible.
                refresh = rightIcon || leftIcon;
                setHeaderVisible(refresh);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private boolean handleKeyAction(KeyAction action)
    {
        try
        {
            // The shared holder is zeroed before every key action, including NONE.
            IntHolder.setValue(0);
            if (action == KeyAction.NONE) {
                return false;
            }
            if (action != KeyAction.NONE) {
                // Any action not listed here still returns true and so counts as consumed, even
                // though it does nothing.
                switch (action)
                {
                    case PAGE_PREV:
                      updatePageLeft(false, true);
                      break;
                    case TTS_PLAY_PAUSE:
                      sendMessage(AppMessage.WM_TOUCH_TTS_PLAY_PAUSE);
                      break;
                    case AUTO_SCROLL:
                      sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
                      break;
                    case VIEW_OPTION:
                      // The view option is posted rather than sent, so it runs after the current
                      // key event completes.
                      postMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO, 0);
                      break;
                    case VIEW_CLOSE:
                      sendMessage(AppMessage.WM_VIEW_CLOSE);
                      break;
                }
                return true;
            }
        }
        catch (Exception ignored)
        {
        }
        return false;
    }

    private void handleMenuTouch()
    {
        try
        {
            if (getTextView() == null) {
                return;
            }
            // A touch lock blocks the menu entirely.
            if (getTextView() != null && getTextView().isTouchLocked()) {
                return;
            }
            // With no TTS and no player ready, the touch toggles the option layout: it closes it
            // through back handling when visible and opens it otherwise. During playback the quick
            // menu is shown instead.
            if (!ttsController.isActive() && !isPlayerReady()) {
                if (ViewUtils.isVisible(this.getOptionLayout())) {
                    this.handleBackPressed(false, false);
                } else {
                    postMessage(AppMessage.WM_TOUCH_VIEW_OPTION, 0);
                }
            } else {
                showQuickMenu();
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void initOptionalViews()
    {
    }

    private void showTaskDialog(View view2)
    {
        try
        {
            (new TaskDialog2(this, true, this.getTaskDialogListener())).show();
        }
        catch (Exception ignored) {
        }
    }

    private void bindTtsCallback()
    {
        try
        {
            TtsServiceHelper.setCallback(TtsServiceHelper.getService(this), getTtsCallback());
        }
        catch (Exception ignored) {
        }
    }

    private void pauseTtsIfSpeaking()
    {
        try
        {
            if (!ttsController.isActive()) {
                return;
            }
            // The handler is created on demand because a pause can arrive before the screen has
            // set it up.
            if (uiHandler == null) {
                initHandler();
            }
            if (ttsController.isSpeaking2()) {
                ttsController.pauseSpeaking(getBaseContext());
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void openFileAuto(String path)
    {
        openFile(path, FileKind.AUTO);
    }

    private void initBannerAds()
    {
        try
        {
            languageLabelLayout = findViewById(R.id.languageLabel);
            // The banner container is removed when text ads are hidden or when updateBannerDate
            // returns true. That call is made again on the next line, so any side effect it has
            // runs twice.
            boolean removeContainer = MyApp.controller.isTextAdsHidden() ||
                    MyApp.controller.updateBannerDate(this);

            if (!pageStore.shouldSkipAds() && MyApp.controller.updateBannerDate(this)) {
                pageStore.destroy();
            }
            ViewUtils.setVisible(this.languageLabelLayout, !removeContainer);
            // A delay of 100 ms gives the layout time to attach. The work is then moved to the UI
            // thread, because TimerTask runs on a background thread.
            if (pageStore.hasNoContainers())
            {
                // The banner is attached shortly after the layout, on the UI thread.
                java.util.TimerTask task = new java.util.TimerTask()
                {
                    @Override public void run()
                    {
                        try
                        {
                            ThreadUtils.runOnUi(actViewText.this, () -> refreshAds(removeContainer));
                        } catch (Exception ignored) {
                        }
                    }

                    private void refreshAds(boolean adFlag)
                    {
                        try
                        {
                            pageStore.setForceBanner(adFlag);
                            pageStore.addBanner(languageLabelLayout);
                            pageStore.initializeSdk(actViewText.this);
                        }
                        catch (Exception ignored) {
                        }
                    }
                };
                (new Timer()).schedule(task, 100);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void showShareDialog(android.view.View view1)
    {
        try
        {
             (new ShareDialog(this, true, this.getShareDialogListener())).show();
        }
        catch (Exception ignored)
        {
        }
    }

    private void applyAppTheme()
    {
        try
        {
            String theme = MyApp.controller.getAppThemeName(getBaseContext());
            MyApp.controller.setTheme2(theme);
        }
        catch (Exception ignored)
        {
        }
    }

    private void startTts(boolean isTts)
    {
        try
        {
            TtsManager.setSpeakDelay(MyApp.controller.getTtsDelayTime());
            TtsManager.setVolume(MyApp.controller.getTtsTextSize());
            // The handler is set up before TTS starts so that callbacks from the speech engine
            // have a thread to post to.
            initHandler();
            if (getTextView().isAutoScrolling())
            {
                getTextView().stopAutoScroll();
            }
            // The first start shows the quick menu and refreshes the content before TTS is
            // refreshed. A later call only resumes when speech is not already running.
            if (!ttsController.isActive())
            {
                showQuickMenu();
                refreshContent();
                ttsController.refresh(getBaseContext(), isTts);
            }
            else if (!ttsController.isSpeaking())
            {
                ttsController.resumeSpeaking(getBaseContext());
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void openFile(String path, FileKind kind)
    {
        try
        {
            prepareFileChange();
            openFileOrSync(path, kind, false);
        }
        catch (Exception ignored) {
        }
    }

    private void initMediaSession()
    {
        try
        {
            releaseCachedView();
            MediaSessionHelper.registerSession(this, viewType, MyApp.controller.isBtUsed(), getKeyHandler());
            // Call monitoring is disabled first, then set up again from the settings in
            // initCallMonitor.
            PhoneCallMonitor.enabled = false;
            this.initSessionState();
            this.initCallMonitor();
        } catch (Exception ignored) {
        }
    }

    private void showListOptionDialog(android.view.View view1)
    {
        try
        {
            (new ListOptionDialog(this, true, this.getListOptionListener())).show();
        } catch (Exception ignored) {
        }
    }

    private void resetTextContainer()
    {
        try
        {
           EzViewHelper.reset(getTextContainer());
        }
        catch (Exception ignored) {
        }
    }

    private void reopenCurrentFile()
    {
        reopenFile(getFilePath());
    }

    private void loadBookmarks()
    {
        try
        {
            loadMarks(getFilePath());
            updateBookmarkIcon();
        }
        catch (Exception ignored)
        {
        }
    }

    private void showExtraOptionDialog(android.view.View view1)
    {
        try
        {
            (new ExtraOptionDialog(this, true, this.getSettingsListener2())).show();
        } catch (Exception ignored) {
        }
    }

    private void clearOptionalViews()
    {
    }

    private void applyColors(String font, String bg)
    {
        try
        {
            getTextView().resetColors();
            // An empty colour string keeps the reset default for that part.
            if (!font.isEmpty())
            {
                getTextView().setFontColor(font);
            }
            if (!bg.isEmpty())
            {
                getTextView().setBackColor(bg);
            }
            getTextView().refreshColors();
            getTextView().redraw();
            // The resulting background is cached because it also drives the title bar colours.
            backColorCache = getTextView().getBackColor();
            String title = MyApp.controller.getTitleColor();
            // A missing title colour, or the @TEXT_COLOR marker, makes the title colour a 0.6
            // blend between the font colour and the background colour.
            if (title == null || title.isEmpty() || title.equalsIgnoreCase("@TEXT_COLOR"))
            {
                title = ColorUtils.blendHex(getTextView().getFontColor(), backColorCache, 0.6f);
            }
            MyApp.controller.applyTitleBarColors(this, title, backColorCache);
            sendMessage(AppMessage.WM_VIEW_CHANGE_TITLE_BAR);
            getFileListPage().updateColors();
        } catch (Exception ignored)
        {
        }
    }

    private void reopenFile(String path)
    {
        try
        {
            // The current view state is saved before it is reset, so the reopen request starts
            // clean without losing the reading position.
            MyApp.controller.saveViewState(getBaseContext());
            MyApp.controller.resetViewState();
            sendMessage(AppMessage.WM_FILE_OPEN_REQ_AUTO, path);
        }
        catch (Exception ignored) {
        }
    }

    private void loadMarks(String path)
    {
        try
        {
            bookmarkManager.loadMarks(getBaseContext(), path);
        }
        catch (Exception ignored) {
        }
    }

    private boolean showSyncMenu(android.view.View anchor)
    {
        try
        {
            // The commands and labels lists are filled in step, so the selected index picks the
            // command that matches its label.
            final java.util.List commands = new java.util.ArrayList();
            java.util.List labels = new java.util.ArrayList();
            commands.add(MenuCommand.MENU_ID_SYNC_DOWN);
            labels.add(ViewUtils.getString(this, R.string.sync_down));
            commands.add(MenuCommand.MENU_ID_SYNC_UPLOAD);
            labels.add(ViewUtils.getString(this, R.string.sync_upload));

            ViewUtils.SelectionCallback selectionListener = new ViewUtils.SelectionCallback()
            {
                @Override public boolean onSelected(int index)
                {
                    try
                    {
                        final MenuCommand command = (MenuCommand)commands.get(index);
                        switch (command)
                        {
                            case MENU_ID_SYNC_DOWN:
                                syncDown(actViewText.this);
                                break;
                            case MENU_ID_SYNC_UPLOAD:
                                resetTtsBuffer(actViewText.this);
                                break;
                        }
                    }
                    catch (Exception ignore) {
                    }
                    return true;
                }
            };
            ViewUtils.showPopupMenu(anchor, labels, selectionListener);
        }
        catch (Exception ignore)
        {
        }
        return true;
    }

    private void updateBookmarkIcon()
    {
        try
        {
            // An argument of -1 to getLineOffset is passed through as given to find the current
            // page.
            updateBookmarkIconAt(getTextView().getLineOffset(-1));
        } catch (Exception ignored)
        {
        }
    }

    // Returns true when an overlay view was closed or the back action was otherwise handled.
    private boolean closeOverlayViews(boolean cleanOnly, boolean restoreState)
    {
        boolean isUserUse = false;
        // Nothing is handled until audioFocus reports it has started, so back events before that
        // fall through to the caller.
        if (!audioFocus.isStarted())
        {
            return false;
        }
        try
        {
            ViewUtils.hideKeyboard(getCurrentFocus());
            pageStore.hidePopups(getBaseContext());
            // Back counts as handled when play mode was entered to restore state, or when the
            // option layout took the back while the activity is not finishing.
            if ((restoreState && MyApp.controller.enterPlayMode(getBaseContext()))
                    || (!isFinishing() && EzViewHelper.handleBack(getBaseContext(), getOptionLayout())))
            {
                isUserUse = true;
            }
            // Overlays are popped from the front of items. cleanOnly removes them all; otherwise
            // one overlay is removed per back press, and only when nothing else handled the back.
            if (!isUserUse || cleanOnly)
            {
                while (!items.isEmpty())
                {
                    final android.view.View view = (android.view.View)items.get(0);
                    if (getTextView() != null)
                    {
                        // The list view sets the text view's skip flag while it is open; the
                        // option layout clears it.
                        if (view == findViewById(R.id.view_list))
                        {
                            getTextView().setSkip(true);
                        }
                        else if (view == getOptionLayout())
                        {
                            getTextView().setSkip(false);
                        }
                    }
                    ViewUtils.removeFromParent(view);
                    items.remove(0);
                    isUserUse = true;
                    if (!cleanOnly) {
                        break;
                    }
                }
            }
            // With no overlays left, skip is always cleared.
            if (items.isEmpty() && getTextView() != null)
            {
                getTextView().setSkip(false);
            }
        } catch (Exception ignored)
        {
        } finally {
            // The overlay state and items are refreshed in finally, so they run even when the
            // removal throws.
            updateOverlayState(items.isEmpty());
            refreshItems();
        }
        return isUserUse;
    }

    private void initCallMonitor()
    {
        try
        {
            if (!MyApp.controller.isTtsStopOnCall()) {
                initSessionState();
            } else if (searchPanel == null) {
                // When TTS should stop on calls and no monitor exists yet, the speaker is set up
                // after 1000 ms on the UI handler. uiHandler must not be null at this point.
                uiHandler.postDelayed(() -> initTtsSpeaker(), 1000);
            }
        } catch (Exception ignored) {
        }
    }

    private void setBookmarkIcon(boolean isMark)
    {
        try
        {
            bookmarkManager.updateMarkerView(this, isMark);
        } catch (Exception ignored) {
        }
    }

    private Runnable createBookSearchTask(boolean isNext)
    {
        try
        {
            char[] arr = TextBuilder.stringToChars(searchText);
            // A search text that cannot be converted produces no task, and the caller gets null.
            if (arr == null)
            {
                return null;
            }
            ViewUtils.hideKeyboard(getCurrentFocus());
            beginSearch();
            isPaused = false;
            setSearchRunning(false);
            boolean isEpub = isEpubOrChm();
            boolean hasBook = isBookFile();
            String epubPath = isEpub ? FileOps.getProgressDialog().getEpubCachePath(getBaseContext()) : "";
            // A book file searches the book cache; otherwise the EPUB or CHM cache is used. For
            // any other file the path is empty and no task is made.
            String searchPath = hasBook ? FileOps.getProgressDialog().getBookCachePath(getBaseContext()) : epubPath;
            if (searchPath == null || searchPath.isEmpty()) {
                return null;
            }
            // The arguments are captured now, so the task runs on the state of the search at the
            // time it was created.
            return () -> runBookSearch(hasBook, searchPath, isEpub, isNext, arr);
        } catch (Exception ignored) {
        }
        return null;
    }

    private void releaseSPen()
    {
        try
        {
            SPenHelper helper = pageModel;
            if (helper != null)
            {
                helper.detach(this);
            }
            // pageModel is cleared again after the try block, so it ends up null even if detach
            // throws.
            pageModel = null;
        }
        catch (Exception ignored) {
        }
        pageModel = null;
    }

    private void refreshScreenLayout(boolean isOption)
    {
        MyApp.controller.refreshLayout(this, isOption);
    }

    private void toggleTouchReverse(View view)
    {
        try
        {
            MyApp.controller.setTouchReverse(!MyApp.controller.isTouchReverse());
            MyApp.controller.loadList(getBaseContext());
            MessageDispatcher.showLevelResourceFlagged(getBaseContext(), LogLevel.SYSTEM, R.string.touch_reverse_status, false);
        }
        catch (Exception ignored)
        {
        }
    }

    // Shows the bookmark mark when the text range of the page holds a bookmark.
    private void updateBookmarkIconAt(int index)
    {
        try
        {
            // The page spans from its start line up to getPageLine lines further on. Its start
            // offset is 0 on the first line, and its end offset is the buffer length when the page
            // reaches the last line.
            int idx = getTextView().getPageStartLine(index);
            int pageStart = idx;
            int endIdx = getTextView().getPageLine() + idx;
            int start = 0;
            int end = getTextView().getFileBufLen();
            if (pageStart > 0) {
                start = getTextView().getLineOffset(idx);
            }
            if (endIdx < getTextView().getCount()) {
                end = getTextView().getLineOffset(endIdx);
            }
            if (endIdx >= getTextView().getCount()) {
                end = getTextView().getFileBufLen();
            }

            int lineBefore = idx - 2;
            int bufLen = getTextView().getFileBufLen();
            if (lineBefore > 0) {
                getTextView().getLineOffset(idx);
            }
            if (bufLen >= getTextView().getCount()) {
                getTextView().getLineOffset(endIdx);
            }
            // A mark counts when it falls anywhere in the offset range [start, end] of the current
            // page.
            bookmarkManager.updateMarkerView(this, bookmarkManager.hasMark(start, end));
        } catch (Exception ignored)
        {
        }
    }

    private Runnable createTextSearchTask(boolean isNext)
    {
        try
        {
            char[] arr = TextBuilder.stringToChars(searchText);
            if (arr == null)
            {
                return null;
            }
            // A negative currentPos means no search position has been set, so the search starts
            // from the offset of the current row.
            if (currentPos < 0)
            {
                currentPos = getTextView().getLineOffset(getTextView().getRow());
            }
            // The buffer length is read here, so the task searches the length the text had when
            // the task was created.
            int docLength = getTextView().getFileBufLen();
            return () -> searchFromPosition(isNext, arr, docLength);
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    private FileListPageView getFileListPage()
    {
        try
        {
            // The page view is built once on first use and reused afterwards. It returns null only
            // when its creation throws.
            if (bannerView == null)
            {
                bannerView = new FileListPageView(this, true, getFileListHandler(), getProgressListener());
                bannerView.contentType = FileType.TEXT;
                bannerView.hideControls();
            }
        }
        catch (Exception ignored) {
        }
        return bannerView;
    }

    private void releaseAds()
    {
        try
        {
            pageStore.hidePopups(this);
            pageStore.removeBanner(languageLabelLayout);
            ViewUtils.setShown(this.findViewById(R.id.view_file_banner), false);
            ViewUtils.setShown(this.findViewById(R.id.tool_band), false);
        }
        catch (Exception ignored)
        {
        }
    }

    private void openFileWithType(String path, FileKind mode)
    {
        try
        {
            MyApp.controller.loadText(getLoadState());
        }
        catch (Exception ignored) {
        }
        // Back handling runs before the empty-path check, so open overlays close even when there
        // is nothing to open.
        tryHandleBack(false);
        if (path == null || path.isEmpty()) {
            return;
        }
        String resolvedPath = StoragePaths.resolveAbsolute(getBaseContext(), path);
        try
        {
            if (ttsController.isActive()) {
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            SelectionCallback selectionListener = new SelectionCallback()
            {
                @Override public void onSelected(String message)
                {
                    if (message != null && !message.isEmpty()) {
                        MessageDispatcher.showLevelText(
                                actViewText.this.getApplicationContext(), LogLevel.ERROR, message);
                    }
                }
                @Override public void onItemChanged(FileKind kind)
                {
                    if (kind == FileKind.IMAGE)
                    {
                        // The image open time is set 5000 ms ahead, which marks a short window
                        // after an image is opened.
                        imageOpenTime = System.currentTimeMillis() + 5000L;
                        MyApp.controller.openImageFile(actViewText.this, resolvedPath, null);
                    }
                    else if (kind == FileKind.TEXT)
                    {
                        MyApp.controller.openTextWithAction(actViewText.this, getUiHandler(actViewText.this), resolvedPath, null);
                    }
                    else
                    {
                        // Kinds other than IMAGE and TEXT ask the user how to open the file.
                        showConfirmDialog(ExitAction.OPEN_TEXT_SELECT, resolvedPath);
                    }
                }
            };
            MyApp.controller.openFileByType(this, resolvedPath, mode, dialogC, selectionListener);
        }
        catch (Exception ex)
        {
            // Failures are shown only when the exception carries a message.
            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                MessageDispatcher.showLevelText(getBaseContext(), LogLevel.ERROR, ex.getMessage()); }
        }
    }

    private void showOpenNextIcon(boolean isVisible)
    {
        android.widget.ImageView view = findViewById(R.id.bt1);
        ViewUtils.setVisible(view, isVisible);
        ButtonLayoutHelper.applyDefaultIcon(getTextView(), view);
        // Both buttons get the default icon for the current text view, including bt2 whose
        // visibility is set elsewhere.
        ButtonLayoutHelper.applyDefaultIcon(getTextView(), (android.widget.ImageView) findViewById(R.id.bt2));
    }

    private void requestStopTtsService()
    {
        stopTtsService();
    }


}
