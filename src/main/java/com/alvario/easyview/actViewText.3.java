package com.alvario.easyview;
import app.reader.options.ViewMode;

import app.settings.BackgroundSettingsPanel;
import app.settings.SettingsPanel3;
import app.settings.TextViewSettingsPage;
import app.settings.FileListPageView;

import app.catalog.BookEntry;
import android.os.Message;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.ZipPassDialog;
import java.util.List;

import app.download.BackgroundTask;

import app.tts.TtsManager;
import app.remote.IntentLauncher;
import app.remote.ViewUtils;
import app.viewer.AppController;
import app.viewer.MessageDispatcher;
import app.viewer.PassLockHelper;
import app.viewer.SyncManager;
import app.viewer.AdManager;
import app.viewer.FileOps;
import app.viewer.OneShotFlags;
import app.viewer.ThemeHelper;
import app.settings3.ColorMode;
import types.ExitAction;
import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.remote.ActivityTracker;

import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

/**
 * Text viewer activity. Its message handler routes viewer, file, speech and option events.
 */
public class actViewText extends AppCompatActivity
{
    /** Current view type: TEXT */
    private final ViewMode viewType = ViewMode.TEXT;

    private final ColorMode textKind = ColorMode.TEXT;

    private final AdManager pageStore;

    private final IntentLauncher gestureListenerLeft;

    private final TextBuilder bookContent;

    private final TtsController ttsController;

    private final OneShotFlags audioFocus;

    private final BackgroundTask bookmarkStore2;

    private final IntentLauncher bookmarkStore;

    private final KeyValueStore fileStore;

    private final com.alvario.easyview.ezview.PageAdapter ezView;

    private SettingsPanel3.Listener listItemLayout;

    private TextViewSettingsPage.ChangeListener dictLoader;

    private BackgroundSettingsPanel.ColorListener dialogHolder;

    private FileListPageView bannerView;

    private ViewGroup rootView;

    private final List bookmarks;

    private boolean rotationLocked;

    private int currentPage;

    private final PowerManager.WakeLock wakeLock;

    private int currentPos;
    private boolean isSeeking;

    private final int columnCount;

    private final boolean fullScreen;

    private final boolean keepScreenOn;

    private final int viewPadding;

    private final String logTag;

    private final List items;

    private LinearLayout languageLabelLayout;

    /**
     * Static, so the value is shared by all instances and can be read from other screens.
     */
    public static long lastActivityTime = 0;

    /**
     * Cleared while the ZIP password dialog is open and restored when it closes.
     */
    public static boolean ttsAutoResume = true;

    /**
     * Message handler for UI and system events.
     */
    private boolean handleViewMessage(Message msg)
    {
        // Work on a private copy so that reuse of the original message after dispatch cannot
        // change what this handler reads.
        Message tmp = new Message();
        tmp.copyFrom(msg);

        try
        {
            // Every message first marks this activity and its file as current on the shared
            // controller, even types this class does not handle itself.
            MyApp.controller.setCurrentActivity(this);
            MyApp.controller.setCurrentFile(getFilePath());

            AppMessage tmpType = AppMessage.fromValue(tmp.what);
            // Stays empty when there is no bundle or reading it fails. getString can still set it
            // to null when the bundle has no "file" key, so cases must not assume it is non-null.
            String tmpCallFile = "";
            try
            {
                if(tmp.getData() != null)
                {
                    tmpCallFile = tmp.getData().getString("file");
                    // action and list are read but not used
                    try{ tmp.getData().getString("action"); tmp.getData().getStringArrayList("list"); } catch(Exception ex) { }
                }
            } catch(Exception ex) { }

            // If fromValue yields null, switching on it throws a NullPointerException. The outer
            // catch takes it and the message ends in handleOtherMessage.
            switch(tmpType)
            {
                case WM_FILE_OPEN_PREV_NEXT_SELECT:
                {
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    // An unparsable entry returns false here, so the message counts as not
                    // handled, unlike the auto scroll and speech cases below.
                    if(bookPath == null) return false;
                    showConfirmDialog(ExitAction.OPEN_NEXT, bookPath.getFirstSegment());
                } return true;
                case WM_FILE_OPEN_REQ:
                {
                    AppController controller = MyApp.controller;
                    // The orientation is saved and the open state cleared before the page is reset
                    // to 0 and the file is opened.
                    controller.saveOrientation(this, controller.getOrientation(), true);
                    MyApp.controller.clearOpenState(getBaseContext());
                    currentPage = 0;
                    getTextView().openFile(tmpCallFile);
                    onFileOpened();
                } return true;
                case WM_FILE_OPEN_REQ_AUTO: openFileAuto(tmpCallFile, false); return true;
                case WM_FILE_OPEN_REQ_AUTO_THREAD: openFileAuto(tmpCallFile, true); return true;
                case WM_FILE_OPEN_REQ_THREAD:
                {
                    // Same order as the synchronous open, but the file loads through
                    // openFileAsync.
                    AppController controller = MyApp.controller;
                    controller.saveOrientation(this, controller.getOrientation(), true);
                    MyApp.controller.clearOpenState(getBaseContext());
                    currentPage = 0;
                    getTextView().openFileAsync(tmpCallFile, -1);
                    onFileOpened();
                } return true;
                // Both flags are cleared while the password dialog is up, and both callbacks set
                // them back to true. Any new exit path from the dialog must restore them too. The
                // path is copied into the final local text so the anonymous callback can use it.
                case WM_FILE_OPEN_ZIP_PASS_REQ: ttsAutoResume = false; actViewImage.sAutoHideOnStop = false; final String text= tmpCallFile; new ZipPassDialog(actViewText.this, tmpCallFile, "", new ZipPassDialog.Callback() { @Override public void onPassword(String tmpPass) { ttsAutoResume = true; actViewImage.sAutoHideOnStop = true; actViewText.openZipWithPass(actViewText.this, text); } @Override public void onCancel() { ttsAutoResume = true; actViewImage.sAutoHideOnStop = true; super.onCancel(); } }).show(); return true;
                case WM_FILE_OPEN_REQ_THREAD_MAIN: openFileThreadMain(); return true;
                case WM_FILE_OPEN_AUTO_SCROLL_START: try
                {
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    if(bookPath == null) return true;
                    // Auto scroll is posted 500 ms after the open succeeds. An unparsable entry is
                    // still reported as handled.
                    if(getTextView().openAt(bookPath.toString(), bookPath.getPageFloor())) postMessage(AppMessage.WM_TOUCH_AUTO_SCROLL, 500);
                } catch(Exception ex) { } return true;
                case WM_FILE_OPEN_TTS_SPEAK_START: try
                {
                    // The flag covers only the open call. The finally block clears it on every
                    // exit, including the early return for an unparsable entry.
                    isSeeking = true;
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    if(bookPath == null) return true;
                    // Speech starts 300 ms after a successful open. A failed open starts nothing.
                    if(getTextView().openAt(bookPath.toString(), bookPath.getPageFloor())) postMessage(AppMessage.TTS_SPEAK_START, 300);
                } catch(Exception ex) { } finally{ isSeeking = false; } return true;
                case WM_FILE_OPEN_PREV: MyApp.controller.openPrevFile(this, getFilePath()); return true;
                case WM_FILE_OPEN_NEXT: MyApp.controller.openNextFile(this, getFilePath()); return true;
                case WM_RECREATE_REQ: rotationLocked = true; return true;
                // Layout, pages and cache are all reset before drawing, so nothing is drawn from
                // stale pagination. With no canvas yet, only an invalidate is posted. The read
                // position is saved only when the controller reports that it changed.
                case WM_SCREEN_CHANGE: try
                { if(getTextView() != null){ getTextView().drawIndex = -1; getTextView().resetLayout(); getTextView().resetPages(); getTextView().clearCache(); if(getTextView().getCanvas() != null) getTextView().redraw(); else getTextView().postInvalidate(); if(getFindAdapter() != null) getFindAdapter().refresh(); if(MyApp.controller.isReadPositionChanged(getTextView(), getTextView().getPosition(-1))) MyApp.controller.saveReadPosition(getBaseContext(), getReadPosition(), true); } } catch(Exception ex) { } return true;
                case WM_CALL_STATE_INIT: initCallState(); return true;
                case WM_APP_SHOW_TEXT:
                    // Text goes to main only when main has active instances; otherwise this
                    // activity shows it.
                    if(actMain.activeCount > 0) MyApp.controller.sendToMain(tmpType.getValue(), new String[]{ tmpCallFile });
                    else MyApp.controller.showText(this, tmpCallFile, null);
                    return true;
                case WM_VIEW_PAGE_PREV: movePage(false); return true;
                case WM_VIEW_PAGE_NEXT: movePage(true); return true;
                case WM_VIEW_PAGE_PREV_LONG: updatePageLeft(false, false); return true;
                case WM_VIEW_PAGE_NEXT_LONG: updatePageLeft(true, false); return true;
                case WM_VIEW_PAGE_PREVIEW_ON: try { showPagePreview(Integer.parseInt(tmpCallFile)); } catch(Exception ex) { } return true;
                case WM_VIEW_PAGE_PREVIEW_OFF: hidePagePreview(); return true;
                // Consumed without action, so it never reaches the dispatcher.
                case WM_PAGE_ANI: return true;
                case CODE_AUTO_CROP_ON_OFF: toggleAutoCrop(null); return true;
                case CODE_CHANGE_VIEW_DIRECT: changeViewDirection(null); return true;
                case CODE_CHANGE_THEME_ON_OFF: ThemeHelper.toggleTheme(this, textKind); return true;
                case CODE_CHANGE_THEME_LIGHT: ThemeHelper.switchToLightTheme(this, textKind); return true;
                case CODE_CHANGE_THEME_DARK: ThemeHelper.switchToDarkTheme(this, textKind); return true;
                case CODE_UPDATE_SEEK_BAR: try
                {
                    ProgressBar seekBar = getBrightnessSeekBar();
                    if (seekBar != null)
                    {
                        int progress = seekBar.getProgress();
                        // The bar runs from 0 to pageCount-1, but never below 1. One page gives 0,
                        // clamped to 1; ten pages give 9. Progress is read before setMax, because
                        // setMax can clamp it, and written back if it moved.
                        int max = getPageCount() - 1;
                        if (max < 1) max = 1;
                        if (seekBar.getMax() != max) seekBar.setMax(max);
                        if (seekBar.getProgress() != progress) seekBar.setProgress(progress);
                    }
                } catch(Exception ex) { } return true;
                case WM_PASS_CHECK_ERROR: onPassCheckError(); return true;
                case WM_PASS_CHECK_OK: ViewUtils.removeLockView(rootView); return true;
                case WM_AUTH_FINGER_REQ: PassLockHelper.requestFingerprint(this, getFilePath(), bookmarkStore, rootView); return true;
                case WM_FONT_DOWN_DIALOG: TextViewSettingsPage.showFontDownloadDialog(this, true, null); return true;
                case WM_VIEW_GO_PAGE:
                updatePlaybackControls();
                return true;
                case WM_VIEW_SET_PAGE:
                try { setPageNumber(Integer.parseInt(tmpCallFile)); } catch(Exception ex) { } return true;

                case WM_SHOW_KEYBOARD:
                    ViewUtils.showKeyboard(this, findViewById(R.id.simple_edit_search2));
                    return true;

                case WM_VIEW_CHANGE:
                    updateView(true, false);
                    return true;
                case WM_VIEW_CHANGE_FROM_USER:
                    updateView(true, true);
                    return true;
                case WM_VIEW_CHANGE_TITLE_BAR:
                    applyTitleBar();
                    return true;
                case WM_VIEW_CHANGE_PAGE_INFO:
                    updateView(false, false);
                    return true;
                case WM_VIEW_CHANGE_FONT_SIZE:
                    updateFontSize();
                    return true;
                case WM_VIEW_CHANGE_LINE_SPACE:
                    updateLineSpace();
                    return true;
                case WM_VIEW_CHANGE_BRIGHT: updateBright(); return true;

                case WM_VIEW_FIND_LIST_UPDATE:
                    getFindAdapter().refresh(); ViewUtils.setText(findViewById(R.id.txtInfoF), String.valueOf(getFindAdapter().getResultCount()));
                    return true;

                case WM_VIEW_FIND_RESULT:
                    try
                    {
                        if(getFindAdapter().getResultCount() > 0)
                            MessageDispatcher.notifyRes(getBaseContext(), LogLevel.SYSTEM, R.string.msg_find_success, false);
                        else
                            MessageDispatcher.notifyResDefault(getBaseContext(), LogLevel.ERROR, R.string.msg_find_error);
                        // The list refresh is queued after the notice. hideFindProgress sits
                        // outside the try, so the progress view is hidden even when reading the
                        // result count throws.
                        sendMessage(AppMessage.WM_VIEW_FIND_LIST_UPDATE);
                    } catch (Exception ex){ } hideFindProgress(); return true;


                case WM_TITLE_BAR_UPDATE_DATE:
                    // A positive lastTimestamp selects the full title info; otherwise only the
                    // clock is updated.
                    if(ttsController.lastTimestamp > 0){ updateTitleInfo(); }
                    else
                    {
                        updateTitleClock();
                    }
                    return true;
                case WM_VIEW_CLOSE:
                case WM_VIEW_CLOSE_ERROR:
                    closeView();
                    return true;
                case WM_VIEW_CLOSE_HIDE: try { setVisible(false); } catch(Exception ex) { } return true;
                case WM_VIEW_CLOSE_DIRECT: try { finish(); } catch(Exception ex) { } return true;
                case WM_VIEW_OPTION:
                    showViewOption();
                    return true;
                case WM_VIEW_OPTION_TEXT_FONT:
                    showFontOption(null);
                    return true;
                case WM_VIEW_OPTION_TEXT_COLOR:
                    showColorOption(null);
                    return true;
                case WM_OPTION_RESULT_OK: try
                {
                    MyApp.controller.updateLocale(getBaseContext());
                    MyApp.controller.applyActivityTheme(this);
                    MyApp.controller.reloadTheme();
                    // Screen settings get the wake lock and text kind. This runs after the locale
                    // and theme are reloaded so that it uses the new values.
                    MyApp.controller.applyScreenSettings(this, rootView, wakeLock, textKind, true, true);
                    MyApp.controller.applyStatusBar(this);
                    MyApp.controller.applyScreenTimeout(this, ttsController.lastTimestamp);
                    TtsManager.setRate(MyApp.controller.getTtsRate());
                    TtsManager.setPitch(MyApp.controller.getTtsPitch());
                    applyScreenMode(true);
                    sendMessage(AppMessage.WM_VIEW_CHANGE);
                    sendMessage(AppMessage.WM_VIEW_CHANGE_TITLE_BAR);
                    // The speech controller reloads after the rate and pitch are pushed to
                    // TtsManager.
                    ttsController.reload();
                    if(getTextView() != null)
                    {
                        applyViewColors();
                        applyViewBackground();
                        applyViewFont();
                        // The text info is refreshed before the page and EPUB options are set, and
                        // the final redraw uses all of them.
                        getTextView().getTextInfo();
                        getTextView().setPageSkipBlankLine(MyApp.controller.isPageSkipBlankLine());
                        getTextView().setPagePrevLine(MyApp.controller.getPagePrevLine());
                        getTextView().setEpubImageSize(MyApp.controller.getEpubImageSize());
                        getTextView().setEpubFontStyle(MyApp.controller.getEpubFontStyle());
                        getTextView().setEpubFontColor(MyApp.controller.getEpubFontColor());
                        getTextView().setEpubTextAlign(MyApp.controller.getEpubTextAlign());
                        getTextView().setTTS_TextColor(MyApp.controller.getTtsTextColor());
                        getTextView().redraw();
                    }
                } catch(Exception ex) { } return true;
                case WM_OPTION_CHANGE_LANG: MyApp.controller.applyLanguage(this); return true;
                // A theme change first locks rotation. The actual change clears the lock before
                // recreate.
                case WM_OPTION_CHANGE_THEME_REQ: this.rotationLocked = true; return true;
                case WM_OPTION_CHANGE_THEME: try
                { rotationLocked = false; BaseDialog.dismissAll(); recreate(); } catch(Exception ex) { } return true;
                // break, not return: after the notice, the message also goes to the shared
                // dispatcher below.
                case WM_MSG_FILE_FIRST: MessageDispatcher.notifyRes(getBaseContext(), LogLevel.SYSTEM,R.string.msg_book_first, false); break;
                case WM_MSG_FILE_LAST: MessageDispatcher.notifyRes(getBaseContext(), LogLevel.SYSTEM,R.string.msg_book_last, false); break;
                case WM_MSG_CONVERT_OK: MessageDispatcher.notifyText(getBaseContext(), LogLevel.SYSTEM, MyApp.controller.getResString(getBaseContext(), R.string.msg_epub_convert_ok), true); return true;
                case WM_MSG_CONVERT_ERROR: MessageDispatcher.notifyText(getBaseContext(), LogLevel.ERROR, MyApp.controller.getResString(getBaseContext(), R.string.msg_epub_convert_error), true); return true;
                case WM_MSG_CONVERT_TYPE_ERROR: MessageDispatcher.notifyText(getBaseContext(), LogLevel.ERROR, MyApp.controller.getResString(getBaseContext(), R.string.msg_epub_convert_type_error), true); return true;
                case WM_MSG_PROGRESS_DELAY_CLOSE: this.closeProgressDialog(); MyApp.controller.hideProgress(); return true;
                // A null or empty path reports the message as not handled.
                case WM_MSG_SHOW_IMAGE: if(tmpCallFile == null || tmpCallFile.isEmpty()) return false;
                    try
                {
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    if(bookPath == null) return false;
                    showImage(bookPath.getFirstSegment());
                } catch(Exception ex) { } return true;
                case MSG_SHOW:
                {
                    int tmpRet1 = FileOps.getCacheManager().getErrorCode(); if(tmpRet1 != 0) MyApp.controller.showMessage(this, AppMessage.MSG_ERROR, tmpRet1);
                } return true;
                case WM_FILE_OPEN_FUNC_REQ: try
                {
                    if(getTextView() != null) getTextView().openWithOptions(fileStore, items, bookContent, "", -1);
                } catch(Exception ex) { }
                finally
                {
                    // The finally block always closes the progress dialog and clears the loading
                    // state, whether or not the open succeeded.
                    sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                    if(getTextView() != null) { getTextView().setLoading(false); getTextView().refreshView(); }
                } return true;
                case WM_TITLE_BAR_UPDATE:  MyApp.controller.applyStatusBar(this); updateTitleInfo(); applyTitleBar(); return true;
                case MSG_HEADSET_CONNECT: return true;
                // The disconnect action runs only when the headset-stop option is on. Connect is
                // consumed with no action.
                case MSG_HEADSET_DISCONNECT: if(MyApp.controller.isHeadsetStopEnabled()) try { onHeadsetDisconnect(); } catch(Exception ex) { } return true;
                case MSG_DEVICE_LOGIN_REQ: FileOps.getCacheManager().requestDeviceLogin(this); return true;
                // When the command does not run, the message is reported as not handled and the
                // intent is not processed.
                case COMMAND_RUN_INTENT: if(!getTextView().runCommand(tmpCallFile)) return false; handleIntent(getIntent()); return true;
                case TTS_SPEAK_START: onTtsStart(); return true;
                case TTS_SPEAK_ERROR: onTtsError(); return true;
                case TTS_SPEAK_PAUSE: onTtsPause(); return true;
                case TTS_SPEAK_RESUME: onTtsResume(); return true;
                // Stopping speech also releases the engine and cancels its notification.
                case TTS_SPEAK_STOP: onTtsStop(); MyApp.controller.releaseTts(this); MyApp.controller.cancelTtsNotification(getBaseContext()); return true;
                case TTS_SPEAK_CLOSE: onTtsClose(); return true;
                case TTS_SPEAK_DONE: onTtsDone(); return true;

                case WM_NOTI_TTS_START: playTts(); return true;
                // A pause is sent only while the engine is speaking.
                case WM_NOTI_TTS_PAUSE: if(ttsController.isSpeaking2()) sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE); return true;
                case WM_NOTI_TTS_STOP: stopAutoScroll(); stopTts(); return true;
                case WM_NOTI_TTS_OPTION: btnQuickMenu_TTS_OptionClick(null); return true;
                case WM_AUTO_SCROLL_START: setAutoScrollIcon(true); updateAutoScrollButtons(); return true;
                case WM_AUTO_SCROLL_STOP: stopAutoScroll(); setAutoScrollIcon(false); updateAutoScrollButtons(); return true;
                case WM_TOUCH_VIEW_OPTION_AUTO: showViewOptionAuto(); return true;
                case WM_TOUCH_VIEW_OPTION: onViewMenuClick(getTextView()); return true;
                // While speech is active, a touch pauses it; otherwise it starts speech.
                case WM_TOUCH_TTS_PLAY_PAUSE: if(!ttsController.isActive()) { startTts(false); } else{pauseTts();} return true;
                // Same test as play/pause, but an active session is stopped instead.
                case WM_TOUCH_TTS_PLAY_STOP: if(!ttsController.isActive()) { startTts(false); } else{stopTts();} return true;
                case WM_TOUCH_TTS_GOTO_POS: btnControl_TTS_PosRestoreClick(null); return true;
                case WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT: btnControl_TTS_PlayCur_TextSelect(null); return true;
                case WM_TOUCH_TTS_PLAY_CUR: btnControl_TTS_PlayCurClick(null); return true;
                // Also ends with break, so the dispatcher sees this message after the click runs.
                case WM_TOUCH_AUTO_SCROLL: btnQuickMenu_AutoScrollClick(getTextView()); break;
                case WM_TOUCH_OPTION: btnOptionClick(null); return true;
                case WM_TOUCH_COPY_PAGE: getTextView().copyPage(false, false); return true;
                case WM_TOUCH_COPY_PAGE_WORDWRAP: getTextView().copyPage(false, true); return true;
                case WM_TOUCH_FILE_DELETE: deleteCurrentFile(); return true;
                // When the main screen is showing, the shared flag and timestamp are set before
                // returning to it. In both branches the exit is then forwarded to main.
                case WM_TOUCH_APP_EXIT: if(ActivityTracker.isMainViewing()) { SyncManager.active = true; actViewText.lastActivityTime = System.currentTimeMillis(); returnToMain(); } else { exitApp(); } MyApp.controller.sendToMain(AppMessage.WM_TOUCH_APP_EXIT.getValue(), new String[0]); return true;
                case WM_TOUCH_GOTO_HOMESCREEN: MyApp.controller.goHomeScreen(this); return true;

                case WM_PAGE_ANI_PREV:
                    try
                    {
                        // Both directions use the same animation resource.
                        ViewUtils.startAnimation(getTextView(), 2130772032);
                    }
                    catch(Exception ex){ }
                    return true;
                case WM_PAGE_ANI_NEXT:
                    try
                    {
                        ViewUtils.startAnimation(getTextView(), 2130772032);
                    }
                    catch(Exception ex){ }
                    return true;
            }

            // Cases that end with break, and every type without a case, reach the shared
            // dispatcher here; only when it declines does the message go on to handleOtherMessage.
            if(MessageDispatcher.handleMessage(this, tmp, tmpType))
            {
                return true;
            }
        }
        catch(Exception ex)
        {
        }

        // Also reached when any step above throws, because the outer catch swallows the exception.
        // Such a message is then offered to handleOtherMessage even if a case had already partly
        // run.
        return handleOtherMessage(tmp);
    }
}
