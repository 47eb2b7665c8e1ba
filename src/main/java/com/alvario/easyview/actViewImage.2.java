package com.alvario.easyview;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.download.BackgroundTask;
import app.dropbox.FileTaskManager;
import app.spen.IndexConverter;
import app.reader.listeners.MotionSensor;
import app.reader.listeners.MotionSensorListener;
import app.reader.options.ActionListener;
import app.reader.options.KeyAction;
import app.reader.options.PageAction;
import app.reader.options.TapType;
import app.reader.options.TouchConfig;
import app.reader.options.TouchCorner;
import app.remote.ColorKeys;
import app.remote.InputSource;
import app.remote.MouseButton;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.remote.ViewerState;
import app.settings.FileListPageView;
import app.settings.PreferencesPanel;
import app.settings.ReaderMenuPanel;
import app.settings.StatusToast;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import app.settings3.MediaAction;
import app.settings3.MenuAction;
import app.settings3.ReaderAction;
import app.tts.TtsManager;
import app.viewer.BookmarkManager;
import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.ThemeHelper;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.LevelDialog;
import com.alvario.easyview.ezview.ViewerCore;
import com.alvario.easyview.recyclerview.FileListAdapter;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.List;
import java.util.Timer;

public class actViewImage extends AppCompatActivity {

    public static int activeCount;
    public static long lastCheckTime;
    public static boolean defaultEnabled = true;
    public static int lastRequestCode = -1;

    protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    private final boolean isDeviceChecked;
    private final int launchMode;
    private final TouchConfig touchConfig;
    private final ColorMode colorMode;
    private final boolean isTiltDevice;
    private final List pageList;
    private final ViewerState viewerState;
    private final ViewerCore viewer;
    private final BookmarkManager bookmarkManager;
    private final List pageList2;
    private final BackgroundTask backgroundTask;
    private final NavHistory animator2;
    private final OneShotFlags oneShotFlags;
    protected WebtoonRecyclerView webtoonView;
    protected int pageCount;
    protected volatile boolean autoScrollPaused;
    protected volatile int brightnessLevel;
    ReaderMenuPanel dialogHelper;
    private final PowerManager.WakeLock myWakeLock;
    private ViewGroup contentLayout;
    private boolean webtoonMode;
    private WebtoonViewController webtoonAdapter;
    private Handler iHandler;
    private int lastReadPosition;
    private boolean isLoadCompleted;
    private boolean isMenuShowed;
    private ActionListener dialogHelper2;
    private MotionSensor motionSensor;
    private MotionSensorListener motionSensorListener;
    private PreferencesPanel.PreferencesListener callback;
    private FileListPageView.PageCallback cropCallback;
    private int directionIndex;
    private int lastOrientation;
    private ButtonPanel dialog;
    private boolean isDialogShown;
    private final TtsController ttsController;
    private Timer timer;
    private boolean isBookmarked;

    /**
     * Does nothing in webtoon mode or before the speech controller is ready; the root handler is
     * created lazily so the pause/resume command has somewhere to go.
     */
    private void toggleTtsPause(){
        if (webtoonMode) return;
        try{
            if (ttsController.isReady() == false) return;
            if (iHandler == null) initRootHandler();
            if( ttsController.isSpeakingNow())
                sendCommand(AppMessage.TTS_SPEAK_PAUSE);
            else
                sendCommand(AppMessage.TTS_SPEAK_RESUME);
        }catch (Exception e){
        }
    }

    private void applyReaderAction(IndexConverter action, boolean isDown, boolean isShort){
        try{
            // The screen-awake refresh runs before every early return, so any sensor event counts
            // as activity even when the motion sensor option is off or the action is NONE.
            MyApp.config.keepScreenAwake(this, contentLayout, myWakeLock);

            if( MyApp.config.isMotionSensorEnabled() == false ) return;
            if( action == IndexConverter.NONE ) return;
            // Only the "down" edge of a sensor event acts, so one tilt gives one page turn rather
            // than two; the isShort flag then picks the direction for PAGE_MOVE.
            if( isDown == false ) return;

            if( action == IndexConverter.PAGE_MOVE ) refreshView(isShort);
            else
            if( action == IndexConverter.PAGE_PREV ) refreshView(false);
            else
            if( action == IndexConverter.PAGE_NEXT ) refreshView(true);
            else
            if( action == IndexConverter.TTS ) {
                applyScrollAction(ReaderAction.AUTO_SCROLL, MediaAction.NONE, false);
            }
            else
            if( action == IndexConverter.AUTO_SCROLL){
                applyScrollAction(ReaderAction.AUTO_SCROLL, MediaAction.NONE, false);
            }
        }catch (Exception e){}
    }

    private void ensureNavigator(){
        try{
            if (animator2.getNavigator() == null) {
                animator2.setNavigator(new NavHistory.Navigator() {
                    @Override
                    public String getPath() {
                        return actViewImage.getCurrentFilePath(actViewImage.this);
                    }

                    @Override
                    public void openPath(String p) {
                        // Opening a history entry never throws back to the navigator: any failure
                        // while classifying the path falls through to the final open with whatever
                        // kind was set so far (AUTO by default).
                        try {
                            FileKind kind = FileKind.AUTO;
                            try {
                                final BookEntry entry = BookEntry.fromPath(p);
                                if (entry == null) {
                                    actViewImage.openFileAs(actViewImage.this, p, kind);
                                    return;
                                }
                                // Entries whose parent folder is the app directory are reopened as
                                // saved items by page floor instead of as files.
                                final String root = entry.getParentPath(true, false);
                                if( ViewUtils.isSamePath(root, AppPaths.getAppDir(false)) ){
                                    actViewImage.openSavedItem(actViewImage.this, entry.getPageFloor());
                                    return;
                                }
                                FileType ft = FileType.fromPath(root);
                                // The kind is chosen from the parent path, so a page inside an
                                // image folder or archive opens in the image viewer rather than as
                                // text.
                                if(FileType.isImage(ft) || FileType.isArchive(ft)) kind = FileKind.IMAGE;
                            } catch (Exception ex) {
                            }
                            actViewImage.openFileAs(actViewImage.this, p, kind);
                        } catch (Exception e){}
                    }
                });
            }
        }catch (Exception e){}
    }

    private void showSyncStatus(){
        try {
            StatusToast.showSyncState(this, null, null, null);
        }catch (Exception e){
        }
    }

    /**
     * Acts as a toggle: if speech is already set up it is stopped and the button panel closed,
     * otherwise overlays are hidden and speech restarts. Auto-scroll is always stopped first so
     * the two never run together.
     */
    private void startSpeaking(boolean auto) {
        try {
            if (webtoonMode) return;
            // Speech needs the feature access check to pass; if it fails nothing else happens.
            if (FeatureAccessChecker.requireAcAccess(this) == false) return;

            TtsManager.setSpeakDelay(MyApp.config.getSpeakDelay());
            TtsManager.setVolume(MyApp.config.getSpeakVolume());

            initRootHandler();
            if (isAutoScrolling()) stopAutoScroll();
            if( ttsController.isReady() ){
                sendCommand(AppMessage.TTS_SPEAK_STOP);
                if(dialog != null) dialog.handleClose();
            }else {
                hideOverlay();
                ttsController.restartSpeaking(this.getBaseContext(), auto);
            }
        } catch (Exception e) {
        }
    }

    private void showLevelDialog(final View anchor_view) {
        try {
            new LevelDialog(this,
                    new LevelDialog.LevelDialogListener() {
                        @Override
                        public boolean onLevelChanged(int value) {
                            return super.onLevelChanged(value);
                        }

                        @Override
                        public void onCreated(LevelDialog dialog) {
                            try {
                                if (dialog.getOkButton() != null)
                                    actViewImage.resumeSession(actViewImage.this);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onSwitchChanged(boolean selected) {
                            actViewImage.resumeSession(actViewImage.this);
                        }

                        // Cancel runs the confirm steps too, so both paths reset the level and
                        // elapsed time; only a positive level is applied again after that.
                        @Override
                        public boolean onCancel(LevelDialog dialog) {
                            try {
                                onConfirm(dialog);
                                if( dialog.getLevel() > 0 ) actViewImage.applyLevel(actViewImage.this);
                                return true;
                            }catch (Exception e){
                                return false;
                            }
                        }

                        @Override
                        public boolean onConfirm(LevelDialog dialog) {
                            try{
                                actViewImage.resetLevel(actViewImage.this);
                                actViewImage.getTtsController(actViewImage.this).elapsedTime = 0L;
                                actViewImage.resumeSession(actViewImage.this);
                            }catch (Exception e){}

                            return true;
                        }
                    }
            ).show();

        } catch (Exception ex) {
        }
    }

    /**
     * Order matters: preferences load first so the screen options and toolbar buttons use the new
     * values.
     */
    private void reloadSettings(){
        loadPreferences();
        MyApp.config.applyScreenOptions(this);
        setupToolbarButtons(true);
    }

    private void setupNavigation(){
        ensureNavigator();
        animator2.setupToolbar(this);
    }

    /**
     * Pauses or resumes speech that is already set up, otherwise starts it fresh without auto
     * mode.
     */
    private void toggleSpeak() {
        if (webtoonMode) return;
        try{
            if (this.ttsController.isReady()) {
                toggleTtsPause();
            }
            else {
                startSpeaking(false);
            }
        }catch (Exception e){
        }
    }

    /**
     * Taps are ignored while text is being selected. Otherwise the first matching step wins: stop
     * auto-scroll, then close a visible side menu, then open view options.
     */
    private void onTouchAreaClick( ) {
        try{
            if( getTextView() != null && getTextView().isTextSelecting() ) return;

            if( this.isAutoScrolling() ) stopAutoScrollFromTouch();
            else
            if( ViewUtils.isVisible( getMenuLayout() ) ) toggleSideMenu(false, false);
            else
            sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION);

        }catch (Exception e){
        }
    }

    private void initWebtoonViewer(){
        try{
            // The adapter is cleared first so that if the recycler view is missing from the
            // layout, no stale controller from an earlier setup is kept.
            webtoonAdapter = null;
            webtoonView = findViewById(R.id.webtoon_recycler_view);
            if( webtoonView == null ) return;

            WebtoonViewController.ViewerCallback callback = new WebtoonViewController.ViewerCallback(){
                @Override
                public AppCompatActivity getDialog() {
                    return actViewImage.this;
                }
                @Override
                public boolean onEdgeReached(WebtoonViewController controller, boolean isLast){
                    navigateAdjacentFile(isLast);
                    return true;
                }
                @Override
                public boolean onTouchBegin(WebtoonViewController controller, MotionEvent e){
                    try{
                        if( actViewImage.getPageLoader(actViewImage.this) != null ){
                            final PageAction action = actViewImage.handleTouch(actViewImage.this, TapType.LONG_PRESS, e);
                            return actViewImage.getPageLoader(actViewImage.this).onLongPress(e, action);
                        }
                    }catch (Exception ex){}
                    return false;
                }
                @Override
                public boolean isBlocked(WebtoonViewController controller){
                    actViewImage.dispatchCommand(actViewImage.this, AppMessage.WM_VIEW_CHANGE, new String[0]);
                    return true;
                }
                @Override
                public boolean onPageChanged(WebtoonViewController controller, int page){
                    actViewImage.updatePageIndex(actViewImage.this, page);
                    return true;
                }
                @Override
                public boolean onGesture(MotionEvent e, InputSource fromMouse, MouseButton button, TapType tap, boolean isUp) {
                    return onGestureTouch(webtoonView, e, fromMouse, button, tap, isUp);
                }
                @Override
                public boolean onSingleTap(WebtoonViewController controller, MotionEvent e){
                    return actViewImage.forwardMotionEvent(actViewImage.this, e);
                }
                @Override
                public void onTouchMove(WebtoonViewController controller, MotionEvent e) {
                }
            };
            FileListAdapter adapter = new FileListAdapter(callback);
            webtoonAdapter = new WebtoonViewController(this, webtoonView, adapter, callback);
            // The controller is given orientation 1 before display options are applied, so those
            // options start from a known orientation.
            webtoonAdapter.applyOrientation(1);
            applyDisplayOptions();
            dialogHelper2 = new ActionListener(){

                @Override
                public boolean onTap(MotionEvent ev, PageAction action){
                    try{
                        if( webtoonView != null && webtoonView.isEnabled() ){
                            return onTouchAction(ev, action, false);
                        }
                    }catch( Exception e ){}
                    return false;
                }

                @Override
                public boolean onWheel(boolean isUp) {
                    try{
                        final KeyAction action = MyApp.config.getWheelAction();
                        switch( action ){
                            case WHEEL_PAGE:
                            case WHEEL_PAGE_HALF:
                            case WHEEL_LINE_3:
                            case WHEEL_LINE_5:
                                actViewImage.scrollByWheel(actViewImage.this, isUp);
                                return true;
                            default:
                                break;
                        }
                    }catch (Exception e){}
                    return super.onWheel(isUp);
                }

                @Override
                public boolean onDoubleTap(MotionEvent ev, PageAction action){
                    return false;
                }

                @Override
                public boolean onLongPress(MotionEvent ev, PageAction action){
                    if( webtoonView != null && webtoonView.isEnabled() ){
                        // Multi-finger long presses are ignored so that pinch gestures are not
                        // taken as a long-press action.
                        if( ev.getPointerCount() != 1 ) return false;
                        return onTouchAction(ev, action, false);
                    }
                    return false;
                }

                @Override
                public boolean onGesture(MotionEvent ev, InputSource fromMouse, MouseButton button, TapType tap, boolean isUp) {
                    return onGestureTouch(webtoonView, ev, fromMouse, button, tap, isUp);
                }

                @Override
                public boolean onCornerTap(MotionEvent ev, TouchCorner corner){
                    try{
                        if( webtoonView != null && webtoonView.isEnabled() ){
                            // A tap outside any corner is not handled; corner actions depend on
                            // both the current view type and the corner.
                            if( corner == TouchCorner.NONE ) return false;
                            PageAction action = MyApp.config.getCornerAction(actViewImage.getViewer(actViewImage.this).getViewType(), corner);
                            return onTouchAction(ev, action, true);
                        }
                    }catch( Exception e ){}
                    return false;
                }
            };
        }catch ( Exception e ){
        }
    }

    private void onEmptyHook(){
    }

    /**
     * Unlike toggleSpeak, a ready speech controller is stopped rather than paused.
     */
    private void toggleSpeakWithStop(){
        if (webtoonMode) return;
        try{
            if (this.ttsController.isReady()) stopTtsAndScroll();
            else startSpeaking(false);

        }catch (Exception e){
        }
    }

    private void openFileSimple(String path){
        openFile(path, false);
    }

    /**
     * Turning the sensor option off stops the sensor. The sensor and its listener are built once
     * and reused on later calls.
     */
    private void startMotionSensor(){
        try{
            if( MyApp.config.isMotionSensorEnabled() == false ){
                stopMotionSensor();
                return;
            }
            if( motionSensor == null ) motionSensor = new MotionSensor();
            if( motionSensorListener == null ){
                motionSensorListener = new MotionSensorListener() {
                    @Override
                    public void onTiltX(boolean isDown, float value) {
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getTiltXAction(), isDown, value > 0.0F);
                    }

                    @Override
                    public void onTiltY(boolean isDown, float value) {
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getTiltYAction(), isDown, value > 0.0F);
                    }

                    @Override
                    public void onShake() {
                        // Shakes have no release event, so they are always reported as down and
                        // positive.
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getShakeAction(), true, true);
                    }

                    @Override
                    public void onDoubleShake() {
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getDoubleShakeAction(), true, true);
                    }
                };
            }
            motionSensor.start(this, motionSensorListener);
        }catch (Exception e){}
    }

    private void onViewUpdate(){
        applyViewUpdate();
    }

    private void showControlsSafely(){
        try{
            showControls(true);
        }catch (Exception e){}
    }

    /**
     * Each stop step is guarded only by the shared catch, so if getTextView() throws, the
     * auto-scroll stop after it is skipped.
     */
    private void stopTtsAndScroll(){
        try{
            if( ttsController.isReady() ) sendCommand(AppMessage.TTS_SPEAK_STOP);
            getTextView().stopReading();
            if( isAutoScrolling() ) stopAutoScroll();
        }catch (Exception e){}
    }

    /**
     * prepareFileOpen runs before the path check, so even a null or empty path still goes through
     * the pre-open step before nothing is opened.
     */
    private void openFile(String path, boolean isPrevNext){
        prepareFileOpen();
        if( path == null || path.isEmpty() ) return;

        BookEntry entry = BookEntry.fromPath(path);
        if( entry == null ) return;
        // Every entry opened here gets flags set to -6 before its type is read.
        entry.setFlags(-6);
        FileType type = FileType.fromName(entry.getName());
        // A file counts as an image if its own name is an archive or image type, or if its inner
        // name is an archive.
        boolean isImage = FileType.isArchive(type)
                || FileType.isImage(type)
                || FileType.isArchive(FileType.fromName(entry.getInnerName()));

        //웹툰 모드에서는 이미지 파일을 메시지로 연다.
        if( isImage && webtoonMode ){
            if( isPrevNext ) sendMessage(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT, path);
            else sendMessage(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE, path);
            return;
        }

        // An unreadable local path shows an error and stops; an unreadable remote path is handed
        // to the remote opener on iHandler instead, with an empty task listener.
        if( new FileValidator(this, entry.getPath()).isReadable() == false ){
            if( StoragePaths.isRemotePath(this, path) ){
                FileOps.getInstance().openRemoteFile(this, iHandler, new FileTaskManager.TaskListener() {}, path, FileKind.AUTO, false);
            }else{
                MessageDispatcher.showLevelResource(getApplicationContext(), LogLevel.ERROR, 2131821593);
            }
            return;
        }

        // Anything not classed as an image is opened through the config as TEXT, never as AUTO.
        if( isImage ) openImageFile(path, FileKind.AUTO);
        else MyApp.config.openFile(this, path, FileKind.TEXT);
    }

    private void setupExtraViews(){
    }

    /**
     * Page changes are always queued with a 50 ms delay through the message handler rather than
     * applied at once.
     */
    private void setPage(int page){
        setPageDelayed(page, 50);
    }

    private void showMoreMenu(View anchor){
        try{
            ViewUtils.showPopupMenu(anchor, 2130903089, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    MenuAction menu = MenuAction.fromIndex(index);
                    switch (menu) {
                        case APP_SHARE:
                            MyApp.config.shareApp(actViewImage.this, null);
                            break;
                        case SET_WALLPAPER:
                            actViewImage.this.setWallpaper(anchor);
                            break;
                        case ADD_SHORTCUT:
                            actViewImage.this.btnShortcutClick(anchor);
                            break;
                        case FILE_CONVERT:
                            actViewImage.this.onFileConvert(anchor);
                            break;
                        case FILE_EXPORT:
                            actViewImage.this.onFileExport(anchor);
                            break;
                        case SYNC_NOW:
                            return actViewImage.syncNow(actViewImage.this);
                        case FOLDER_PREV:
                            actViewImage.this.openAdjacentFolder(false);
                            break;
                        case FOLDER_NEXT:
                            actViewImage.this.openAdjacentFolder(true);
                            break;
                        case BOOK_INFO:
                            actViewImage.showBookInfo(actViewImage.this, anchor);
                            break;
                        default:
                            actViewImage.onOtherMenuItem(actViewImage.this);
                            break;
                    }
                    return true;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Returns true for any action except NONE, including ones the switch ignores; false only for
     * NONE or on an exception.
     */
    private boolean handleKeyAction(KeyAction action){
        try{
            if( action == KeyAction.NONE ) return false;
            switch (action) {
                case PAGE_PREV:
                    refreshView(false);
                    break;
                case PAGE_NEXT:
                    refreshView(true);
                    break;
                case VIEW_OPTION:
                    sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO);
                    break;
                case AUTO_SCROLL:
                    sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
                    break;
                case VIEW_CLOSE:
                    sendMessage(AppMessage.WM_VIEW_CLOSE);
                    break;
                default:
                    break;
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Reloads with the reload flag set and offset 0; keepPosition decides whether the reading
     * position is kept.
     */
    private void reopenFile(String path, boolean keepPosition){
        loadFile(path, true, keepPosition, 0);
    }

    private void initLayout(){
        try{
            ThemeHelper.applyTheme(this);
            MyApp.config.applyDisplaySettings(this, contentLayout, myWakeLock, colorMode, true, true);
            MyApp.config.applyScreenOptions(this);
            try{
                // Reading text info here only primes the text view; its failure must not stop the
                // rest of the layout setup.
                if( getTextView() != null ) getTextView().getTextInfo();
            }catch (Exception e){}
            try{
                View menuButton = findViewById(2131297032);
                menuButton.setOnClickListener(v -> onMenuButtonClick(v));
                menuButton.setOnLongClickListener(v -> onMenuButtonLongClick(v));
                setupToolbarButtons(true);
            }catch (Exception e){}
            // Each floating button is set up in its own try block, so a missing or failing view
            // does not skip the ones after it.
            try{
                FloatingActionButton fabDeleteNext = findViewById(2131297034);
                if( fabDeleteNext != null ){
                    ViewUtils.applyFabStyle(fabDeleteNext);
                    fabDeleteNext.setOnClickListener(this::onFileMenu_DeleteOpenNext);
                    ViewUtils.setTooltip(fabDeleteNext, 2131821829);
                }
            }catch (Exception e){}
            try{
                View fabHolder = findViewById(2131297488);
                if( fabHolder != null ) ViewUtils.applyFabStyle(fabHolder);
                FloatingActionButton fabReadDone = findViewById(2131297035);
                if( fabReadDone != null ){
                    ViewUtils.applyFabStyle(fabReadDone);
                    fabReadDone.setOnClickListener(this::onFileMenu_ReadDone);
                    ViewUtils.setTooltip(fabReadDone, 2131820939);
                }
                FloatingActionButton fabClose = findViewById(2131297033);
                if( fabClose != null ){
                    fabClose.setOnClickListener(this::onFileMenu_Close);
                    ViewUtils.setTooltip(fabClose, 2131820742);
                }
            }catch (Exception e){}
            MyApp.config.applyLayoutSettings(this);

            //테마에 지정된 색상을 상/하단 영역에 적용한다.
            ColorKeys colorKeys = ThemeHelper.colorKeys;
            String topColor = ViewUtils.getThemeColor(this, colorKeys.topColor);
            if( topColor != null && !topColor.isEmpty() ){
                ThemeHelper.setViewColor(this, false, Color.parseColor(topColor), 2131297213);
            }
            String bottomColor = ViewUtils.getThemeColor(this, colorKeys.bottomColor);
            if( bottomColor != null && !bottomColor.isEmpty() ){
                ThemeHelper.setViewColor(this, false, Color.parseColor(bottomColor), 2131298003);
            }
        }catch (Exception e){}
    }

    /**
     * The page number travels as a decimal string in the message, e.g. page 12 is sent as "12".
     */
    private void setPageDelayed(int page, int delay){
        sendMessageDelayed(AppMessage.WM_VIEW_SET_PAGE, delay, "" + page);
    }
}
