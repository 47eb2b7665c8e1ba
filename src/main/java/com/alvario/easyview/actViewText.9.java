package com.alvario.easyview;

import app.reader.options.ViewMode;
import app.reader.options.KeyAction;
import settings.ListSettingsPanel;
import app.settings.ImageMenuPanel;
import settings.TextOptionsPanel;
import app.settings.TextViewSettingsPage;
import app.settings.FileListPageView;
import app.settings.ToggleSettingsPanel;
import app.settings.ViewStyles;
import app.decode.BitmapConfigHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.ezview.PageAdapter;
import com.alvario.easyview.ezview.TEzViewText;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.download.BackgroundTask;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.remote.ActivityTracker;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.BookmarkManager;
import app.viewer.FeatureAccessChecker;
import viewer.KeyHandler;
import app.viewer.NavHistory;
import viewer.PageStore;
import app.viewer.PhoneCallMonitor;
import viewer.ResourceCache;
import app.settings3.AppMessage;
import app.settings3.ColorMode;

public class actViewText
  extends AppCompatActivity
{
  public static int instanceCount;
  private final ViewMode viewType = ViewMode.TEXT;
  private final ColorMode textKind = ColorMode.TEXT;
  private final boolean fullScreen;
  private final boolean keepScreenOn;
  private final List items;
  private final PageStore pageStore;
  private final IntentLauncher gestureListenerLeft;
  private final IntentLauncher bookmarkStore;
  private final TtsController ttsController;
  private final int fontSize;
  private final boolean readOnly;
  private final int columnCount;
  private final PageAdapter ezView;
  private final BookmarkManager bookmarkManager;
  private final int cursorPos;
  private final TextBuilder bookContent;
  private final List bookmarks;
  private final KeyValueStore fileStore;
  private final int currentPage;
  private final BackgroundTask bookmarkTask;
  private final BackgroundTask dialogTask;
  private final BackgroundTask extraTask;
  private final NavHistory appSettings;
  protected boolean isActive;
  private ImageMenuPanel container;
  private int backColor;
  private boolean autoScrollRunning;
  private String backColorCache;
  private ListSettingsPanel.Listener listItemLayout;
  private TextViewSettingsPage.ChangeListener dictLoader;
  private ToggleSettingsPanel.ToggleListener pageListener;
  private TextOptionsPanel.Callback marginState;
  private FileListPageView.PageCallback encodingSelection;
  private PhoneCallMonitor searchPanel;
  private KeyHandler.Listener keyHandler;
  private ButtonPanel dialogHost;
  private Timer autoScrollTimer;
  private boolean isFinishing;
  
  /**
   * Created once and cached in the field, so the settings panel always receives the same callback
   * instance.
   */
  private TextOptionsPanel.Callback getSettingsListener()
  {
    if (this.marginState == null) {
      this.marginState = new TextOptionsPanel.Callback()
      {
        // The layout refresh, view-change end and file-info update sit in finally so they run even
        // when the ruby reset throws; beginViewChange and endViewChange must stay paired.
        private void applyGenFuri() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).resetRuby();
            // The generated-furigana flag is written only when it differs from the config,
            // avoiding a needless relayout.
            if (actViewText.getViewer(actViewText.this).isGenFuri() != MyApp.config.isGenFuri()) {
              actViewText.getViewer(actViewText.this).setGenFuri(MyApp.config.isGenFuri());
            }
          } catch (Exception ignored) {
          } finally {
            actViewText.getViewer(actViewText.this).refreshLayout();
            actViewText.endViewChange(actViewText.this);
            actViewText.updateFileInfo(actViewText.this);
          }
        }
        
        @Override
        public AppCompatActivity getActivity()
        {
          return actViewText.this;
        }
        
        @Override
        public void onOpenSettings() {
          actViewText.refreshSettings(actViewText.this);
        }
        
        @Override
        public void onChangeHanja()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setChangeHanja(MyApp.config.isChangeHanja());
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onChangeJapan()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setChangeJapan(MyApp.config.isChangeJapan());
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onPagePicked()
        {
          try
          {
            ViewStyles.applyColorString(actViewText.this.getBaseContext(), actViewText.getTopBar(actViewText.this),
                actViewText.getViewer(actViewText.this).getFontColor(),
                actViewText.getViewer(actViewText.this).getBackColor_Real());
            ViewStyles.applyColorString(actViewText.this.getBaseContext(), actViewText.getBottomBar(actViewText.this),
                actViewText.getViewer(actViewText.this).getFontColor(),
                actViewText.getViewer(actViewText.this).getBackColor_Real());
            actViewText.updateButtonPanel(actViewText.this, actViewText.getButtonPanel(actViewText.this) == null);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onQuickMenuChanged()
        {
          try
          {
            if (!MyApp.config.isQuickMenuEnabled())
            {
              actViewText.updateMenuVisibility(actViewText.this, false);
            }
            else
            {
              boolean bool = false;
              // The quick menu is shown only when a viewer exists and has content; otherwise it is
              // hidden even with the setting on.
              if ((actViewText.getViewer(actViewText.this) != null) && (actViewText.getViewer(actViewText.this).hasContent())) {
                bool = true;
              }
              actViewText.updateMenuVisibility(actViewText.this, bool);
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onDisplayChanged()
        {
          actViewText.refreshDisplayState(actViewText.this);
        }
        
        @Override
        public void onGenFuriChanged()
        {
          // Nothing is applied unless the feature check passes.
          if (!FeatureAccessChecker.isAllowed(actViewText.this)) {
            return;
          }
          actViewText.runUpdate(actViewText.this, () -> applyGenFuri());
        }
        
        @Override
        public void onTextChanged(String text)
        {
          try
          {
            actViewText.getViewer(actViewText.this).setRubyTextColor(text);
            actViewText.getViewer(actViewText.this).redraw();
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onRubyTypeChanged()
        {
          try
          {
            // The text is reloaded only when ruby display is in use; otherwise the new type is
            // stored and takes effect later.
            if (actViewText.getViewer(actViewText.this).getRubyType() != MyApp.config.getRubyType()) {
              actViewText.getViewer(actViewText.this).setRubyType(MyApp.config.getRubyType());
              if (MyApp.config.isRubyUse()) {
                actViewText.reloadText(actViewText.this);
              }
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onRubyUseChanged()
        {
          try
          {
            if (actViewText.getViewer(actViewText.this).isRubyUse() != MyApp.config.isRubyUse()) {
              actViewText.getViewer(actViewText.this).setRubyUse(MyApp.config.isRubyUse());
              // Rebuilding the view resets menu visibility, so the current state is captured first
              // and restored after.
              boolean menuShown = actViewText.isMenuShown(actViewText.this);
              actViewText.rebuildView(actViewText.this);
              actViewText.setMenuShown(actViewText.this, menuShown);
              actViewText.reloadText(actViewText.this);
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onScreenModeChanged()
        {
          try
          {
            actViewText.applyScreenMode(actViewText.this, true);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onFontOptionChanged()
        {
          try
          {
            // Thumbnails and cached resources are refreshed before paint and layout are rebuilt,
            // and the text is reloaded last so it uses the new display option.
            actViewText.getFileListView(actViewText.this).refreshThumbnails();
            ResourceCache.getInstance().reload(actViewText.this.getBaseContext());
            actViewText.getViewer(actViewText.this).getOption().displayOption = MyApp.config.getDisplayOption();
            actViewText.getViewer(actViewText.this).initPaint();
            actViewText.getViewer(actViewText.this).initLayout();
            actViewText.reloadText(actViewText.this);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onScreenSettingsChanged()
        {
          try
          {
            MyApp.config.applyBrightness(actViewText.this);
            MyApp.config.applyOrientation(actViewText.this);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onTextSaved(String context)
        {
          actViewText.applyTextChange(actViewText.this);
        }
        
        @Override
        public void onPrimaryToggled()
        {
          try
          {
            if (actViewText.getViewer(actViewText.this).getVerticalMode() != MyApp.config.getVerticalMode()) {
              actViewText.getViewer(actViewText.this).setVerticalMode(MyApp.config.getVerticalMode());
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onSecondaryToggled()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setWordWrapNatural(MyApp.config.isWordWrapNatural());
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onWordWrapTypeChanged()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setWordWrapType(MyApp.config.getWordWrapType());
          }
          catch (Exception localException1) {}
        }
      };
    }
    return this.marginState;
  }
  
  /**
   * Runs on the handler after loadText succeeds. Whatever happens, the finally block clears the
   * loading flag and calls finishLoading, so the viewer never stays stuck in the loading state;
   * the progress dialog is closed only on failure.
   */
  private void runLoadTask(final TextBuilder p_lines, final List p_items, final KeyValueStore p_links, final String p_filePath, final int p_totalPages) {
    try {
      if (getViewer() == null) return;
      sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
      getViewer().applyLoadedText(p_lines, p_items, p_links, p_filePath, p_totalPages);
    } catch (Exception localException1) {
      sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
    } finally {
      // The viewer may have been released while the task waited on the handler, so it is checked
      // again here.
      if (getViewer() != null) {
        getViewer().setLoading(false);
        getViewer().finishLoading();
      }
    }
  }
  
  private void autoAdvancePage() {
    if (getViewer() == null) {
      return;
    }
    try
    {
      if (!getViewer().isOpened()) {
        return;
      }
      // No position is saved when the whole text fits in one screen or the page holds 10 lines or
      // fewer.
      if (getViewer().getCount() <= getViewer().getPageLine()) {
        return;
      }
      if (getViewer().getPageLine() <= 10) {
        return;
      }
      getViewer().updatePageInfo();
      
      int i = getViewer().getInfo_Page();
      int j = getViewer().getInfo_PageMax();
      int k = getViewer().getPos_byFileName();
      // On the last page of a multi-page file (page index is one below the max), the saved
      // position is moved to the last line so reopening lands at the end rather than the start of
      // that page. For example, with page 9 of max 10 and more than 3 lines per page, the last
      // line's position is stored.
      if ((i + 1 == j) && (j > 1) && (getViewer().getPageLine() > 3)) {
        k = getViewer().textData.getLastLinePos();
      }
      // The position is written to storage only when setReadPosition reports a change, avoiding a
      // write on every call.
      if (MyApp.config.setReadPosition(getViewer(), k)) {
        MyApp.config.saveReadPosition(getBaseContext(), getFileKey(), true);
      }
    } catch (Exception localException1) {}
  }
  
  private void refreshMenuVisibility()
  {
    // With menus unavailable both bars are hidden and the quick-menu button is updated before
    // returning.
    if (!isMenuAvailable()) {
      hideMenus();
      updateQuickMenuButton();
      return;
    }
    // The auto-scroll bar shows only when enabled in settings and the controller is playing or
    // paused. Only one of the two bars is ever visible.
    boolean bool1 = (MyApp.config.isAutoScrollBarShown()) && ((ttsController.isPaused()) || (ttsController.isPlaying()));
    boolean bool2 = false;
    // The quick menu takes the place of the auto-scroll bar when it is shown
    if ((MyApp.config.isQuickMenuEnabled()) && (shouldShowQuickMenu())) {
      bool1 = false;
      bool2 = true;
    }
    ViewUtils.setVisible(getAutoScrollBar(), bool1);
    ViewUtils.setVisible(getQuickMenu(), bool2);
    layoutMenus();
  }
  
  static boolean toggleAutoScroll(actViewText text, boolean enabled, boolean force) {
    return text.toggleAutoScroll(enabled, force);
  }
  
  static void refreshSettings(actViewText text) {
    text.refreshSettings();
  }
  
  private boolean scrollPages(boolean forward, int pageCount, boolean slide_effect) {
    try
    {
      if (getViewer() == null) {
        return false;
      }
      // Counts below one are raised to one, so a call always moves at least one page; the sign of
      // the delta comes from the direction.
      if (pageCount < 1) pageCount = 1;
      
      int delta = forward ? pageCount : -pageCount; 
      
      getViewer().movePage(delta, false);
    } catch (Exception localException1) {}
    // Returns true even if movePage threw; false means only that no viewer exists.
    return true;
  }
  
  private void initSettings()
  {
    // The counter is raised to at least 1 but never incremented, so several instances still leave
    // it at 1.
    if (instanceCount <= 0) instanceCount = 1;
    ActivityTracker.register(this);
  }
  
  /**
   * Cached like the settings callback; every change runs inside a beginViewChange/endViewChange
   * pair closed in finally.
   */
  private TextViewSettingsPage.ChangeListener getStyleListener()
  {
    if (this.dictLoader == null) {
      this.dictLoader = new TextViewSettingsPage.ChangeListener()
      {
        private void applySpaceSize() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setSpaceSize(MyApp.config.getSpaceSize());
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }
        
        private void applyTypeface(Typeface typeface, int fontIndex) {
          try {
            actViewText.beginViewChange(actViewText.this);
            // Order matters: font and paint are reset and the font cache cleared before layout is
            // rebuilt, and the new typeface is applied only after views are rebound; bold, italic
            // and shadow are then reapplied on top of it.
            actViewText.getViewer(actViewText.this).resetFont();
            actViewText.getViewer(actViewText.this).initPaint();
            actViewText.getViewer(actViewText.this).clearFontCache();
            actViewText.getViewer(actViewText.this).initLayout();
            actViewText.getViewer(actViewText.this).setBaseView(actViewText.getBaseView(actViewText.this));
            actViewText.getViewer(actViewText.this).setTextView(actViewText.getTitleView(actViewText.this));
            actViewText.getViewer(actViewText.this).applyTypeface(typeface, fontIndex);
            actViewText.getViewer(actViewText.this).setFontBold(MyApp.config.isFontBold());
            actViewText.getViewer(actViewText.this).setFontItalic(MyApp.config.isFontItalic());
            actViewText.getViewer(actViewText.this).setFontShadow(MyApp.config.isFontShadow());
            actViewText.getViewer(actViewText.this).reloadFont();
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyCharSpace() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setCharSpace(MyApp.config.getCharSpace());
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyFontScale() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setFontScale(MyApp.config.getFontScale());
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyFontStyle() {
          try {
            actViewText.beginViewChange(actViewText.this);
            // An italic setting clears the existing style first so the new style starts from a
            // clean state.
            if (MyApp.config.isFontItalic()) {
              actViewText.getViewer(actViewText.this).resetFontStyle();
            }
            int fontStyle = MyApp.config.getFontStyle();
            actViewText.getViewer(actViewText.this).setFontStyle(fontStyle);
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyMarginLeft() {
          try {
            actViewText.beginViewChange(actViewText.this);
            // The same-margin flag is set before the margin value so the viewer knows whether to
            // mirror it to the other side.
            actViewText.getViewer(actViewText.this).setMarginRightSame(MyApp.config.isMarginRightSame());
            actViewText.getViewer(actViewText.this).setMarginLeft(MyApp.config.getMarginLeft());
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyMarginRight() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginRightSame(MyApp.config.isMarginRightSame());
            actViewText.getViewer(actViewText.this).setMarginRight(MyApp.config.getMarginRight());
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public AppCompatActivity getActivity() {
          return actViewText.this;
        }

        @Override
        public void onCharSpaceChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyCharSpace());
        }

        @Override
        public void onFontScaleChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyFontScale());
        }

        @Override
        public void onFontStyleChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyFontStyle());
        }

        @Override
        public void onLineSpaceChanged() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setLineSpace(MyApp.config.getLineSpace());
          } catch (Exception localException1) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onMarginBottomChanged() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginBottom(MyApp.config.getMarginBottom());
          } catch (Exception localException1) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onMarginLeftChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyMarginLeft());
        }

        @Override
        public void onMarginRightChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyMarginRight());
        }

        @Override
        public void onMarginSameChanged() {
          try
          {
              if (actViewText.getViewer(actViewText.this) != null) {
                  actViewText.getViewer(actViewText.this).setMarginRightSame(MyApp.config.isMarginRightSame());
              }
          } catch (Exception localException1) {}
          // After updating the flag the left margin is reapplied, which mirrors it to the right
          // when the flag is on.
          onMarginLeftChanged();
        }

        @Override
        public void onMarginTopChanged() {
          try
          {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginTop(MyApp.config.getMarginTop());
          } catch (Exception localException1) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onMarginTopBottomChanged() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginTopBottom(MyApp.config.getMarginTop(), MyApp.config.getMarginBottom());
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onSpaceSizeChanged() {
          actViewText.runUpdate(actViewText.this, () -> applySpaceSize());
        }

        @Override
        public void onPathSelected(String filePath) {
          actViewText.setBookPath(actViewText.this, filePath);
        }

        @Override
        public void onTypefaceChanged(Typeface tf, int type) {
          // Without a viewer the change is ignored rather than queued.
          if (actViewText.getViewer(actViewText.this) == null) return;
          actViewText.runUpdate(actViewText.this, () -> applyTypeface(tf, type));
        }
      };
    }
    return this.dictLoader;
  }
  
  private void loadDocument(String path, int encoding)
  {
    try
    {
      if (getViewer() == null) return;
      if (getViewer().isLoading()) return;
      if (getViewer().isClosed()) return;
      final TextBuilder lines = new TextBuilder();
      final List items = new ArrayList<>();
      final KeyValueStore links = new KeyValueStore();
      // The loading flag is cleared before loadText; a load already in progress returns early
      // above, so a second request is dropped rather than queued.
      getViewer().setLoading(false);
      boolean loaded = getViewer().loadText(lines, items, links, path, encoding);
      
      if (loaded) {
        try {
          // The loaded text is applied later on the handler rather than here. The encoding value
          // is passed through as the page-count argument of runLoadTask.
          getHandler().post(() -> this.runLoadTask(lines, items, links, path, encoding));
        }
        catch (Exception localException1)
        {
          if (getViewer() != null) getViewer().setLoading(false);
          sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
      } else {
        lines.clear();
        items.clear();
        getViewer().finishLoading();
      }
    } catch (Exception localException2) {}
  }
  
  private void postMessage(final AppMessage m, final int delayMs, final String... args) {
    ViewUtils.sendMessage(getHandler(), m.getValue(), delayMs, args);
  }
  
  /**
   * Builds the quick menu and colours it to match the viewer's font and real background colour.
   * Click handlers are attached only when withExtra is true; the lookups tolerate a layout lacking
   * these buttons.
   */
  private void updateQuickMenu(boolean withExtra) {
    try {
      if (!isMenuAvailable()) {
        hideMenus();
        return;
      }
      if (!MyApp.config.isQuickMenuEnabled()) {
        hideQuickMenu();
        return;
      }
      
      createQuickMenu();

      ViewStyles.applyColorString(getBaseContext(), getQuickMenu(), getViewer().getFontColor(), getViewer().getBackColor_Real());
      
      if (withExtra) {
        View autoScroll = getQuickMenu().findViewById(2131296425);
        if (autoScroll != null) {
          autoScroll.setOnClickListener(this::btnQuickMenu_AutoScrollClick);
        }
        View autoScrollOpt = getQuickMenu().findViewById(2131296426);
        if (autoScrollOpt != null) {
          autoScrollOpt.setOnClickListener(this::btnQuickMenu_AutoScroll_OptionClick);
          updateAutoScrollOptionButton(autoScrollOpt);
        }
      }
    } catch (Exception localException) {}
  }

  static boolean runKeyAction(actViewText text, KeyAction action, int count) {
    return text.runKeyAction(action, count);
  }

  static void handleCommand(actViewText text, String command) {
    text.handleCommand(command);
  }
  
  /**
   * Returns whether playback was running before stopping. The finally block always resets both
   * paused and playing flags, even after an exception, so the return value must be read before it
   * runs.
   */
  private boolean endSession() {
    try {
        getViewer().stopScroll();
        updateAutoScrollState();
        return ttsController.isPlaying();
    } catch (Exception e) {
        return false;
    } finally {
        TtsController.setPaused(ttsController, false);
        TtsController.setPlaying(ttsController, false);
        try {
            updateAutoScrollState();
            // When the auto-scroll bar is disabled the menu layout is recomputed so the quick menu
            // can reclaim its place.
            if (!MyApp.config.isAutoScrollBarShown()) {
                refreshMenuVisibility();
            }
        } catch (Exception localException) {}
    }
  }

  private FileListPageView.PageCallback getProgressListener()
  {
    if (this.encodingSelection == null) {
      this.encodingSelection = new FileListPageView.PageCallback()
      {
        @Override
        public AppCompatActivity getActivity()
        {
          return actViewText.this;
        }

        @Override
        public boolean isThumbnailEnabled()
        {
          // Thumbnails need the setting on, more than one page, and a non-empty local path; remote
          // paths never get thumbnails.
          if (!MyApp.config.isThumbnailEnabled()) return false;
          if (actViewText.getPageCount(actViewText.this) <= 1) return false;
          String path = actViewText.getFilePath(actViewText.this);
          if ((path != null) && (!path.isEmpty()) && (!StoragePaths.isRemotePath(actViewText.this.getBaseContext(), path))) return true;
          return false;
        }

        @Override
        public boolean isReversed()
        {
          try
          {
              // Reversed order is used for right-to-left reading; any failure falls back to
              // left-to-right.
              return !actViewText.getViewer(actViewText.this).isLeftToRight(true);
          } catch (Exception localException) {}
          return false;
        }

        // Renders a page into a thumbnail by copying the live viewer's settings into pageView,
        // marking it a thumbnail, rebuilding paint and layout, then applying colours. Returns null
        // when the viewer or the page view is missing or not ready, or on any drawing error.
        @Override
        public Bitmap getPlaceholderBitmap(TEzViewText pageView, int pageNumber)
        {
          if (actViewText.getViewer(actViewText.this) == null) return null;
          if (pageView == null) return null;
          if (!actViewText.isViewReady(actViewText.this)) return null;
          if (!actViewText.isThumbnailReady(actViewText.this)) { return null; }
          try {
            pageView.copyFrom(actViewText.getViewer(actViewText.this));
            pageView.isThumbnail = true;
            pageView.setTextView(actViewText.getViewer(actViewText.this).getTextView());
            pageView.initPaint();
            pageView.initLayout();
            pageView.getTextPaint().setColor(actViewText.getViewer(actViewText.this).getTextPaint().getColor());
            pageView.setFontColor(actViewText.getViewer(actViewText.this).getFontColor());
            pageView.setBackColor(actViewText.getViewer(actViewText.this).getBackColor());
            pageView.setTextColor(pageView.getOption().getTextColor());
            // The paint colour is set again after setTextColor so the option's text colour wins
            // over the one copied from the viewer.
            pageView.getTextPaint().setColor(pageView.getOption().getTextColor());
            Bitmap pageBitmap = actViewText.getViewer(actViewText.this).createPageBitmap(false);
            Canvas c = new Canvas(pageBitmap);
            c.drawColor(actViewText.getViewer(actViewText.this).getBackColorInt());
            pageView.drawPage(c, pageNumber);
            return pageBitmap;
          } catch (Exception localException1) {
            return null;
          }
        }

        @Override
        public Bitmap getFallbackBitmap()
        {
          try {
            // A plain 100 by 150 bitmap filled with the viewer's background colour; null if the
            // viewer is missing.
            Bitmap bmp = Bitmap.createBitmap(100, 150, BitmapConfigHelper.getConfig());
            Canvas c = new Canvas(bmp);
            c.drawColor(actViewText.getViewer(actViewText.this).getBackColorInt());
            return bmp;
          } catch (Exception localException1) {}
          return null;
        }

        @Override public String getFilePath(int page, boolean isThumbnail) { return ""; }

        @Override
        public int getPageCount()
        {
          // Reports zero pages whenever thumbnails are disabled, so the list stays empty.
          if (!isThumbnailEnabled()) return 0;
          return actViewText.getPageCount(actViewText.this);
        }

        @Override
        public void onPageSelected(int pageNumber) {
          try {
            actViewText.goToPage(actViewText.this, pageNumber);
          }
          catch (Exception localException1) {}
        }

        @Override
        public boolean bindCustom(FileListPageView.ThumbnailAdapter.ThumbnailHolder holder, int position)
        {
          try {
            // Returns true only when a percentage label was written; false leaves the default
            // binding in place.
            if (MyApp.config.isPercentLabel()) {
              String display = MyApp.config.formatPageLabel(position, actViewText.getPageCount(actViewText.this), "%");
              ViewUtils.setText(holder.getLabel(), display);
              return true;
            }
          } catch (Exception localException1) {}
          return false;
        }
      };
    }
    return this.encodingSelection;
  }
}
