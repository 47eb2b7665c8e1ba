package com.alvario.easyview;

import app.catalog.BookEntry;
import app.catalog.FileType;
import config.ContextConfig;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.prefs.KeyValueStore;
import app.reader.options.AutoScrollType;
import app.reader.options.CommandType;
import app.reader.options.KeyAction;
import app.reader.options.PendingOpen;
import app.reader.options.TapType;
import app.reader.options.ViewMode;
import app.reader.options.VisibilityMode;
import app.spen.ReadingListener;
import app.remote.EdgeDetector;
import app.remote.InputSource;
import app.remote.IntentLauncher;
import app.remote.MouseButton;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.BackgroundSettingsPanel;
import app.settings.FileListPageView;
import app.settings.SettingsPanel;
import app.settings.TextViewSettingsPage;
import app.settings.ToggleSettingsPanel;
import app.settings3.AppMessage;
import app.settings3.AutoSaveMode;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import app.settings3.ReadMode;
import app.settings3.TriggerType;
import app.text.BlockInfo;
import app.tts.TtsManager;
import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.BookmarkManager;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.SyncManager;
import app.viewer.TtsController;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.QuickOptionsDialog;
import com.alvario.easyview.dialog.ReaderSettingsDialog;
import com.alvario.easyview.dialog.ReplaceTextDialog;
import com.alvario.easyview.dialog.VoiceSettingsDialog;
import com.alvario.easyview.service.ttsService;
import hangul.HtmlTextUtils;
import java.util.List;
import java.util.Timer;

public class actViewText extends AppCompatActivity {
    public static boolean ttsAutoResume = true;
    private static ttsService.SpeechListener ttsListener;
    private static String pendingTtsText = "";
    private final ViewMode viewType = ViewMode.TEXT;
    private final ColorMode textKind = ColorMode.TEXT;
    private final boolean readOnly;
    private final boolean keepScreenOn;
    private final List items;
    private final AdManager pageStore;
    private final IntentLauncher gestureListenerLeft;
    private final TtsPlayer ttsController;
    private final int fontSize;
    private final boolean fullScreen;
    private final int columnCount;
    private final com.alvario.easyview.ezview.PageAdapter ezView;

    private final NavHistory appSettings;
    private final int currentPage;
    private final List bookmarks;
    private final KeyValueStore fileStore;
    private final String fileName2;
    private final int cursorPos;
    private final OneShotFlags audioFocus;
    private final BackgroundTask bookmarkStore2;
    private final BackgroundTask dialogB;
    private final BookmarkManager bookmarkManager;
    protected boolean isActive;
    private final PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock wakeLock2;
    private ViewGroup rootLayout;
    private int currentPos;
    private String searchText;
    private boolean isFinishing2;
    private ReadingListener filterState;
    private TextViewSettingsPage.ChangeListener dictLoader;
    private BackgroundSettingsPanel.ColorListener dialogHolder;
    private ToggleSettingsPanel.ToggleListener pageListener;
    private SettingsPanel.SettingsListener dialogHolderC;
    private ViewGroup contentLayout;
    private FileListPageView fileListPage;
    private LinearLayout buttonBar;
    private KeyAction bookLoader;
    private Timer autoScrollTimer;
    private boolean autoScrollRunning;
    private int lastPosition;


    /**
     * The due flag is reset before the auto-sync mode is checked. So when the mode is NONE, the
     * pending upload is consumed without posting WM_SYNC_UPLOAD_AFTER_CLOSE, and it will not fire
     * on the next close either.
     */
    private void uploadSyncAfterClose() {
        if (!MyApp.controller.isSyncEnabled()) return;

        boolean uploadNeeded = SyncManager.isSyncDue();
        if (uploadNeeded == true) {
            SyncManager.resetLastSync();
            AutoSaveMode autoSaveType = MyApp.controller.getAutoSyncMode();
            if (autoSaveType == AutoSaveMode.NONE) return;//자동 업데이트 끔
            MyApp.controller.postWorkMessage(AppMessage.WM_SYNC_UPLOAD_AFTER_CLOSE.getValue(), new String[]{getFilePath()});
        }
    }

    private int getLayoutStyleId() {
        if(isDarkTheme() == true) {
            return 2131820986;
        }
        else {
            return 2131820980;
        }
    }


    /**
     * Rebuilds the current path from its first segment only, so any extra segments are dropped. It
     * is then starred and reset to page 0 and floor 0 before being reopened as FileKind.AUTO. Any
     * failure, including a path that fails to parse, leaves the current file open.
     */
    private void saveAsAuto(View v) {
        try {
            if(getTextView() == null) return;
            BookEntry btPath = BookEntry.parse(getFilePath());
            if(btPath == null) return;
            String strAbsFirst = btPath.getFirstSegment();
            btPath.clear();

            btPath.reparse(strAbsFirst);
            btPath.setStarred(true);
            btPath.setPageFloor(0);
            btPath.setPage(0);
            String strNew = btPath.toString();
            openFile(strNew, FileKind.AUTO);
        }
        catch (Exception e) {
        }
    }

    /**
     * The field is set to null in finally, so a cancel that throws still leaves no timer reference
     * behind.
     */
    private void cancelTimer() {
        if(autoScrollTimer != null) {
            try {
                autoScrollTimer.cancel();
            }
            catch (Exception e) {
            }
            finally {
                autoScrollTimer = null;
            }
        }
    }



    public void onTtsResume(int retryCount) {
        try {
            ttsController.initEngine(getBaseContext());
            showLinkMenu();
        }
        catch (Exception e) {
        }
    }


    /**
     * Resets the search so the next find starts again from the current row. currentPos -1 and an
     * empty searchText make findText treat it as new.
     */
    public void clearFindState() {
        try {
            beginSearch();
            currentPos = -1;
            searchText = "";
            getTextView().clearSelection();

            getFindBar().setFindText("");
            getFindBar().resetMatches();
            getFindBar().invalidateView();
        }
        catch (Exception e) {
        }


    }

    public void onTtsStart(int retryCount) {
        try {
            ttsController.initEngine(getBaseContext());
            showSpeechMenu();
        }
        catch (Exception e) {
        }

    }

    public void onTtsStop(int retryCount) {
        try {
            showPageMenu();
        }
        catch (Exception e) { }
    }

    public void sendTtsMessage(AppMessage msgType) {
        dispatchTtsMessage(msgType, 0);
    }

    /**
     * On the main thread the message is posted for later handling with wNode as its argument. On
     * any other thread the matching handler runs at once on the calling thread. Unlisted message
     * types are ignored on that path.
     */
    public void dispatchTtsMessage(AppMessage msgType, int wNode) {
        try {
            if (ThreadUtils.isMainThread(false) == true) {
                postMessage(msgType, wNode);
            }
            else {
                switch (msgType) {
                    case TTS_SPEAK_START: {
                        onTtsStart(wNode);
                        break;
                    }
                    case TTS_SPEAK_STOP: {
                        onTtsStop(wNode);
                        break;
                    }
                    case TTS_SPEAK_CLOSE: {
                        onPageSwitch(wNode);
                        break;
                    }
                    case TTS_SPEAK_RESUME: {
                        onTtsResume(wNode);
                        break;
                    }
                    case TTS_SPEAK_PAUSE: {
                        onKeyFlip(wNode);
                        break;
                    }
                    case TTS_SPEAK_DONE: {
                        onKeyNext(wNode);
                        break;
                    }
                    case TTS_SPEAK_ERROR: {
                        onKeyPrev(wNode);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stopping is skipped entirely when TTS cannot play in text mode.
     */
    public void refreshTtsState() {
        try {
            if(TtsController.canPlay(VisibilityMode.TEXT) == false) return;
            TtsController.stopSpeaking(TtsController.getAppContext(this));
        } catch (Exception e) {
        }

    }

    public void applyTtsSetting(boolean isOn) {
        try {
            refreshTtsButtons();
            getTextView().setTtsMode(isOn);
        } catch (Exception e) {
        }
    }

    /**
     * Records whether TTS was speaking before the stop is sent. The finally block uses that flag
     * to restart reading after the page update, even if updatePageLeft throws.
     */
    public void stopAndRestartTts(boolean showLoading, boolean selectionMode) {
        boolean isSpeaking = false;
        try {
            try {
                if (ttsController.isActive() == true && getUiHandler() != null) {
                    isSpeaking = ttsController.isSpeaking2();
                }

                try {
                    sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            updatePageLeft(showLoading, selectionMode);

        } finally {
            if (isSpeaking == true) {
                try {
                    stopReading(false);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Moves the reading position by whole rows relative to the sentence being spoken, or to the
     * current row when speech is inactive. The step is pushed two rows further from zero: -1
     * becomes -3, 1 becomes 3, and 0 becomes +2. The target row is clamped to 0..getCount()-1.
     * Speech resumes in the finally block only if it was speaking before the stop, so a failed
     * seek still restores playback.
     */
    public void seekBySentence(int nCel) {
        boolean isAlive = false;
        try {
            int nIndex;
            try {
                if (ttsController.isActive() == true && getUiHandler() != null) {
                    isAlive = ttsController.isSpeaking2();
                    nIndex = getTextView().getTTS_beg();
                } else {
                    nIndex = -1;
                }
                try {
                    sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                nIndex = -1;
            }
            // Zero takes the else branch, so a step of 0 still moves forward two rows.
            if (nCel < 0) nCel = nCel - 2;
            else nCel = nCel + 2;
            // A negative index means no spoken position is available, either because TTS is
            // inactive or because the lookup threw. The current row position is used instead.
            if (nIndex < 0) nIndex = getTextView().getRowPos(-1);
            int nTopRow = getTextView().getRowOfPos(nIndex, false, true);
            nTopRow += nCel;
            if (nTopRow >= getTextView().getCount()) {
                nTopRow = getTextView().getCount() - 1;
            }
            if (nTopRow < 0) nTopRow = 0;
            getTextView().setRow(nTopRow);
        } finally {
            if (isAlive == true) {
                try {
                    stopReading(false);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Clears the saved TTS index to -1 first, so speech does not jump back to the old position
     * after the scroll. A configured line count of 0 or less falls back to a full page move.
     * Otherwise the view moves by that many rows, backward when shouldHyphen is false. With 3
     * lines going backward, row 40 becomes row 37.
     */
    public void scrollByPage(boolean shouldHyphen) {
        try {
            final TtsPlayer ttsController = this.ttsController;
            ttsController.savedIndex = -1;
            ttsController.setPosition(getBaseContext(), ttsController.savedIndex);

            int iMode = MyApp.controller.getPageScrollLines();
            if (iMode <= 0) {
                updatePageLeft(shouldHyphen, true);
                return;
            }
            int iAdd;
            if (iMode < 1) iAdd = 1;
            else iAdd = iMode;
            if (shouldHyphen == false) {
                iAdd = -iAdd;
            }
            int nCur = getTextView().getRow();
            getTextView().moveToRow(nCur + iAdd, true, true, true);
        }
        catch (Exception e) {
        }
    }

    public boolean onOptionsLongClick(View v) {
        try {
            new QuickOptionsDialog(this).open();
        }
        catch (Exception e) {
        }
        return true;
    }


    /**
     * Only text files can be edited. An empty selection argument falls back to the text currently
     * selected in the view.
     */
    public void showFindDialog(View v, String strSel) {
        try {
            String strPath = getFilePath();
            if (FileType.isTxtName(strPath) == false) {
                MessageDispatcher.showLevelResource(this, LogLevel.ERROR, R.string.error_valid_text_file);
                return;
            }
            if (strSel.isEmpty() == true) {
                strSel = getTextView().getSelectedText(false, false);
            }
            ReplaceTextDialog dlgTemp = new ReplaceTextDialog(this, strSel, new ReplaceTextDialog.Listener() {
                @Override
                public boolean onReplace(ReplaceTextDialog dialog, String inputText, String strSel, boolean checked) {
                    // A single replacement starts at the first row of the current block when block
                    // info exists, otherwise at the current row position. The checked option
                    // replaces across the whole buffer from 0. The position is read again and
                    // restored after the rebuild so the view stays in place.
                    try {
                        int nCur = actViewText.getEzViewText(actViewText.this).getRowPos(-1);
                        int nCurRow;
                        BlockInfo ci = actViewText.getEzViewText(actViewText.this).getBlockInfo();
                        if (ci != null) {
                            nCurRow = ci.startRow;
                        } else {
                            nCurRow = nCur;
                        }
                        nCur = actViewText.getEzViewText(actViewText.this).getRowPos(-1);
                        int nPos;

                        if(checked == true) {
                            nPos = actViewText.getEzViewText(actViewText.this).textBuffer.replaceAll(0, inputText, strSel, true, false);
                        }
                        else {
                            nPos = actViewText.getEzViewText(actViewText.this).textBuffer.replaceFrom(nCurRow, inputText, strSel, true, false);
                        }
                        // A negative result means nothing was replaced. The text is then not
                        // marked modified, but it is still relaid out.
                        if (nPos >= 0) {
                            actViewText.getEzViewText(actViewText.this).setModified(true);
                            actViewText.onTextReplaced(actViewText.this);
                        }
                        actViewText.getEzViewText(actViewText.this).rebuildLayout(false);
                        actViewText.getEzViewText(actViewText.this).relayout();
                        actViewText.getEzViewText(actViewText.this).setPos(nCur);
                        actViewText.getEzViewText(actViewText.this).redraw();
                    } catch (Exception e) {
                    }
                    return super.onReplace(dialog, inputText, strSel, checked);
                }
            });
            dlgTemp.open();

        } catch (Exception e) {
        }
    }



    /**
     * Consumes the pending open request before any check, so an early return never leaves a stale
     * path to be reopened later. Returns true only when the background load has actually been
     * queued. Returns false for an empty path, a view that is loading or busy, or a failed submit;
     * a failed submit also redraws the open screen.
     */
    public boolean startSpeaking() {
        try {
            String strPath = PendingOpen.path;
            int nPos = PendingOpen.position;
            PendingOpen.clear();
            if (getTextView() == null) return false;

            if (strPath != null && !strPath.isEmpty()) {
                getTextView().setRootHandler(getUiHandler());
                HtmlTextUtils.initialize(getBaseContext());

                if(ttsController.isActive() == true) {
                    sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                }

                getTextView().resetState();
                getTextView().resetState();
                // Any earlier load still queued on dialogB is cancelled before the loading and
                // busy checks, so two loads never run together.
                dialogB.cancel();

                if (getTextView().isLoading()) return false;
                if (getTextView().isBusy()) return false;

                try {
                    sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
                    dialogB.execute(() -> {loadDocument(strPath, nPos);
                            }
                    );
                    return true;
                } catch (Exception e) {
                    getTextView().runCommand(CommandType.CMD_REDRAW_OPEN);
                    return false;
                }
            }
        }
        catch (Exception e) {
        }



        return false;
    }

    public boolean findTextInField(boolean forward) {
        try {
            EditText etText = findViewById(R.id.etViewText_TextFind);
            if(etText == null) return false;
            String strText = etText.getText().toString();
            return findText(strText, forward);

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true only for a left-button tap of the configured trigger kind that lands away from
     * all four edges. Edge taps return false so other handlers can still treat them as page turns.
     * A drag inside the area is consumed but does not open the options.
     */
    public boolean handleTouchGesture(View v, MotionEvent event, InputSource source, MouseButton button, TapType tap, boolean isDragging) {
        try {
            if (v == null) return false;

            if (button != MouseButton.LEFT) return false;

            TriggerType trigger = MyApp.controller.getTouchOptionTrigger();

            // With the BUTTON trigger, touches never open the options. Any trigger other than
            // LONG_PRESS or TOUCH accepts every tap kind.
            if (trigger == TriggerType.BUTTON) return false;
            if (trigger == TriggerType.LONG_PRESS) {
                if (tap != TapType.LONG_PRESS) return false;
            } else if (trigger == TriggerType.TOUCH) {
                if (tap != TapType.SINGLE_TAP) return false;
            }

            //*** 왼쪽
            boolean isLeft = EdgeDetector.isLeftEdge(event, v.getWidth());
            if (isLeft == true) return false;

            //*** 오른쪽
            boolean isRight = EdgeDetector.isRightEdge(event, v.getWidth());
            if (isRight == true) return false;
            //*** 위쪽
            boolean isTop = EdgeDetector.isTopEdge(event, v.getHeight());
            if (isTop == true) return false;
            //*** 아래쪽
            boolean isBottom = EdgeDetector.isBottomEdge(event, v.getHeight());
            if (isBottom == true) return false;

            if (isDragging == true) {
                return true;
            }
            postMessage(AppMessage.WM_TOUCH_VIEW_OPTION, 0);
            return true;
        } catch (Exception e) {
        }

        return false;
    }




    /**
     * Every resource lookup in this activity goes through the context wrapped by ContextConfig.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextConfig.wrap(newBase));
    }

    /**
     * Restarts the search when the direction flag changes, no search is active, or the text
     * differs from the last one. A restart sets currentPos to -1. The block below then anchors the
     * search at the current top row and clears the old selection and match markers. Null or empty
     * text returns false without touching any state.
     */
    public boolean findText(String findText, boolean shouldSelect) {
        if (findText == null || findText.isEmpty()) return false;
        try {
            boolean shouldRefreshList;
            // The stored direction lives in isFinishing2. Toggling between next and previous
            // counts as a new search.
            shouldRefreshList = ((isFinishing2 != shouldSelect) || (searchText.isEmpty()) || (searchText.equals(findText) == false));
            if (shouldRefreshList == true) {
                isFinishing2 = shouldSelect;
                searchText = findText;
                currentPos = -1;
            }
            if (currentPos < 0) {
                beginSearch();
                currentPos = getTextView().getRowPos(getTextView().getRow());
                getTextView().clearSelection();

                getFindBar().setFindText(searchText);
                getFindBar().resetMatches();
                getFindBar().invalidateView();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * The skip and busy flags are always cleared in finally, even when the body throws, so the
     * controls never stay locked. The menu visibility is refreshed only while the TTS panel is not
     * pinned.
     */
    public void btnControl_TTS_PlayCurClick(View v) {
        try {

            getTextView().endSelection();
            updateTtsControls();

            if(ttsController.isActive() == true) {
                showPageMenu();
                showSpeechMenu();
            }
        }
        catch (Exception e) {
        }
        finally {
            TtsPlayer.setSkipping(ttsController, false);
            TtsPlayer.setBusy(ttsController, false);
            try {
                updateTtsControls();
                if (MyApp.controller.isTtsPanelPinned() == false) {
                    refreshMenuVisibility();
                }
            } catch (Exception e) {}
        }
    }


    /**
     * The last recorded position is applied only when it is 0 or more. A negative value leaves the
     * engine where it is.
     */
    public void btnControl_TTS_PlayCur_TextSelect(View v) {
        try {
            ttsController.savedIndex = lastPosition;
            if(ttsController.savedIndex >= 0) {
                ttsController.setPosition(getBaseContext(), ttsController.savedIndex);
            }
            autoScrollRunning = true;
            playTtsFromSelection(false);
        } catch (Exception e) {
        } finally {
            TtsPlayer.setSkipping(ttsController, false);
            TtsPlayer.setBusy(ttsController, false);
            try {
                updateTtsControls();
                if (MyApp.controller.isTtsPanelPinned() == false) {
                    refreshMenuVisibility();
                }
            } catch (Exception e) {}
        }
    }

    public void btnControl_TTS_PosRestoreClick(View v) {
        try {
            boolean ret = endSession();
            if(ret == true) {
                ttsController.speakSelection();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A positive lastTimestamp means a sleep timer is running, so a click cancels it and zeroes
     * the timestamp. Otherwise the click opens the timer dialog. The icon is refreshed in both
     * cases.
     */
    public void btnControl_TTS_TimerClick(View v) {
        try {
            if (ttsController.lastTimestamp > 0L) {
                try {
                    resetTtsPosition();
                    ttsController.lastTimestamp = 0L;
                } catch (Exception e) {
                }
            } else {
                showTimerDialog(v);
            }
            updateTimerIcon();
        } catch (Exception e) {
        }

    }

    public void btnFileDown_CancelClick(View v) {
        MyApp.controller.cancelDownload(this);
    }

    /**
     * Reading state is saved before the options screen starts, so settings applied there act on
     * the current position.
     */
    public void btnOptionClick(View button) {
        saveReadingState(true);
        pageStore.selectStyle(null);

        hideQuickMenu();

        try {
            Intent intent = new Intent(getBaseContext(), actOption.class);
            intent.addFlags(AppController.getNewTaskFlags());
            startActivity(intent);
        }
        catch(Exception e) {
        }
    }

    /**
     * Stops speech first so that auto-scroll and TTS never drive the view together. The selection
     * is cleared so scrolling does not extend it.
     */
    public void btnQuickMenu_AutoScrollClick(View v) {
        try {
            if(ttsController.isActive() == true) {
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            getTextView().clearSelection();

            if(getTextView().isAutoScrolling() == true) {
                getTextView().stopAutoScroll();
            }
            else {
                prepareAutoScroll();
                getTextView().startAutoScroll();
            }
        }
        catch (Exception e) {
        }
    }

    public void btnQuickMenu_AutoScroll_OptionClick(View v) {


        try {
            ReaderSettingsDialog dialog = new ReaderSettingsDialog(this, R.string.action_options_auto_scroll_speed, true, new ReaderSettingsDialog.Listener() {
                @Override
                public boolean onSpeedChanged(int value) {
                    if(actViewText.getEzViewText(actViewText.this) != null) {
                        actViewText.getEzViewText(actViewText.this).setAutoScrollSpeed(value);
                    }
                    return false;
                }

                @Override
                public boolean onScrollTypeChanged(AutoScrollType nScroll) {
                    try {
                        actViewText.getEzViewText(actViewText.this).setAutoScrollType(nScroll);
                    }
                    catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onSaveOptions() {
                    try {
                        TtsManager.setActivated(MyApp.controller.isTtsAudioFocus());
                        TtsManager.setSuspended(MyApp.controller.isTtsDucking());
                    }
                    catch (Exception e) {
                    }
                }


                @Override
                public boolean onKeepScreenChanged(boolean bChecked) {
                    // Unchecking always drops the keep-screen-on flag. Checking applies the
                    // current auto-scroll preference rather than forcing the flag on.
                    if(bChecked == false) {
                        actViewText.setAutoScrollScreenOn(actViewText.this, false);
                    }
                    else {
                        actViewText.setAutoScrollScreenOn(actViewText.this, actViewText.this.shouldKeepScreenOnScroll());
                    }
                    return true;
                }

                @Override
                public void onDismissed() { }

                @Override
                public void onApplied() {
                    actViewText.applyViewSettings(actViewText.this);
                }
            });
            dialog.open();


        }
        catch (Exception e) {
        }
    }

    public void btnQuickMenu_TTSClick(View v) {
        final boolean isChecked = MyApp.controller.getTtsStartOption();
        stopReading(isChecked);
    }

    public void btnQuickMenu_TTS_OptionClick(View v) {
        try {
            // The engine name is captured before the dialog opens. This lets a later change be
            // detected by comparison.
            final String backupEngineName = TtsManager.defaultEngine;
            VoiceSettingsDialog dialog = new VoiceSettingsDialog(this, false, new VoiceSettingsDialog.SettingsListener() {
                private void applyRecreate(boolean bRecreate) {
                    if (bRecreate == true) {
                        actViewText.restartTts(actViewText.this, false);
                    }
                }
                @Override
                public void onLanguageSet(String tag) {
                    try {
                        // An empty stored language is replaced by the default and saved before it
                        // is applied.
                        String strLang = MyApp.controller.getTtsLanguage();
                        if(strLang.isEmpty() == true) {
                            String strDef = MyApp.controller.getDefaultTtsLanguage();
                            MyApp.controller.setTtsLanguage(strDef);
                            MyApp.controller.saveSettings(actViewText.this.getBaseContext());

                        }
                        // Settings are pushed to the engine only when it exists and is ready.
                        // Speech is stopped before the language, pitch and rate change, then
                        // restarted after a 200 argument.
                        if(TtsPlayer.getEngine(actViewText.ttsPlayerOf(actViewText.this)) != null && actViewText.ttsPlayerOf(actViewText.this).isReady() == true) {
                            TtsPlayer.getEngine(actViewText.ttsPlayerOf(actViewText.this)).stopSpeaking(TtsController.getPlainContext(actViewText.this.getBaseContext()));
                            try {
                                TtsPlayer.getEngine(actViewText.ttsPlayerOf(actViewText.this)).setLanguageTag(TtsController.getPlainContext(actViewText.this.getBaseContext()), MyApp.controller.getTtsLanguage(), false);
                            }
                            catch(Exception e) {

                            }

                            try {
                                TtsPlayer.getEngine(actViewText.ttsPlayerOf(actViewText.this)).setPitch(MyApp.controller.getTtsPitch());
                                TtsPlayer.getEngine(actViewText.ttsPlayerOf(actViewText.this)).setSpeechRate(MyApp.controller.getTtsRate());
                            }
                            catch (Exception e) {
                            }
                            actViewText.ttsPlayerOf(actViewText.this).applyVoiceSettings();
                            actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_START, 200);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void onShown() {
                    // Auto-resume is held off while the dialog is shown and turned back on in
                    // onClose.
                    actViewText.ttsAutoResume = false;
                }

                @Override
                public void onClose() {
                    // The activity counts as active after closing only when TTS auto-start is on
                    // and the panel is pinned.
                    actViewText.this.isActive = MyApp.controller.isTtsAutoStart() && MyApp.controller.isTtsPanelPinned();
                    actViewText.ttsAutoResume = true;
                    actViewText.applyViewSettings(actViewText.this);
                }

                @Override
                public boolean onSpeedChanged(int speed) {
                    try {
                        actViewText.ttsPlayerOf(actViewText.this).setSpeechRate(speed);
                    }
                    catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onPitchChanged(int pitch) {
                    try {
                        actViewText.ttsPlayerOf(actViewText.this).setSpeechPitch(pitch);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onEngineChanged(String value) {
                    try {
                        actViewText.getEzViewText(actViewText.this).setTTS_TextColor(value);
                        actViewText.getEzViewText(actViewText.this).redraw();
                    } catch (Exception e) {
                    }
                    return super.onEngineChanged(value);
                }

                @Override
                public boolean onAutoPlayChanged(VoiceSettingsDialog dialog, boolean show) {
                    try {
                        actViewText.updateTtsPanel(actViewText.this);
                    }
                    catch (Exception e) {
                    }
                    return super.onAutoPlayChanged(dialog, show);
                }

                @Override
                public boolean onToggle(VoiceSettingsDialog dialog, boolean checked) {
                    try {
                        if(checked == true) {
                            actViewText.startTtsNotification(actViewText.this);
                            actViewText.bindTtsService(actViewText.this);
                        }
                        else {
                            actViewText.this.refreshTtsState();
                        }
                    }
                    catch (Exception e) {
                    }
                    return super.onToggle(dialog, checked);
                }

                @Override
                public void onStyleChanged(ReadMode mode) {
                    super.onStyleChanged(mode);
                    TtsManager.setMode(mode);
                }

                @Override
                public IntentLauncher getLauncher() {
                    return actViewText.launcherOf(actViewText.this);
                }

                @Override
                public void onDismissed(VoiceSettingsDialog dialog) {
                }

                @Override
                public boolean isPreferred() {
                    try {
                        return actViewText.ttsPlayerOf(actViewText.this).isActive();
                    }
                    catch(Exception e) {
                        return false;
                    }
                }

                @Override
                public void onEnabledChanged(VoiceSettingsDialog dialog, boolean enabled) {
                    try {
                        actViewText.saveTtsSettings(actViewText.this);
                        Runnable r =  () -> { applyRecreate(enabled); };
                        // Asks for confirmation only when both engine names are non-empty and
                        // differ, ignoring case. Otherwise the restart runs immediately, and only
                        // if the enabled flag is true.
                        if(backupEngineName.isEmpty() == false && TtsManager.defaultEngine.isEmpty() == false && backupEngineName.equalsIgnoreCase(TtsManager.defaultEngine) == false) {
                            MyApp.controller.confirmEngineRestart(actViewText.this, r);
                        }
                        else {
                            r.run();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void saveAll() {
                    try {
                        TtsManager.setActivated(MyApp.controller.isTtsAudioFocus());
                        TtsManager.setSuspended(MyApp.controller.isTtsDucking());
                    }
                    catch (Exception e) {
                    }
                }
            });
            dialog.open();
        }
        catch (Exception e) {
        }
    }

    public void btnQuickMenu_TTS_PauseClick(View v) {
        toggleSpeech();
    }

    /**
     * Returns without a shortcut below API level 26 or when the path fails to parse. The shortcut
     * target is the first path segment with its root alias stripped.
     */
    public void btnShortcutClick(View v) {
        try {
            if (getTextView() == null) return;
            if (Build.VERSION.SDK_INT < 26) return;
            String strPath = getFilePath();
            BookEntry btPath = BookEntry.parse(strPath);
            if (btPath == null) return;

            String strFileName = btPath.getDisplayName();
            int nPos = strFileName.lastIndexOf(".");
            if (nPos > 0) {
                ViewUtils.safeSubstring(strFileName, 0, nPos);
            }
            MyApp.controller.createShortcut(getBaseContext(), StoragePaths.stripRootAlias(getBaseContext(), btPath.getFirstSegment()));
        }
        catch (Exception e) {
        }
    }

    public void btnTextFindNextClick(View v) {
        try {
            if(findTextInField(true) == false) return;
            findNext(true);
        }
        catch (Exception e) {

        }
    }

    public void btnTextFindPrevClick(View v) {
        try {
            if(findTextInField(false) == false) return;
            findNext(false);
        }
        catch (Exception e) {

        }
    }

    public void btnTextFindResetClick(View v) {
        try {
            clearFindState();
            ViewUtils.setText(findViewById(R.id.etViewText_TextFind), "");
        }
        catch (Exception e) {

        }
    }

    public void btnTextFindStopClick(View v) {
        try {
            beginSearch();
            getFindBar().invalidateView();
        }
        catch (Exception e) {

        }
    }

}
