package com.alvario.easyview;
import app.reader.options.KeyAction;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.reader.options.ViewMode;

import app.spen.ReadingListener;

import loader.BitmapLoader;

import settings.OptionsMenu;
import app.settings.ReaderMenuPanel;
import app.settings.RotationPanel;
import app.settings.SettingsPanel2;
import app.settings.SettingsPanel5;
import app.settings.FileListPageView;
import app.decode.BitmapConfigHelper;
import app.decode.ThumbnailUtil;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.DisplaySettingsDialog;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ViewerCore;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.ezlib.text.EzSimpleTextView;

import java.util.ArrayList;
import java.util.List;

import app.download.BackgroundTask;
import app.download.ThreadUtils;

import app.remote.ViewUtils;
import app.remote.IntentLauncher;
import app.remote.ScrollInputHelper;
import app.viewer.NavHistory;
import app.viewer.MessageDispatcher;
import app.viewer.MediaSessionHelper;
import app.viewer.AdManager;
import app.viewer.PagePreloader;
import app.viewer.ThemeHelper;
import app.viewer.ButtonLayoutHelper;
import app.viewer.OneShotFlags;
import app.viewer.FileOps;

import app.settings3.ColorMode;
import types.ExitAction;
import app.settings3.AppMessage;
import app.settings3.LogLevel;

public class actViewImage extends AppCompatActivity {
    public static int lastRequestCode = -1;
    protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
    protected final PointF downPoint = new PointF(0, 0);
    protected final PointF lastPoint = new PointF(-1, -1);
    private final boolean isReadOnly;
    private final int viewMode;
    private final ViewMode settings;
    private final ColorMode bitmapLoader2;
    private final boolean autoFit;
    private final boolean autoRotate;
    private final List pageList;
    private final AdManager menuController;
    private final IntentLauncher firstPageSlot;
    private final IntentLauncher authInfo;
    private final ViewerCore viewer;
    private final OneShotFlags activityGuard;
    private final List pageList2;
    private final BackgroundTask animator;
    private final BackgroundTask loader;
    private final NavHistory animator2;
    protected WebtoonRecyclerView webtoonView;
    protected int currentPosition;
    ReaderMenuPanel dialogHelper;
    private final PowerManager.WakeLock wakeLock;
    private ViewGroup contentLayout;
    private boolean webtoonMode;
    private TEzViewImage ezViewImage;
    private WebtoonViewController webtoonAdapter;
    private long lastTouchTime;
    private ExitAction displayState;
    private BitmapLoader bitmapLoader;
    private ReadingListener fileHolder;
    private OptionsMenu.Listener gestureController;
    private RotationPanel.RotationListener keyHandler;
    private SettingsPanel5.Listener animationListener;
    private SettingsPanel2.Listener menuListener;
    private FileListPageView.PageCallback cropCallback;
    private LinearLayout titleLayout;
    private KeyAction direction;
    private int directionIndex;
    private MediaSessionHelper.MediaKeyHandler directionListener;
    private int columns;
    private ImageView coverImage;
    private final TtsController ttsController;
    private boolean isBusy;
    private int lastLoadedIndex;

    /**
     * Page count with a class-wide lock on background threads; on the main thread it is read
     * directly, so the main thread never waits on the lock.
     */
    private int getRealPageMaxSynced() {
        if (!ThreadUtils.isMainThread(false))
            synchronized (actViewImage.class) {
                return getRealPageMaxCount();
            }
        else
            return getRealPageMaxCount();
    }

    /**
     * In right-to-left reading the requested reverse flag is inverted, so callers pass the flag
     * for left-to-right and get the right one for either direction.
     */
    private boolean isReversedDirection(boolean isReverse) {
        return MyApp.settings.getViewDirection() == ViewDirection.RIGHT_LEFT ? !isReverse : isReverse;
    }

    private boolean handleLongClick(View view) {
        openLongClickMenu(view);
        // Returning false means the long click is reported as not consumed, so the view may still
        // run its own long-press handling after the menu opens.
        return false;

    }

    static ViewGroup getControlLayer(actViewImage thiz) {
        return thiz.contentLayout;
    }

    static void updateControlsState(actViewImage thiz) {
        thiz.refreshControls();
    }

    /**
     * In webtoon mode the count comes from the list adapter. Otherwise, when the viewer holds
     * entries but reports a single page, the count is taken from the progress dialog instead of
     * the viewer.
     */
    private int getPageMaxCount() {
        if (webtoonMode)
            return webtoonAdapter.getItemCount();

        int result = getViewerImage().getPageMax();
        // A single page with entries means the count lives in the progress dialog; any other case
        // keeps the viewer's own maximum.
        return getViewerImage().hasEntries() && (getViewerImage().getPageMax() == 1) ?
                FileOps.getProgressDialog().getPageMax() : result;
    }

    /**
     * Shows or hides the two TTS buttons together. It does nothing unless the viewer is available
     * and page buttons are enabled, and any failure is swallowed so a missing layout never breaks
     * the caller.
     */
    private void setPageButtonsVisible(boolean show) {
        try {
            if (this.isViewerAvailable() && MyApp.settings.isShowPageButtons()) {
                View next = getSecondaryContainer().findViewById(R.id.ibtnTTSPlay);
                if (next != null) ViewUtils.setVisible(next, show);

                next = getSecondaryContainer().findViewById(R.id.ibtnTTSStop);
                if (next != null) ViewUtils.setVisible(next, show);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Built once and cached in menuListener, so every caller shares the same listener instance.
     */
    private SettingsPanel2.Listener getProgressListener() {
        if (menuListener == null)
            menuListener = new SettingsPanel2.Listener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onReset() {
                    // The whole reset is skipped when no viewer exists, so the finally block never
                    // runs against a missing viewer.
                    if (getViewer(actViewImage.this) == null) return;
                    try {
                        applyDisplayOptions();
                    } catch (Exception ignored) {
                    } finally {
                        // These run in finally, so the page state, seek bar and saved settings
                        // update even if applying the display options threw.
                        refreshPageState(actViewImage.this);
                        refreshSeekBar(actViewImage.this);
                        MyApp.settings.saveSettings();
                    }
                }

                @Override
                public void onLevelAChanged() {
                    try {
                        applyDisplayOptions();
                        refreshPageState(actViewImage.this);
                        MyApp.settings.saveSettings();
                        // With animation on, reopening the current file restarts playback under
                        // the new level. It is skipped while blocked.
                        if (getViewer(actViewImage.this) != null)
                            if (MyApp.settings.isAniGif() && !isBlocked(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onLevelBChanged() {
                    try {
                        applyDisplayOptions();
                        refreshPageState(actViewImage.this);
                        MyApp.settings.saveSettings();
                        if (getViewer(actViewImage.this) != null)
                            if (MyApp.settings.isAniGif() && !isBlocked(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onLevelCChanged() {
                    // Level C takes exactly the same path as level B.
                    onLevelBChanged();
                }

                @Override
                public void onLevelDChanged() {
                    try {
                        applyDisplayOptions();
                        refreshPageState(actViewImage.this);
                        MyApp.settings.saveSettings();
                        if (getViewer(actViewImage.this) != null)
                            if (MyApp.settings.isAniGif() && !isBlocked(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSwitchChanged() {
                    // A switch change also takes the level B path.
                    onLevelBChanged();
                }
            };
        return menuListener;
    }

    private static void onEmptyDialogDismiss(DialogInterface dialog) {
    }

    private void setLongClickHandler(View view) {
        if (view == null) return;
        try {
            view.setOnLongClickListener(v -> handleLongClick(v));
        } catch (Exception ignored) {
        }
    }

    /**
     * Cycles the external view mode between 0 and 1 when selectNext is set. For example, a stored
     * 1 becomes 2, wraps to 0, and 0 is saved. The label is then refreshed from the current index.
     */
    private void updateDisplayModeLabel(boolean selectNext) {
        String label;
        directionIndex = MyApp.settings.getExternalViewMode();
        if (selectNext) {
            directionIndex++;
            // Only two modes exist, so anything past 1 wraps to 0.
            if (directionIndex > 1) directionIndex = 0;
            MyApp.settings.setExternalViewMode(directionIndex);
        }

        try {
            label = getViewerImage().getViewModeLabel(getCurrentFileName(), directionIndex);
            MyApp.settings.showViewModeLabel(this, label);

            View view = getInfoLayout();
            if (view != null) {
                EzSimpleTextView textView = view.findViewById(R.id.tvExternalViewMode);
                textView.setMaxLine(2);
                ViewUtils.setText(textView, label);
                ViewUtils.setTooltip(textView, label);
                ViewUtils.hide(view.findViewById(R.id.btnCloseExternalViewMode));
            }
        } catch (Exception unused) {
        }
    }

    static ExitAction getPageDisplay(actViewImage thiz) {
        return thiz.displayState;
    }

    static void refreshPageView(actViewImage thiz) {
        thiz.syncPageViewer();
    }

    /**
     * Same rule as getPageMaxCount, but it reads the viewer's real page maximum for the
     * non-fallback case.
     */
    private int getRealPageMaxCount() {
        if (webtoonMode)
            return webtoonAdapter.getItemCount();

        int result = getViewerImage().getPageMax_Real();
        return getViewerImage().hasEntries() && (getViewerImage().getPageMax() == 1) ?
                FileOps.getProgressDialog().getPageMax() : result;
    }

    private void updateFavoriteIcon() {
        try {
            // The filled heart is shown only when elapsedTime is positive; zero or a negative
            // value shows the empty heart.
            int mode = (ttsController.elapsedTime > 0) ? R.drawable.ic_heart : R.drawable.ic_heart_empty;
            ViewUtils.setImageResource(getPreviewImage(), mode);

            mode = MyApp.settings.getIconColor();
            ViewUtils.setColorTint(getPreviewImage(), mode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Built once and cached in cropCallback.
     */
    private FileListPageView.PageCallback getPageSeekListener() {
        if (cropCallback == null) {
            cropCallback = new FileListPageView.PageCallback() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public boolean isThumbnailEnabled() {
                    if (!MyApp.settings.isThumbnailSeek()) return false;
                    if (isBlocked(actViewImage.this)) return false;
                    // Thumbnail seeking needs the feature enabled, no block, and more than one
                    // page; a single page never shows thumbnails.
                    return getCurrentPage(actViewImage.this) > 1;
                }

                @Override
                public boolean isReversed() {
                    try {
                        if (getViewer(actViewImage.this) != null)
                            return !getViewer(actViewImage.this).adjustForDirection(true);
                    } catch (Exception ignored) {
                    }
                    return false;
                }

                @Override
                public Bitmap getFallbackBitmap() {
                    try {
                        // This is a 100x150 placeholder filled with the viewer's background
                        // colour. If there is no viewer, the exception is caught and null is
                        // returned.
                        Bitmap bitmap = Bitmap.createBitmap(100, 150, BitmapConfigHelper.getConfig());
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(getViewer(actViewImage.this).getBackColorInt());
                        return bitmap;
                    } catch (Exception ignored) {
                    }
                    return null;
                }

                @Override
                public String getFilePath(int index, boolean isReverse) {
                    // File paths are supplied only in grid mode; otherwise an empty string is
                    // returned.
                    return !getFileListView(actViewImage.this).isGridEnabled() ? "" : getPageText(index, isReverse);
                }

                @Override
                public int getPageCount() {
                    return getCurrentPage(actViewImage.this);
                }

                @Override
                public void onPageSelected(int index) {
                    try {
                        setColumnCount(actViewImage.this, index);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public boolean bindCustom(FileListPageView.ThumbnailAdapter.ThumbnailHolder holder, int index) {
                    try {
                        if (MyApp.settings.isShowPercent()) {
                            // When percent display is on, the label shows the index as a
                            // percentage of the page count, and true tells the caller the holder
                            // is already bound.
                            String text = MyApp.settings.formatPercent(index,
                                    actViewImage.getPageCount(actViewImage.this), "%");
                            ViewUtils.setText(holder.getLabel(), text);
                            return true;
                        }
                    } catch (Exception ignored) {
                    }

                    return false;
                }
            };
        }
        return cropCallback;
    }

    private void showTouchViewOption(View v) {
        try {
            if (MyApp.settings.isTouchOptionDisabled()) return;
        } catch (Exception ignored) {
        }
        sendAppMessage(AppMessage.WM_TOUCH_VIEW_OPTION);
    }

    /**
     * Switches to webtoon mode, loads a copy of pages into the adapter and restores the last
     * position. Any failure abandons the switch silently.
     */
    private void openToonFileList(List pages, String name) {
        try {
            // The flag is set first so the page-count and index getters read from the webtoon
            // adapter from here on.
            webtoonMode = true;

            ViewUtils.show(webtoonView);
            ViewUtils.hide(getViewerImage());
            applyDisplayOptions();

            // The list is copied, so later changes to the caller's list do not reach the adapter.
            List results = new ArrayList<>(pages);
            webtoonView.setZoomEnabled(MyApp.settings.isWebtoonZoom());
            // Interaction stays off while the items are replaced.
            webtoonAdapter.setInteractionEnabled(false);
            webtoonAdapter.refresh();
            webtoonAdapter.flushPendingUpdate();

            webtoonAdapter.setItems(results, true);
            webtoonAdapter.setFooterText(name);

            // Resume order is the viewer's saved position, then the static lastRequestCode, then
            // 0.
            int requested = viewer.lastPosition;
            if (requested < 0) requested = lastRequestCode;
            if (requested < 0) requested = 0;

            // The static request is used once and cleared, so a later open does not reuse it.
            lastRequestCode = -1;
            viewer.lastPosition = requested;

            // The requested value counts chapters; turn it into the index of that chapter's first item.
            if (requested > 0) {
                String lastChapterId = "";
                int pos = -1, index;
                // Walks the items and counts each change of chapter name, compared
                // case-insensitively. For example, with names A,A,B,B,C and requested 2, the
                // chapters counted are A=0, B=1, C=2, so C is reached at index 4. If the chapter
                // is never reached, requested keeps its chapter value.
                for (index = 0; index < results.size(); index++) {
                    ThumbnailUtil.AnalysisResult next = (ThumbnailUtil.AnalysisResult) results.get(index);
                    if (!lastChapterId.equalsIgnoreCase(next.name)) {
                        lastChapterId = next.name;
                        if (++pos == requested) {
                            viewer.lastPosition = index;
                            requested = index;
                            break;
                        }
                    }
                }
            }

            try {
                PagePreloader.moveToPage(this, requested);
            } catch (Exception ignored) {
            }

            onHideLinkMenu(null);
            // The toon page message is posted after 200 ms so the adapter has settled before it is
            // handled.
            postAppMessageDelayed(AppMessage.WM_FILE_TOON_PAGE, 200);
        } catch (Exception ignored) {
        }
    }

    static PowerManager.WakeLock getWakeLock(actViewImage act) {
        return act.wakeLock;
    }

    static void refreshPageLayout(actViewImage thiz) {
        thiz.layoutPages();
    }

    /**
     * Current page index: the first visible item in webtoon mode, otherwise the same
     * progress-dialog fallback as the page counts use.
     */
    private int getPageRealIndex() {
        if (webtoonMode)
            return webtoonAdapter.getFirstVisibleItem();

        int result = getViewerImage().getPage_Real();
        return getViewerImage().hasEntries() && (getViewerImage().getPageMax() == 1) ?
                FileOps.getProgressDialog().getPage() : result;
    }

    /**
     * Built once and cached in keyHandler.
     */
    private RotationPanel.RotationListener getRotateListener() {
        if (keyHandler == null) keyHandler = new RotationPanel.RotationListener() {
            @Override
            public AppCompatActivity getActivity() {
                return actViewImage.this;
            }

            @Override
            public void onRotationChanged() {
                // Applies the saved rotation angle, refreshes the seek bar and persists the
                // setting. It is skipped when there is no viewer.
                if (getViewer(actViewImage.this) == null) return;
                try {
                    getViewer(actViewImage.this).setViewRotateAngle(MyApp.settings.getRotateAngle());
                    refreshSeekBar(actViewImage.this);
                    MyApp.settings.saveSettings();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onMirrorHChanged() {
                // Mirror changes run the base handling first, then reapply the rotation so the
                // view and saved settings stay in step.
                super.onMirrorHChanged();
                onRotationChanged();
            }

            @Override
            public void onMirrorVChanged() {
                super.onMirrorVChanged();
                onRotationChanged();
            }
        };
        return keyHandler;
    }

    private boolean showOptionsDialog(View v) {
        try {
            new DisplaySettingsDialog(this, new ImageDialogCallback(this)).open();
        } catch (Exception ignored) {
        }
        return false;
    }

    private void setupToolbarButtons(boolean show) {
        try {
            // While the seek bar is visible, the toolbar buttons are always hidden, whatever value
            // was passed in.
            if (isSeekVisible()) show = false;
            try {
                coverImage = findViewById(R.id.ibtnImageView);
                if (coverImage != null) {
                    coverImage.setOnClickListener(v -> onMenuClick(v));
                    setLongClickHandler(coverImage);
                }

                updateNavigationIcons(show);
            } catch (Exception ignored) {
            }
            updateOverlayButton(show);
            updateBottomBar(true);
        } catch (Exception ignored) {
        }
    }

    static boolean getBusyFlag(actViewImage thiz) {
        return thiz.isBusy;
    }

    private PageViewMode getSplitModeSafe() {
        try {
            // Both branches call the viewer; if it is null the call throws, and the catch falls
            // back to the global split mode from settings.
            if (webtoonMode || getViewerImage() == null) return getViewerImage().getSplitMode_Real();
            else return getViewerImage().getSplitMode_Real();
        } catch (Exception ignored) {
        }
        return MyApp.settings.getSplitMode();
    }

    static void resetViewState(actViewImage act) {
        act.reopenFile();
    }

    /**
     * Built once and cached in gestureController.
     */
    private OptionsMenu.Listener getOptionsListener() {
        if (gestureController == null) {
            gestureController = new OptionsMenu.Listener() {
                private void saveSplitMode(PageViewMode next, DialogInterface dialog, int which) {
                    MyApp.settings.saveFileSplitMode(getApplicationContext(), getFileName2(actViewImage.this), next,
                            MyApp.settings.getViewDirection());
                }

                private static void ignoreDialog(DialogInterface dialog, int whichButton) {

                }

                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onRefresh() {
                    try {
                        if (getViewer(actViewImage.this) == null) return;
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onPrimaryTap() {
                    try {
                        onNoActionClick(null);
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSecondaryTap() {
                    try {
                        onNoActionClick(null);
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onTertiaryTap() {
                    try {
                        onNoActionClick(null);
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAnimationToggle() {
                    try {
                        if (isBlocked(actViewImage.this)) return;
                        if (getViewer(actViewImage.this) == null) return;
                        // The state is read after the toggle: with animation off the still
                        // drawable is shown, with it on playback starts. The cache is then reset
                        // so frames are rebuilt.
                        if (!MyApp.settings.isAniGif()) getViewer(actViewImage.this).showCurrentDrawable();
                        else getViewer(actViewImage.this).playCurrentDrawable();
                        getViewer(actViewImage.this).resetCache();
                        getViewer(actViewImage.this).setAniGif(MyApp.settings.isAniGif());
                        if (MyApp.settings.isAniGif())
                            MessageDispatcher.showMessage(getApplicationContext(), LogLevel.ERROR, R.string.image_frame_play);
                        else
                            MessageDispatcher.showText(getApplicationContext(), LogLevel.SYSTEM, "Animation is off", false);

                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onTwoPageChanged() {
                    try {
                        if (!isBlocked(actViewImage.this)) {
                            if ((getViewer(actViewImage.this) != null))
                                if (getViewer(actViewImage.this).getOption().splitMode == PageViewMode.TWO_PAGE)
                                    updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onCustomOption() {
                    try {
                        if (getViewer(actViewImage.this) == null) return;
                        if (getViewer(actViewImage.this).setCutSpace(MyApp.settings.getCutSpace()))
                            updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public String getFileName() {
                    return getFileName2(actViewImage.this);
                }

                @Override
                public void onSplitChanged(PageViewMode current, PageViewMode next, boolean changed) {
                    try {
                        // Pending requests are cleared before the split mode changes, so a stale
                        // position is not applied under the new layout.
                        lastRequestCode = -1;
                        clearRequest();
                        final PageViewMode old = getSplitMode(actViewImage.this);
                        // If the file has its own saved settings and the mode really changed, the
                        // user is asked whether to save it for this file. The mode is applied when
                        // that dialog is dismissed, after either choice.
                        if (changed && MyApp.settings.hasFileSettings(getApplicationContext(), getFileName2(actViewImage.this))) {
                            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(actViewImage.this);
                            builder.i(R.string.save_split_view_info)
                                    .r(R.string.save_mode, (dialog, whichButton) -> saveSplitMode(next, dialog, whichButton))
                                    .k(R.string.no_save, (dialog, whichButton) -> ignoreDialog(dialog, whichButton))
                                    .p(dialog -> applyAfterSave(old, next, dialog));
                            ThemeHelper.showBuilderDialog(getApplicationContext(), builder);
                        } else
                            applySplitMode(actViewImage.this, old, next);
                    } catch (Exception ignored) {
                    }
                }

                private void applyAfterSave(PageViewMode old, PageViewMode next, DialogInterface di) {
                    applySplitMode(actViewImage.this, old, next);
                }

                @Override
                public void onDirectionChanged() {
                    try {
                        getViewer(actViewImage.this).setViewDirect(MyApp.settings.getViewDirection());
                        refreshViewDirection(actViewImage.this);

                        // While blocked, the webtoon images are refreshed through a message posted
                        // after 500 ms.
                        if (isBlocked(actViewImage.this))
                            postAppMessage(actViewImage.this, AppMessage.WM_UPDATE_ALL_IMAGE_WEBTOON, 500, new String[0]);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onTwoPageSetting() {
                    try {
                        if (getViewer(actViewImage.this) == null) return;
                        // The cache is cleared before two-page mode is set, so pages cached in the
                        // old layout are not reused.
                        getViewer(actViewImage.this).resetCache();
                        getViewer(actViewImage.this).setTwoPageMode(MyApp.settings.getTwoPageMode());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onHistoryClick() {
                    getNavHistory(actViewImage.this).dispose(actViewImage.this);
                }
            };
        }

        return gestureController;
    }

    private void onOptionsDialogDismiss(View v, DialogInterface dialog) {
        // The link menu is hidden when the options dialog closes, unless the setting says to keep
        // it.
        if (!MyApp.settings.isKeepLinkMenu()) onHideLinkMenu(v);
    }

    private void updateOverlayButton(boolean show) {
        try {
            ImageView adView = findViewById(R.id.ibtnTestView);
            ButtonLayoutHelper.arrangeAdButtons(getViewerImage(),
                    bitmapLoader2, adView, coverImage, show);
        } catch (Exception ignored) {
        }
    }

    static int getStoredPageCount(actViewImage thiz) {
        return thiz.lastLoadedIndex;
    }

    static void applyPageName(actViewImage thiz, String page) {
        thiz.openExternal(page);
    }

    private void refreshPageDisplay() {
        // Both branches reapply the display options and refresh the menu panel; webtoon mode also
        // flushes pending adapter updates in between.
        try {
            if (webtoonMode && (webtoonAdapter != null)) {
                applyDisplayOptions();
                webtoonAdapter.flushPendingUpdate();
                if (dialogHelper != null) dialogHelper.refresh();
            } else {
                applyDisplayOptions();
                if (dialogHelper != null) dialogHelper.refresh();
            }
        } catch (Exception ignored) {
        }
    }

    private void resetViewerState() {
        acquireWakeLock();
    }

    private void updateNavigationIcons(boolean show) {
        try {
            if (coverImage == null) return;
            // The icons are visible only when TTS is ready or auto-scroll is running, show is
            // true, and the seek bar is hidden.
            boolean visible = ttsController.isReady() || isAutoScrolling();
            visible = show & visible;
            visible = !isSeekVisible() & visible;

            ImageView adView = findViewById(R.id.ibtnTestView);
            ButtonLayoutHelper.positionAdView(getViewerImage(), bitmapLoader2, coverImage, adView, visible);
        } catch (Exception ignored) {
        }
    }

}
