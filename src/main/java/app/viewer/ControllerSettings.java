package app.viewer;

import android.app.Activity;
import android.content.Context;

import app.catalog.SearchScope;
import app.catalog.SortField;
import app.catalog.SortMode;
import app.layout.Direction;
import app.reader.options.BackColorMode;
import app.reader.options.FontSource;
import app.reader.options.FontType;
import app.reader.options.ImageFile;
import app.reader.options.ImageStyle;
import app.reader.options.PageDirection;
import app.reader.options.ScrollMode;
import app.reader.options.SearchMode;
import app.reader.options.SplitMode;
import app.reader.options.TouchMode;
import app.remote.ViewUtils;
import app.settings3.ArrangePreset;
import app.settings3.AutoSaveAfter;
import app.settings3.AutoSaveMode;
import app.settings3.BackKeyAction;
import app.settings3.CaseMode;
import app.settings3.ClearScope;
import app.settings3.ColorIndex;
import app.settings3.ColorScheme;
import app.settings3.Corner;
import app.settings3.CpuTier;
import app.settings3.DetailMode;
import app.settings3.ExitMode;
import app.settings3.FileList2;
import app.settings3.FileNext;
import app.settings3.LayoutMode;
import app.settings3.ListOrder;
import app.settings3.LogLevel;
import app.settings3.MemoryTier;
import app.settings3.MenuScope;
import app.settings3.OverwritePolicy;
import app.settings3.PageFlipStyle;
import app.settings3.PageTurnEffect;
import app.settings3.PercentStep;
import app.settings3.QuickPathMode;
import app.settings3.ReaderAction;
import app.settings3.ResumeMode;
import app.settings3.SaveMode;
import app.settings3.ScrollSpeed;
import app.settings3.SleepTimer;
import app.settings3.Source;
import app.settings3.StartView;
import app.settings3.TabMenu;
import app.settings3.ThreadPriority;
import app.settings3.TriggerType;
import app.settings3.ViewMode;
import app.spen.IndexConverter;
import com.alvario.easyview.recyclerview.FavFilter;
import ui.theme.ThemeMode;

/**
 * The plain settings that the screens read and write on the controller, under the names they
 * call. Where the viewer base already keeps the setting (the same preference key), the member
 * hands on to it; the others are kept in the settings store under their own key.
 */
abstract class ControllerSettings extends ViewerBase {

    /** Reads an enum setting stored by its constant name; an unknown or missing name gives def. */
    protected <T extends Enum<T>> T readEnum(String section, String key, T def) {
        String stored = getFileStore2().getString(section, key, def.name());
        try {
            return Enum.valueOf(def.getDeclaringClass(), stored);
        } catch (Exception e) {
            return def;
        }
    }

    protected void writeEnum(String section, String key, Enum<?> value) {
        if (value != null) {
            getFileStore2().putString(section, key, value.name());
        }
    }

    public String getAccountId() {
        return getSyncHost();
    }

    public int getAfType() {
        return getFileStore2().getInt("App", "Af.Type", 0);
    }

    public ResumeMode getAltResumeMode() {
        return getFinishReadDone();
    }

    public ArrangePreset getArrangePreset() {
        return getArrangeReplacePreset();
    }

    public AutoSaveAfter getAutoSaveAfter() {
        return getSyncAutoSaveAfter();
    }

    public AutoSaveMode getAutoSyncMode() {
        return getSyncAutoSaveMode();
    }

    public BackKeyAction getBackKeyAction() {
        return getKeyBack();
    }

    public Source getBackupUpload() {
        return getBackupUploadMode();
    }

    public SortField getBookmarkSortField() {
        return getBookmarkSort();
    }

    public int getBrightness(Context context) {
        return getScreenBrightness(context);
    }

    public int getButtonSize() {
        return getOptionAlpha();
    }

    public TriggerType getButtonStyle() {
        return getRunType();
    }

    public CacheOptions getCacheOptions() {
        return getConfig();
    }

    public long getCacheTimeout() {
        return getAutoWait();
    }

    public CaseMode getCaseMode() {
        return loadFileNameType();
    }

    public ClearScope getClearScope() {
        return readEnum("App", "Clear.Scope", ClearScope.values()[0]);
    }

    public String getCloudProfileName() {
        return getSyncHost();
    }

    public ColorScheme getColorScheme() {
        return readNaviBarColor();
    }

    public ReaderAction getColorsIcon() {
        return readEnum("App", "Colors.Icon", ReaderAction.values()[0]);
    }

    public int getColorsListIndex() {
        return getFileStore2().getInt("App", "Colors.List.Index", 0);
    }

    public ReaderAction getColorsStyle() {
        return readEnum("App", "Colors.Style", ReaderAction.values()[0]);
    }

    public Corner getCorner() {
        return getOptionButtonPos();
    }

    public CpuTier getCpuTier() {
        return getSplitLevel();
    }

    public TabMenu getCurrentTab() {
        return getStartupType();
    }

    public String getDefaultTtsLanguage() {
        return getFileStore2().getString("TextView", "Default.Tts.Language", "");
    }

    public DetailMode getDetailMode() {
        return loadFileCountMode();
    }

    public Direction getDirection() {
        return getVerticalView();
    }

    public boolean getEpubFontColor() {
        return isEpubFontColorEnabled();
    }

    public boolean getEpubFontStyle() {
        return isEpubFontStyle();
    }

    public boolean getEpubImagePageCut() {
        return isEpubImageCut();
    }

    public boolean getEpubTextAlign() {
        return loadEpubTextAlign();
    }

    public ExitMode getExitMode() {
        return getBackKeyMode();
    }

    public FavFilter getFavFilter() {
        return loadListSplitMode();
    }

    public SearchScope getFileNameFormat() {
        return getSearchType();
    }

    public FileNext getFileNextMode() {
        return getFileNext();
    }

    public float getFloatSetting() {
        return getFileStore2().getFloat("App", "Float.Setting", 0f);
    }

    public String getFolderPath() {
        return getFileStore2().getString("App", "Folder.Path", "");
    }

    public String getFolderPath(Context context) {
        return getFileStore2().getString("App", "Folder.Path", "");
    }

    public ReaderAction getFontAAction() {
        return getPrevButtonMode();
    }

    public ReaderAction getFontBAction() {
        return getPlayPauseButtonMode();
    }

    public ReaderAction getFontCAction() {
        return getNextButtonType();
    }

    public FontType getFontName() {
        return getFontType();
    }

    public ReaderAction getFontSizeAction() {
        return loadPlayPauseButton();
    }

    public FontSource getFontSource() {
        return getFileSort();
    }

    public Corner getFontStyle() {
        return getOptionButtonPos();
    }

    public ReaderAction getGeneralIcon() {
        return readEnum("App", "General.Icon", ReaderAction.values()[0]);
    }

    public int getGeneralListIndex() {
        return getFileStore2().getInt("App", "General.List.Index", 0);
    }

    public ReaderAction getGeneralStyle() {
        return readEnum("App", "General.Style", ReaderAction.values()[0]);
    }

    public ColorIndex getGravityIndex() {
        return getTtsMenuPos();
    }

    public PercentStep getIconOpacity() {
        return getControlAlpha();
    }

    public ImageFile getImageFile() {
        return getBackImageAlpha();
    }

    public String getImagePath() {
        return getBackImage();
    }

    public ImageStyle getImageStyle() {
        return getBackImageMode();
    }

    public int getInfoTextMode() {
        return getFileStore2().getInt("TextView", "Info.Text.Mode", 0);
    }

    public int getLevel(Context context) {
        return getScreenBrightness(context);
    }

    public int getLevelA() {
        return getFileStore2().getInt("App", "Level.A", 0);
    }

    public int getLevelB() {
        return getFileStore2().getInt("App", "Level.B", 0);
    }

    public int getLevelC() {
        return getFileStore2().getInt("App", "Level.C", 0);
    }

    public int getLevelD() {
        return getFileStore2().getInt("App", "Level.D", 0);
    }

    public int getLevelPercent() {
        return getOptionAlpha();
    }

    public int getLevelPercent(Context context) {
        return getScreenBrightness(context);
    }

    public FileList2 getListMode() {
        return getFavoritesOpenType();
    }

    public ListOrder getListOrder() {
        return getPageSound();
    }

    public LogLevel getLogLevel() {
        return getMessageLevel();
    }

    public int getMarginBottom() {
        return getBottomMargin2();
    }

    public MemoryTier getMemoryTier() {
        return getRotateLevel();
    }

    public MenuScope getMenuScope() {
        return getMenuUiMode();
    }

    public ReaderAction getNextKeyAction() {
        return getNextButtonType();
    }

    public boolean getOption1() {
        return isTtsDicUse();
    }

    public boolean getOption2() {
        return isTtsDicRegex();
    }

    public boolean getOption3() {
        return isTtsDicRunPre();
    }

    public OverwritePolicy getOverwritePolicy() {
        return loadFileOverwrite();
    }

    /** The webtoon strip's side padding is the image viewer's margins (Margin.Width, Margin.Right, Margin.Width.Same). */
    public int getPaddingLeft() {
        return getMarginWidth();
    }

    public int getPaddingRight() {
        return getMarginRight();
    }

    public PageDirection getPageDirection() {
        return getPageScrollHorz();
    }

    public PageFlipStyle getPageFlipStyle() {
        return getImagePageAnimation();
    }

    public boolean getPagePrevLine() {
        return isPageLinePrev();
    }

    public int getPageScrollLines() {
        return getPageLineButton();
    }

    public ReaderAction getPageSizeAction() {
        return loadPrevButtonAction();
    }

    public int getPageTurnCount() {
        return getPageLineButton();
    }

    public PageTurnEffect getPageTurnEffect() {
        return getFileAnimation();
    }

    public int getPercentSetting() {
        return getFileStore2().getInt("App", "Percent.Setting", 0);
    }

    public PercentStep getPercentStep() {
        return getControlAlpha();
    }

    public ReaderAction getPlayKeyAction() {
        return getPlayPauseButtonMode();
    }

    public ReaderAction getPopupThemeAction() {
        return loadNextButtonAction();
    }

    public ArrangePreset getPreset() {
        return getTtsDicPreset();
    }

    public ReaderAction getPrevKeyAction() {
        return getPrevButtonMode();
    }

    public ThreadPriority getPriority() {
        return getAppMode();
    }

    public QuickPathMode getQuickPathMode() {
        return getQuickPath();
    }

    public ResumeMode getResumeMode() {
        return getFinishOpenNext();
    }

    public int getRewardPoints(Context context) {
        return (int) getRewardPoint(context);
    }

    public int getRotationDegree() {
        return getRotate();
    }

    public SaveMode getSaveMode() {
        return getSyncType();
    }

    public String getSavePath() {
        return getSyncFolder();
    }

    public int getScaleValue() {
        return getPageMoveMargin();
    }

    public ViewMode getScreenMode() {
        return getFullScreen();
    }

    public ViewMode getScreenMode(Context context) {
        return getFullScreen();
    }

    public ScrollMode getScrollMode() {
        return getPageMoveScroll();
    }

    public int getScrollOverlap() {
        return getPageMoveMargin();
    }

    public ScrollSpeed getScrollSpeed() {
        return getLongPagingSpeed();
    }

    public SearchMode getSearchMode() {
        return getTextProcessingType();
    }

    public ThemeMode getSecondThemeMode() {
        return readEnum("App", "Second.Theme.Mode", ThemeMode.values()[0]);
    }

    public SleepTimer getSleepTimer() {
        return getAutoCloseMode();
    }

    public long getSleepTimerMinutes() {
        return loadTtsAutoStop();
    }

    public SortField getSortField() {
        return getSortType();
    }

    public SortMode getSortMode() {
        return getFileSortFolder();
    }

    public FileList2 getSortOrder() {
        return getFavoritesOpenType();
    }

    public IndexConverter getSpenHorizontalAction() {
        return getSPenAirHorz();
    }

    public IndexConverter getSpenLongPressAction() {
        return getSPenButtonDouble();
    }

    public IndexConverter getSpenShortPressAction() {
        return getSPenButton();
    }

    public IndexConverter getSpenVerticalAction() {
        return getSPenAirVert();
    }

    /** The parts the page on screen is cut into: two when the view split it. */
    public int getSplitCount() {
        return app.image.CropTransform.getCropType() == app.decode.PageMode.SPLIT ? 2 : 1;
    }

    public SplitMode getSplitMode() {
        return getSplitType2();
    }

    public StartView getStartView() {
        return getZipOpenType();
    }

    public TabMenu getTabMenu() {
        return getStartupType();
    }

    public String getTextOption() {
        return getTitleColor();
    }

    public ThemeMode getThemeMode() {
        return ThemeMode.fromName(getAppThemeName(null));
    }

    public String getThemeName(Context context) {
        return getAppThemeName(context);
    }

    public ThreadPriority getThreadPriority() {
        return getAppMode();
    }

    public TouchMode getTouchMode() {
        return getPageMove();
    }

    public TriggerType getTouchOptionTrigger() {
        return getRunType();
    }

    public TriggerType getTriggerType() {
        return getRunType();
    }

    public String getTtsColor() {
        return getTtsTextColor();
    }

    public int getTtsDelay() {
        return getTtsDelayTime();
    }

    public int getTtsRate() {
        return getTtsSpeed();
    }

    public boolean getTtsStartOption() {
        return getFileStore2().getBoolean("TextView", "Tts.Start.Option", false);
    }

    public String getTtsVoiceLanguage() {
        return getTtsReadLang();
    }

    public boolean getTwoPageMode() {
        return isTwoPageMode();
    }

    public String getTypeFilter(Context context) {
        return getFileStore2().getString("App", "Type.Filter", "");
    }

    public boolean getViewEffectBlur() {
        return isBlur2();
    }

    public boolean getViewEffectBlurMore() {
        return isImageBlurMore();
    }

    public boolean getViewEffectBold() {
        return isBoldEffectImage();
    }

    public boolean getViewEffectBoldMore() {
        return isBoldMoreEffectImage();
    }

    public boolean getViewEffectDark() {
        return isDarkEffectImage();
    }

    public boolean getViewEffectDarkMore() {
        return isDarkEffect();
    }

    public boolean getViewEffectGamma() {
        return isGammaEffect();
    }

    public boolean getViewEffectGray() {
        return isGrayImageEffect();
    }

    public boolean getViewEffectInvert() {
        return isInvertImage();
    }

    public boolean getViewEffectSepia() {
        return loadSepiaEffect();
    }

    public boolean getViewEffectSharp() {
        return loadSharpEffect();
    }

    public boolean getViewEffectTextArt() {
        return loadTextArt();
    }

    public boolean getViewEffectTextArtLow() {
        return isTextArtLow();
    }

    public boolean getViewEffectTextArtMore() {
        return isTextArtMore();
    }

    public boolean getViewEffectToon() {
        return isEffectToon();
    }

    public IndexConverter getWheelFirst() {
        return getSPenAirHorz();
    }

    public IndexConverter getWheelFourth() {
        return getSPenButtonDouble();
    }

    public IndexConverter getWheelSecond() {
        return getSPenAirVert();
    }

    public IndexConverter getWheelThird() {
        return getSPenButton();
    }

    public boolean getZoomDoubleTap() {
        return isZoomDoubleTap();
    }

    public boolean hasTitleBar() {
        return loadTitleShow();
    }

    public boolean isAdEnabled(Context context) {
        return !isLightBackground(context);
    }

    public boolean isAdRemoved() {
        return isAdsBlocked();
    }

    public boolean isAdsEnabled() {
        return !hasNoAds();
    }

    public boolean isAdsResetAlready(Context context) {
        return updateBannerDate(context);
    }

    public boolean isAngkaShown() {
        return getFileStore2().getBoolean("App", "Angka.Shown", false);
    }

    public boolean isAnimationEnabled() {
        return isViewAnimation();
    }

    public boolean isAuthRequired() {
        return isPassCheckAlways();
    }

    public boolean isAutoIndent() {
        return getFileStore2().getBoolean("TextView", "Auto.Indent", false);
    }

    public boolean isAutoLoadOn() {
        return isBtKeep();
    }

    public boolean isAutoMode() {
        return isAutoBrightness();
    }

    /** The sync's auto-save ("Sync.AutoSave") is on while it has an interval. */
    public boolean isAutoSave() {
        return getSyncAutoSaveMode() != AutoSaveMode.NONE;
    }

    public boolean isAutoSaveEnabled() {
        return isAutoSave();
    }

    public boolean isAutoSaveOn() {
        return isAutoSave();
    }

    public boolean isAutoScroll() {
        return isSortFirst();
    }

    public boolean isAutoScrollBarEnabled() {
        return isAutoScrollButton();
    }

    public boolean isAutoScrollBarShown() {
        return isAutoScrollButton();
    }

    public boolean isAutoScrollSwipeEnabled() {
        return isGestureAutoScroll();
    }

    public boolean isAutoSize() {
        return getFileStore2().getBoolean("App", "Auto.Size", false);
    }

    public boolean isAutoSync() {
        return isBtUsed();
    }

    public boolean isAutoTagging() {
        return getFileStore2().getBoolean("App", "Auto.Tagging", false);
    }

    public boolean isBackImageBW() {
        return isBackImageBw();
    }

    public boolean isBookmarkDisabled(Context context) {
        return isFilePosNoSave();
    }

    public boolean isBookmarkShow() {
        return isBookmarkShown();
    }

    public boolean isBrightSwipeEnabled() {
        return isBrightSwipeGesture();
    }

    public boolean isByteProgress() {
        return getFileStore2().getBoolean("TextView", "Byte.Progress", false);
    }

    public boolean isCacheEnabled() {
        return getFileStore2().getBoolean("App", "Cache.Enabled", false);
    }

    public boolean isChoiceToggle() {
        return getFileStore2().getBoolean("App", "Choice.Toggle", false);
    }

    public boolean isColorModeEnabled() {
        return getFileStore2().getBoolean("App", "Color.Mode.Enabled", false);
    }

    public boolean isColorsAutoCrop() {
        return getFileStore2().getBoolean("App", "Colors.Auto.Crop", false);
    }

    public boolean isColorsAutoScroll() {
        return getFileStore2().getBoolean("App", "Colors.Auto.Scroll", false);
    }

    public boolean isColorsAutoSize() {
        return getFileStore2().getBoolean("App", "Colors.Auto.Size", false);
    }

    public boolean isColorsAutoStop() {
        return getFileStore2().getBoolean("App", "Colors.Auto.Stop", false);
    }

    public boolean isColorsPlaySound() {
        return getFileStore2().getBoolean("App", "Colors.Play.Sound", false);
    }

    public boolean isCompactEnabled() {
        return getFileStore2().getBoolean("App", "Compact.Enabled", false);
    }

    public boolean isCoverEnabled() {
        return getFileStore2().getBoolean("App", "Cover.Enabled", false);
    }

    public boolean isCoverShowDate() {
        return getFileStore2().getBoolean("App", "Cover.Show.Date", false);
    }

    public boolean isCoverShowPage() {
        return getFileStore2().getBoolean("App", "Cover.Show.Page", false);
    }

    public boolean isCoverShowSize() {
        return getFileStore2().getBoolean("App", "Cover.Show.Size", false);
    }

    public boolean isCoverShowTitle() {
        return getFileStore2().getBoolean("App", "Cover.Show.Title", false);
    }

    public boolean isCoverSupported() {
        return getFileStore2().getBoolean("App", "Cover.Supported", false);
    }

    /** Dark content (black text and icons) on the light background, as isDarkModeFor. */
    public boolean isDarkMode(Context context) {
        return isLightBackground(context);
    }

    public boolean isDarkModeFor(Context context) {
        return isLightBackground(context);
    }

    public boolean isDarkTheme(Context context) {
        return !isLightBackground(context);
    }

    public boolean isDasarShown() {
        return getFileStore2().getBoolean("App", "Dasar.Shown", false);
    }

    public boolean isDayNightTheme(Context context) {
        return isLightBackground(context);
    }

    public boolean isDeleteConfirmEnabled() {
        return isDeleteConfirm();
    }

    public boolean isDeleteDisabled() {
        return isDeleteHide();
    }

    public boolean isDescending() {
        return isSortReverse();
    }

    public boolean isDiskCacheEnabled() {
        return getFileStore2().getBoolean("App", "Disk.Cache.Enabled", false);
    }

    public boolean isDiskCacheSupported() {
        return getFileStore2().getBoolean("App", "Disk.Cache.Supported", false);
    }

    public boolean isEffectsEnabled() {
        return loadSharpEffect();
    }

    public boolean isEinkMode(Context context) {
        return isReaderMode(context);
    }

    public boolean isEntryAccent() {
        return getFileStore2().getBoolean("App", "Entry.Accent", false);
    }

    public boolean isExportAnnotations() {
        return getFileStore2().getBoolean("App", "Export.Annotations", false);
    }

    public boolean isExportImages() {
        return getFileStore2().getBoolean("App", "Export.Images", false);
    }

    public boolean isExportText() {
        return getFileStore2().getBoolean("App", "Export.Text", false);
    }

    public boolean isFeedbackDisabled() {
        return getFileStore2().getBoolean("App", "Feedback.Disabled", false);
    }

    public boolean isFeedbackHiddenFor(Context context) {
        return getFileStore2().getBoolean("App", "Feedback.Hidden.For", false);
    }

    public boolean isFeedbackUnavailable() {
        return getFileStore2().getBoolean("App", "Feedback.Unavailable", false);
    }

    public boolean isFifthSwitchOn() {
        return getFileStore2().getBoolean("App", "Fifth.Switch.On", false);
    }

    public boolean isFindFavorVisible() {
        return getFileStore2().getBoolean("App", "Find.Favor.Visible", false);
    }

    public boolean isFirstOptionEnabled() {
        return getFileStore2().getBoolean("App", "First.Option.Enabled", false);
    }

    public boolean isFirstSwitchOn() {
        return getFileStore2().getBoolean("App", "First.Switch.On", false);
    }

    public boolean isFixedBackColor() {
        return getFileStore2().getBoolean("ImageView", "Fixed.Back.Color", false);
    }

    public boolean isFlipShown() {
        return getFileStore2().getBoolean("App", "Flip.Shown", false);
    }

    public boolean isFontEnabled() {
        return isEpubFont();
    }

    public boolean isFourthSwitchOn() {
        return getFileStore2().getBoolean("App", "Fourth.Switch.On", false);
    }

    /** The white-background preference: EasyDialog's theme step, twin of BaseDialog.buildThemeConfig's. */
    public boolean isFullscreenMode(Context context) {
        return isWhiteBackground(context);
    }

    public boolean isFuriganaEnabled() {
        return isChangeJapan();
    }

    public boolean isGenFuri() {
        return isRubyGenerate();
    }

    public boolean isGeneralRestore() {
        return getFileStore2().getBoolean("App", "General.Restore", false);
    }

    public boolean isGeneralShowMenu() {
        return getFileStore2().getBoolean("App", "General.Show.Menu", false);
    }

    public boolean isGeneralVolumeSide() {
        return getFileStore2().getBoolean("App", "General.Volume.Side", false);
    }

    public boolean isGlobalTheme() {
        return getFileStore2().getBoolean("App", "Global.Theme", false);
    }

    public boolean isGrayscaleMode() {
        return isFileIconBw();
    }

    public boolean isGridEnabled() {
        return getFileStore2().getBoolean("ImageView", "Grid.Enabled", false);
    }

    public boolean isGuard() {
        return isBtKeep();
    }

    public boolean isGuillotoShown() {
        return getFileStore2().getBoolean("App", "Guilloto.Shown", false);
    }

    public boolean isHapticEnabled() {
        return getFileStore2().getBoolean("App", "Haptic.Enabled", false);
    }

    public boolean isHeadsetStopEnabled() {
        return isBtDetect();
    }

    public boolean isHexColorInput() {
        return isHexColorMode();
    }

    public boolean isHideHidden() {
        return !isShowHidden();
    }

    public boolean isHideNonRead() {
        return isFileFilterExclude();
    }

    public boolean isHistoryAllSites() {
        return getFileStore2().getBoolean("App", "History.All.Sites", false);
    }

    /** The history is on while it keeps files ("History.DB.Use" not NONE). */
    public boolean isHistoryEnabled() {
        return getHistoryDb() != LayoutMode.NONE;
    }

    public boolean isHtmlEnabled() {
        return getFileStore2().getBoolean("App", "Html.Enabled", false);
    }

    public boolean isImageViewerEnabled() {
        return getFileStore2().getBoolean("App", "Image.Viewer.Enabled", false);
    }

    public boolean isIncludeExtension() {
        return getFileStore2().getBoolean("App", "Include.Extension", false);
    }

    public boolean isIncludeSubfolders() {
        return isFolderFilter();
    }

    public boolean isInvertColors() {
        return getFileStore2().getBoolean("App", "Invert.Colors", false);
    }

    public boolean isLambShown() {
        return getFileStore2().getBoolean("App", "Lamb.Shown", false);
    }

    public boolean isLargePassword() {
        return isFingerPrintLock();
    }

    public boolean isLevelAuto() {
        return isAutoBrightness();
    }

    public boolean isLightDialog(Context context) {
        return isLightBackground(context);
    }

    public boolean isLightMode(Context context) {
        return isLightBackground(context);
    }

    public boolean isLightweightUi() {
        return getFileStore2().getBoolean("App", "Lightweight.Ui", false);
    }

    public boolean isLinkMenuSticky() {
        return getFileStore2().getBoolean("TextView", "Link.Menu.Sticky", false);
    }

    public boolean isListShowDetail() {
        return getFileStore2().getBoolean("App", "List.Show.Detail", false);
    }

    public boolean isListShowFileDate() {
        return isDateFile();
    }

    public boolean isListShowFileSize() {
        return getFileStore2().getBoolean("App", "List.Show.File.Size", false);
    }

    public boolean isListShowThumbnail() {
        return getFileStore2().getBoolean("App", "List.Show.Thumbnail", false);
    }

    public boolean isLocked(Context context) {
        return getFileStore2().getBoolean("App", "Locked", false);
    }

    public boolean isMainOption() {
        return isTtsControlButton();
    }

    public boolean isMainSwitchOn() {
        return isBtWait();
    }

    public boolean isMarginRightSame() {
        return isMarginWidthSame2();
    }

    public boolean isMediaSessionKept() {
        return isBtKeep();
    }

    public boolean isMenuOpen() {
        return getFileStore2().getBoolean("TextView", "Menu.Open", false);
    }

    public boolean isMirrorHorizontal() {
        return isMirrorHorz();
    }

    public boolean isMirrorVertical() {
        return isMirrorVert();
    }

    public boolean isMotionEnabled() {
        return getFileStore2().getBoolean("TextView", "Motion.Enabled", false);
    }

    public boolean isMouseActionEnabled() {
        return isMouseEnabled();
    }

    public boolean isMoveAllowed() {
        return getFileStore2().getBoolean("App", "Move.Allowed", false);
    }

    public boolean isNetworkCacheEnabled() {
        return getFileStore2().getBoolean("App", "Network.Cache.Enabled", false);
    }

    public boolean isNetworkCacheSupported() {
        return getFileStore2().getBoolean("App", "Network.Cache.Supported", false);
    }

    public boolean isNightEnabled() {
        return getFileStore2().getBoolean("App", "Night.Enabled", false);
    }

    public boolean isNotificationEnabled() {
        return isTtsNotibarShown();
    }

    public boolean isOpenFromStart() {
        return getFileStore2().getBoolean("TextView", "Open.From.Start", false);
    }

    public boolean isOptionA() {
        return isBtDetect();
    }

    public boolean isOptionB() {
        return isBtWait();
    }

    public boolean isOptionC() {
        return isBtPlayDisabled();
    }

    public boolean isOptionD() {
        return isBtPlayToggle();
    }

    public boolean isOptionE() {
        return isBtResumeDisabled();
    }

    public boolean isOptionEnabled() {
        return getFileStore2().getBoolean("App", "Option.Enabled", false);
    }

    public boolean isOptionFive() {
        return isCutSpace();
    }

    public boolean isOptionFour() {
        return getFileStore2().getBoolean("ImageView", "View.AniGif", true);
    }

    public boolean isOptionOne() {
        return getFileStore2().getBoolean("ImageView", "Option.One", false);
    }

    public boolean isOptionSwitchOn() {
        return getFileStore2().getBoolean("App", "Option.Switch.On", false);
    }

    public boolean isOptionThree() {
        return getFileStore2().getBoolean("ImageView", "Option.Three", false);
    }

    public boolean isOptionTwo() {
        return getFileStore2().getBoolean("ImageView", "Option.Two", false);
    }

    public boolean isPaddingSwapped() {
        return isMarginWidthSame();
    }

    public boolean isPagePreviewOn() {
        return isPreviewMove();
    }

    public boolean isPageSkipBlankLine() {
        return isSkipBlankLine();
    }

    public boolean isPasswordLock() {
        return isPasswordProtected();
    }

    public boolean isPercentInput() {
        return getFileStore2().getBoolean("TextView", "Percent.Input", false);
    }

    public boolean isPercentLabel() {
        return isPageMovePercent();
    }

    public boolean isPhoneMonitorEnabled() {
        return isTtsStopOnCall();
    }

    /** The reader (black on white) app mode, in which dialogs drop their dark panels and take black text. */
    public boolean isPlainStyle(Context context) {
        return isReaderMode(context);
    }

    public boolean isPlayToggleOnly() {
        return isBtPlayToggle();
    }

    public boolean isPrimaryEnabled() {
        return getFileStore2().getBoolean("App", "Primary.Enabled", false);
    }

    public boolean isProgressHidden() {
        return !isDownProgressBar();
    }

    public boolean isQuickMenuEnabled() {
        return isAutoScrollButton() || toggleTtsControlButton();
    }

    public boolean isRestricted() {
        return getFileStore2().getBoolean("App", "Restricted", false);
    }

    public boolean isRootClearPassword() {
        return isPassCheckAlways();
    }

    public boolean isRubyUse() {
        return isChangeRuby();
    }

    public boolean isSdCardEnabled() {
        return getFileStore2().getBoolean("App", "Sd.Card.Enabled", false);
    }

    public boolean isSecondOptionEnabled() {
        return getFileStore2().getBoolean("App", "Second.Option.Enabled", false);
    }

    public boolean isSecondSwitchOn() {
        return getFileStore2().getBoolean("App", "Second.Switch.On", false);
    }

    public boolean isSeekHistoryOn() {
        return getFileStore2().getBoolean("TextView", "Seek.History.On", false);
    }

    public boolean isSettingsKeyIgnored() {
        return getFileStore2().getBoolean("ImageView", "Settings.Key.Ignored", false);
    }

    public boolean isSettingsKeyPassed() {
        return getFileStore2().getBoolean("TextView", "Settings.Key.Passed", false);
    }

    public boolean isSeventhSwitchOn() {
        return getFileStore2().getBoolean("App", "Seventh.Switch.On", false);
    }

    public boolean isShowProgress() {
        return getFileStore2().getBoolean("TextView", "Show.Progress", false);
    }

    public boolean isShuffleAll() {
        return getFileStore2().getBoolean("App", "Shuffle.All", false);
    }

    public boolean isSiteIconHidden() {
        return getFileStore2().getBoolean("App", "Site.Icon.Hidden", false);
    }

    public boolean isSixthSwitchOn() {
        return getFileStore2().getBoolean("App", "Sixth.Switch.On", false);
    }

    public boolean isSkipAlertHidden() {
        return getFileStore2().getBoolean("App", "Skip.Alert.Hidden", false);
    }

    /** The page sound is on while one is chosen ("Page.Sound" not NONE). */
    public boolean isSoundEnabled() {
        return getPageSound() != ListOrder.NONE;
    }

    public boolean isSpenEnabled() {
        return isSPenUse();
    }

    public boolean isStretchView2() {
        return isStretchImage();
    }

    public boolean isSwipeEnabled() {
        return isSwipeMenuTab();
    }

    public boolean isSwitchEnabled() {
        return getFileStore2().getBoolean("App", "Switch.Enabled", false);
    }

    /** The file menu's second switch: brightness by a swipe at the left edge (Gesture.Bright.Swipe). */
    public boolean isSwitchFlag() {
        return isBrightSwipeGesture();
    }

    public boolean isSwitchOn() {
        return getFileStore2().getBoolean("App", "Switch.On", false);
    }

    public boolean isTapInZoomEnabled() {
        return isPageZoomIgnored();
    }

    public boolean isTextFilterEnabled() {
        return isTextExtFilter();
    }

    public boolean isTextViewerEnabled() {
        return getFileStore2().getBoolean("App", "Text.Viewer.Enabled", false);
    }

    public boolean isThirdSwitchOn() {
        return getFileStore2().getBoolean("App", "Third.Switch.On", false);
    }

    public boolean isThumbnailEnabled() {
        return isTextThumbIcon();
    }

    public boolean isTintEnabled(Context context) {
        return isLightBackground(context);
    }

    public boolean isTitleBarFirstItemShown() {
        return isFileTitleShown();
    }

    public boolean isTitleBarFourthItemShown() {
        return isBatteryShown();
    }

    public boolean isTitleBarSecondItemAlternate() {
        return isPagePerTitle();
    }

    public boolean isTitleBarSecondItemShown() {
        return isTitlePage();
    }

    public boolean isTitleBarThirdItemShown() {
        return isTitleTime();
    }

    public boolean isToggleAEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.AEnabled", false);
    }

    public boolean isToggleBEnabled() {
        return isEpubFontColorEnabled();
    }

    public boolean isToggleCEnabled() {
        return isEpubFontStyle();
    }

    public boolean isToggleDEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.DEnabled", false);
    }

    public boolean isToggleEEnabled() {
        return isEpubImageCut();
    }

    public boolean isToggleEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.Enabled", false);
    }

    public boolean isToggleFEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.FEnabled", false);
    }

    public boolean isToggleFlagOne() {
        return getFileStore2().getBoolean("App", "Toggle.Flag.One", false);
    }

    public boolean isToggleFlagTwo() {
        return getFileStore2().getBoolean("App", "Toggle.Flag.Two", false);
    }

    public boolean isToggleGEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.GEnabled", false);
    }

    public boolean isToggleHEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.HEnabled", false);
    }

    public boolean isToggleIEnabled() {
        return isViewStretch();
    }

    public boolean isToggleXEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.XEnabled", false);
    }

    public boolean isToggleYEnabled() {
        return loadEpubTextAlign();
    }

    public boolean isToggleZEnabled() {
        return getFileStore2().getBoolean("App", "Toggle.ZEnabled", false);
    }

    public boolean isToolbarVisible() {
        return getFileStore2().getBoolean("App", "Toolbar.Visible", false);
    }

    public boolean isTouchEnabled() {
        return getFileStore2().getBoolean("App", "Touch.Enabled", false);
    }

    public boolean isTouchScrollEnabled() {
        return getFileStore2().getBoolean("TextView", "Touch.Scroll.Enabled", false);
    }

    /**
     * The play and resume flags handed to TtsManager.setActivated/setSuspended (an activated
     * manager keeps the media session's play key in the background): where the text viewer
     * hands isTtsAudioFocus/isTtsDucking and the dialog isTtsActivated/isTtsSuspended, the
     * image viewer's same listener and the text viewer's start hand isBtPlayDisabled/isBtResumeDisabled.
     */
    public boolean isTtsActivated() {
        return isBtPlayDisabled();
    }

    public boolean isTtsAudioFocus() {
        return isBtPlayDisabled();
    }

    public boolean isTtsAutoEnabled() {
        return getFileStore2().getBoolean("TextView", "Tts.Auto.Enabled", false);
    }

    public boolean isTtsAutoStart() {
        return getFileStore2().getBoolean("TextView", "Tts.Auto.Start", false);
    }

    public boolean isTtsBarEnabled() {
        return toggleTtsControlButton();
    }

    public boolean isTtsDuckEnabled() {
        return getFileStore2().getBoolean("TextView", "Tts.Duck.Enabled", false);
    }

    public boolean isTtsDucking() {
        return isBtResumeDisabled();
    }

    public boolean isTtsPanelPinned() {
        return getFileStore2().getBoolean("TextView", "Tts.Panel.Pinned", false);
    }

    public boolean isTtsPauseEnabled() {
        return getFileStore2().getBoolean("TextView", "Tts.Pause.Enabled", false);
    }

    public boolean isTtsPlay() {
        return getFileStore2().getBoolean("TextView", "Tts.Play", false);
    }

    public boolean isTtsSkip() {
        return getFileStore2().getBoolean("TextView", "Tts.Skip", false);
    }

    public boolean isTtsSuspended() {
        return isBtResumeDisabled();
    }

    public boolean isTtsSwipeEnabled() {
        return isTtsGesture();
    }

    public boolean isTtsSwitch() {
        return getFileStore2().getBoolean("TextView", "Tts.Switch", false);
    }

    public boolean isTtsVibrate() {
        return getFileStore2().getBoolean("TextView", "Tts.Vibrate", false);
    }

    public boolean isTwoButton() {
        return getFileStore2().getBoolean("App", "Two.Button", false);
    }

    public boolean isTwoLayoutEnabled() {
        return getFileStore2().getBoolean("App", "Two.Layout.Enabled", false);
    }

    public boolean isUploadWhenWifi() {
        return getFileStore2().getBoolean("App", "Upload.When.Wifi", false);
    }

    public boolean isVibrateEnabled() {
        return isPageVibrate();
    }

    public boolean isVibrationEnabled() {
        return isPageVibrate();
    }

    public boolean isWakeEnabled() {
        return getFileStore2().getBoolean("App", "Wake.Enabled", false);
    }

    public boolean isWatermark() {
        return getFileStore2().getBoolean("App", "Watermark", false);
    }

    public boolean isWheelInRoll() {
        return isSPenUse();
    }

    public boolean isWhiteBackground(Context context) {
        return isLightBackground(context);
    }

    public boolean isWideScreen(Context context) {
        return ViewUtils.isLargeScreen(context);
    }

    public boolean isZaShown() {
        return getFileStore2().getBoolean("App", "Za.Shown", false);
    }

    public void setAccountId(String value) {
        setSyncHost(value == null ? "" : value);
    }

    public void setAfType(Context context, int value) {
        getFileStore2().putInt("App", "Af.Type", value);
    }

    public void setAltResumeMode(ResumeMode value) {
        setFinishMode(value);
    }

    public void setAngkaShown(boolean value) {
        getFileStore2().putBoolean("App", "Angka.Shown", value);
    }

    public void setAppVisible(boolean value) {
        getFileStore2().putBoolean("App", "App.Visible", value);
    }

    public void setAutoBrightness(Context context, boolean value) {
        setAutoScreenBright(context instanceof Activity ? (Activity) context : null, value);
    }

    public void setAutoLoadOn(boolean value) {
        setBtConnectionKeep(value);
    }

    /** Off clears the interval; on keeps the chosen one, or takes the first while none is. */
    public void setAutoSave(boolean value) {
        setAutoSaveMode(!value ? AutoSaveMode.NONE : isAutoSave() ? getSyncAutoSaveMode() : AutoSaveMode.MIN_1);
    }

    public void setAutoSaveEnabled(boolean value) {
        setAutoSave(value);
    }

    public void setAutoSaveOn(boolean value) {
        setAutoSave(value);
    }

    public void setAutoScroll(boolean value) {
        setSortFirst(value);
    }

    public void setAutoSize(boolean value) {
        getFileStore2().putBoolean("App", "Auto.Size", value);
    }

    public void setAutoSync(boolean value) {
        setBtUse(value);
    }

    public void setAutoTagging(boolean value) {
        getFileStore2().putBoolean("App", "Auto.Tagging", value);
    }

    public void setBackColorMode(BackColorMode value) {
        setBackMode(value);
    }

    public void setBackImagePath(String value) {
        setBackImage(value == null ? "" : value);
    }

    public void setBackKeyAction(BackKeyAction value) {
        setKeyBack(value);
    }

    public void setBackupAuto(boolean value) {
        setAutoBackup(value);
    }

    public void setBlur2(boolean value) {
        setEffectBlur(value);
    }

    public void setBoldEffectImage(boolean value) {
        setEffectBold(value);
    }

    public void setBoldMoreEffectImage(boolean value) {
        setEffectBoldMore(value);
    }

    public void setBookmarkSortField(SortField value) {
        setBookmarkSort(value);
    }

    public void setBrightness(Context context, int value) {
        setScreenBrightness(context instanceof Activity ? (Activity) context : null, value);
    }

    public void setButtonSize(int value) {
        setOptionButtonAlpha(value);
    }

    public void setButtonStyle(TriggerType value) {
        setRunType(value);
    }

    public void setCacheOptions(CacheOptions value) {
        applySettings(value);
    }

    public void setCaseMode(CaseMode value) {
        setFileNameType(value);
    }

    public void setChoiceToggle(boolean value) {
        getFileStore2().putBoolean("App", "Choice.Toggle", value);
    }

    public void setClearScope(ClearScope value) {
        writeEnum("App", "Clear.Scope", value);
    }

    public void setCloudProfileName(String value) {
        setSyncHost(value == null ? "" : value);
    }

    public void setColorModeEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Color.Mode.Enabled", value);
    }

    public void setColorPresetIndex(int value) {
        getFileStore2().putInt("App", "Color.Preset.Index", value);
    }

    public void setColorPresetName(String value) {
        getFileStore2().putString("App", "Color.Preset.Name", value == null ? "" : value);
    }

    public void setColorScheme(ColorScheme value) {
        setNaviBarColor(value);
    }

    public void setColorsAutoCrop(boolean value) {
        getFileStore2().putBoolean("App", "Colors.Auto.Crop", value);
    }

    public void setColorsAutoScroll(boolean value) {
        getFileStore2().putBoolean("App", "Colors.Auto.Scroll", value);
    }

    public void setColorsAutoSize(boolean value) {
        getFileStore2().putBoolean("App", "Colors.Auto.Size", value);
    }

    public void setColorsAutoStop(boolean value) {
        getFileStore2().putBoolean("App", "Colors.Auto.Stop", value);
    }

    public void setColorsIcon(ReaderAction value) {
        writeEnum("App", "Colors.Icon", value);
    }

    public void setColorsListIndex(int value) {
        getFileStore2().putInt("App", "Colors.List.Index", value);
    }

    public void setColorsPlaySound(boolean value) {
        getFileStore2().putBoolean("App", "Colors.Play.Sound", value);
    }

    public void setColorsStyle(ReaderAction value) {
        writeEnum("App", "Colors.Style", value);
    }

    public void setCompactEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Compact.Enabled", value);
    }

    public void setCorner(Corner value) {
        setOptionButtonPosition(value);
    }

    public void setCoverEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Cover.Enabled", value);
    }

    public void setCoverShowDate(boolean value) {
        getFileStore2().putBoolean("App", "Cover.Show.Date", value);
    }

    public void setCoverShowPage(boolean value) {
        getFileStore2().putBoolean("App", "Cover.Show.Page", value);
    }

    public void setCoverShowSize(boolean value) {
        getFileStore2().putBoolean("App", "Cover.Show.Size", value);
    }

    public void setCoverShowTitle(boolean value) {
        getFileStore2().putBoolean("App", "Cover.Show.Title", value);
    }

    public void setCpuTier(CpuTier value) {
        setSplitLevel(value);
    }

    public void setDasarShown(boolean value) {
        getFileStore2().putBoolean("App", "Dasar.Shown", value);
    }

    public void setDescending(boolean value) {
        setFileSortReverse(value);
    }

    public void setDetailMode(DetailMode value) {
        setFolderFileCount(value);
    }

    public void setDirection(Direction value) {
        setVerticalView(value);
    }

    public void setEntryAccent(boolean value) {
        getFileStore2().putBoolean("App", "Entry.Accent", value);
    }

    public void setExitMode(ExitMode value) {
        setKeyBackFile(value);
    }

    public void setExportAnnotations(boolean value) {
        getFileStore2().putBoolean("App", "Export.Annotations", value);
    }

    public void setExportImages(boolean value) {
        getFileStore2().putBoolean("App", "Export.Images", value);
    }

    public void setExportText(boolean value) {
        getFileStore2().putBoolean("App", "Export.Text", value);
    }

    public void setFavFilter(FavFilter value) {
        setFileListSplit(value);
    }

    public void setFifthSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Fifth.Switch.On", value);
    }

    public void setFileNameFormat(SearchScope value) {
        setSearchType(value);
    }

    public void setFindFavorVisible(boolean value) {
        getFileStore2().putBoolean("App", "Find.Favor.Visible", value);
    }

    public void setFirstOptionEnabled(boolean value) {
        getFileStore2().putBoolean("App", "First.Option.Enabled", value);
    }

    public void setFirstPath(String value) {
        getFileStore2().putString("App", "First.Path", value == null ? "" : value);
    }

    public void setFirstSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "First.Switch.On", value);
    }

    public void setFlipShown(boolean value) {
        getFileStore2().putBoolean("App", "Flip.Shown", value);
    }

    public void setFolderPath(Context context, String value) {
        getFileStore2().putString("App", "Folder.Path", value == null ? "" : value);
    }

    public void setFontAAction(ReaderAction value) {
        setPrevButton2(value);
    }

    public void setFontBAction(ReaderAction value) {
        setTextPlayPauseButton(value);
    }

    public void setFontBold(boolean value) {
        setBoldFont(value);
    }

    public void setFontCAction(ReaderAction value) {
        setBtNext(value);
    }

    public void setFontSizeAction(ReaderAction value) {
        setImagePlayPauseButton(value);
    }

    public void setFontSizeUnit(boolean value) {
        setFontSizeUnitType(value);
    }

    public void setFontSource(FontSource value) {
        setFileSort(value);
    }

    public void setFontStyle(Corner value) {
        setOptionButtonPosition(value);
    }

    public void setFontType(FontType value) {
        setFontName(value);
    }

    public void setFourthSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Fourth.Switch.On", value);
    }

    public void setGeneralIcon(ReaderAction value) {
        writeEnum("App", "General.Icon", value);
    }

    public void setGeneralListIndex(int value) {
        getFileStore2().putInt("App", "General.List.Index", value);
    }

    public void setGeneralRestore(boolean value) {
        getFileStore2().putBoolean("App", "General.Restore", value);
    }

    public void setGeneralShowMenu(boolean value) {
        getFileStore2().putBoolean("App", "General.Show.Menu", value);
    }

    public void setGeneralStyle(ReaderAction value) {
        writeEnum("App", "General.Style", value);
    }

    public void setGeneralVolumeSide(boolean value) {
        getFileStore2().putBoolean("App", "General.Volume.Side", value);
    }

    public void setGestureAutoScroll(boolean value) {
        setAutoScrollGesture(value);
    }

    public void setGlobalTheme(boolean value) {
        getFileStore2().putBoolean("App", "Global.Theme", value);
    }

    public void setGuard(boolean value) {
        setBtConnectionKeep(value);
    }

    public void setGuillotoShown(boolean value) {
        getFileStore2().putBoolean("App", "Guilloto.Shown", value);
    }

    public void setHapticEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Haptic.Enabled", value);
    }

    public void setHexColorInput(boolean value) {
        setHexColorMode(value);
    }

    public void setHideHidden(boolean value) {
        setShowHiddenFiles(!value);
    }

    public void setHideNonRead(boolean value) {
        setFilterExclude(value);
    }

    public void setHistoryAllSites(boolean value) {
        getFileStore2().putBoolean("App", "History.All.Sites", value);
    }

    public void setHistoryEnabled(boolean value) {
        setHistoryDbUse(!value ? LayoutMode.NONE : isHistoryEnabled() ? getHistoryDb() : LayoutMode.ALL);
    }

    public void setHtmlEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Html.Enabled", value);
    }

    public void setImageAutoScrollTime(int value) {
        setAutoScrollTime2(value);
    }

    public void setImageBlurMore(boolean value) {
        setEffectBlurMore(value);
    }

    public void setImageFile(ImageFile value) {
        setBackImageAlpha(value);
    }

    public void setImageIndex(int value) {
        setBackImageRes(value);
    }

    public void setImageName(String value) {
        setBackImage(value == null ? "" : value);
    }

    public void setImageStyle(ImageStyle value) {
        setBackImageMode(value);
    }

    public void setIncludeExtension(boolean value) {
        getFileStore2().putBoolean("App", "Include.Extension", value);
    }

    public void setIncludeSubfolders(boolean value) {
        setFilterFolder(value);
    }

    public void setInfoTextMode(int value) {
        getFileStore2().putInt("TextView", "Info.Text.Mode", value);
    }

    public void setItemCount(int value) {
        getFileStore2().putInt("App", "Item.Count", value);
    }

    public void setLambShown(boolean value) {
        getFileStore2().putBoolean("App", "Lamb.Shown", value);
    }

    public void setLanguage(Context context, String value) {
        getFileStore2().putString("App", "Language", value == null ? "" : value);
    }

    public void setLargePassword(boolean value) {
        setPassFingerPrint(value);
    }

    public void setLastFile(Context context, String value) {
        getFileStore2().putString("TextView", "Last.File", value == null ? "" : value);
    }

    public void setLevel(Context context, int value) {
        setScreenBrightness(context instanceof Activity ? (Activity) context : null, value);
    }

    public void setLevelA(int value) {
        getFileStore2().putInt("App", "Level.A", value);
    }

    public void setLevelAuto(Context context, boolean value) {
        setAutoScreenBright(context instanceof Activity ? (Activity) context : null, value);
    }

    public void setLevelB(int value) {
        getFileStore2().putInt("App", "Level.B", value);
    }

    public void setLevelC(int value) {
        getFileStore2().putInt("App", "Level.C", value);
    }

    public void setLevelD(int value) {
        getFileStore2().putInt("App", "Level.D", value);
    }

    public void setLevelPercent(int value) {
        setOptionButtonAlpha(value);
    }

    public void setLightweightUi(boolean value) {
        getFileStore2().putBoolean("App", "Lightweight.Ui", value);
    }

    public void setLineSpaceUnitType(boolean value) {
        setLineSpaceUnit(value);
    }

    public void setListOrder(ListOrder value) {
        setPageSound(value);
    }

    public void setListShowDetail(boolean value) {
        getFileStore2().putBoolean("App", "List.Show.Detail", value);
    }

    public void setListShowFileDate(boolean value) {
        setFileListDateFile(value);
    }

    public void setListShowFileSize(boolean value) {
        getFileStore2().putBoolean("App", "List.Show.File.Size", value);
    }

    public void setListShowThumbnail(boolean value) {
        getFileStore2().putBoolean("App", "List.Show.Thumbnail", value);
    }

    public void setLoadState(int value) {
        getFileStore2().putInt("TextView", "Load.State", value);
    }

    public void setLogLevel(LogLevel value) {
        setMsgLevel(value);
    }

    public void setMainSwitchOn(boolean value) {
        setBtConnectionWait(value);
    }

    public void setMemoryTier(MemoryTier value) {
        setImageRotateLevel(value);
    }

    public void setMenuScope(MenuScope value) {
        setMenuUi(value);
    }

    public void setMirrorHorizontal(boolean value) {
        setMirrorHorz(value);
    }

    public void setMirrorVertical(boolean value) {
        setMirrorVert(value);
    }

    public void setNextPath(String value) {
        getFileStore2().putString("App", "Next.Path", value == null ? "" : value);
    }

    public void setNightEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Night.Enabled", value);
    }

    public void setOption1(boolean value) {
        setTtsDicUse(value);
    }

    public void setOption2(boolean value) {
        setTtsDictRegex(value);
    }

    public void setOption3(boolean value) {
        setTtsDicRunPre(value);
    }

    public void setOptionA(boolean value) {
        setBtConnectionDetect(value);
    }

    public void setOptionB(boolean value) {
        setBtConnectionWait(value);
    }

    public void setOptionC(boolean value) {
        setBtPlayDisabled(value);
    }

    public void setOptionD(boolean value) {
        setBtPlayToggle(value);
    }

    public void setOptionE(boolean value) {
        setBtResumeDisabled(value);
    }

    public void setOptionFive(boolean value) {
        setCutSpace(value);
    }

    public void setOptionFour(boolean value) {
        getFileStore2().putBoolean("ImageView", "View.AniGif", value);
    }

    public void setOptionOne(boolean value) {
        getFileStore2().putBoolean("ImageView", "Option.One", value);
    }

    public void setOptionSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Option.Switch.On", value);
    }

    public void setOptionThree(boolean value) {
        getFileStore2().putBoolean("ImageView", "Option.Three", value);
    }

    public void setOptionTwo(boolean value) {
        getFileStore2().putBoolean("ImageView", "Option.Two", value);
    }

    public void setOverwritePolicy(OverwritePolicy value) {
        setFileOverwrite(value);
    }

    public void setPageDirection(PageDirection value) {
        setPageMoveMode(value);
    }

    public void setPageFlipStyle(PageFlipStyle value) {
        setPageAnimation2(value);
    }

    public void setPageSizeAction(ReaderAction value) {
        setPrevButton(value);
    }

    public void setPageTurnCount(int value) {
        setButtonPageLine(value);
    }

    public void setPageTurnEffect(PageTurnEffect value) {
        setFileAnimation(value);
    }

    public void setPasswordLock(boolean value) {
        setPassProtect(value);
    }

    public void setPercentInput(boolean value) {
        getFileStore2().putBoolean("TextView", "Percent.Input", value);
    }

    public void setPercentStep(PercentStep value) {
        setControlAlpha(value);
    }

    public void setPopupThemeAction(ReaderAction value) {
        saveNextButtonType(value);
    }

    public void setPreset(ArrangePreset value) {
        setTtsDictPreset(value);
    }

    public void setPrevPath(String value) {
        getFileStore2().putString("App", "Prev.Path", value == null ? "" : value);
    }

    public void setPrimaryEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Primary.Enabled", value);
    }

    public void setQuickPathMode(QuickPathMode value) {
        setQuickPathOption(value);
    }

    public void setResumeMode(ResumeMode value) {
        setFinishOpenNext(value);
    }

    public void setRootClearPassword(boolean value) {
        setPassCheckAlways(value);
    }

    public void setRotationDegree(int value) {
        setRotate(value);
    }

    public void setSaveMode(SaveMode value) {
        setSyncType(value);
    }

    public void setSavePath(String value) {
        setSyncFolder(value == null ? "" : value);
    }

    public void setSavedFifth(boolean value) {
        setFilterPdf(value);
    }

    public void setSavedFirst(boolean value) {
        setFilterText(value);
    }

    public void setSavedFourth(boolean value) {
        setFilterEpubExt(value);
    }

    public void setSavedSecond(boolean value) {
        setFilterImage(value);
    }

    public void setSavedThird(boolean value) {
        setFilterZip(value);
    }

    public void setScaleValue(int value) {
        setPageMoveMargin(value);
    }

    public void setScrollMode(ScrollMode value) {
        setPageMoveScroll(value);
    }

    public void setScrollSpeed(ScrollSpeed value) {
        setPagingSpeed(value);
    }

    public void setSdCardEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Sd.Card.Enabled", value);
    }

    public void setSearchMode(SearchMode value) {
        setTextProcessing(value);
    }

    public void setSecondOptionEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Second.Option.Enabled", value);
    }

    public void setSecondSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Second.Switch.On", value);
    }

    public void setSecondThemeMode(ThemeMode value) {
        writeEnum("App", "Second.Theme.Mode", value);
    }

    public void setSeventhSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Seventh.Switch.On", value);
    }

    public void setShowHidden(boolean value) {
        setShowHiddenFiles(value);
    }

    public void setShuffleAll(boolean value) {
        getFileStore2().putBoolean("App", "Shuffle.All", value);
    }

    public void setSixthSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Sixth.Switch.On", value);
    }

    public void setSleepTimer(SleepTimer value) {
        setAutoClose(value);
    }

    public void setSortField(SortField value) {
        setFileSortType(value);
    }

    public void setSortMode(SortMode value) {
        setFolderSort(value);
    }

    public void setSortOrder(FileList2 value) {
        setFavoritesOpenType(value);
    }

    public void setSoundEnabled(boolean value) {
        setPageSound(!value ? ListOrder.NONE : isSoundEnabled() ? getPageSound() : ListOrder.SOUND_1);
    }

    public void setSplitMode(SplitMode value) {
        setTextSplitType(value);
    }

    public void setStartView(StartView value) {
        setZipOpen(value);
    }

    public void setSwitchEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Switch.Enabled", value);
    }

    public void setSwitchFlag(boolean value) {
        setBrightSwipe(value);
    }

    public void setSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Switch.On", value);
    }

    public void setTabMenu(TabMenu value) {
        setStartupType(value);
    }

    public void setTextAutoScrollTime(int value) {
        setAutoScrollTime(value);
    }

    public void setTextColor2(String value) {
        setTextColor(value == null ? "" : value);
    }

    public void setTextViewThemeEnabled(boolean value) {
        setThemeTextView(value);
    }

    public void setThemeMode(ThemeMode value) {
        if (value != null) setTheme(value.getName());
    }

    public void setThemeName(String value) {
        setTheme(value == null ? "" : value);
    }

    public void setThirdSwitchOn(boolean value) {
        getFileStore2().putBoolean("App", "Third.Switch.On", value);
    }

    public void setThreadPriority(Context context, ThreadPriority value) {
        setPriority(value);
    }

    public void setToggleAEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.AEnabled", value);
    }

    public void setToggleBEnabled(boolean value) {
        setEpubFontColor(value);
    }

    public void setToggleCEnabled(boolean value) {
        setEpubFontStyle(value);
    }

    public void setToggleDEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.DEnabled", value);
    }

    public void setToggleEEnabled(boolean value) {
        setEpubImagePageCut(value);
    }

    public void setToggleEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.Enabled", value);
    }

    public void setToggleFEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.FEnabled", value);
    }

    public void setToggleFlagOne(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.Flag.One", value);
    }

    public void setToggleFlagTwo(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.Flag.Two", value);
    }

    public void setToggleGEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.GEnabled", value);
    }

    public void setToggleHEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.HEnabled", value);
    }

    public void setToggleIEnabled(boolean value) {
        setStretchView(value);
    }

    public void setToggleXEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.XEnabled", value);
    }

    public void setToggleYEnabled(boolean value) {
        setEpubTextAlign(value);
    }

    public void setToggleZEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Toggle.ZEnabled", value);
    }

    public void setTouchMode(TouchMode value) {
        setPageMove2(value);
    }

    public void setTriggerType(TriggerType value) {
        setRunType(value);
    }

    public void setTtsActive(Context context, boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Active", value);
    }

    public void setTtsAutoEnabled(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Auto.Enabled", value);
    }

    public void setTtsAutoStart(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Auto.Start", value);
    }

    public void setTtsDuckEnabled(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Duck.Enabled", value);
    }

    public void setTtsLanguage(String value) {
        setTtsLang(value == null ? "" : value);
    }

    public void setTtsPauseEnabled(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Pause.Enabled", value);
    }

    public void setTtsPlay(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Play", value);
    }

    public void setTtsRate(int value) {
        setTtsSpeed(value);
    }

    public void setTtsSkip(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Skip", value);
    }

    public void setTtsSwitch(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Switch", value);
    }

    public void setTtsVibrate(boolean value) {
        getFileStore2().putBoolean("TextView", "Tts.Vibrate", value);
    }

    public void setTwoButton(boolean value) {
        getFileStore2().putBoolean("App", "Two.Button", value);
    }

    public void setTwoLayoutEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Two.Layout.Enabled", value);
    }

    public void setUploadWhenWifi(boolean value) {
        getFileStore2().putBoolean("App", "Upload.When.Wifi", value);
    }

    public void setVibrateEnabled(boolean value) {
        setPageVibrate(value);
    }

    public void setVibrationEnabled(boolean value) {
        setPageVibrate(value);
    }

    public void setWakeEnabled(boolean value) {
        getFileStore2().putBoolean("App", "Wake.Enabled", value);
    }

    public void setWatermark(boolean value) {
        getFileStore2().putBoolean("App", "Watermark", value);
    }

    public void setWheelFirst(IndexConverter value) {
        setSpenAirHorz(value);
    }

    public void setWheelFourth(IndexConverter value) {
        setDoubleButtonAction(value);
    }

    public void setWheelInRoll(boolean value) {
        setSpenUse(value);
    }

    public void setWheelSecond(IndexConverter value) {
        setSpenAirVert(value);
    }

    public void setWheelThird(IndexConverter value) {
        setSpenButton(value);
    }

    public void setZaShown(boolean value) {
        getFileStore2().putBoolean("App", "Za.Shown", value);
    }

    public boolean shouldAttachDialog(Context context) {
        return isLightBackground(context);
    }

    public boolean shouldForceBanner() {
        return isAdsBlocked();
    }

    public boolean shouldReapplyTheme() {
        return getFileStore2().getBoolean("App", "Reapply.Theme", false);
    }

    public boolean shouldShowDialog(Context context) {
        return isLightBackground(context);
    }

    public boolean shouldSkipConfigChange(Context context) {
        return getFileStore2().getBoolean("TextView", "Skip.Config.Change", false);
    }
}
