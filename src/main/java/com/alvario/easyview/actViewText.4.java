package com.alvario.easyview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.catalog.BookEntry;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.FileDetailDialog;
import com.alvario.easyview.ezview.PageAdapter;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import java.util.List;
import app.reader.options.KeyAction;
import app.reader.options.SplitMode;
import options.TouchArea;
import app.reader.options.ViewDirection;
import app.reader.options.ViewMode;
import app.settings.FileListPageView;
import app.settings.SettingsPanel3;
import app.settings.TextViewSettingsPage;
import app.download.BackgroundTask;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.tts.TtsManager;
import app.remote.ErrorLogger;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.AdManager;
import app.viewer.BookmarkManager;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

public class actViewText extends AppCompatActivity {

    final private ViewMode viewType = ViewMode.TEXT;
    final private ColorMode textKind = ColorMode.TEXT;
    private final boolean readOnly;

    final private List items;
    final private IntentLauncher gestureListenerLeft;
    private ButtonPanel dialogHost;
    final private BackgroundTask dialogC;

    public static long lastActivityTime;

    private final int columnCount;

    private int lastPosition;
    private boolean isPaused;

    final private AdManager pageStore;
    final private PageAdapter ezView;

    private LinearLayout buttonBar;
    private FileListPageView bannerView;
    private String searchText;
    private final int currentPage;
    private int backColor;

    private KeyAction bookLoader;
    final private NavHistory appSettings;
    final private BookmarkManager bookmarkManager;
    final private KeyValueStore fileStore;
    final private TextBuilder bookContent;
    final private TtsController ttsController;
    final private BackgroundTask bookmarkStore2;

    private final int fontSize;

    private LinearLayout languageLabelLayout;
    private PowerManager.WakeLock wakeLock2;
    private Handler uiHandler;
    final private String fileName2;

    static void callRefreshView(actViewText text) {
        text.refreshView();
    }

    static boolean callHandleTouch(actViewText text, MotionEvent event, TouchArea area, boolean flag) {
        return text.handleTouch(event, area, flag);
    }

    private void resetTtsPosition(){
        // A zero timestamp makes the next refresh treat the speech position as unset.
        ttsController.lastTimestamp = 0L;
        refreshTtsPosition();
    }

    private void showRemoveDialog(){
        try{
            // Nothing is shown when the current path cannot be parsed. The bare name is captured
            // for the confirm callback.
            BookEntry entry = BookEntry.parse(getFilePath());
            if(entry==null) return;

            final String rm_bare_name = entry.getFirstSegment();

            String tstring = MyApp.controller.getStringRes(getBaseContext(), R.string.msg_confirm_file_remove);
            AlertDialog.Builder alertDialogBuilder = ThemeHelper.createDialogBuilder(this);

            alertDialogBuilder.x(MyApp.controller.getStringRes(getBaseContext(), R.string.app_name)).j(tstring)
                    .s(MyApp.controller.getStringRes(getBaseContext(), R.string.str_ok)
                            , (di,i)->onTextDialogChoice(rm_bare_name,di,i))
                    .l(MyApp.controller.getStringRes(getBaseContext(), R.string.str_cancel), null);

            ThemeHelper.showBuilderDialog(getBaseContext(), alertDialogBuilder);

        }
        catch(Exception e){}

    }

    private boolean handleAppMessage(Message msg) {
        try{
            // An unknown or failing message value lands in the outer catch and returns false,
            // which tells the handler the message was not consumed.
            AppMessage messageType = AppMessage.fromValue(msg.what);

            try {
                String LOCAL_FILE_PATH="";
                String LOCAL_ACTION_NAME="";
                Bundle msgParams;
                if(msg.getData()!=null){
                    msgParams = msg.getData();
                    LOCAL_FILE_PATH=msgParams.getString("file");
                    LOCAL_ACTION_NAME=msgParams.getString("action");
                }
            }
            catch(Exception e){}

            switch(messageType) {

                case MSG_HIDE:
                    ErrorLogger.dismiss();
                    return true;

                case MSG_TTS_ERROR_DATA:
                case MSG_TTS_ERROR_LANG:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        MessageDispatcher.showLevelResourceFlagged(getBaseContext(),LogLevel.ERROR, R.string.tts_status_data_error,true);
                        return true;
                    }

                case MSG_WAIT_WORK:
                    MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_wait_work);
                    return true;

                case MSG_WAIT_CONNECT:
                    MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_wait_connect);
                    return true;

                case MSG_CONNECT_ERROR:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        MyApp.controller.handleMessageWithStats(this, messageType);
                        return true;
                    }

                // A successful connection needs no UI change. It falls through to the common
                // return true.
                case MSG_CONNECT_OK:
                    break;

                case MSG_FILE_OPEN_DOWN_START:
                case MSG_FILE_DOWN_START:
                    {
                        // The download is prepared before progress is shown. If progress display
                        // is hidden, only a loading notice appears.
                        prepareDownload();

                        if( MyApp.controller.isProgressHidden()){
                            MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_file_loading);
                            break;
                        }
                        else{
                            MyApp.controller.updatePlaybackInfo(getBaseContext());
                        }
                        break;
                    }

                case MSG_FILE_OPEN_DOWN:
                case MSG_FILE_DOWN:
                    {
                        if( MyApp.controller.isProgressHidden()){
                            MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_file_loading);
                        }
                        else{
                            MyApp.controller.updateProgressInfo(getBaseContext());
                        }
                    }
                    break;

                case MSG_FILE_RENAME_ERROR:
                case MSG_FILE_OPEN_DOWN_ERROR:
                case MSG_FILE_OPEN_DOWN_STOP:
                case MSG_FILE_DOWN_ERROR:
                case MSG_FILE_DOWN_STOP:
                case MSG_FILE_PREV_NEXT_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR_FIRST:
                case MSG_FILE_PREV_NEXT_ERROR_LAST:
                    {
                        MessageDispatcher.hideProgress();

                        MyApp.controller.handleMessageWithStats(this, messageType);

                        MyApp.controller.enterPlayMode(getBaseContext());
                        break;
                    }

                case MSG_FILE_DOWN_OK:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        break;
                    }

                case MSG_FILE_OPEN_DOWN_OK:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());

                        // After an opened download finishes, a sync is started for the cached file
                        // name. The file is opened whether the sync completes or fails.
                        SyncManager.startSyncWithCheck(this,false, ViewUtils.getString(FileOps.getCacheManager().getResult(),"file_name"),
                            new SyncManager.SyncCallback() {

                                @Override
                                public void onFailure(String fn) {
                                    super.onFailure(fn);
                                    actViewText.openFile(actViewText.this,fn, FileKind.AUTO);
                                }

                                @Override
                                public void onComplete(String fn) {
                                    super.onComplete(fn);
                                    actViewText.openFile(actViewText.this, fn, FileKind.AUTO);
                                }
                        });
                        break;
                    }

                // This returns without hiding progress or entering play mode, unlike the other
                // completion messages.
                case MSG_FILE_OPEN_STREAM_DOWN_OK:
                    return true;

                case MSG_FILE_PREV_NEXT_OK:
                    {
                        String treeString=ViewUtils.getString(
                            FileOps.getCacheManager().getResult(),"file_name");

                        // With confirm-open enabled, the previous or next file is offered for
                        // selection. Otherwise it is opened directly.
                        boolean delayedSelection=MyApp.controller.isConfirmOpen();

                        if(delayedSelection) {
                            sendMessage(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, treeString);
                        }
                        else{
                            sendMessage(AppMessage.WM_FILE_OPEN_REQ_AUTO, treeString);
                        }
                        break;
                    }

                case MSG_FILE_DELETE_OK:
                    {
                        List aTree = ViewUtils.getList(
                            FileOps.getCacheManager().getResult(),"file_list");

                        // Marks and recent entries are removed only when the reported count is
                        // positive. Names that BookEntry cannot parse are skipped, and the rest
                        // are still processed.
                        if(ViewUtils.getInt(
                            FileOps.getCacheManager().getResult(),"file_count")>0) {
                            for (Object filename_ : aTree) {

                                String filename = (String) filename_;
                                BookEntry entry = BookEntry.parse(filename);
                                if(entry==null) continue;

                                MyApp.controller.removeRecentFile(getBaseContext(),filename,false);
                                MyApp.controller.removeFileMarks(getBaseContext(), filename, entry.isVisible(),false);

                            }

                            MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.NORMAL, R.string.msg_file_delete_ok);
                        }
                        break;
                    }

                case MSG_FILE_SYNC_COPY_OK:
                case MSG_FILE_SYNC_COPY_STOP:
                case MSG_FILE_SYNC_COPY_ERROR:
                    {
                        MessageDispatcher.hideProgress();

                        MyApp.controller.handleMessageWithStats(this, messageType);

                        MyApp.controller.enterPlayMode(this);

                        // When sync errors are configured to show, the app exits after any sync
                        // copy result, including success.
                        if(SyncManager.showErrors){
                            requestExit();
                        }
                        break;
                    }

                // Unlisted messages get the same treatment as errors: progress is hidden, play
                // mode is restored, and the message is reported.
                default:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        MyApp.controller.handleMessageWithStats(this, messageType);
                        break;
                    }

            }

            return true;
        }
        catch(Exception e){
            return false;
        }

    }

    private void updateInfoText() {
        try{
            String mainMsg=MyApp.controller.getStringRes(getBaseContext(), R.string.str_help1) + "> ";
            if(getPageAdapter().pageMode) {
                mainMsg += (MyApp.controller.getStringRes(getBaseContext(), getLayoutStyleId()));
            }
            else {
                mainMsg += (MyApp.controller.getStringRes(getBaseContext(), getTtsLabelRes()));
            }
            ViewUtils.setText(findViewById(R.id.tv_main_help), mainMsg);

        }
        catch(Exception e){}
    }

    private void releaseWakeLock(){
        MyApp.controller.releaseWakeLock(wakeLock2);
    }

    static void callOnTextInput(actViewText text, String value) {
        text.onTextInput(value);
    }

    static void callUpdateStatus(actViewText text) {
        text.updateStatus();
    }

    private void stopSpeech()
    {
        try{
            if(ttsController.isActive()) {
                sendTtsMessage(AppMessage.TTS_SPEAK_CLOSE);
            }
            getTextView().clearHighlight();

            if(getTextView().isAutoScrolling()) getTextView().stopAutoScroll();
        }
        catch(Exception e){}

    }

    private void saveLastRead(){
        try{
            // The activity time is recorded only while sync is active. The text is synced in
            // either case.
            if (SyncManager.active) {
                lastActivityTime = System.currentTimeMillis();
            }

            String buffer_string = readSyncText();

            MyApp.controller.syncText(this,buffer_string);
        }
        catch(Exception e){}
    }

    private void showContextMenu(View anchor){
        try{
            FileDetailDialog detailDialog = new FileDetailDialog(this, getFilePath(), new FileDetailDialog.CloseListener());

            detailDialog.show();
        }
        catch(Exception e){}
    }

    private void onLayoutDone(){}

    private void scheduleAutoClose()
    {
        // The wake lock timeout is 10 × 60 × 1000 = 600000 ms, which is ten minutes.
        ViewUtils.acquireWakeLock(wakeLock2, 10 * 60 * 1000L);
    }

    static boolean callIsReadyForInput(actViewText text) {
        return text.isReadyForInput();
    }

    static void callSendMessageAt(actViewText text, AppMessage msgType, int value, String[] args) {
        text.sendMessageAt(msgType, value, args);
    }

    private void requestExit() {
        // Exit is posted through the main handler when one exists, so it runs on that handler's
        // queue. Otherwise the app exits directly.
        if (MyApp.controller.getMainHandler() != null) {
            ViewUtils.postMessage(MyApp.controller.getMainHandler(), AppMessage.WM_APP_EXIT.getValue());
        } else {
            MyApp.controller.exitApp(this);
        }
    }

    private boolean jumpToSection(String sectionId)
    {
        if (sectionId != null && !sectionId.isEmpty())
        {
            try {
                // Section ids are looked up in the table of contents with a "^^" prefix. The
                // position moves only if the resulting line occurs in the current section text. A
                // null, empty or unmatched id returns false without moving.
                String idLine = FileOps.getProgressDialog().getDocument().getToc().lookup("^^"+sectionId);
                int textIndex = getTextView().getSection().indexOf(idLine);

                if(textIndex>=0){
                    getTextView().setPos(textIndex);
                    return true;
                }
            }
            catch(Exception e){}
        }

        return false;
    }

    private void addBookmark(boolean animate) {
        try{
            String bookmarkText = getTextView().getLineText_Bookmark();
            String fileName3 = getFilePath();

            // The root alias is stripped before parsing, so bookmarks and the spine list are keyed
            // by the stripped path.
            String baseName = StoragePaths.stripRootAlias(getBaseContext(), fileName3);
            BookEntry entry = BookEntry.parse(baseName);
            if(entry==null) return;

            MyApp.controller.saveSpineList(getBaseContext(), baseName, getTextView().getSpineList());

            TabRefreshState.saveDocument(this, baseName, getTextView().getPosition(-1), getTextView().getFileBufLen(), bookmarkText,
                new BookmarkDialog.Listener(){
                    @Override
                    public void onSaved(BookmarkDialog dialog, String bookmarkTitle) {
                        // After a bookmark is saved, this activity's bookmarks and other tabs are
                        // both told to reload.
                        actViewText.reloadBookmarks(actViewText.this, true);
                        TabRefreshState.requestBookmarkReload();
                    }
                }
            ,animate);
        }
        catch(Exception e){}
    }

    private void initHandler(){

        try {
            if(uiHandler==null){
                // The handler is built once on the main looper, but it is registered with the
                // controller on every call, so the controller always holds this activity's
                // handler.
                uiHandler = new Handler(Looper.getMainLooper(), (msg)->onHandlerMessage(msg));
            }
            MyApp.controller.setHandler(uiHandler);
        }
        catch(Exception e){}

    }

    static boolean callIsLoaded(actViewText text) {
        return text.isLoaded();
    }

    static void callSendMessage(actViewText text, AppMessage msgType, String[] args) {
        text.sendMessage(msgType, args);
    }

    private void toggleSpeech() {
        try{
            if(!ttsController.isActive()) return;

            // Pause and resume go through sendTtsMessage, so the handler must exist before either
            // is sent.
            if(uiHandler == null) initHandler();

            if(ttsController.isSpeaking2()){
                sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE);
            }
            else{
                sendTtsMessage(AppMessage.TTS_SPEAK_RESUME);
            }
        }
        catch(Exception e){}
    }

    private void beginSearch() {
        try{
            isPaused = true;

            // The adapter is reset before the count is shown, so the page info displays the count
            // after the reset.
            getPageAdapter().reset();

            ViewUtils.setText(findViewById(R.id.tv_page_info), String.valueOf(getPageAdapter().getCount()));

            showSearchProgress(isPaused);

            bookmarkStore2.cancel();
        }
        catch(Exception e){}
    }

    private void attachGestures()
    {
        try{

            bookmarkManager.refreshMarker(this);

        }
        catch(Exception e){}

    }

    private void refreshItems() {
        try{
            // The layout is told pages are available only when the item list is non-empty.
            applyLayout(items.isEmpty() == false);
        }
        catch(Exception e){}
    }

    static void callCloseViewer(actViewText text) {
        text.closeViewer();
    }

    static void callSetFullScreen(actViewText text, boolean enabled) {
        text.setFullScreen(enabled);
    }

    /**
     * This works as a toggle. If speech is active it is stopped and any open dialog host is
     * closed. Otherwise speech is prepared and started. Delay and volume are copied into
     * TtsManager before either branch.
     */
    private void stopReading(boolean autoPlay)
    {
        try{
            TtsManager.setSpeakDelay(MyApp.controller.getSpeakDelay());
            TtsManager.setVolume(MyApp.controller.getSpeakVolume());

            initHandler();

            // Auto-scroll is stopped before speech starts or stops, so the two do not move the
            // text at the same time.
            if(getTextView().isAutoScrolling()) getTextView().stopAutoScroll();

            if(ttsController.isActive()) {

                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);

                BaseDialog2 host = this.dialogHost;
                if(host!=null) host.handleClose();

            }
            else {

                prepareSpeech();

                ttsController.refresh(getBaseContext(), autoPlay);

            }
        }
        catch(Exception e){}
    }

    private void findNext(boolean forwardSearch) {
        try{
            // Search needs a pattern longer than one character that TextBuilder can convert to
            // characters. An empty or null pattern returns without showing a message.
            if(searchText==null||searchText.isEmpty()) return;

            if (ViewUtils.textLength(searchText)<=1) {
                MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.ERROR,R.string.msg_bad_search_request);
                return;
            }
            if(TextBuilder.stringToChars(searchText)==null) {
                return;
            }

            ViewUtils.hideKeyboard(getCurrentFocus());
            // beginSearch marks the search as paused and cancels any running job. The flag is then
            // cleared so the progress display shows an active search.
            beginSearch();
            isPaused=false;

            showSearchProgress(isPaused);

            Runnable job;

            // Page mode and text mode use different search jobs. A null job means nothing is
            // submitted.
            if (getPageAdapter().pageMode){
                job = createPageSearch(forwardSearch);
            }
            else{
                job = createTextSearch(forwardSearch);
            }
            if(job==null) return;

            bookmarkStore2.execute(job);

        }
        catch(Exception e){}
    }

    private void showHelp()
    {
        appSettings.show(this);
    }

    private void toggleOption(View v) {
        try{
            if(getTextView()==null) return;

            // The setting is saved and applied first. The ON/OFF notice appears only if the value
            // actually changed.
            boolean orgValue=MyApp.controller.isAutoIndent();

            MyApp.controller.setAutoIndent(!MyApp.controller.isAutoIndent());

            MyApp.controller.saveSettings(this);

            getStyleOptions().apply(MyApp.controller.getAutoIndentValue());

            if(MyApp.controller.isAutoIndent()==orgValue) return;
            String msg=ViewUtils.getResString(this, R.string.str_auto_indent);
            if(MyApp.controller.isAutoIndent())
                msg+=" \u21d2 ON";
            else
                msg+=" \u21d2 OFF";

            MessageDispatcher.showLevelTextFlagged(this, LogLevel.NORMAL, msg, false );
        }
        catch(Exception e){}
    }

    private void applyLayout(boolean pagesAvailable) {
        refreshButtons();
        ButtonLayoutHelper.applyActivityThemeSame(this, backColor, pagesAvailable);
    }

    static void callOpenSettings(actViewText text) {
        text.openSettings();
    }

    static void callSetToolbarShown(actViewText text, boolean shown) {
        text.setToolbarShown(shown);
    }

    private void togglePlayback(){
        try{
            if(ttsController.isActive()) {
                toggleSpeech();
            }
            else {
                stopReading(false);
            }
        }
        catch(Exception e){}
    }

    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Keys are ignored while any BaseDialog2 is showing, while the toolbar is hidden, or when
        // the key code is 0. Returning false lets the framework handle them.
        if(BaseDialog2.isAnyShowing()) return false;
        if(isToolbarHidden()) return false;
        if(keyCode==0) return false;

        try{
            int metaState = event.getMetaState();
            // A nonzero meta state counts as a modifier combination only while Num Lock is off.
            // With Num Lock on, even Shift or Alt presses fall through to the unmodified key table
            // below.
            if(metaState!=0 && (metaState&KeyEvent.META_NUM_LOCK_ON)==0) {

                // Alt is tested before Shift, and Shift before Ctrl, so a combination such as
                // Alt+Shift is handled only by the Alt table. Each table returns, so a key missing
                // from the first matching table is reported as unhandled rather than tried in the
                // next one.
                if((metaState&(KeyEvent.META_ALT_LEFT_ON|KeyEvent.META_ALT_ON))!=0){
                    // "Alt"修飾キー
                    switch(keyCode){

                        case KeyEvent.KEYCODE_B:
                            onBookmark_ListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_T:
                            onFileListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_F:
                            onFolderListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            getTextView().moveSection(-1,false);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            getTextView().moveSection(1,false);
                            return true;

                        default:
                            return false;

                    }
                }

                if((metaState&(KeyEvent.META_SHIFT_LEFT_ON|KeyEvent.META_SHIFT_ON))!=0){

                    switch(keyCode){
                        case KeyEvent.KEYCODE_1:
                            // Each split mode change is applied to the view first, then copied
                            // into the controller from the view, saved, and shown in the page box,
                            // so all three agree on what the view accepted.
                            getTextView().setSplitMode(SplitMode.AUTO);
                            MyApp.controller.setSplitMode(getTextView().getSplitMode());
                            MyApp.controller.saveSettings(getBaseContext());
                            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                            return true;

                        case KeyEvent.KEYCODE_2:
                            getTextView().setSplitMode(SplitMode.SPLIT);
                            MyApp.controller.setSplitMode(getTextView().getSplitMode());
                            MyApp.controller.saveSettings(getBaseContext());
                            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                            return true;

                        case KeyEvent.KEYCODE_B:
                            onBookmark_ListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_T:
                            onFileListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_V:
                            {
                                ViewDirection before = MyApp.controller.getViewDirection();
                                ViewDirection leftRight = ViewDirection.LEFT_RIGHT;
                                // LEFT_RIGHT switches to RIGHT_LEFT, and any other direction
                                // becomes LEFT_RIGHT.
                                SettingsPanel3.setViewDirection(this, before == leftRight ? ViewDirection.RIGHT_LEFT : leftRight, getSettingsListener2());
                                return true;
                            }

                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_F:
                            onFolderListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Shift+Up and Shift+Down change the spacing pair in steps of 5.
                            // Shift+Left and Shift+Right change word spacing by the same step.
                            TextViewSettingsPage.adjustSpacingPair(this,-5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            TextViewSettingsPage.adjustSpacingPair(this,5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            TextViewSettingsPage.adjustWordSpacing(this,-5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            TextViewSettingsPage.adjustWordSpacing(this,5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_GRAVE:
                            getTextView().setSplitMode(SplitMode.NONE);
                            MyApp.controller.setSplitMode(getTextView().getSplitMode());
                            MyApp.controller.saveSettings(getBaseContext());
                            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                            return true;

                        case KeyEvent.KEYCODE_MINUS:
                            TextViewSettingsPage.adjustTextSize(this, -TextViewSettingsPage.getTextSizeStep(false), getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_EQUALS:
                            TextViewSettingsPage.adjustTextSize(this, TextViewSettingsPage.getTextSizeStep(false), getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_LEFT_BRACKET:
                            SettingsPanel3.adjustMargin(this, -5, getSettingsListener2());
                            return true;

                        case KeyEvent.KEYCODE_RIGHT_BRACKET:
                            SettingsPanel3.adjustMargin(this, 5, getSettingsListener2());
                            return true;

                        default:
                            return false;
                    }
                }

                if((metaState&(KeyEvent.META_CTRL_ON|KeyEvent.META_CTRL_LEFT_ON))!=0){

                    switch(keyCode){
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_PAGE_UP:
                            getTextView().setPage(0);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            {
                                // This is the index of the last page. A page maximum of 0 gives
                                // -1, which is clamped to page 0 so setPage never receives a
                                // negative index.
                                int page_count=getTextView().getInfo_PageMax()-1;
                                if(page_count<0) page_count=0;
                                getTextView().setPage(page_count);
                                return true;
                            }

                        default:
                            return false;
                    }
                }

                // Any other modifier, such as Meta or Fn, is left unhandled so the system can
                // process it.
                return false;
            }

            switch(keyCode){

                case KeyEvent.KEYCODE_1:
                    getTextView().setSplitMode(SplitMode.AUTO);
                    MyApp.controller.setSplitMode(getTextView().getSplitMode());
                    MyApp.controller.saveSettings(getBaseContext());
                    ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                    return true;

                case KeyEvent.KEYCODE_2:
                    getTextView().setSplitMode(SplitMode.SPLIT);
                    MyApp.controller.setSplitMode(getTextView().getSplitMode());
                    MyApp.controller.saveSettings(getBaseContext());
                    ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                    return true;

                // The break leaves the switch and skips the catch, so control reaches the Tab
                // handler after the try block. Every other case returns before that point.
                case KeyEvent.KEYCODE_TAB:
                    break;

                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (getTextView() != null) {
                        getTextView().clearSelection();
                        updatePage(false, true);
                    }
                    return true;

                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (getTextView() != null) {
                        getTextView().clearSelection();
                        updatePage(true, true);
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    {
                        if (getTextView() != null) {
                            getTextView().clearSelection();
                            // The left and right arrow keys are mapped to forward or backward by
                            // the text view, so their meaning follows the current reading
                            // direction.
                            updatePage(getTextView().resolveDirection(false), true);
                        }
                        return true;
                    }

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    {
                        if (getTextView() != null) {
                            getTextView().clearSelection();
                            updatePage(getTextView().resolveDirection(true), true);
                        }
                        return true;
                    }

                case KeyEvent.KEYCODE_SEARCH:
                    onMenu_TextFind(null);
                    return true;

                case KeyEvent.KEYCODE_SETTINGS:
                    if(MyApp.controller.isSettingsKeyPassed()){
                        // When the settings key is set to pass through, the event is handed to the
                        // superclass key-up handler instead of opening a menu.
                        return super.onKeyUp(keyCode, event);
                    }
                    else if(ttsController.isActive() || isPlayerReady()) {
                        showQuickMenu();
                    }
                    else {
                        showMainMenu();
                    }
                    return true;

                case KeyEvent.KEYCODE_GRAVE:
                    getTextView().setSplitMode(SplitMode.NONE);
                    MyApp.controller.setSplitMode(getTextView().getSplitMode());
                    MyApp.controller.saveSettings(getBaseContext());
                    ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                    return true;

                case KeyEvent.KEYCODE_MINUS:
                    TextViewSettingsPage.adjustTextSize(this, -TextViewSettingsPage.getTextSizeStep(false), getStyleListener());
                    return true;

                case KeyEvent.KEYCODE_EQUALS:
                    TextViewSettingsPage.adjustTextSize(this, TextViewSettingsPage.getTextSizeStep(false), getStyleListener());
                    return true;

                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    // Without a modifier the bracket keys change the indent by 1. With Shift they
                    // change the margin by 5 instead.
                    TextViewSettingsPage.adjustIndent(this, -1, getStyleListener());
                    return true;

                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    TextViewSettingsPage.adjustIndent(this, 1, getStyleListener());
                    return true;

                default:
                    return false;
            }

        }
        catch(Exception e){
            return false;
        }

        // Tab: switch to the next split mode, wrapping around to the first
        try{
            // This cycles to the next split mode and wraps to 0 once the value reaches the size of
            // the split_mode_array resource. With three entries and current value 2, the next
            // value 3 is not below 3, so mode 0 is chosen.
            int nextMode = MyApp.controller.getSplitMode().getValue() + 1;
            SplitMode mode = SplitMode.fromValue(nextMode < ViewUtils.getArrayList(getBaseContext(), R.array.split_mode_array).size() ? nextMode : 0);
            getTextView().setSplitMode(mode);
            MyApp.controller.setSplitMode(getTextView().getSplitMode());
            MyApp.controller.saveSettings(getBaseContext());
            // This refreshes the page box label from the stored setting rather than from the mode
            // computed above, so the label matches what was saved.
            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
        }
        catch(Exception e){}
        return true;
    }

    private void resetViews(){
        resetTopBar();
        resetBottomBar();
    }

    private void toggleLayoutDirection(View v) {
        try{
            if(getTextView()==null) return;

            ViewDirection before = MyApp.controller.getViewDirection();

            ViewDirection dir=(before ==ViewDirection.LEFT_RIGHT ? ViewDirection.RIGHT_LEFT :ViewDirection.LEFT_RIGHT);
            MyApp.controller.setViewDirection(dir);
            MyApp.controller.saveSettings(this);

            getSettingsListener2().refresh();

            String msg=ViewUtils.getResString(this, R.string.str_layout_mode);

            MessageDispatcher.showLevelTextFlagged(this, LogLevel.NORMAL, msg, false );
        }
        catch(Exception e){}
    }

    private void showMainMenu(){
        try{

            MyApp.controller.showMenuBar(this, findViewById(R.id.vg_title_box),true);

            onLayoutDone();
            ViewUtils.hideKeyboard(getCurrentFocus());
        }
        catch(Exception e){}

        // Layout reattachment is in its own try block, so it still runs if showing the menu bar
        // fails.
        try{
            pageStore.onContainerAttached(languageLabelLayout);
            reapplyLayout();
            setViewShown(findViewById(R.id.bt_help), false);
        }
        catch(Exception e){}
    }
}
