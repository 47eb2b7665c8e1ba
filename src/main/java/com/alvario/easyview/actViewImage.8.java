package com.alvario.easyview;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.settings3.AppMessage;
import app.settings3.AutoSaveMode;
import app.settings3.ColorMode;
import app.settings3.CustomValue;
import core.LockManager;
import app.settings3.LogLevel;
import app.download.BackgroundTask;
import guard.FileGuard;
import app.reader.options.AutoScrollType;
import app.reader.options.PageAction;
import app.reader.options.PageViewMode;
import app.reader.options.TapType;
import app.reader.options.ViewMode;
import app.remote.ErrorLogger;
import app.remote.IntentLauncher;
import remote.SavePosition;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.FileListPageView;
import app.settings.PreferencesPanel;
import app.settings.ScaleSettingsPanel;
import app.settings.SettingsPanel2;
import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.ButtonLayoutHelper;
import viewer.CacheManager;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.PhoneCallMonitor;
import app.viewer.SyncManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.FileDetailDialog;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import java.util.List;

public class actViewImage extends AppCompatActivity
{
    public static long lastCheckTime;
    public static int lastRequestCode = -1;

    private LinearLayout footerLayout;

    protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);

    private final int viewMode;
    private final ViewMode settings;
    private final ColorMode bitmapLoader2;
    private final List pageList;
    private final AdManager menuController;
    private final SavePosition firstPageSlot;
    private final SavePosition authInfo;
    private final List pageList2;
    private final BackgroundTask loader;
    private final BackgroundTask animator;
    private final NavHistory animator2;

    protected WebtoonRecyclerView webtoonView;
    protected int currentPosition;
    protected int lineSize;
    protected volatile int idleSeconds;
    protected volatile int brightnessLevel;

    private PowerManager.WakeLock cpuWakeLock;
    private boolean webtoonMode;
    private TEzViewImage ezViewImage;
    private WebtoonViewController webtoonAdapter;
    private Handler handler;
    private int currentIndex;
    private int displayHeight;
    private boolean fileReady;
    private ScaleSettingsPanel.ScaleListener cropController;
    private SettingsPanel2.Listener menuListener;
    private PreferencesPanel.PreferencesListener callback;
    private ViewGroup contentContainer;
    private FileListPageView effectManager;
    private FileListPageView.PageCallback cropCallback;
    private LinearLayout toolbar;
    private LinearLayout bottomBar2;
    private boolean isClosing;
    private int columns;
    private ButtonPanel dialog;
    private String currentFile;
    private boolean isBusy;
    private final TtsController ttsController;
    private PhoneCallMonitor notifier;
    private boolean isBookmarked;
    private boolean initialized;

    // 기본값 클래스
    public abstract static class BaseCallback{
    }

    static void setDialog(actViewImage image, ButtonPanel dialog) {
        image.dialog = dialog;
    }

    static void runUpdateState(actViewImage image) {
        image.updateState();
    }

    private void addView(View view, boolean remove) {
        try {
            ViewUtils.restoreWindow(this);
            if (view == null)
            {
                return;
            }
            if(remove) closeMenus(false, false);

            // 이미 있는 뷰는 빼고 맨 앞에 다시 넣는다.
            for(int i=pageList.size()-1;i>=0;i--) {
                if ((View) pageList.get(i) == view) {
                    pageList.remove(i);
                    break;
                }
            }

            // The newest view always sits at index 0, so pageList works as a stack with the top at
            // the front.
            if(pageList.isEmpty()) {
                pageList.add(view);
            }
            else {
                pageList.add(0, view);
            }

            setupToolbarButtons(false);

            ViewUtils.show(view);

            // The layout is recomputed after the view is shown, because it depends on whether
            // pageList is empty.
            updateLayout();

        }catch(Exception ignored){}
    }

    // 이동 화면 바
    private AppCompatSeekBar getSeekBar()
    {
        return findSeekBarIn(getSeekLayout());
    }

    private void onMenuClick(View v) {
        showMenu();
    }

    private void clearState()
    {
    }

    private void releaseWakeLock()
    {
        MyApp.appController.releaseWakeLock(this.cpuWakeLock);
    }

    static void setBusy(actViewImage image, boolean busy) {
        image.isBusy = busy;
    }

    static void clickFileDetail(actViewImage image, View view) {
        image.onFileDetailClick(view);
    }

    private void openPath(String path)
    {
        prepareNavigation();
        animator2.open(this, path);
    }

    // 방향 설정에 맞는 seek bar를 보이고 반환한다.
    private AppCompatSeekBar findSeekBarIn(ViewGroup group)
    {
        if (group == null) {
            return null;
        }
        // Two seek bars exist. For a right-to-left layout the first is shown and the second is
        // hidden. Otherwise only the second is forced to left-to-right and shown, and the first is
        // not hidden.
        AppCompatSeekBar seekBar = group.findViewById(2131297766);
        AppCompatSeekBar seekBar2 = group.findViewById(2131297767);
        if (ViewUtils.isRtlLayout(getBaseContext())) {
            ViewUtils.show(seekBar);
            ViewUtils.hide(seekBar2);
            return seekBar;
        }
        ViewUtils.setRtl(seekBar2, false);
        ViewUtils.show(seekBar2);
        return seekBar2;
    }

    private void onDisplayModeClick(View v) {
        toggleViewMode(true);
    }

    // 초기화
    private void initRootHandler()
    {
        if(handler==null) {
            // The handler is created only once and always runs on the main looper. It is
            // registered again on every call, so calling this more than once re-registers the same
            // handler.
            handler = new Handler(Looper.getMainLooper(), msg -> onRootMessage(msg));
        }
        MyApp.appController.registerHandler(this.handler);
    }

    private void acquireWakeLock()
    {
        // The wake lock is acquired with a timeout of 10*60*1000 = 600000 ms, which is ten
        // minutes. It still drops if releaseWakeLock is never called.
        ViewUtils.acquireWakeLock(this.cpuWakeLock, 10*60*1000L);
    }

    static void setDisplayHeight(actViewImage image, int height) {
        image.displayHeight = height;
    }

    static void clickImageOption(actViewImage image, View view) {
        image.onImageOptionClick(view);
    }

    private void refreshView(boolean remove)
    {
        refreshViewWith(remove, false);
    }

    private CustomValue loadFileInfo(String filePath){
        return MyApp.appController.getCustomConfig(this, filePath);
    }

    private boolean handleViewMessage(Message msg) {
        try {
            AppMessage wMsg = AppMessage.fromValue(msg.what);
            // The file name falls back to an empty string when the message has no data bundle or
            // reading it throws. The value can still be null if the bundle lacks the "file" key.
            String file = "";
            try{
                if(msg.getData()!=null) file = msg.getData().getString("file");
            }
            catch(Exception e){ file = ""; }

            // Cases that return true have fully handled the message. Cases that break fall through
            // to the final return true as well, so every message that parses counts as handled.
            switch(wMsg) {
                case MSG_HIDE:
                    ErrorLogger.hide();
                    return true;
                case MSG_WAIT_WORK:
                    MessageDispatcher.show(this.getApplicationContext(), LogLevel.SYSTEM, 2131821529);
                    return true;
                case MSG_WAIT_CONNECT:
                    MessageDispatcher.show(this.getApplicationContext(), LogLevel.SYSTEM, 2131821690);
                    return true;
                case MSG_CONNECT_ERROR:
                    MessageDispatcher.dismiss();
                    // A connection error is reported and then playback restarts, the same as the
                    // generic default case.
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.startPlayback(this,true);
                    return true;
                case MSG_CONNECT_OK:
                    break;
                case MSG_FILE_OPEN_DOWN_START:   // 파일 열기 예약
                case MSG_FILE_DOWN_START:   // 파일 다운로드
                    // Download-start messages show their progress only when the controller reports
                    // no download progress bar. Otherwise a system toast is shown.
                    if(!MyApp.appController.isDownProgressBar()) {
                        MyApp.appController.updatePlaybackInfo(this);
                    }else {
                        MessageDispatcher.show(this.getBaseContext(), LogLevel.SYSTEM, 2131821531);
                    }
                    break;
                case MSG_FILE_OPEN_DOWN:   // 파일 열기 예약
                case MSG_FILE_DOWN:   // 파일 다운로드
                    if(!MyApp.appController.isDownProgressBar()) {
                        MyApp.appController.updateProgressInfo(this);
                    }else{
                        MessageDispatcher.show(this.getBaseContext(), LogLevel.SYSTEM, 2131821531);
                    }
                    return true;
                case MSG_FILE_DOWN_ERROR:   // 다운로드 에러
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this,true);
                    return true;
                case MSG_FILE_DOWN_OK:   // 다운로드 완료
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this, true);
                    return true;
                case MSG_FILE_OPEN_DOWN_ERROR:   // 파일 열기 예약
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this,true);
                    // After a failed open download, a blank-page request follows only when the
                    // cached params ask for two-page mode.
                    if(ViewUtils.getBooleanValue(CacheManager.getInstance().getParams(), "two_page")){
                        requestPendingAction(AppMessage.WM_FILE_OPEN_REQ_TWOPAGE_BLANK);
                    }
                    return true;
                case MSG_FILE_OPEN_STREAM_DOWN_OK:
                    MessageDispatcher.dismiss();
                    return true;
                case MSG_FILE_OPEN_DOWN_OK:   // 다운로드 완료
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this, true);
                    // The file name comes from the cached params, not from the message, so the
                    // params must be filled in before this message arrives.
                    file = ViewUtils.getStringValue(CacheManager.getInstance().getParams(), "file_name");
                    if(ViewUtils.getBooleanValue(CacheManager.getInstance().getParams(), "two_page")){
                        requestPendingAction(AppMessage.WM_FILE_OPEN_REQ_TWOPAGE, file);
                    }else{

                        // Sync success and sync failure both post the same toon-mode open request,
                        // so the file opens whether or not sync worked.
                        SyncManager.startSyncWithCheck(this, false, file, new SyncManager.SyncCallback() {
                            @Override
                            public void onComplete(String filePath) {
                                super.onComplete(filePath);
                                actViewImage.postAction(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE, new String[]{filePath});
                            }
                            @Override
                            public void onFailure(String filePath) {
                                super.onFailure(filePath);
                                actViewImage.postAction(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE, new String[]{filePath});
                            }

                        });
                    }
                    break;
                case MSG_FILE_RENAME_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR:   // 이전 다음파일 에러
                case MSG_FILE_PREV_NEXT_ERROR_FIRST:   // 첫번째 파일
                case MSG_FILE_PREV_NEXT_ERROR_LAST:   // 마지막 파일
                case MSG_FILE_OPEN_DOWN_STOP:   // 다운로드 중지됨
                case MSG_FILE_DOWN_STOP:   // 다운로드 묶음 작업 중지됨
                    MessageDispatcher.dismiss();
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.startPlayback(this,true);
                    return true;
                case MSG_FILE_PREV_NEXT_OK:   // 이전 다음파일 다운로드 완료
                    file = ViewUtils.getStringValue(CacheManager.getInstance().getParams(), "file_name");
                    // When the confirm-open setting is on, the next or previous file is offered
                    // for selection. Otherwise it opens automatically.
                    if(MyApp.appController.isConfirmOpen()){
                        requestPendingAction(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, file);
                    }else {
                        requestPendingAction(AppMessage.WM_FILE_OPEN_REQ_AUTO, file);
                    }
                    return true;
                case MSG_FILE_LIST_ERROR:
                    return true;
                case MSG_FILE_DELETE_OK:
                    List list = ViewUtils.getListValue(CacheManager.getInstance().getParams(), "file_list");
                    // The file list is walked only when file_count is positive. Entries that do
                    // not parse as a BookEntry are skipped.
                    if(ViewUtils.getIntValue(CacheManager.getInstance().getParams(), "file_count")>0){
                        BookEntry fileInfo;
                        for (String f : (List<String>) list) {
                            fileInfo = BookEntry.parse(f);
                            if(fileInfo==null) continue;
                            MyApp.appController.openFile(this, f, false);
                            MyApp.appController.addFavorite(this, f, fileInfo.isVisible(), false);
                        }
                        MessageDispatcher.show(this.getApplicationContext(), LogLevel.SYSTEM, 2131821583);
                        // After a delete, the activity result is set to RESULT_CANCELED.
                        this.setResult(Activity.RESULT_CANCELED);
                    }
                    return true;
                case MSG_FILE_SYNC_COPY_OK:   // 파일 복사 완료
                case MSG_FILE_SYNC_COPY_STOP:   // 중지
                case MSG_FILE_SYNC_COPY_ERROR:   // 에러
                    MessageDispatcher.dismiss();
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.enterPlayMode(this);
                    // When SyncManager.showErrors is set, the viewer is asked to exit after any
                    // sync-copy outcome, including success.
                    if(SyncManager.showErrors)
                        requestExit();
                    return true;
                default:
                    MessageDispatcher.dismiss();
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.startPlayback(this, true);
                    return true;
            }
            return true;
        }
        catch(Exception e){
            return false;
        }
    }

    private void updateLayout()
    {
        try {
            // The button layout is applied with a flag that says whether any view is stacked.
            applyViewSize(!pageList.isEmpty());
        }
        catch (Exception e) {
        }
    }

    static void setCurrentIndex(actViewImage image, int index) {
        image.currentIndex = index;
    }

    static void clickLayout(actViewImage image, View view) {
        image.onLayoutClick(view);
    }

    // 웹툰 모드면 목록을, 아니면 이미지 뷰의 페이지를 넘긴다.
    private void refreshViewWith(boolean next, boolean extra)
    {
        try {
            if (webtoonMode) {
                WebtoonViewController adapter = webtoonAdapter;
                if (adapter == null) {
                    return;
                }
                // In webtoon mode a failed move means the list hit an end. onWebtoonPageEnd then
                // handles crossing to another file.
                if (!adapter.movePage(next)) {
                    onWebtoonPageEnd(next);
                }
            }
            else {
                if (getViewImage() == null) {
                    return;
                }
                getViewImage().movePage(next, extra);
            }
        }
        catch (Exception ignored) {
        }
    }

    // 자동 스크롤 간격과 이동량을 계산한다.
    private void setScrollMode(AutoScrollType autoScrollType, boolean force) {

        Point point = ViewUtils.getScreenSize(this);
        // A missing screen size, or a height of 10 or less, leaves every scroll field unchanged.
        // This also keeps the pixel division from dividing by zero.
        if (point != null && point.y > 10) {
            // currentPosition and scrollTime start equal. Page mode uses the time itself as its
            // interval, while the line modes divide it by the 40-unit line size.
            int scrollTime = currentPosition = MyApp.appController.getAutoScrollTime2();
            lineSize = 40;

            if (autoScrollType == AutoScrollType.PIXEL){ // 픽셀단위로 스크롤
                int limitCount = 0;
                brightnessLevel = 0;
                columns = 1; // 증가비율
                // Pixel mode picks a step multiplier so the timer interval reaches at least 20.
                // With the scroll time fixed at 1000 on a 2000-pixel screen, the interval starts
                // at 0. The multiplier then climbs until 1000*40/2000 = 20, so columns ends at 40.
                idleSeconds = currentPosition / point.y;
                while (idleSeconds < 20) {
                    int ratio = ++columns;
                    idleSeconds = currentPosition * ratio / point.y;
                    // The loop is capped at 51 passes. A very small scroll time or a very tall
                    // screen therefore cannot loop forever, though the interval may still be below
                    // 20 when it stops.
                    if (++limitCount > 50) break;
                }
                // The interval never goes below 10, even when the cap stops the loop early.
                if (idleSeconds < 10) {
                    idleSeconds = 10;
                }
                // Pixel mode returns here, so lineSize and the line and page branches below never
                // override its values.
                return;
            }
            if (autoScrollType == AutoScrollType.LINE){ // 줄단위로 스크롤
                brightnessLevel = 1000;
                // Line and blind-line modes set the same values. For example, a scroll time of
                // 2000 gives an interval of 50.
                idleSeconds = currentPosition / lineSize;
            }
            else if(autoScrollType == AutoScrollType.PAGE) { // 화면단위로 스크롤
                brightnessLevel = scrollTime;
                idleSeconds = currentPosition;
            }
            else if (autoScrollType == AutoScrollType.BLIND_LINE){
                brightnessLevel = 1000;
                idleSeconds = currentPosition / lineSize;
            }
        }
    }

    private PageViewMode getSplitMode(String filePath) {
        return loadFileInfo(filePath).getSplitMode();
    }

    private void onFileDetailClick(View v) {
        try {
            new FileDetailDialog(this, getCurrentFileName(), new FileDetailDialog.Options()).show();
        }
        catch (Exception ignored) {
        }
    }

    private void applyViewSize(boolean hasPages)
    {
        // A value of zero means unset, and both fields are filled lazily from getBarColor. A real
        // zero value is looked up again on every call.
        if (currentIndex == 0) {
            currentIndex = MyApp.appController.getBarColor(this);
        }
        if (displayHeight == 0) {
            displayHeight = MyApp.appController.getBarColor(this);
        }
        ButtonLayoutHelper.apply(this, currentIndex, displayHeight, hasPages);
    }

    static void setInitialized(actViewImage image, boolean value) {
        image.initialized = value;
    }

    static void clickNext(actViewImage image, View view) {
        image.onNextClick(view);
    }

    // 파일이 바뀌었거나 상태가 바뀌었으면 다시 연다.
    private boolean openEntryPage(BookEntry entry, int page) {
        if (entry == null) {
            return false;
        }
        try {
            String prevFile = currentFile;
            // currentFile is set before the blocked check, so it changes even when this method
            // returns false.
            String name = currentFile = entry.getEntryName(page);
            String path = StoragePaths.resolvePath(this, entry.toString());
            // A blocked path resets the session and marks it inactive without opening anything.
            if (FileGuard.isBlocked(this, path)) {
                MyApp.appController.getSession().reset(this);
                MyApp.appController.getSession().setActive(false);
                return false;
            }
            MyApp.appController.saveSplitPage(this, path, getViewImage().getSplitPage());
            // The book is reopened when the session changed, when no file was open before, or when
            // the entry name differs ignoring case. Otherwise the current view stays as it is.
            if (MyApp.appController.getSession().isChanged() || prevFile.isEmpty() || !name.equalsIgnoreCase(prevFile)) {
                MyApp.appController.openBook(this, path, true, true, false, false);
                return true;
            }
        }
        catch (Exception ignored) {
        }
        return false;
    }

    // 닫기 진행중
    private boolean tryClose() {
        try {
            getViewImage().stop();

            // 모든 애니메이션 중지
            stopAnimations();

            return ttsController.isReady();
        } catch (Exception ignored) {
            return false;
        } finally {
            TtsController.setPlaying(ttsController, false);
            TtsController.setStarted(ttsController, false);

            try{
                stopAnimations();
                // Toggle buttons are refreshed only when the app is not in TTS-only mode.
                if(!MyApp.appController.isTtsOnly()){
                    refreshToggleButtons();
                }
            }
            catch(Exception ignored2){}
        }
    }

    // 동기화 중이면 정보를 보관하고 빈 문자열을 반환한다.
    private String loadSyncInfo() {
        String result = "";
        try {
            // The pending info is cleared first. During a sync, the fetched info is stored for
            // later and the method returns an empty string. Otherwise the info is returned
            // directly.
            SyncManager.pendingInfo = "";
            String info = SyncManager.getSyncInfo(this, getCurrentFileName());
            if (SyncManager.isSyncing) {
                lastCheckTime = System.currentTimeMillis();
                SyncManager.pendingInfo = info;
            } else {
                result = info;
            }
        }
        catch (Exception ignored) {
        }
        return result;
    }

    private void initViews() {
        try {
            MyApp.appController.applyTheme(this, findViewById(2131297788), true);
            clearState();
            ViewUtils.restoreWindow(this);
        }
        catch (Exception ignored) {
        }
        try {
            menuController.attach(footerLayout);
            setupBottomBar();
            // addView is called with remove set to false, so open menus stay open while the
            // initial view is stacked.
            addView(findViewById(2131297248), false);
        }
        catch (Exception ignored) {
        }
    }

    static String currentFileOf(actViewImage image) {
        return image.getCurrentFileName();
    }

    static void clickMode(actViewImage image, View view) {
        image.onModeClick(view);
    }

    private boolean onBackRequested() {
        // When exit confirmation is off, the viewer closes at once. Either way, the back press is
        // always consumed.
        if (!MyApp.appController.shouldConfirmExit()) {
            closeViewer();
            return true;
        }
        PhoneCallMonitor.confirm(this, new IntentLauncher.Listener());
        return true;
    }

    private BaseCallback newEmptyState(Context context){
        return new BaseCallback(){
        };
    }

    private void loadPreferences() {
        try{
            String themeName = MyApp.appController.getAppThemeName(getApplicationContext());
            MyApp.appController.setTheme2(themeName);
            ViewUtils.restoreWindow(this);
            setupToolbar();
        } catch (Exception ignored) {
        }
    }

    static int currentPageOf(actViewImage image) {
        return image.getCurrentPage();
    }

    static void clickPrev(actViewImage image, View view) {
        image.onPrevClick(view);
    }

    // 분할 모드를 바꾸고 웹툰 모드 전환이 있으면 파일을 다시 연다.
    private void changeSplitMode(PageViewMode oldMode, PageViewMode newMode) {
        try {
            if (getViewImage() != null) {
                getViewImage().setSplitMode(newMode);
            }
            try {
                String modeName = ViewUtils.getArrayItem(this, 2130903080, newMode.getIndex());
                if (modeName != null && !modeName.isEmpty()) {
                    MessageDispatcher.showText(getApplicationContext(), LogLevel.SYSTEM, modeName, false);
                }
            }
            catch (Exception ignored) {
            }
            PageViewMode mode = getSplitMode(getCurrentFileName());
            // Clearing ezViewImage makes getViewImage look the view up again after the mode
            // change.
            ezViewImage = null;
            if (!mode.isWebtoon()) {
                webtoonMode = false;
            }
            // Entering webtoon mode saves the current image page in lastRequestCode and then
            // reopens the file. Leaving it reopens the file the webtoon list is on.
            if (!oldMode.isWebtoon() && mode.isWebtoon()) {
                if (getViewImage() != null) {
                    lastRequestCode = getViewImage().getPage();
                }
                reopenFile(getCurrentFileName(), true);
            } else if (oldMode.isWebtoon() && !mode.isWebtoon()) {
                WebtoonViewController adapter = webtoonAdapter;
                if (adapter != null) {
                    reopenFile(adapter.getCurrentFile(), true);
                }
            } else if (oldMode.isWebtoon() && mode.isWebtoon()) {
                // When both the old and new modes are webtoon, the images are refreshed after 500
                // ms instead of reopening the file.
                if (webtoonMode) {
                    requestPendingActionDelayed(AppMessage.WM_UPDATE_ALL_IMAGE_WEBTOON, 500);
                }
            } else if (getViewImage() != null && getViewImage().getOption().splitMode == PageViewMode.TWO_PAGE
                    && MyApp.appController.isTwoPageReload()) {
                reopenFile(getCurrentFileName(), true);
            }
        }
        catch (Exception ignored) {
        }
    }

    private void checkAutoScroll(){
        // 자동 동기화 설정에 맞게 처리한다.
        if(!MyApp.appController.isSyncEnabled()) return;
        if(MyApp.appController.getSyncType() == LockManager.AUTO){
            syncUpload();
        }
    }

    private PageAction getTapAction(TapType tapType, MotionEvent event)
    {
        if(getViewImage() == null) return PageAction.NONE;
        return getTouchAction(getViewImage().getViewType(), tapType, event);
    }

    private void onQuickOptionClick(View v) {
        try {
            boolean before = MyApp.appController.isQuickOption();
            AppController controller = MyApp.appController;
            controller.setQuickOption(!controller.isQuickOption());
            MyApp.appController.saveSettings(this);
            getOptionsPanel().update(MyApp.appController.getQuickOptionMode());
            // The toast is shown only when the toggle actually changed the setting.
            if (MyApp.appController.isQuickOption() == before) {
                return;
            }
            String title = ViewUtils.getResString(this, 2131820622);
            String message = MyApp.appController.isQuickOption() ? title + " \u21d2 ON" : title + " \u21d2 OFF";
            MessageDispatcher.showText(this, LogLevel.SYSTEM, message, false);
        }
        catch (Exception ignored) {
        }
    }

    // 현재 보는 페이지를 진행 바에 표시한다.
    private void updateProgress(int page) {
        try {
            ProgressBar progressBar = getSeekBar();
            if (progressBar != null) {
                // The bar spans from 0 to the page count minus 1, and it is at least 1. For
                // example, 1 page gives a max of 1, and 10 pages give 9, with page values clamped
                // to that max.
                int maxPages = getPageCount()-1;
                if(maxPages<1) maxPages =1;
                if(page>maxPages) page=maxPages;
                if (progressBar.getMax() != maxPages) {
                    progressBar.setMax(maxPages);
                }

                if (progressBar.getProgress() != page) {
                    progressBar.setProgress(page);
                }
            }

            // The file list position follows the page only while the list is showing.
            if(getFileListView().isShowing()) {
                updateFileListPosition(page);
            }
        }
        catch (Exception ignored) {
        }

    }

    static int pageCountOf(actViewImage image) {
        return image.getPageCount();
    }

    static void clickRotation(actViewImage image, View view) {
        image.onRotationClick(view);
    }

    // 텍스트/EPUB는 텍스트 뷰어로 넘기고, 나머지는 백그라운드에서 연다.
    private void openFileWithMode(String requestedFile, PageViewMode mode, boolean listEnabled)
    {
        try {
            // A null or empty path returns before any state changes.
            if (requestedFile == null || requestedFile.isEmpty()) {
                return;
            }
            webtoonMode = mode.isWebtoon();
            ezViewImage = null;
            if (getViewImage() == null) {
                return;
            }
            String file = StoragePaths.normalizePath(this, requestedFile);
            // fileReady is cleared before the background load, so the view is not treated as ready
            // until loadFile finishes.
            fileReady = false;
            getViewImage().setRootHandler(handler);
            MyApp.appController.prepareOpen(this);
            MyApp.appController.resetOpenState();
            MyApp.appController.notifyMainHandler(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
            cancelAnimation();
            WebtoonViewController adapter = webtoonAdapter;
            // The webtoon list is cleared, stopped and reset before a new file loads, so pages
            // from the previous file do not linger.
            if (adapter != null) {
                adapter.clear();
                webtoonAdapter.stopScroll();
                webtoonAdapter.reset();
            }
            BookEntry entry = BookEntry.parse(file);
            if (entry != null) {
                FileType viewable = FileType.fromName(entry.getName());
                // Text and EPUB files go to the text viewer. Other types load in the background
                // only when a webtoon controller exists, and otherwise nothing is opened.
                if (viewable != FileType.TEXT && viewable != FileType.EPUB) {
                    WebtoonViewController current = webtoonAdapter;
                    if (current != null) {
                        try {
                            // Clearing lastFile makes the webtoon controller treat the next file
                            // as new.
                            current.getState().lastFile = "";
                        }
                        catch (Exception ignored) {
                        }
                        requestPendingAction(AppMessage.WM_MSG_PROGRESS_DELAY);
                        // Any earlier load still pending is cancelled before the new load is
                        // queued.
                        loader.cancel();
                        loader.execute(() -> loadFile(mode, requestedFile, entry, file, viewable, listEnabled));
                    }
                    return;
                }
                MyApp.appController.postToMainHandlerNow(AppMessage.WM_FILE_OPEN_REQ_TEXT.getValue(), new String[]{requestedFile});
                return;
            }
        } catch (Exception e) {
            return;
        }
        try {
            // This is reached only when the path does not parse as a BookEntry. In that case the
            // webtoon list is hidden and the image view is shown.
            ViewUtils.hide(webtoonView);
            ViewUtils.show(getViewImage());
        }
        catch(Exception ignored2) {}
    }

    // 닫은 뒤 동기화 업로드를 요청한다.
    private void uploadAfterClose() {
        if (!MyApp.appController.isSyncEnabled()) {
            return;
        }
        if (SyncManager.hasUpload()) {
            SyncManager.resetUpload();
            // The upload flag is cleared even when the upload mode is NONE, so a later close does
            // not upload.
            if (MyApp.appController.getSyncUploadMode() == AutoSaveMode.NONE) {
                return;
            }
            MyApp.appController.postToMainHandlerNow(AppMessage.WM_SYNC_UPLOAD_AFTER_CLOSE.getValue(), new String[]{getCurrentFileName()});
        }
    }

    private void onImageOptionClick(View v) {
        try {
            if (webtoonMode) {
                return;
            }
            if (getViewImage() == null) {
                return;
            }
            boolean enabled = !MyApp.appController.isImageOption();
            MyApp.appController.setImageOption(enabled);
            MyApp.appController.saveSettings(this);
            getImageSettings().apply();
            String message = ViewUtils.getResString(this, 2131821557);
            MessageDispatcher.showText(this, LogLevel.SYSTEM, message, false);
        }
        catch (Exception ignored) {
        }
    }
}
