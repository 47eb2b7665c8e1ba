package com.alvario.easyview;

import app.reader.options.BackColorMode;
import app.reader.options.PageAction;
import app.reader.options.TapType;
import app.reader.options.ViewMode;

import app.settings.FileListPageView;
import app.settings.MenuRow;
import app.settings.PreferencesPanel;
import app.settings.ReaderMenuPanel;
import app.settings.SettingsPanel5;
import app.settings.ViewStyles;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.book.BookItem;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ViewerCore;
import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import java.util.List;

import app.download.BackgroundTask;

import app.tts.TtsManager;

import app.remote.ViewUtils;
import app.remote.IntentLauncher;
import app.remote.ScrollInputHelper;
import app.viewer.MediaSessionHelper;
import app.viewer.FeatureAccessChecker;
import app.viewer.AdManager;
import app.viewer.OneShotFlags;
import app.viewer.FileOps;

import app.settings3.ColorMode;
import app.settings3.AppMessage;
import app.settings3.LayoutItem;
import types.ExitAction;
import app.decode.QualityLevel;

public class actViewImage extends AppCompatActivity {

    protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
    protected final PointF downPoint = new PointF(0f, 0f);
    protected final PointF lastPoint = new PointF(-1f, -1f);
    private final boolean autoFit;
    private final int viewMode;
    private final ViewMode settings;
    private final ColorMode bitmapLoader2;
    private final boolean autoRotate;
    private final boolean isReadOnly;
    private final List pageList;
    private final AdManager menuController;
    private final IntentLauncher authInfo;
    private final IntentLauncher firstPageSlot;
    private final ViewerCore viewerCore;
    private final OneShotFlags activityGuard;
    private final List pageList2;
    private final BackgroundTask animator;
    protected int lineSize;
    protected volatile int idleSeconds;
    ReaderMenuPanel dialogHelper;
    private boolean webtoonMode;
    private WebtoonViewController webtoonAdapter;
    private Handler handler;
    private ExitAction displayState;
    private int currentIndex;
    private int lastOrientation;
    private boolean isTouched;
    private SettingsPanel5.Listener animationListener;
    private PreferencesPanel.PreferencesListener callback;
    private FileListPageView.PageCallback cropCallback;
    private MediaSessionHelper.MediaKeyHandler directionListener;
    private ButtonPanel dialog;
    private boolean isBookmarked;
    private final TtsController ttsController;
    private boolean isClosing;
    private boolean isDialogShown;

    static PageAction getTouchActionOf(actViewImage image, TapType tap, MotionEvent event) {
        return image.getTouchAction(tap, event);
    }

    // Opens the file before (left) or after the current one in its folder.
    private BookEntry openFile(String filePath, boolean left) {
        try {
            // An empty path ends the lookup at once, before any parsing, and the method returns
            // null.
            if (filePath.isEmpty())
                return null;
            BookEntry book = BookEntry.parse(filePath);
            if (book == null)
                return null;
            BookItem bookItem = FileOps.getProgressDialog().getCurrentItem();
            if (bookItem != null) {
                FileType type = FileType.typeOfViewable(filePath);
                // An archive or PDF path names an entry inside a container. Stepping up to the
                // parent makes the previous/next search walk the container's siblings rather than
                // the entries inside it.
                if (type == FileType.ZIP || type == FileType.PDF) {
                    BookItem parent = bookItem.getParent();
                    if (parent != null)
                        bookItem = parent;
                }
                // Left means the item before the current one, right means the item after it.
                // Either call can return null at the ends of the list, and that case is handled by
                // the null check below.
                if (left)
                    bookItem = FileOps.getProgressDialog().getPreviousItem(bookItem);
                else
                    bookItem = FileOps.getProgressDialog().getNextItem(bookItem);
            } else
                bookItem = null;
            if (bookItem == null)
                return null;
            // The folder tracker is moved to the new item before the entry is built, so its
            // position follows the file about to open. It moves even when the built entry later
            // turns out invalid and null is returned.
            if (FileOps.getProgressDialog().getFolderTracker() != null) {
                FileOps.getProgressDialog().getFolderTracker().setCurrentItem(bookItem);
            }
            book = FileOps.getProgressDialog().toBookEntry(this, bookItem);
            // Only a non-null, valid entry is returned. The two directions get different
            // start-page markers, -2 for left and -3 for right, so the opened file knows which way
            // it was reached.
            if (book != null && !book.isInvalid()) {
                if (left)
                    book.setStartPage(-2);
                else
                    book.setStartPage(-3);
                return book;
            }
            // Every failure path, including any exception thrown on the way, gives null. Callers
            // must treat null as "no neighbouring file".
            return null;
        } catch (Exception ex) {
        }

        return null;
    }


    /**
     * Updates the page label in the given toolbar. A null toolbar, a missing label view or any
     * exception leaves the label unchanged.
     */
    private void setPageText(boolean animate, ViewGroup tool, int curPage, int imageCount, int mode, int count) {
        if (tool == null)
            return;
        try {
            TextView tv = (TextView) tool.findViewById(R.id.ddd_page);
            if (tv == null)
                return;

            String text = MyApp.config.formatPageText(curPage, imageCount, mode, count, true, true);
            // Percent mode replaces the formatted page text entirely instead of adding to it.
            if (MyApp.config.isPercentPageText()) {
                text = MyApp.config.formatPercentText(mode, count, "%");
            }
            // While the image animates, the one-based position is appended. For example, index 4
            // of 12 pages shows " (5/12)".
            if (getImageView().isAnimating()) {
                text += " (" + (getCurrentPageIndex() + 1) + "/" + getPageMaxCount() + ")";
            }
            ViewUtils.setText(tv, text, animate);
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the effect listener on first use and returns the same instance on later calls.
     */
    private SettingsPanel5.Listener getEffectCallback() {
        if (animationListener == null) {
            animationListener = new SettingsPanel5.Listener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onAutoCropChanged(QualityLevel level) {
                    try {
                        onNoActionClick(null);
                        if (!FeatureAccessChecker.requireBasicAccess(actViewImage.this))
                            return;
                        refreshSeekBar(actViewImage.this);
                        // While a transition is running, only the adapter is reloaded. Reopening
                        // the file in this state is skipped.
                        if (isTransitioning(actViewImage.this) && getAdapter(actViewImage.this) != null) {
                            getAdapter(actViewImage.this).reload();
                            return;
                        }
                        // The file is reopened only when setAutoCrop reports true and no
                        // transition has started.
                        if (getViewer(actViewImage.this) != null && getViewer(actViewImage.this).setAutoCrop(MyApp.config.getAutoCrop())) {
                            if (!isTransitioning(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBlurChanged(boolean isChecked) {
                    try {
                        // Each effect toggle clears the viewer cache before applying the new value
                        // from config, so the next render uses the current effect settings. The
                        // seek bar is refreshed even when there is no viewer.
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Blur(MyApp.config.getEffectBlur());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBlurMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_BlurMore(MyApp.config.getEffectBlurMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBoldChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Bold(MyApp.config.getEffectBold());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBoldMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_BoldMore(MyApp.config.getEffectBoldMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onContrastChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Contrast(MyApp.config.getEffectContrast());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onDarkChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Dark(MyApp.config.getEffectDark());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onDarkMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_DarkMore(MyApp.config.getEffectDarkMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onGammaChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Gamma(MyApp.config.getEffectGamma());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onGrayChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Gray(MyApp.config.getEffectGray());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onInvertChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Invert(MyApp.config.getEffectInvert());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSepiaChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Sepia(MyApp.config.getEffectSepia());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSharpChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Sharp(MyApp.config.getEffectSharp());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTextArtChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_TextArt(MyApp.config.getEffectTextArt());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTextArtLowChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_TextArtLow(MyApp.config.getEffectTextArtLow());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTextArtMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_TextArtMore(MyApp.config.getEffectTextArtMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }
            };
        }

        return animationListener;
    }

    /**
     * In webtoon mode this only jumps to the first page. Otherwise it asks for the current file to
     * be reopened in toon mode.
     */
    private void openToonMode(View v) {
        try {
            if (webtoonMode) {
                setToonPage(0);
            } else {
                if (getImageView() != null) {
                    BookEntry book = BookEntry.parse(getImageView().getFileName());
                    if (book != null) {
                        String bookPath = book.getPath();
                        // The entry is cleared but its path is kept, so old page, scroll and
                        // option values are not carried into toon mode. It then restarts at page
                        // 0, scroll 0.
                        book.clear();
                        book.setPath(bookPath);
                        book.setToonMode(true);
                        book.setStartPage(0);
                        book.setScrollPosition(0);
                        String[] param = {book.toString()};
                        sendAppMessage(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE,param);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Syncs every TTS icon with the requested state. If the controller is not ready, the state is
     * forced off, whatever was requested.
     */
    private void updateTtsButton(boolean isTtsOn) {
        try {

            boolean isReady = ttsController.isReady();
            boolean isPlaying;
            if (!isReady) {
                isTtsOn = false;
                isPlaying = false;
            } else {
                // When ready, the playing flag simply follows the requested state.
                isPlaying = isTtsOn;
            }
            int res = isTtsOn ? R.drawable.baseline_volume_up_18 : R.drawable.baseline_volume_off_18;

            if (dialogHelper != null) {
                dialogHelper.updateItemState(LayoutItem.BUTTON_TTS, res);
            }
            if (dialog != null && dialog.getTtsButton() != null) {
                dialog.getTtsButton().setImageResource(res);
            }
            ImageView tts = getSecondaryContainer().findViewById(R.id.ivSplitBottomTtsStartStop);
            if (tts != null) {
                tts.setImageResource(res);
            }
            // Auto-play starts playback only when the setting is on and both the controller and
            // the manager are ready. Otherwise the icon is reset.
            if (MyApp.config.isTtsAutoPlay() && ttsController.isReady() && TtsManager.getInstance().isInitialized())
                startTtsPlayback();
            else
                resetTtsIcon();
            updateRightIcon(isPlaying,!isTtsOn);

            // Stored as active only when TTS is both on and playing.
            MyApp.config.setTtsActive(this,isTtsOn && isPlaying);
            // The bottom bar is refreshed only while the secondary panel is hidden.
            if (!isSecondaryVisible())
                refreshBottomBar();
        } catch (Exception ex) {
        }
    }

    /**
     * The menu panel is built once with its listener and then shown again on each call.
     */
    private void setupToolbar() {
        try {
            if (dialogHelper == null) {
                dialogHelper = new ReaderMenuPanel(new ToolbarAdapter.ItemListener() {
                    @Override
                    public boolean onItemClick(View v, ToolbarAdapter.Row.Holder holder, int adapterPosition, PositionedItem model) {
                        try {
                            LayoutItem id = model.getItem();
                            // Handled buttons return true here. Any other button falls through to
                            // the default handling below.
                            switch (id) {
                                case BUTTON_FILE_LIST:
                                    showPageJumpDialog(true);
                                    return true;
                                case BUTTON_FOLDER_LIST:
                                    onFolderListClick(v);
                                    return true;
                                case BUTTON_BOOKMARK_LIST:
                                    onBookmark_ListClick(v);
                                    return true;
                                case BUTTON_BOOKMARK_ADD:
                                    onBookmark_AddClick(v);
                                    return true;
                                case BUTTON_SPLIT:
                                    actViewImage.onSplitClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_ROTATE:
                                    actViewImage.onRotateClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_CROP:
                                    actViewImage.onNextClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_MARGIN:
                                    actViewImage.onRotationClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_EFFECT:
                                    actViewImage.onPrevClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_ANI_GIF:
                                    actViewImage.onModeClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_TTS:
                                    toggleTts(actViewImage.this);
                                    return true;
                                case BUTTON_TTS_START:
                                    finishTts(actViewImage.this);
                                    return true;
                                case BUTTON_AUTO_SCROLL:
                                    toggleAutoScroll(actViewImage.this);
                                    return true;
                                case BUTTON_SYNC_MENU:
                                    onSyncClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_SCREEN_BRIGHT:
                                    toggleScreenBright(actViewImage.this);
                                    return true;
                                case BUTTON_SCREEN_ROTATE:
                                    onScreenRotateClick(v);
                                    return true;
                                case BUTTON_TOUCH_SETTING:
                                    onTouchSettingClick(v);
                                    return true;
                            }
                        } catch (Exception ex) {
                        }

                        return super.onItemClick(v, holder, adapterPosition, model);
                    }

                    @Override
                    public boolean onBindItem(ToolbarAdapter.Row.Holder holder, int adapterPosition, PositionedItem model) {
                        try {
                            MenuRow.ButtonState state = MenuRow.ButtonState.ENABLED;

                            // The image-list button is disabled when the image list is empty.
                            if (model.getItem() == LayoutItem.BUTTON_IMAGE_LIST) {
                                if (FileOps.getProgressDialog().getImageList(getApplicationContext()).isEmpty())
                                    state = MenuRow.ButtonState.DISABLED;
                            } else if (model.getItem() == LayoutItem.BUTTON_FILE_LIST) {
                                // File list is enabled for a ZIP root that has folder entries, and
                                // for EPUB or PDF. Every other case disables it.
                                if ((getViewer(actViewImage.this).getRootFileType() == FileType.ZIP && !getViewer(actViewImage.this).getFolderListLast().isEmpty())
                                        || ReaderView.getFileType() == FileType.EPUB
                                        || ReaderView.getFileType() == FileType.PDF) {
                                } else state = MenuRow.ButtonState.DISABLED;
                            } else if (model.getItem() == LayoutItem.BUTTON_EFFECT) {
                                // The effect button shows as selected when any view effect or
                                // auto-crop is active.
                                if (MyApp.config.getViewEffects().hasAny() || MyApp.config.getAutoCrop() != QualityLevel.NONE)
                                    state = MenuRow.ButtonState.SELECTED;
                            } else if (model.getItem() == LayoutItem.BUTTON_CROP_AUTO) {
                                if (MyApp.config.getAutoCrop() != QualityLevel.NONE)
                                    state = MenuRow.ButtonState.SELECTED;
                            } else if (model.getItem() == LayoutItem.BUTTON_ANI_GIF) {
                                if (MyApp.config.isAniGifEnabled())
                                    state = MenuRow.ButtonState.SELECTED;
                            } else if (model.getItem() == LayoutItem.BUTTON_TTS) {
                                // The TTS button is hidden for files that cannot be read aloud.
                                // For readable files it is selected only while the clock state is
                                // both ready and active.
                                if (!FileType.isReadableFile(getFileName2(actViewImage.this))) {
                                    state = MenuRow.ButtonState.HIDE;
                                } else {
                                    if (getClockState(actViewImage.this).isReady() && getClockState(actViewImage.this).isActive())
                                        state = MenuRow.ButtonState.SELECTED;
                                }
                            } else if (model.getItem() == LayoutItem.BUTTON_AUTO_SCROLL) {
                                if (isAutoScrolling())
                                    state = MenuRow.ButtonState.SELECTED;
                            }

                            // If anything above throws, the state is not applied, but default
                            // binding still runs.
                            MenuRow.applyButtonState(holder.getIconView(), state, false);
                        } catch (Exception ex) {
                        }
                        return super.onBindItem(holder, adapterPosition, model);
                    }
                });
            }
            dialogHelper.show(this, getBottomLayout());
        } catch (Exception ex) {
        }
    }

    static boolean isScrollLocked(actViewImage host) {
        return host.isBookmarked;
    }

    static TEzViewImage getViewer(actViewImage host) {
        return host.getImageView();
    }

    /**
     * Webtoon mode takes the position from the scrolling adapter instead of the image view.
     */
    private int getCurrentPageIndex() {
        if (webtoonMode)
            return webtoonAdapter.getCurrentPosition();
        int cur = getImageView().getPage();
        // When the view holds entries but reports a single page, each image counts as one page.
        // The position then comes from the file list's current index, not the view's page number.
        if (getImageView().hasEntries() && getImageView().getPageMax() == 1) {
            return FileOps.getProgressDialog().getCurrentIndex();
        }
        return cur;
    }

    public static abstract class BaseCallback {
    }

    private void resetView() {
        resetSplit();
    }

    /**
     * Creates the preferences listener on first use and returns the same instance on later calls.
     */
    private PreferencesPanel.PreferencesListener getMenuCallback() {
        if (callback == null) {
            callback = new PreferencesPanel.PreferencesListener() {

                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onBackColorChanged() {
                    try {
                        onNoActionClick(null);
                        getViewer(actViewImage.this).setBackColorMode(MyApp.config.getBackColorMode());
                        // An explicit colour is applied only in USER mode. Other modes rely on the
                        // mode alone.
                        if (getViewer(actViewImage.this).getBackColorMode() == BackColorMode.USER)
                            getViewer(actViewImage.this).setBackColor(MyApp.config.getBackColor());
                        getViewer(actViewImage.this).applyBackColor();
                    } catch (Exception ex) {
                    }
                    // This sits outside the try, so the busy state is set even if applying the
                    // colour fails.
                    setBusyState(actViewImage.this, true);
                }

                @Override
                public void onViewReset() {
                    resetViewState(actViewImage.this);
                }

                @Override
                public void onFooterStyleChanged() {
                    try {
                        ViewStyles.applyToGroup(getBaseContext(), getFooterContainer(actViewImage.this), getViewer(actViewImage.this).getBackColorInt());
                        updateAutoScroll(actViewImage.this, getAutoScrollDialog(actViewImage.this) == null);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onEffectOptionChanged() {
                    try {
                        // With effect options off, effects are disabled. With them on, effects are
                        // enabled only if a viewer exists and supports effects.
                        if (MyApp.config.isEffectOptionOn() == false) {
                            setEffectEnabled(actViewImage.this, false);
                        } else
                            setEffectEnabled(actViewImage.this, (getViewer(actViewImage.this) != null && getViewer(actViewImage.this).isEffectSupported()));
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onEffectsReset() {
                    resetEffects(actViewImage.this);
                }

                @Override
                public void onReopenRequested() {
                    try {
                        onNoActionClick(null);
                        // The current file is reopened through the shared reopen path, with the
                        // flag set to true.
                        reopenPath(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onStretchChanged() {
                    try {
                        if (getViewer(actViewImage.this) != null)
                            getViewer(actViewImage.this).setStretch(MyApp.config.getStretch());
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onDisplaySettingsChanged() {
                    try {
                        MyApp.config.applyDisplaySettings(actViewImage.this);
                        MyApp.config.applyWindowSettings(actViewImage.this);

                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onFileRenamed(String newFileName) {
                    try {
                        setBusyState(actViewImage.this, true);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onZoomDoubleTapChanged() {

                    try {
                        if (getViewer(actViewImage.this) != null)
                            getViewer(actViewImage.this).setZoomDoubleTap(MyApp.config.getZoomDoubleTap());
                    } catch (Exception ex) {
                    }
                }

            };
        }

        return callback;
    }

    /**
     * Only the path is used here. The dialog and chooser type do not affect what is opened.
     */
    private void openWithOptions(String path, DialogInterface dialog, int chooserType) {
        FileOps.getCacheManager().open(this, handler, new ImageSession(this), path);
    }

    /**
     * The right-hand button shows pause while TTS is on and forward otherwise. The second flag is
     * not read.
     */
    private void updateRightIcon(boolean isTtson, boolean boolean1) {
        int res = R.drawable.baseline_forward_18;
        if(isTtson)
            res = R.drawable.baseline_pause_18;
        try {
            // The dialog button is updated only if it exists. A missing split-view icon throws,
            // and that exception is swallowed, so updateIcons is then skipped.
            if (dialog != null && dialog.getRightButton() != null)
                dialog.getRightButton().setImageResource(res);

            ((ImageView) getSecondaryContainer().findViewById(R.id.ivSplitBottomRightIcon)).setImageResource(res);
            updateIcons();
        } catch (Exception ex) {
        }
    }

}
