package app.viewer;

import app.reader.options.TouchCorner;
import app.reader.options.ArrangeType;

import app.catalog.BookEntry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import com.alvario.easyview.recyclerview.LayoutMode;
import java.util.ArrayList;
import java.util.List;

import app.remote.SettingsStore;
import app.remote.DesktopModeUtils;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.remote.EdgeDetector;

import app.charset.TextDecoder;

import app.settings3.AppEdition;
import app.settings3.ArrangePreset;
import app.settings3.AutoSaveAfter;
import app.settings3.AutoSaveMode;
import app.settings3.BackKeyAction;
import app.settings3.CaseMode;
import app.settings3.CleanupPeriod;
import app.settings3.ClearScope;
import app.settings3.ColorMode;
import app.settings3.CustomValue;
import app.settings3.FileNext;
import app.settings3.FontSize;
import app.settings3.ListOrder;
import app.settings3.MemoryTier;
import app.settings3.ResumeMode;
import app.settings3.ScreenMode;
import app.settings3.TabMenu;

import app.browse.list.ItemViewHelper;

import app.decode.CacheConfig;
import app.decode.QualityLevel;

import app.reader.options.PageAction;
import app.reader.options.TapType;
import app.reader.options.AutoScrollType;
import app.reader.options.KeyAction;
import app.reader.options.SearchMode;

import app.pen.IndexConverter;

import app.install.SourceType;

import opds.DictionaryEntry;

// Base of the viewers' settings: reads and stores the app, image and text view options.
abstract class ViewerBase implements StyleConstants {
    /**
     * Entries read and rewritten in place by refreshFileNames; null entries found there are
     * removed.
     */
    private final BookmarkList favorites;
    /**
     * Backup options; isBackupEnabled2 refreshes backupApp from the "App" store on every call.
     */
    private final CacheOptions backupConfig;
    private long startTime;
    private final SettingsStore prefs;
    /**
     * Handed to findEntryByPath as the view list; it is only checked for null there, never
     * searched.
     */
    private final List pendingList;
    private long endTime;
    private long bannerViewTime;
    /**
     * Time of the last refreshAppFlags pass in epoch milliseconds; zero means no pass has run yet,
     * so the first call is never throttled.
     */
    protected long lastAccess;
    private String defaultPath;
    private boolean adFree;
    private boolean busy;
    private boolean busy2;
    private boolean barHidden;
    private boolean hasPermission;
    private boolean adsFallback;
    /**
     * Bar visibility passed to applyMode; isHidden is true only for HIDE.
     */
    protected enum Visibility{ SHOW,HIDE;
        public boolean isHidden() {
            return this == HIDE;
        }
    }

    public void setAnimationEnabled(boolean enabled) {
        prefs.putBoolean("ImageView", "View.Ani", enabled);
    }
    public void setContrast(boolean enabled) {
        getViewSettings2().contrast = enabled;
        prefs.putBoolean("ImageView", "View.Effect.Contrast", getViewSettings2().contrast);
    }
    public void setFileListTileMode(ClearScope value) {
        getAppConfig().fileListTileMode = value;
        prefs.putString("App", "File.List.TileMode.ThumbOnly", getAppConfig().fileListTileMode.name());
    }
    public void setFontSizeUnitType(boolean value) {
        getTextConfig().fontSizeUnitType = value;
        prefs.putBoolean("TextView", "Font.Size.UnitType", getTextConfig().fontSizeUnitType);
    }
    public void setTtsSpeed(int value) {
        // Speed is clamped to 50..500 before comparing, so 20 is stored as 50 and 900 as 500.
        if (value < 50) value = 50;
        if (value > 500) value = 500;
        // Skips the write when the clamped value is unchanged.
        if (getTextConfig().ttsSpeed==value) return;
        getTextConfig().ttsSpeed = value;
        prefs.putInt("TextView", "TTS.Speed", getTextConfig().ttsSpeed);
    }
    /**
     * HISTORY, FAVOR and BOOKMARK go to their own handlers; any other tab, including null, goes to
     * the recent list.
     */
    public void addToMenuTab(TabMenu index, FontSize value) {
        if (index==TabMenu.MENU_TAB_HISTORY) setHistoryType(value);
        else if (index == TabMenu.MENU_TAB_FAVOR) addToFavorites(value);
        else if (index == TabMenu.MENU_TAB_BOOKMARK) addToBookmarks(value);
        else addToRecent(value);
    }
    public void setRightMouseButton(KeyAction value) {
        getAppConfig().mouseButtonRight = value;
        prefs.putString("App", "Mouse.Button.Right", getAppConfig().mouseButtonRight.name());
    }
    /**
     * Keeps entries whose title contains showAll, preserving list order, or reversing it when
     * isReverse is true. Every element must be a BookEntry or the cast throws.
     */
    public List filterFiles(Context context, List list, String showAll, boolean isReverse) {
        AppPaths.initBase(context);
        List filtered = new ArrayList();
        if (!isReverse) {
            for (int i = 0; i < list.size(); i++) {
                BookEntry cf = (BookEntry) list.get(i);
                if (ViewUtils.containsText(cf.getTitle(), showAll, false)) {
                    filtered.add(cf);
                }
            }
        } else {
            // Walks backwards so the result comes out in reverse order without a second pass.
            for (int i = list.size() - 1; i >= 0; i--) {
                BookEntry cf = (BookEntry) list.get(i);
                if (ViewUtils.containsText(cf.getTitle(), showAll, false)) {
                    filtered.add(cf);
                }
            }
        }
        return filtered;
    }
    /**
     * Stores one "path=arrange" line per book in the image split mode list, keyed by the
     * lower-cased real path. Null arrange or an unresolvable key leaves the list as it was; any
     * exception is swallowed.
     */
    public void savePosition(Context context, String key, CustomValue arrange){
        if (arrange==null) return;
        try {
            BookEntry cf = BookEntry.fromPath(key);
            if (cf == null) return;
            String display = StoragePaths.toRealPath(context, cf.getPath());
            // Lower-cased so the same file reached with different letter case replaces one line
            // instead of adding a second.
            display = display.toLowerCase();
            List<String> list = loadImageSplitModes(context);
            {
                // Drops the existing line for this path first, so each path appears at most once
                // after the add below.
                int index = indexOfPrefix(list, display);
                if (index >= 0) list.remove(index);
            }
            list.add(display + "=" + arrange.toString());
            saveImageSplitMode(context, list);
        } catch(Exception e) {}
    }
    public boolean isTextViewThemeEnabled() {
        return prefs.getBoolean("App", "App.Theme.TextView", false);
    }
    public CleanupPeriod getCacheDownTime() {
        // Getters of this shape reload the stored value into the config and use the current config
        // value as the default when nothing is stored.
        getAppConfig().cacheDownTime = CleanupPeriod.fromString(
                prefs.getString("App", "App.Cache.Down.Time", getAppConfig().cacheDownTime.name()));
        return getAppConfig().cacheDownTime;
    }
    public boolean isFullScreen() {
        getAppConfig().fullScreenMainNormal = prefs.getBoolean("App", "FullScreen.main.normal", getAppConfig().fullScreenMainNormal);
        return getAppConfig().fullScreenMainNormal;
    }
    public boolean isPageMovePreview() {
        return prefs.getBoolean("ImageView", "Page.Move.Preview", false);
    }
    public DictionaryEntry findEntry(Context context, String fileName) {
        return findEntryByPath(context, pendingList, fileName);
    }
    public boolean isAutoCropUsed() {
        if (!isSelectable()) return false;
        return prefs.getBoolean("TextView", "Cut.AutoCrop.Use", false);
    }
    public int getMarginRight2() {
        getTextConfig().marginRight = prefs.getInt("TextView", "Margin.Right", getTextConfig().marginRight);
        return getTextConfig().marginRight;
    }
    public ArrangeType getChangeArrangeType() {
        getTextConfig().arrangeType = ArrangeType.fromString(prefs.getString("TextView", "Change.Arrange.Type", getTextConfig().arrangeType.name()));
        return getTextConfig().arrangeType;
    }
    public String getTitleColor() {
        return prefs.getString("TextView", "View.Title.Color", "@TEXT_COLOR");
    }
    public IndexConverter getSPenAirVert() {
        getAppConfig().spenAirVert = IndexConverter.fromString(prefs.getString("App", "SPen.Air.Vert", getAppConfig().spenAirVert.name()));
        return  getAppConfig().spenAirVert;
    }
    /**
     * Also publishes the result to ItemViewHelper.capitalMode, so list items pick up the case mode
     * as a side effect of this call.
     */
    public boolean isCapital() {
        boolean capital = getAppConfig().caseMode==CaseMode.CAPITAL;
        ItemViewHelper.capitalMode = capital;
        return capital;
    }
    public String getLabel(Context context) {
        return getTitle(context, false);
    }
    // Re-reads the edition and ad flags, at most once every two seconds.
    public void refreshAppFlags(Context context) {
        // Calls within 2000 ms of the previous pass return at once; for example a call 1500 ms
        // after the last pass does nothing.
        if (context==null) return;
        if (lastAccess>0) {
            long diff = System.currentTimeMillis() - lastAccess;
            if (diff<2000) return;
        }
        try {
            // Stamped before the reads, so a pass that throws still starts the two-second wait.
            lastAccess = System.currentTimeMillis();
            adFree = context.getResources().getBoolean(2131034113);
            if (!adFree) {
                String packageName = context.getPackageName();
                // A package name ending in ".pro" counts as ad-free even when the resource flag is
                // false.
                if (packageName.endsWith(".pro")) adFree = true;
            }
            busy = context.getResources().getBoolean(2131034115);
            busy2 = context.getResources().getBoolean(2131034116);
            boolean bar = context.getResources().getBoolean(2131034114);
            // Ad-free forces both busy flags on and the bar off, whatever the resources said.
            if (adFree) {
                busy = true;
                busy2 = true;
                bar = false;
            }
            // The first try sets visibility from resources; the edition switch below may then
            // override it, and the shouldShowAds check last of all can only hide.
            applyMode(bar ? Visibility.SHOW: Visibility.HIDE);
        } catch(Exception e) {}
        // Runs even when the resource block above threw, since each block has its own catch.
        try {
            AppEdition edition = AppEdition.fromName(ViewUtils.getResString(context, 2131820610));
            switch (edition) {
                case APP_PRO:
                    resetBarState();
                    break;
                // Both test editions also mark the app ad-free on top of resetting the bar state.
                case APP_TEST_GKO:
                    resetBarState();
                    adFree = true;
                    break;
                case APP_TEST_GKO_N:
                    resetBarState();
                    adFree = true;
                    break;
                case APP_NO_ADS:
                    hideBars();
                    break;
                default:
                    showBars();
                    // For APK builds the default edition hides the bars right after showing them.
                    if (getBuildType(context) == SourceType.APK) {
                        hideBars();
                    }
                    break;
            }
            // Fallback is set only when not active, and never for APK builds.
            adsFallback = false;
            if (!isActive()) {
                adsFallback = true;
                if (getBuildType(context) == SourceType.APK) {
                    adsFallback = false;
                }
            }
            if (!AdManager.shouldShowAds()) {
                applyMode(Visibility.HIDE);
            }
            // Last step of the pass; an exception earlier in this block skips it.
            updateBannerDate(context);
        } catch(Exception e) {}
    }
    public void setHighLightDone(boolean value) {
        getAppConfig().highLightDone = value;
        prefs.putBoolean("App", "File.HighLight.Done", getAppConfig().highLightDone);
    }
    public void setAutoCropType(QualityLevel value) {
        getDisplaySettings().autoCropType = value;
        prefs.putString("ImageView", "Cut.AutoCrop.Type", getDisplaySettings().autoCropType.name());
    }
    public void setDarkEffect(boolean value) {
        getViewSettings2().dark = value;
        prefs.putBoolean("ImageView", "View.Effect.Dark", getViewSettings2().dark);
    }
    public void setSwipeMenuTab(boolean value) {
        getAppConfig().swipeMenuTab = value;
        prefs.putBoolean("App", "Swipe.MenuTab", getAppConfig().swipeMenuTab);
    }
    public void setUserFont(String value) {
        getTextConfig().userFont = value;
        prefs.putString("TextView","Font.User", ViewUtils.emptyIfNull(getTextConfig().userFont));
    }
    public void setTtsStopTel(boolean value) {
        getTextConfig().ttsStopTel = value;
        prefs.putBoolean("TextView", "TTS.stop.tel", getTextConfig().ttsStopTel);
    }
    public void addToRecent(FontSize index) {
        addSettingsEntry("", index);
    }
    public void setMouseWheelScroll(KeyAction value) {
        getAppConfig().mouseWheelScroll = value;
        prefs.putString("App", "Mouse.Wheel.Scroll", getAppConfig().mouseWheelScroll.name());
    }
    /**
     * Maps a cleanup period to milliseconds; for example DAY_3 is 3 * 24 * 3600 * 1000 =
     * 259,200,000. KEEP returns -1, and an unlisted mode falls back to two days.
     */
    public long getCacheDurationMillis(CleanupPeriod mode) {
        // The trailing L makes each product long, so even 180 days (15,552,000,000) does not
        // overflow int arithmetic.
        if (mode == CleanupPeriod.AUTO) return 8 * 3600 * 1000L;
        if (mode == CleanupPeriod.DAY) return 1 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.DAY_3) return 3 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.WEEK) return 7 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.WEEK_2) return 14 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH) return 30 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH_2) return 60 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH_3) return 90 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH_6) return 180 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.KEEP) return -1;
        return 2 * 24 * 3600 * 1000L;
    }
    /**
     * Adds 1000 points to the stored total and returns the new total. Returns 0 when already
     * loaded, and 1000 without storing anything when the context, preferences or editor is null,
     * or when anything throws.
     */
    public long addRewardPoint(Context context, long showAd) {
        try {
            if (isLoaded()) return 0;
            if (context==null) return 0x3e8;
            SharedPreferences prefs = context.getSharedPreferences("ezview.banner.user.reward", Context.MODE_PRIVATE);
            if (prefs==null) return 0x3e8;
            long ip = prefs.getLong("point", 0);
            SharedPreferences.Editor editor = prefs.edit();
            if (editor==null) return 0x3e8;
            // With 2500 stored, the call saves and returns 3500.
            ip = ip + 0x3e8;
            editor.putLong("point", ip);
            // apply writes in the background, so a reader right after this may still see the old
            // total.
            editor.apply();
            return ip;

        } catch(Exception e) {
            return 0x3e8;
        }
    }
    public BackKeyAction getKeyBack() {
        getAppConfig().keyBack = BackKeyAction.fromString(
                prefs.getString("App", "Key.Back", getAppConfig().keyBack.name()));
        return getAppConfig().keyBack;
    }
    public ResumeMode getFinishOpenNext() {
        return ResumeMode.fromString(
                prefs.getString("App", "File.Finish.OpenNext", ResumeMode.NONE.name()));
    }
    public ScreenMode getNotchMode(Activity activity) {
        return adjustNotchMode(activity, getFullScreen());
    }
    public CacheConfig getImageQuality() {
        getDisplaySettings().imageQuality = CacheConfig.fromString(
                prefs.getString("ImageView", "Image.Quality", getDisplaySettings().imageQuality.name()));
        return getDisplaySettings().imageQuality;
    }
    /**
     * Only paths without a leading "/" are looked up, by their text before the first "/". Null
     * list, null or empty path, an absolute path or an exception all give null.
     */
    public DictionaryEntry findEntryByPath(Context context, List viewList, String path) {
        if (viewList==null) {
            return null;
        }
        try {
            if (path==null || path.isEmpty()) return null;
            path = StoragePaths.toRealPath(context, path);
            if (!path.startsWith("/")) {
                int posPrev = path.indexOf("/");
                // No "/" or a leading one: the whole string is the lookup key.
                if (posPrev <= 0) return findEntryByKey(viewList, path);
                // "abc/def" is looked up as "abc".
                path = ViewUtils.substring(path,0,posPrev);
                return findEntryByKey(viewList, path);
            }
        } catch(Exception e) {}
        return null;
    }
    public int getAutoScrollRepeat() {
        getTextConfig().autoScrollRepeat = prefs.getInt("TextView", "AutoScroll.Repeat", getTextConfig().autoScrollRepeat);
        return getTextConfig().autoScrollRepeat;
    }
    public boolean isMarginWidthSame2() {
        getTextConfig().marginWidthSame = prefs.getBoolean("TextView", "Margin.Width.Same", getTextConfig().marginWidthSame);
        return getTextConfig().marginWidthSame;
    }
    public boolean isArrangeSpace() {
        if (!isActive()) return false;
        return prefs.getBoolean("App", "Change.Arrange.Space", false);
    }
    /**
     * Coordinates are adjusted for screen edges before the tap action is resolved.
     */
    public PageAction handleTouch(ColorMode key, TapType type, int x, int y, MotionEvent event) {
        x = EdgeDetector.adjustX(event, x);
        y = EdgeDetector.adjustY(event, y);
        return getTapAction(key, type, x, y);
    }
    public IndexConverter getSPenButton() {
        getAppConfig().spenButton = IndexConverter.fromString(prefs.getString("App", "SPen.Button", getAppConfig().spenButton.name()));
        return  getAppConfig().spenButton;
    }
    /**
     * True only for FULL_HIDE and FULL_NOTCH_HIDE after desktop and multi-window adjustment.
     */
    public boolean isFullScreenMode(Activity activity) {
        ScreenMode scrMode = getNotchMode(activity);
        if (scrMode == ScreenMode.FULL_HIDE
                || scrMode == ScreenMode.FULL_NOTCH_HIDE) return true;
        return false;
    }
    public String getTitle(Context context, boolean isFull) {
        String title = getFileList().getTitle(context, isFull);
        return title;
    }
    public void setHighLightOld(boolean value) {
        getAppConfig().highLightOld = value;
        prefs.putBoolean("App", "File.HighLight.Old", getAppConfig().highLightOld);
    }
    public void setAutoCropUse(boolean value) {
        prefs.putBoolean("ImageView", "Cut.AutoCrop.Use", value);
    }
    public void setDarkMore(boolean value) {
        getViewSettings2().darkMore = value;
        prefs.putBoolean("ImageView", "View.Effect.Dark.More", getViewSettings2().darkMore);
    }
    public void setAutoSaveMode(AutoSaveMode mode) {
        // Skips the write when the mode is unchanged.
        if (AutoSave.settings.mode==mode) return;
        AutoSave.settings.mode = mode;
        prefs.putString("App", "Sync.AutoSave", mode.name());
    }
    public void setZoomHorz(boolean value) {
        getTextConfig().zoomHorz = value;
        prefs.putBoolean("TextView", "Zoom.Horz", getTextConfig().zoomHorz);
    }
    public void setTtsTextColor(String color) {
        // A null or empty color is stored as the default "#F9A825".
        if (color==null || color.isEmpty()) color="#F9A825";
        prefs.putString("TextView", "TTS.color.text", color);
    }
    public void addToBookmarks(FontSize index) {
        addSettingsEntry(".Bookmark", index);
    }
    public void setMouseUse(boolean value) {
        getAppConfig().mouseUse = value;
        prefs.putBoolean("App", "Mouse.Use", getAppConfig().mouseUse);
    }
    public String resolvePath(Context context, String path) {
        return ViewUtils.joinPath(StoragePaths.getAppDir(context), ViewUtils.getFileName(path));
    }
    /**
     * Replaces favorite paths that appear in the rename table, keyed by real path. Walks backwards
     * so removing null entries does not skip the next one. Always returns true, even after an
     * exception stops the loop partway.
     */
    public boolean refreshFileNames(Context context) {
        try {
            for (int i = favorites.size() - 1; i >= 0; i--) {
                BookEntry cf = favorites.get(i);
                if (cf == null) {
                    favorites.remove(i);
                    continue;
                }
                String path = ViewUtils.normalizePath(cf.getPath());
                String rp = StoragePaths.toRealPath(context, path);
                String decoded = FileManager.getInstance().getRenameTable().get(rp);
                if (decoded == null || decoded.isEmpty()) continue;
                cf.replacePath(0, decoded);
                favorites.set(i, cf);
            }
        } catch(Exception e) {}
        return true;
    }
    public CacheOptions getConfig() {
        return backupConfig;
    }
    public ResumeMode getFinishReadDone() {
        return ResumeMode.fromString(
                prefs.getString("App", "File.Finish.ReadDone", ResumeMode.NONE.name()));
    }
    /**
     * Desktop mode turns FULL_NOTCH into FULL_HIDE and keeps other modes; multi-window, checked
     * only off desktop, forces NORMAL.
     */
    public ScreenMode adjustNotchMode(Activity activity, ScreenMode fsMode) {
        if (DesktopModeUtils.isDesktopMode(activity)) {
            if (fsMode == ScreenMode.FULL_NOTCH) fsMode = ScreenMode.FULL_HIDE;
        } else if (ViewUtils.isMultiWindow(activity)) {
            fsMode = ScreenMode.NORMAL;
        }
        return fsMode;
    }
    public boolean isImageQualityMoire() {
        return prefs.getBoolean("ImageView", "Image.Quality.Moire", false);
    }
    /**
     * The list is only checked for null; the name is looked up in the global entry table, and a
     * missing name or parse failure gives null.
     */
    public DictionaryEntry findEntryByKey(List viewList, String name) {
        if (viewList == null) return null;
        try {
            if (name==null || name.isEmpty()) return null;
            return DictionaryEntry.parse(StoragePaths.getEntryTable().get(name));
        } catch(Exception e) {}
        return null;
    }
    public int getAutoScrollTime() {
        getTextConfig().autoScrollTime = prefs.getInt("TextView", "AutoScroll.Time", getTextConfig().autoScrollTime);
        return getTextConfig().autoScrollTime;
    }
    public int getMarginSplit() {
        getTextConfig().marginSplit = prefs.getInt("TextView", "Margin.Split", getTextConfig().marginSplit);
        return getTextConfig().marginSplit;
    }
    public SearchMode getTextProcessingType() {
        getTextConfig().processingType = SearchMode.fromString(
                prefs.getString("TextView", "Text.Processing.Type", getTextConfig().processingType.name()));
        // Also sets TextDecoder.asciiOnly globally, on only for FAST.
        TextDecoder.asciiOnly = (getTextConfig().processingType == SearchMode.FAST);
        return getTextConfig().processingType;
    }
    public String getTouchCornerKey(TouchCorner corner) {
        // Unknown or null corners map to "Touch.Corner.default".
        return corner == TouchCorner.TOP_LEFT ? "Touch.Corner" + ".top_left" :
                corner == TouchCorner.TOP_RIGHT ? "Touch.Corner" + ".top_right" :
                        corner == TouchCorner.BOTTOM_LEFT ? "Touch.Corner" + ".bottom_left" :
                                corner == TouchCorner.BOTTOM_RIGHT ? "Touch.Corner" + ".bottom_right" :
                                        "Touch.Corner" + ".default";
    }
    public IndexConverter getSPenButtonDouble() {
        getAppConfig().spenButtonDouble = IndexConverter.fromString(prefs.getString("App", "SPen.Button.double", getAppConfig().spenButtonDouble.name()));
        return  getAppConfig().spenButtonDouble;
    }
    /**
     * True when the app is ad-free or the permission flag is set.
     */
    public boolean hasNoAds() {
        return adFree || hasPermission;
    }
    /**
     * Returns the saved TTS position only when the stored file has the same name as fileName,
     * ignoring case, and, when time is positive, the save is no older than time ms. Every other
     * outcome clears the temporary store and returns -1, except a null context or null
     * preferences, which return -1 without clearing.
     */
    public int getSavedTtsPosition(Context context, String fileName, long time) {
        if (context == null) return -1;
        try {
            BookEntry cf = BookEntry.fromPath(fileName);
            if (cf == null) {
                clearTempTtsPrefs(context);
                return -1;
            }
            String key = cf.getName();
            key = key.toLowerCase();
            SharedPreferences prefs = context.getSharedPreferences("ezview.temp.tts", Context.MODE_PRIVATE);
            if (prefs == null) return -1;
            // The same BookEntry is reused to parse the stored file, so the name check below
            // compares the stored name with the requested one.
            cf.setFile(prefs.getString("file", ""));
            String prevKey = cf.getName();
            prevKey = prevKey.toLowerCase();
            if (prevKey != null && !prevKey.isEmpty() && prevKey.equalsIgnoreCase(key)) {
                BookEntry prevFile = BookEntry.fromPath(prevKey);
                if (prevFile != null) {
                    if (time > 0) {
                        long savedTime = prefs.getLong("date", 0);
                        long curTime = System.currentTimeMillis();
                        // With time 3600000 and a save made 2 hours ago, the position is
                        // discarded.
                        if (curTime - savedTime > time) {
                            clearTempTtsPrefs(context);
                            return -1;
                        }
                    }
                    return prefs.getInt("pos", -1);
                }
            }
            clearTempTtsPrefs(context);
        } catch(Exception e) {}
        return -1;
    }
    public void addToRecentList(LayoutMode index) {
        saveFileListType("", index);
    }
    public void setImageRotateLevel(MemoryTier value) {
        prefs.putString("ImageView", "Image.Rotate.Level", value.name());
    }
    public void setGammaEffect(boolean value) {
        getViewSettings2().gamma = value;
        prefs.putBoolean("ImageView", "View.Effect.Gamma", getViewSettings2().gamma);
    }
    public void setAutoSaveAfter(AutoSaveAfter after) {
        AutoSave.settings.after = after;
        prefs.putString("App", "Sync.AutoSave.After", after.name());
    }
    public void setZoomVert(boolean value) {
        getTextConfig().zoomVert = value;
        prefs.putBoolean("TextView", "Zoom.Vert", getTextConfig().zoomVert);
    }
    public void setTtsTextSize(int value) {
        if (getTextConfig().ttsTextSize==value) return;
        getTextConfig().ttsTextSize = value;
        prefs.putInt("TextView", "TTS.Text.Size", getTextConfig().ttsTextSize);
    }
    public void addToFavorites(FontSize index) {
        addSettingsEntry(".Favorites", index);
    }
    public void setPageSound(ListOrder tone) {
        prefs.putString("App", "Page.Sound", tone.name());
    }
    public String resolveDefaultPath(String path) {
        return ViewUtils.joinPath(StoragePaths.getDefaultDir(), ViewUtils.getFileName(path));
    }
    public boolean refreshTtsFileNames(Context context) {
        try {
            for (int i = getFileStore().size() - 1; i >= 0; i--) {
                BookEntry cf = getFileStore().get(i);
                if (cf == null) {
                    getFileStore().remove(i);
                    continue;
                }
                String path = ViewUtils.normalizePath(cf.getPath());
                String rp = StoragePaths.toRealPath(context, path);
                String decoded = FileManager.getInstance().getRenameTable().get(rp);
                if (decoded == null || decoded.isEmpty()) continue;
                if (cf.isDirectory()) decoded = ViewUtils.normalizePath(decoded);
                cf.replacePath(0, decoded);
                getFileStore().set(i, cf);
            }
        } catch(Exception e) {}
        return true;
    }
    public boolean isBackupEnabled2() {
        backupConfig.backupApp = prefs.getBoolean("App", "Config.Backup.App", backupConfig.backupApp);
        return backupConfig.backupApp;
    }
    public boolean isFileOpenCheckChanged() {
        getAppConfig().openCheckChanged = prefs.getBoolean("App", "File.Open.Check.Changed", getAppConfig().openCheckChanged);
        return getAppConfig().openCheckChanged;
    }
    public boolean isGestureAutoScroll() {
        return prefs.getBoolean("App", "Gesture.AutoScroll", true);
    }
    public int getScreenOrientation() {
        getDisplaySettings().screenOrientation = prefs.getInt("ImageView", "Screen.Orientation", getDisplaySettings().screenOrientation);
        return getDisplaySettings().screenOrientation;
    }
    public FileNext getFileNext() {
        getAppConfig().fileNext = FileNext.fromString(
                prefs.getString("App", "File.Next", getAppConfig().fileNext.name()));
        return getAppConfig().fileNext;
    }
    public AutoScrollType getAutoScrollType() {
        getTextConfig().autoScrollType = AutoScrollType.fromString(
                prefs.getString("TextView", "AutoScroll.Type", getTextConfig().autoScrollType.name()));
        return getTextConfig().autoScrollType;
    }
    public int getMarginTop2() {
        getTextConfig().marginTop = prefs.getInt("TextView", "Margin.Top", getTextConfig().marginTop);
        return getTextConfig().marginTop;
    }
    public ArrangePreset getArrangeReplacePreset() {
        return ArrangePreset.fromString(
                prefs.getString("App", "Change.Arrange.Replace.preset", ArrangePreset.DEFAULT.name()));
    }
    /**
     * Only zero counts as the left or top edge; any other value, negative ones included, selects
     * the right or bottom corner.
     */
    public TouchCorner getTouchCorner(int x, int y) {
        if (x==0) {
            if (y==0) return TouchCorner.TOP_LEFT;
            else return TouchCorner.BOTTOM_LEFT;
        } else {
            if (y==0) return TouchCorner.TOP_RIGHT;
            else return TouchCorner.BOTTOM_RIGHT;
        }
    }
    public boolean isSPenUse() {
        return prefs.getBoolean("App", "SPen.Use", false);
    }
    public boolean isTrialUser() {
        return adFree || barHidden;
    }
    /**
     * Same rules as getSavedTtsPosition, using its own store; a null or empty fileName also clears
     * the store.
     */
    public int getSavedTtsOldPosition(Context context, String fileName, long time) {
        if (context == null) return -1;
        try {
            if (fileName==null || fileName.isEmpty()) {
                clearOldTtsPosition(context);
                return -1;
            }
            BookEntry cf = BookEntry.fromPath(fileName);
            if (cf == null) {
                clearOldTtsPosition(context);
                return -1;
            }
            String key = cf.getName();
            key = key.toLowerCase();
            SharedPreferences prefs = context.getSharedPreferences("ezview.temp.tts.old_pos", Context.MODE_PRIVATE);
            if (prefs == null) return -1;
            cf.setFile(prefs.getString("file", ""));
            String prevKey = cf.getName();
            prevKey = prevKey.toLowerCase();
            if (prevKey != null && !prevKey.isEmpty() && prevKey.equalsIgnoreCase(key)) {
                BookEntry prevFile = BookEntry.fromPath(prevKey);
                if (prevFile != null) {
                    if (time > 0) {
                        long savedTime = prefs.getLong("date", 0);
                        long curTime = System.currentTimeMillis();
                        if (curTime - savedTime > time) {
                            clearOldTtsPosition(context);
                            return -1;
                        }
                    }
                    return prefs.getInt("pos", -1);
                }
            }
            clearOldTtsPosition(context);
        } catch(Exception e) {}
        return -1;
    }
    /**
     * FAVOR, HISTORY and BOOKMARK go to their own handlers; any other tab goes to the recent list.
     */
    public void addToTab(TabMenu id, LayoutMode index) {
        if (id == TabMenu.MENU_TAB_FAVOR) addFavorite(index);
        else if (id == TabMenu.MENU_TAB_HISTORY) onItemLongClick(index);
        else if (id == TabMenu.MENU_TAB_BOOKMARK) onItemSelected(index);
        else addToRecentList(index);
    }
    public void setImageRepeat(int value) {
        // Negative values become 1 and values above 99 become 99, while 0 passes through
        // unchanged.
        if (value < 0) value = 1;
        if (value > 99) value = 99;
        // Skips the write when the clamped value is unchanged.
        if (getDisplaySettings().autoScrollRepeat == value) return;
        getDisplaySettings().autoScrollRepeat = value;
        prefs.putInt("ImageView", "AutoScroll.Repeat", getDisplaySettings().autoScrollRepeat);
    }

}
