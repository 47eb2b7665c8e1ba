package app.viewer;

import app.text.KeyValueTable;

import app.reader.options.PageMoveMode;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;

import app.cache.CacheCleaner;
import app.cache.CachePaths;

import app.decode.QualityLevel;
import app.decode.SplitType;

import app.filelist.RefreshType;

import app.prefs.KeyValueStore;

import app.remote.ReadWriteLockHolder;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMode;
import app.settings3.ArrangePreset;
import app.settings3.CleanupPeriod;
import app.settings3.FavoritesOpenType;
import app.settings3.FileCountFolder;
import app.settings3.LogLevel;
import app.settings3.OverwritePolicy;
import app.settings3.ReadState;
import app.settings3.ReaderAction;
import app.settings3.TabMenu;
import app.settings3.TouchTarget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import com.bumptech.glide.Glide;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FavFilter;
import com.alvario.easyview.ezview.ViewController;
import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * 뷰어 기반 공통 클래스
 */
abstract class ViewerBase implements Viewer {
    /** 파일 이름 */
    public final String name;
    /** 화면 표시 이름 */
    public final String displayName;
    private final FavoritesTab favorites;
    protected final ReadWriteLockHolder clipboard;
    /** 설정 */
    private final SettingsStore prefs;

    private final CacheOptions backupConfig;
    /** 북마크 탭 데이터 */
    private final BookmarkList bookmarks;
    /** 캐시 관리자 */
    protected final CacheManager bookManager;
    /** 마지막 파일 정보 키 이름 */
    public final String lastFileKey;
    /** 활성 시간-타이머 */
    public long lastActiveTime;
    /** 총 페이지 수 */
    protected int pageCount;

    /** 광고제거패스 구매여부 */
    private boolean adFree;

    /** 작업중 */
    private boolean busy;
    /** true - 초기 실행중 */
    public static boolean initialized;
    /**  마지막 액세스 시간  */
    protected long lastAccessTime;
    /** 화면 켜짐 상태를 마지막으로 갱신한 시간 */
    private long lastKeepScreenTime;
    /** 화면을 마지막으로 깨운 시간 */
    private long lastWakeTime;

    //========================================================================================
    //
    // #begin region# ## 일반 ##
    //
    //========================================================================================

    /**
     * 정보 바 높이 얻기
     */
    public int getBarHeight(Activity activity) {
        // Any failure, a hidden info frame, or a title overlay gives a height of 0.
        try {
            if (isTitleOverlayOn()) {
                return 0;
            }
            View view = activity.findViewById(R.id.view_fileinfo_frame);
            if (view == null) {
                return 0;
            }
            if (!ViewUtils.isVisible(view)) {
                return 0;
            }
            return view.getHeight();
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * 최신 파일 열기
     */
    public void openRecentFile(Context context, String path, boolean isReset, boolean isPassword, boolean isLastFile, boolean isFolderPriority) {
        if (path == null || path.isEmpty()) {
            return;
        }
        BookEntry bo = BookEntry.parse(path);
        if (bo == null) {
            return;
        }
        // Flag handling runs before the file list opens the path. A path that BookEntry cannot
        // parse is never opened.
        openFileWithFlags(context, path, isReset, isLastFile, false);

        if (isFolderPriority) {
            getFileList().invalidate();
        }
        // When the open succeeds, the list is invalidated a second time and a reload for the path
        // is requested, so tabs pick up the new current file.
        if (getFileList().openFile(context, path, true, isPassword, isLastFile, isFolderPriority, isFolderPriority)) {
            getFileList().invalidate();
            TabRefreshState.requestReloadForPath(context, path);
        }
    }

    /**
     * 리로드 요청
     */
    public boolean needsReload() {
        if (isLoaded()) {
            return true;
        }
        if (isBannerShowing()) {
            return true;
        }
        return busy;
    }

    /**
     * 루비사전 적용
     */
    public void applyRubyDic(Context context, KeyValueTable info) {
        sendFile(context, info, ".ruby_dic_name");
    }

    /**
     * 장치 백업파일 사용여부
     */
    public void setBackupDevice(boolean isUse) {
        backupConfig.backupDevice = isUse;
        prefs.putBoolean("App", "Config.Backup.Device", isUse);
    }

    /**
     * 장치 백업 시 비밀번호 저장 여부
     */
    public void setBackupDeviceSavePassword(boolean isUse) {
        backupConfig.backupDeviceSavePassword = isUse;
        prefs.putBoolean("App", "Config.Backup.Device.SavePW", isUse);
    }

    /**
     * 파일 리스트 구분선
     */
    public void setFileListSplit(FavFilter select) {
        getAppConfig().fileListSplit = select;
        prefs.putString("App", "File.List.Split", getAppConfig().fileListSplit.name());
    }

    /**
     * 폴더의 파일 개수 표시 방식
     */
    public void setFolderFileCount(FileCountFolder count) {
        prefs.putString("App", "File.List.Folder.FileCount", count.name());
    }

    /**
     * 여백 자르기
     */
    public void setCutSpace(boolean isCutSpace) {
        prefs.putBoolean("ImageView", "Cut.Space", isCutSpace);
    }

    /**
     * 위쪽 자르기 (아래쪽과 합쳐 90 이하)
     */
    public void setCutTop(int cutTop) {
        // A value is accepted only if it is non-negative and cutTop plus the current cutBottom is
        // at most 90. Out-of-range values are dropped silently and not clamped.
        if (cutTop >= 0 && getImageConfig().cutBottom + cutTop <= 90) {
            getImageConfig().cutTop = cutTop;
            prefs.putInt("ImageView", "Cut.Top", getImageConfig().cutTop);
        }
    }

    /**
     * 화면 항상켜기 설정
     */
    public void setKeepScreen(Context context, int keepScreenIndex) {
        // Index to minutes: 1→0, 2→5, 3→10, 4→20, 5→30, 6→60. Index 0 and unknown indexes leave 0.
        // Only the index is persisted; the minutes are not saved.
        getAppConfig().keepScreen = keepScreenIndex;
        getAppConfig().keepScreenMinutes = 0L;
        if (getAppConfig().keepScreen == 0) // 사용 안함
        {
        } else {
            switch (getAppConfig().keepScreen) {
                case 1:
                    getAppConfig().keepScreenMinutes = 0L;
                    break;
                case 2:
                    getAppConfig().keepScreenMinutes = 5L;
                    break;
                case 3:
                    getAppConfig().keepScreenMinutes = 10L;
                    break;
                case 4:
                    getAppConfig().keepScreenMinutes = 20L;
                    break;
                case 5:
                    getAppConfig().keepScreenMinutes = 30L;
                    break;
                case 6:
                    getAppConfig().keepScreenMinutes = 60L;
                    break;
            }
        }
        prefs.putInt("App", "KeepScreen", getAppConfig().keepScreen);
    }

    /**
     * 화면에 표시할 최대 글줄 수
     */
    public void setButtonPageLine(int buttonPageLine) {
        // The value is clamped to 0..20, and storage is skipped when it is unchanged.
        if (buttonPageLine < 0) {
            buttonPageLine = 0;
        }
        if (buttonPageLine > 20) {
            buttonPageLine = 20;
        }
        if (getReaderSettings().buttonPageLine == buttonPageLine) {
            return;
        }
        getReaderSettings().buttonPageLine = buttonPageLine;
        prefs.putInt("TextView", "BT.button.page.line", getReaderSettings().buttonPageLine);
    }

    /**
     * 마지막 페이지 채우기
     */
    public void setPageLastFill(boolean isPageLastFill) {
        prefs.putBoolean("TextView", "Page.Last.Fill", isPageLastFill);
    }

    /**
     * 좌우 터치 방향 반대 설정
     */
    public void setTouchReverse2(boolean isReverse) {
        prefs.putBoolean("TextView", "Touch.Reverse", isReverse);
    }

    /**
     * 텍스트 터치 핸들러 설정
     */
    public void loadText(Handler handler) {
        setTouchHandler(TouchTarget.TEXT, handler);
    }

    /**
     * 화면 켜짐 유지 상태 갱신
     */
    public void updateKeepScreen(Activity activity, View view, PowerManager.WakeLock lock) {
        if (activity == null) {
            return;
        }
        try {
            if (activity.isFinishing()) {
                return;
            }
            // 1초 이내 반복 호출은 무시
            if (lastKeepScreenTime > 0L && System.currentTimeMillis() - lastKeepScreenTime < 1000L) {
                return;
            }
            if (!ViewUtils.isActivityValid(activity)) {
                return;
            }
            if (activity.getWindow() == null) {
                return;
            }
            if (activity.getWindow().getDecorView() == null) {
                return;
            }
            // Access time is reset on every update that passes the throttle, before keep-screen is
            // checked.
            lastAccessTime = 0L;
            if (!isKeepScreenEnabled()) {
                getAppConfig().keepScreenCheckTime = 0L;
                return;
            }
            try {
                MainScreen.syncState();
                if (activity.isFinishing()) {
                    getAppConfig().keepScreenCheckTime = 0L;
                    return;
                }
            } catch (Exception ignored) {
            }
            lastKeepScreenTime = System.currentTimeMillis();
            int keepMode = getKeepScreenMode();
            long keepTime = getKeepScreenTime();
            // In modes above 1 with a nonzero time, the next check is due 10 s later. The lock is
            // held for 3,600,000 ms (1 hour) when the time is 60,000 ms or less, and for the
            // configured time otherwise.
            if (keepMode > 1 && keepTime != 0L) {
                getAppConfig().keepScreenCheckTime = System.currentTimeMillis() + 10000L;
                acquireWakeLock(lock, keepTime <= 60000L ? 3600000L : keepTime);
                updateScreen(activity, view, true);
            } else {
                setScreenAwake(false);
                getAppConfig().keepScreenCheckTime = 0L;
                if (keepMode == 1) {
                    // In mode 1 a time of zero or less falls back to 900,000 ms (15 minutes).
                    acquireWakeLock(lock, keepTime <= 0L ? 900000L : keepTime);
                    updateScreen(activity, view, true);
                } else if (keepMode == 0) {
                    releaseWakeLock(lock);
                    updateScreen(activity, view, false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 화면 깨우기
     */
    public void wakeScreen(Activity activity, View view, PowerManager.WakeLock lock) {
        try {
            applyScreenLock(activity, true);
            setScreenAwake(true);
            // The platform screen-on call is limited to once every 5 seconds, but the keep-screen
            // update still runs on every wake.
            if (lastWakeTime == 0L || System.currentTimeMillis() - lastWakeTime > 5000L) {
                lastWakeTime = System.currentTimeMillis();
                ViewUtils.turnScreenOn(activity, true);
            }
            updateKeepScreen(activity, view, lock);
        } catch (Exception ignored) {
        }
    }

    /**
     * 북마크 갱신
     */
    public void updateBookmark(Context context, String path, boolean isUpdate) {
        // A read-only bookmark list is never modified. Only an existing entry is replaced, and the
        // new entry is parsed from the path.
        if (getBookmarks().isReadOnly()) {
            return;
        }
        BookEntry bo = BookEntry.parse(path);
        if (bo == null) {
            return;
        }
        try {
            List<BookEntry> list = getBookmarks().getList();
            int index = getBookmarks().indexOf(list, path, true);
            if (index >= 0 && index < list.size()) {
                list.set(index, bo);
                getBookmarks().setList(list);
                getBookmarks().save(context);
                TabRefreshState.requestRefresh(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 북마크 삭제
     */
    public boolean removeBookmark(Context context, String path, boolean isUpdate) {
        try {
            if (getBookmarks().isReadOnly()) {
                return false;
            }
            return getBookmarks().remove(context, path, isUpdate);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 서재 제거
     */
    public boolean removeBookmarks(Context context, List<BookEntry> books, String path) {
        if (context == null || books == null) {
            return false;
        }
        boolean removed = false;
        boolean remainNoItems = false;
        try {
            // 파일경로 필터링
            path = StoragePaths.stripRootAlias(context, path).trim();
            if (path.isEmpty()) {
                return false;
            }
            BookEntry bo = BookEntry.parse(path);
            if (bo != null) {
                final String pathBookmark = bo.getPath();
                // This index of the last element is taken before any removal. remainNoItems is
                // therefore true only if the last removal in the backward loop hit that original
                // last index.
                final int sizeModified = books.size() - 1;

                // The loop runs backward so that books.remove(i) does not shift the indices still
                // to be visited.
                for (int i = books.size() - 1; i >= 0; i--) {
                    BookEntry f = books.get(i);
                    String boboFile = "";
                    if (f != null) {
                        boboFile = StoragePaths.stripRootAlias(context, f.getPath()).trim();
                    }

                    // 파일명이 없을 때
                    if (boboFile == null || boboFile.isEmpty()) {
                        remainNoItems = i == sizeModified;
                        books.remove(i);
                        removed = true;
                        continue;
                    }
                    if (boboFile.equalsIgnoreCase(pathBookmark)) {
                        remainNoItems = i == sizeModified; // 삭제할 게 마지막에 있다
                        books.remove(i);
                        removed = true;
                    }
                }
            }
            if (removed) {
                getFileList().invalidate();
            }

            // When the removed item was the last one, the cache is cleared and the backup-entry
            // replacement is skipped.
            if (remainNoItems) {
                clearCache(context);
                return removed;
            }

            BookEntry remainBook = null;
            try {
                // The replacement is attempted even when bo is null or nothing was removed. A
                // failure here does not change the result.
                remainBook = BookEntry.parse(getBackupText(context));
                replaceCachedBook(context, remainBook, bo);
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
            return false;
        }
        return removed;
    }

    /**
     * 디렉토리 캐시 정리 및 크기 구하기
     */
    public long getFileCacheSize(Context context, String path, boolean isAutoDelete) {
        return CacheCleaner.trimDir(context, path, getCacheExpireTime(), getRemainingTime(), isAutoDelete, -1L);
    }

    /**
     * 캐시 디렉토리 정리 및 크기 구하기 (남길 시간 지정 없음)
     */
    public long calculateCacheSizeDefault(Context context, boolean isAutoDelete) {
        return calculateCacheSize(context, isAutoDelete, -1L);
    }

    /**
     * 캐시 디렉토리 정리 및 크기 구하기 (Glide 캐시 포함)
     *
     * @param isAutoDelete True - 만료된 파일 삭제
     * @param remainingNewestTime 남길 시간 (-1이면 무시)
     */
    public long calculateCacheSize(Context context, boolean isAutoDelete, long remainingNewestTime) {
        long cacheSize = CacheCleaner.trimAllCaches(context, getCacheExpireTime(), getRemainingTime(), isAutoDelete, remainingNewestTime);
        File fileCache;
        String strGlideDir;
        String strFilesUrl;
        String strDownUrl;
        try {
            fileCache = Glide.getPhotoCacheDir(context);
            if (fileCache != null) {
                strGlideDir = ViewUtils.normalizePath(fileCache.getAbsolutePath());
                strFilesUrl = ViewUtils.normalizePath(CachePaths.getTypeDir(context, StorageType.CACHE));
                strDownUrl = ViewUtils.normalizePath(CachePaths.getTypeDir(context, StorageType.FTP));
                // The Glide directory is trimmed separately only when it is neither the CACHE nor
                // the FTP type directory already trimmed above. Its size is not added to the
                // returned total.
                if (strGlideDir.equalsIgnoreCase(strFilesUrl) || strGlideDir.equalsIgnoreCase(strDownUrl)) {
                    // 이미 정리된 디렉토리는 제외한다.
                } else {
                    getFileCacheSize(context, strGlideDir, true);
                }
            }
        } catch (Exception ignored) {
        }
        return cacheSize;
    }

    /**
     * 캐시 일자 얻기
     */
    public CleanupPeriod getCacheTime() {
        getAppConfig().cacheTime = CleanupPeriod.fromString(prefs.getString("App", "App.Cache.Time", getAppConfig().cacheTime.name()));
        return getAppConfig().cacheTime;
    }

    /**
     * 즐겨찾기 위치
     */
    public int getFavoritesIndex() {
        return fileGridSize(".Favorites");
    }

    /**
     * 기본 탭 위치
     */
    public int getDefaultTabIndex() {
        return 0;
    }

    /**
     * 즐겨찾기 카테고리 열기 방식
     */
    public FavoritesOpenType getFavoritesOpenType() {
        return FavoritesOpenType.fromName(prefs.getString("App", "App.Favorites.Cate.Open.Type", FavoritesOpenType.FAVOR_LIST.name()));
    }

    /**
     * 파일 목록 페이지 이동 표시
     */
    public boolean isPageNavigation() {
        return prefs.getBoolean("App", "File.List.Page.Navigation", false);
    }

    /**
     * 자동 자르기 사용여부
     */
    public boolean isAutoCropEnabled() {
        if (!isCropSupported()) {
            return false;
        }
        return prefs.getBoolean("ImageView", "Cut.AutoCrop.Use", false);
    }

    /**
     * 자동 자르기 품질
     */
    public QualityLevel getAutoCropType() {
        // The stored quality is read first and then overridden. It becomes NONE when auto-crop is
        // off, and NONE becomes LEVEL_1 when auto-crop is on.
        getImageConfig().autoCropType = QualityLevel.fromName(prefs.getString("ImageView", "Cut.AutoCrop.Type", getImageConfig().autoCropType.name()));
        if (!isAutoCropEnabled()) {
            getImageConfig().autoCropType = QualityLevel.NONE;
        } else {
            if (getImageConfig().autoCropType == QualityLevel.NONE) {
                getImageConfig().autoCropType = QualityLevel.LEVEL_1;
            }
        }
        return getImageConfig().autoCropType;
    }

    /**
     * 자동 자르기 형태
     */
    public SplitType getAutoCropMode() {
        // This reads the same key as getAutoCropType but parses it as a SplitType, defaulting to
        // ALL.
        final String nameCut = prefs.getString("ImageView", "Cut.AutoCrop.Type", SplitType.ALL.name());
        return SplitType.fromName(nameCut);
    }

    /**
     * 밝게 효과
     */
    public boolean isBoldEffectImage() {
        // When inactive, this returns false without reading or updating the stored flag.
        if (!isActive()) {
            return false;
        }
        getViewSettings2().effectBold = prefs.getBoolean("ImageView", "View.Effect.Bold", getViewSettings2().effectBold);
        return getViewSettings2().effectBold;
    }

    /**
     * 많이 밝게 효과
     */
    public boolean isBoldMoreEffectImage() {
        if (!isActive()) {
            return false;
        }
        getViewSettings2().effectBoldMore = prefs.getBoolean("ImageView", "View.Effect.Bold.More", getViewSettings2().effectBoldMore);
        return getViewSettings2().effectBoldMore;
    }

    /**
     * 어둡게 효과
     */
    public boolean isDarkEffectImage() {
        getViewSettings2().effectDark = prefs.getBoolean("ImageView", "View.Effect.Dark", getViewSettings2().effectDark);
        return getViewSettings2().effectDark;
    }

    /**
     * 대비 효과
     */
    public boolean isContrastEffectImage() {
        getViewSettings2().effectContrast = prefs.getBoolean("ImageView", "View.Effect.Contrast", getViewSettings2().effectContrast);
        return getViewSettings2().effectContrast;
    }

    /**
     * 페이지 애니메이션
     */
    public boolean isViewAnimation() {
        return prefs.getBoolean("ImageView", "View.Ani", false);
    }

    /**
     * 읽기 상태 얻기
     */
    public ReadState resolveReadState(Context context, BookEntry bookOriginal, BookEntry bookCached, boolean isCheckSomething) {
        if (bookOriginal == null) {
            return ReadState.NONE;
        }
        try {
            // With the check flag set, only the cached entry is judged. If it is null the result
            // is NONE, even when the original exists.
            if (isCheckSomething) {
                if (bookCached != null) {
                    return getReadStatus(context, bookCached);
                }
                return ReadState.NONE;
            }
            return this.resolveReadState2(context, bookOriginal, bookCached, false);
        } catch (Exception ignored) {
        }
        return ReadState.NONE;
    }

    /**
     * 파일의 읽기 상태 (마지막 파일, 다 읽음, 최근 1주일 내 읽음, 오래전 읽음)
     */
    public ReadState getReadStatus(Context context, BookEntry book) {
        if (book == null) {
            return ReadState.NONE;
        }
        // A path that matches the current file wins over read-done. After that, reads within
        // 604,800,000 ms (7 days) count as READ, and older ones count as READ_OLD.
        String pathLast = !getFileList().current.isEmpty() ? StoragePaths.stripRootAlias(context, getFileList().current.getPath()).toLowerCase() : "";
        if (StoragePaths.stripRootAlias(context, book.getPath()).toLowerCase().equalsIgnoreCase(pathLast)) {
            return ReadState.READ_LAST;
        }
        if (book.isReadDone()) {
            return ReadState.READ_DONE;
        }
        if (System.currentTimeMillis() - book.getLastReadTime() < 604800000L) {
            return ReadState.READ;
        }
        return ReadState.READ_OLD;
    }

    /**
     * 마지막으로 읽은 파일과 같은 위치인지 확인
     */
    public ReadState getLastReadState(Context context, BookEntry book) {
        if (book == null) {
            return ReadState.NONE;
        }
        if (!getFileList().current.isEmpty()) {
            // Both sides are compared as lower-case normalized folder paths. For an archive entry
            // the parent path is used, otherwise the entry's own path.
            String pathLast = ViewUtils.normalizePath(StoragePaths.stripRootAlias(context, ViewUtils.getParentPath(getFileList().current.getPath())).toLowerCase()).toLowerCase();
            String path = book.getPath();
            String pathStripped = StoragePaths.stripRootAlias(context, path);
            if (ViewUtils.normalizePath(book.isInArchive() ? StoragePaths.stripRootAlias(context, ViewUtils.getParentPath(path)).toLowerCase() : pathStripped).toLowerCase()
                    .equalsIgnoreCase(pathLast)) {
                return ReadState.READ_LAST;
            }
        }
        return ReadState.NONE;
    }

    /**
     * 한자 변환
     */
    public boolean isChangeHanja() {
        return prefs.getBoolean("TextView", "Change.Hanja", false);
    }

    /**
     * 일본식 한자 변환
     */
    public boolean isChangeJapan() {
        return prefs.getBoolean("TextView", "Change.Japan", false);
    }

    /**
     * 루비 제거
     */
    public boolean isChangeRuby() {
        return prefs.getBoolean("TextView", "Change.Ruby", true);
    }

    /**
     * 화면 방향
     */
    public int getScreenOrientation() {
        getReaderSettings().screenOrientation = prefs.getInt("TextView", "Screen.Orientation", getReaderSettings().screenOrientation);
        return getReaderSettings().screenOrientation;
    }

    /**
     * 글자 간격 (-10 ~ 10)
     */
    public int getCharSpace() {
        getReaderSettings().charSpace = prefs.getInt("TextView", "CharSpace", getReaderSettings().charSpace);
        // Stored values outside -10..10 are clamped, and the clamped value is kept in memory but
        // not written back.
        if (getReaderSettings().charSpace > 10) {
            getReaderSettings().charSpace = 10;
        }
        if (getReaderSettings().charSpace < -10) {
            getReaderSettings().charSpace = -10;
        }
        return getReaderSettings().charSpace;
    }

    /**
     * 길게 터치하여 글자 선택
     */
    public boolean isLongTouchSelectText() {
        getReaderSettings().longTouchSelectText = prefs.getBoolean("TextView", "Touch.Long.SelectText", getReaderSettings().longTouchSelectText);
        return getReaderSettings().longTouchSelectText;
    }

    /**
     * 어둡게 효과
     */
    public boolean isDarkEffectText() {
        getViewSettings().effectDark = prefs.getBoolean("TextView", "View.Effect.Dark", getViewSettings().effectDark);
        return getViewSettings().effectDark;
    }

    /**
     * 많이 어둡게 효과
     */
    public boolean isDarkMoreEffectText() {
        getViewSettings().effectDarkMore = prefs.getBoolean("TextView", "View.Effect.Dark.More", getViewSettings().effectDarkMore);
        return getViewSettings().effectDarkMore;
    }

    /**
     * Gamma 효과
     */
    public boolean isGammaEffectText() {
        getViewSettings().effectGamma = prefs.getBoolean("TextView", "View.Effect.Gamma", getViewSettings().effectGamma);
        return getViewSettings().effectGamma;
    }

    /**
     * 파일명 표시
     */
    public boolean isFileTitleShown() {
        getAppConfig().showFileTitle = prefs.getBoolean("App", "View.Title.File", getAppConfig().showFileTitle);
        return getAppConfig().showFileTitle;
    }

    /**
     * 배터리 표시
     */
    public boolean isBatteryShown() {
        getAppConfig().showBattery = prefs.getBoolean("App", "View.Title.Battery", getAppConfig().showBattery);
        return getAppConfig().showBattery;
    }

    /**
     * 모든 목록 다시 읽기
     */
    public void reloadAllLists(Context context) {
        // The list is invalidated and cleared, and the cache is dropped, before the lists are
        // rebuilt. Only then are the four tabs asked to refresh.
        try {
            getFileList().invalidate();
            getFileList().clear();
            clearCache(context);
            updateLists(context);
            TabRefreshState.requestRefresh(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE);
            TabRefreshState.requestRefresh(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD);
            TabRefreshState.requestRefresh(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);
            TabRefreshState.requestRefresh(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
        } catch (Exception ignored) {
        }
    }

    /**
     * 리더 모드 여부
     */
    public boolean isReaderMode(Context context) {
        return getAppMode() == AppMode.READER;
    }

    /**
     * 설정된 앱 모드가 리더인지 여부
     */
    public boolean isReaderApp() {
        return getAppConfig().appMode == AppMode.READER;
    }

    /**
     * 문서 즉시 열기
     */
    public boolean openDocument(Context context, String path) {
        return importBook(context, path, true, false);
    }

    /**
     * 파일 열기 기록
     */
    public void openFileFromActivity(Activity activity, String name) {
        if (activity == null) {
            return;
        }
        if (name == null) {
            return;
        }
        try {
            saveLastFile(activity, name, -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * 설정 백업 - 기본사전
     */
    public void setBackupDic(boolean isUse) {
        backupConfig.backupDic = isUse;
        prefs.putBoolean("App", "Config.Backup.Dic", isUse);
    }

    /**
     * 파일 덮어쓰기
     */
    public void setFileOverwrite(OverwritePolicy overwrite) {
        getAppConfig().fileOverwrite = overwrite;
        prefs.putString("App", "File.Overwrite", getAppConfig().fileOverwrite.name());
    }

    /**
     * 이미지 변환 - 현재 페이지만 변환
     */
    public void setConvertCurPage(boolean isConvertPage) {
        prefs.putBoolean("ImageView", "FileConvert.Page.Cur", isConvertPage);
    }

    /**
     * 저장된 키 존재 여부
     */
    public boolean hasStoredKey(Context context, String path) {
        KeyValueStore store = new KeyValueStore();
        store.load(context, MyApp.settings.getStoreName());
        return store.contains(getStoreKey(path));
    }

    /**
     * 보상 포인트 사용 (부족하면 -1)
     */
    public long useRewardPoints(Context context, long amount) {
        try {
            // This returns -1 when isLoaded() is true, before any points are read.
            if (isLoaded()) {
                return -1L;
            }
            if (context == null) {
                return -1L;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.user.reward", 0);
            if (sharedPreferences == null) {
                return -1L;
            }
            long point = sharedPreferences.getLong("point", 0L);
            // A use costs a fixed 1500 points. With fewer points an error toast is shown and -1 is
            // returned. On success the remaining balance is returned, so 2000 points leaves 500.
            if (point < 1500L) {
                ToastHelper.show(context, LogLevel.ERROR, 2131822342);
                return -1L;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A null editor returns 0 rather than -1, and no points are deducted.
            if (editor == null) {
                return 0L;
            }
            long remain = point - 1500L;
            editor.putLong("point", remain);
            editor.apply();
            return remain;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    //========================================================================================
    //
    // #begin region# ## 설정 ##
    //
    //========================================================================================

    /**
     * 화면 켜짐 상태 적용
     */
    public void updateScreen(Activity activity, View titleView, boolean allowForNonTextViewer) {
        ViewUtils.applyKeepScreen(activity, titleView, allowForNonTextViewer, getSyncIntervalMsOrKeep());
        applyScreenLock(activity, allowForNonTextViewer);
    }

    /**
     * 폰트 적용 - Galmuri
     */
    public void applyGalmuriFont(Context context, ArrangePreset preset, KeyValueTable info) {
        writeEasyviewEntry(context, ".text_galmuri", preset, info);
    }

    /**
     * 재생/일시정지 버튼 설정
     */
    public void setPlayPauseButton(ReaderAction button) {
        getReaderSettings().playPauseButton = button;
        prefs.putString("TextView", "BT.button.play_pause", getReaderSettings().playPauseButton.name());
    }

    /**
     * 이전 버튼 설정
     */
    public void setPrevButton2(ReaderAction button) {
        getReaderSettings().prevButton = button;
        prefs.putString("TextView", "BT.button.prev", getReaderSettings().prevButton.name());
    }

    /**
     * 페이지 이동 방식
     */
    public void setPageMove(PageMoveMode pageMove) {
        getReaderSettings().pageMove = pageMove;
        prefs.putString("TextView", "Page.Move", getReaderSettings().pageMove.name());
    }

    /**
     * 페이지 이동시, 줄단위로 이동
     */
    public void setPrevLine(boolean isPrevLine) {
        getReaderSettings().prevLine = isPrevLine;
        prefs.putBoolean("TextView", "Page.PrevLine", getReaderSettings().prevLine);
    }

    /**
     * 좌측 여백 자르기
     */
    public void setTrimLeft(boolean isTrimLeft) {
        prefs.putBoolean("TextView", "Trim.Left", isTrimLeft);
    }

    /**
     * 우측 여백 자르기
     */
    public void setTrimRight(boolean isTrimRight) {
        prefs.putBoolean("TextView", "Trim.Right", isTrimRight);
    }

    /**
     * 타이틀의 위치
     */
    public void setTitlePosition(boolean isAbove) {
        getAppConfig().titlePosAbove = isAbove;
        prefs.putBoolean("App", "View.Title.Pos", getAppConfig().titlePosAbove);
    }

    /**
     * 타이틀 폰트 폭 좁게
     */
    public void setTitleFontNarrow(boolean isNarrow) {
        prefs.putBoolean("App", "View.Title.FontNarrow", isNarrow);
    }

    /**
     * 화면 최근 파일 재열기
     */
    public void refreshRecent(Context context) {
        try {
            // The active time is updated only when the book opens. State is restored in either
            // case.
            if (openBook(context, getEzvcfgPath())) {
                lastActiveTime = System.currentTimeMillis();
            }
            restoreState(context);
            isReaderMode(context);
        } catch (Exception ignored) {
        }
    }

    //========================================================================================
    //
    // #begin region# ## 파일 저장 ##
    //
    //========================================================================================

    /**
     * 목록에서 일치하는 파일 찾기
     */
    public BookEntry findBookmark(Context context, BookEntry boSelect, boolean isComparePath, boolean isThumb) {
        if (boSelect == null) {
            return null;
        }
        if (isFilePosNoSave()) {
            return null;
        }
        String filename = boSelect.getEntryName(false);
        if (isComparePath) {
            filename = boSelect.getFullName(true);
        }
        // The file-list lock is held for the whole search and released in the finally block on
        // every return path. The lock can be null, so unlock runs only when one was returned.
        Lock lockFileList = getFileList().lock();
        try {
            if (filename != null
                    && !filename.isEmpty()
                    && FileType.typeOfViewable(filename) == FileType.IMAGE) {
                // A viewable image name is only ever matched by exact path when isComparePath is
                // set. Otherwise it returns null at once and never reaches the bookmark or
                // thumbnail checks.
                if (isComparePath) {
                    // 완전히 같은 경우를 검색한다.
                    final int jmpOffsetFind = getFileList().indexOf(context, boSelect.getPath());
                    if (jmpOffsetFind >= 0) {
                        BookEntry boCached = getCachedBook(jmpOffsetFind);
                        if (boCached != null) {
                            return this.findSameFile(context, boSelect, boCached, isComparePath);
                        }
                    }
                }
                return null;
            }

            // 북마크 전용 패스 체크
            if (ViewUtils.startsWithPath(boSelect.getFullName(true), AppPaths.getBookmarkDir())) {
                if (filename != null && !filename.isEmpty() && !ViewUtils.startsWithPath(filename, AppPaths.getBookmarkDir())) {
                    return null;
                }
            }

            // 경로 정리
            boSelect.setPathPart(0, StoragePaths.stripRootAlias(context, boSelect.getPath()));

            String boID = boSelect.getPath();
            int pos = getFileList().indexOf(context, boSelect.getPath());
            if (pos >= 0) {
                BookEntry bo = getCachedBook(pos);
                if (bo != null) {
                    // Only entries whose position is above -309999 count as a saved match; entries
                    // at or below that value are treated as if no match were found and fall
                    // through to the thumbnail search.
                    if (bo.position > -309999L) {
                        return bo;
                    }
                }
            }
            // 리스트에 값이 없다.
            if (!isThumb) {
                return null;
            }
            String fileThumb = boSelect.getThumbnail();
            // A missing thumbnail is derived from the absolute path and stored back on the entry.
            // A null result becomes "", which ends the search.
            if (fileThumb.isEmpty() == true) {
                fileThumb = ViewUtils.getThumbnailPath(context, StoragePaths.resolveAbsolute(context, boID));
                if (fileThumb == null) {
                    fileThumb = "";
                }
                boSelect.setThumbnail(fileThumb);
            }
            if (fileThumb.isEmpty()) {
                // 그래도 없으면 찾을 수 없다.
                return null;
            }
            return getFileList().findByThumbnail(context, fileThumb);
        } finally {
            if (lockFileList != null) {
                getFileList().unlock(lockFileList);
            }
        }
    }

    /**
     * 압축/문서 내부 이미지를 제외한 경로가 같은 파일인지 확인
     */
    public BookEntry findSameFile(Context context, BookEntry boSelect, BookEntry boCached, boolean isComparePath) {
        if (boSelect == null) {
            return null;
        }
        if (boCached == null) {
            return null;
        }
        // The cached entry is copied, so removing the last part from its path list leaves the
        // entry that is returned unchanged.
        BookEntry boCopy = new BookEntry(boCached);
        List<String> parts = boSelect.getPathParts();
        List<String> partsCached = boCopy.getPathParts();
        // 압축/문서 안의 이미지 항목은 비교에서 뺀다.
        if (parts.size() >= 2) {
            FileType typeParent = FileType.fromName(parts.get(parts.size() - 2));
            FileType typeLast = FileType.fromName(parts.get(parts.size() - 1));
            // Both sides drop their last path part when the parent is ZIP, EPUB, PDF or TIFF and
            // the last part is an image. For a PDF or TIFF parent the last part is dropped
            // whatever its type. This lets a page inside the same archive or document match the
            // entry.
            if ((typeParent == FileType.ZIP || typeParent == FileType.EPUB || typeParent == FileType.PDF || typeParent == FileType.TIFF)
                    && (typeLast == FileType.IMAGE || typeParent == FileType.PDF || typeParent == FileType.TIFF)) {
                parts.remove(parts.size() - 1);
            }
        }
        if (partsCached.size() >= 2) {
            FileType typeParent = FileType.fromName(partsCached.get(partsCached.size() - 2));
            FileType typeLast = FileType.fromName(partsCached.get(partsCached.size() - 1));
            if ((typeParent == FileType.ZIP || typeParent == FileType.EPUB || typeParent == FileType.PDF || typeParent == FileType.TIFF)
                    && (typeLast == FileType.IMAGE || typeParent == FileType.PDF || typeParent == FileType.TIFF)) {
                partsCached.remove(partsCached.size() - 1);
            }
        }
        // The selected path must have no more parts than the cached one. The comparison then works
        // on the list's toString text, cut to the tab-joined length of the shorter side. For
        // example, parts [a, b] join to "a\tb\t", which is 4 characters, so the first 4 characters
        // of "[a, b]" and of the cached text are compared without regard to case.
        if (parts.size() <= partsCached.size()) {
            StringBuilder builder = new StringBuilder();
            StringBuilder builderCached = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                builder.append(parts.get(i));
                builder.append('\t');
            }
            for (int i = 0; i < partsCached.size(); i++) {
                builderCached.append(partsCached.get(i));
                builderCached.append('\t');
            }
            if (builder.length() <= builderCached.length()) {
                int length = builder.length();
                try {
                    String text = parts.toString();
                    String textCached = partsCached.toString();
                    if (length > text.length()) {
                        length = text.length();
                    }
                    // The length is clamped to both texts so that neither substring runs past its
                    // end.
                    if (length > textCached.length()) {
                        length = textCached.length();
                    }
                    String prefix = ViewUtils.safeSubstring(text, 0, length);
                    String prefixCached = ViewUtils.safeSubstring(textCached, 0, length);
                    if (prefix.equalsIgnoreCase(prefixCached)) {
                        return boCached;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }
}
