package com.alvario.easyview;

import app.reader.options.ActionListener;
import app.reader.options.FontType;
import app.reader.options.ImageStyle;
import app.reader.options.KeyAction;
import app.reader.options.PageAction;
import app.reader.options.SelectionAction;
import app.reader.options.TapType;
import app.reader.options.TouchCorner;
import app.reader.options.ViewMode;

import app.settings.BackgroundSettingsPanel;
import app.settings.FileListPageView;
import app.settings.ImageMenuPanel;
import app.settings.TextViewSettingsPage;
import app.settings.ViewStyles;

import app.catalog.BookEntry;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.MessageDialog;
import com.alvario.easyview.ezview.PageAdapter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import app.download.BackgroundTask;
import app.download.ThreadUtils;

import app.tts.TtsManager;
import app.remote.InputSource;
import app.remote.IntentLauncher;
import app.remote.MouseButton;
import app.remote.ViewUtils;
import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.BookmarkManager;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;

import app.settings3.AppMessage;
import app.settings3.ColorMode;
import types.ExitAction;

import app.decode.ThumbnailUtil;
import app.image.GrayTransform;
import app.archive.ArchiveReader;
import app.prefs.ByteBuffer;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

public class actViewText  extends AppCompatActivity
{
    public static int instanceCount;
    private LinearLayout languageLabelLayout;
    private final ViewMode viewType = ViewMode.TEXT;
    private final ColorMode textKind = ColorMode.TEXT;
    private final boolean  readOnly;
    private final boolean  autoStart;
    private final List              items;
    private final OneShotFlags               audioFocus;
    private final IntentLauncher               gestureListenerLeft;
    private final IntentLauncher               bookmarkStore;
    private final TtsController               ttsController;
    private final boolean  restoreState;
    private final int cursorPos;
    private final PageAdapter              ezView;
    private final NavHistory             appSettings;
    private final int             columnCount;
    private final TextBuilder               bookContent;
    private final List              bookmarks;
    private final KeyValueStore             fileStore;
    private final int             currentPage;
    private final AdManager          pageStore;
    private final BackgroundTask   dialogC;
    private final BackgroundTask     bookmarkStore2;
    private final BookmarkManager            bookmarkManager;
    protected boolean isActive;
    private ImageMenuPanel imageMenuPanel;
    private int backColor;
    private final PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock wakeLock2;
    private ViewGroup rootView;
    private boolean rotationLocked;
    private boolean fullScreen;
    private Handler uiHandler;
    private String backColorCache;
    private long lastTouchTime;
    private String filePath;
    private ExitAction listAdapter;
    private String titleText;
    private TextViewSettingsPage.Callback fontCallback;
    private BackgroundSettingsPanel.Callback backgroundCallback;
    private FileListPageView fileListPage;
    private LinearLayout pageContainer;
    private LinearLayout contentContainer;
    private boolean keepScreenOn;
    private KeyAction keyAction;
    private int pageIndex;
    private String cachedText;
    private ImageView backImageView;
    private MediaSessionHelper.Callback mediaCallback;
    private final PowerManager.WakeLock screenWakeLock;
    private boolean isPaused;
    private Timer timer;
    private boolean isFinishing;

    /**
     * Wires the reader view to this activity, installs its action listener, then pushes every
     * stored reader setting onto it and renders. Any exception aborts the remaining steps
     * silently, but release() in the finally block still runs on every path.
     */
    private void applyReaderSettings() {
        try {
            // The play and resume flags are handed to TtsManager before the gestures are attached
            // and before any view binding.
            TtsManager.setActivated( MyApp.appController.isBtPlayDisabled() );
            TtsManager.setSuspended( MyApp.appController.isBtResumeDisabled() );

            attachGestures();

            // Active only when TTS page scrolling is on and toggleTtsControlButton() also returns
            // true. Because && short-circuits, the toggle is never called when page scrolling is
            // off.
            this.isActive = MyApp.appController.isTtsPageScroll() && MyApp.appController.toggleTtsControlButton();

            // Configure reader view with current settings
            getPageAdapter().bindView(getReaderView());
            getPageAdapter().setActivity(this);
            getReaderView().setRootHandler(getUiHandler());
            getReaderView().setRootActivity(this);
            getReaderView().setBaseView(rootView);
            getReaderView().setTextView(getInfoView());
            getReaderView().setCursorStart(R.id.start_point);
            getReaderView().setCursorEnd(R.id.end_point);
            // Clears any old selection so that cursor markers from an earlier session do not carry
            // into the newly bound view.
            getReaderView().clearSelection();

            // Apply global settings
            FileOps.getProgressDialog().setEpubFont(MyApp.appController.isEpubFont());

            // The raw background colour string is cached here. The returned info type is not
            // stored; the call is made only for whatever it does internally.
            backColorCache = MyApp.appController.getBackColor();
            MyApp.appController.getInfoType();

            getReaderView().setOnListener(new ActionListener() {
                @Override
                public void onTapEnd() {
                }

                @Override
                public boolean onTouch(MotionEvent e, PageAction leftIsNext) {
                    return handleTouchEvent(actViewText.this, e, leftIsNext, false);
                }

                // Wheel events map to a configured step: a full page, a half page, or 3 or 5
                // lines. Unknown actions, and any failure reading the setting, drop through to the
                // default handler.
                @Override
                public boolean onWheel(boolean direction) {
                    try {
                        // Get configured wheel action and execute corresponding behavior
                        KeyAction wheelAction = MyApp.appController.getMouseWheelScroll();

                        switch (wheelAction) {
                            case WHEEL_PAGE:
                                scrollByPage(actViewText.this, direction,true);
                                return true;
                            case WHEEL_PAGE_HALF:
                                applyFlags(actViewText.this, direction,true);
                                return true;
                            case WHEEL_LINE_3:
                                scrollByLines(actViewText.this, direction, 3,true);
                                return true;
                            case WHEEL_LINE_5:
                                scrollByLines(actViewText.this, direction, 5,true);
                                return true;
                            default:
                                // Unknown wheel action - fall through to parent handler
                                break;
                        }
                    } catch (Exception e) {
                        // Error accessing wheel configuration - fall through to default behavior
                    }
                    return super.onWheel(direction);
                }

                @Override
                public void onBackgroundChanged(int type, int arg1, boolean refresh, boolean apply) {
                    try {
                        String backColorStr = getEzViewText(actViewText.this).getBackColor();

                        if( MyApp.appController.isTextViewThemeEnabled() )
                            backColorStr = getEzViewText(actViewText.this).getBackColor_Real();

                        int nBackColor = Color.parseColor(backColorStr);

                        setBgAndCursorColor(actViewText.this, nBackColor);
                        setCurrentPage(actViewText.this, nBackColor);
                        View v = findViewById(R.id.text_layout2);
                        if( v != null ) {
                            v.setBackgroundColor(nBackColor);
                            // Both the listener's own refreshBackground and the static
                            // activity-level refresh run, and only when text_layout2 exists.
                            refreshBackground();

                            actViewText.refreshBackground(actViewText.this);
                        }

                        // Apply text and background colors to both containers
                        ViewStyles.applyColorString(getBaseContext(), getPageContainer(actViewText.this), getEzViewText(actViewText.this).getFontColor(), backColorStr);
                        ViewStyles.applyColorString(getBaseContext(), getContentContainer(actViewText.this), getEzViewText(actViewText.this).getFontColor(), backColorStr);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void refreshBackground() {
                    // Update background image if configured
                    try {
                        View v = findViewById(R.id.text_layout2);
                        if (v != null) {
                            Bitmap bitmapBack = getEzViewText(actViewText.this).getBackImageBitmap(v.getWidth(), v.getHeight());

                            if (getEzViewText(actViewText.this).getBackImageBW()) {
                                bitmapBack = GrayTransform.applyGrayscale(getBaseContext(), bitmapBack, true);
                            }

                            Drawable d = ThumbnailUtil.toDrawable(getBaseContext(), bitmapBack);

                            if( d != null ) {
                                v.setBackground(d);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public boolean onTouchGesture(MotionEvent event) {
                    // Delegate to activity's touch dispatcher and handle selection clearing logic
                    boolean touchHandled = actViewText.this.dispatchTouch(event);
                    if (touchHandled) {
                        getEzViewText(actViewText.this).cancelPendingTap();
                        getEzViewText(actViewText.this).cancelPendingLongPress();
                    } else {
                        getEzViewText(actViewText.this).clearSelection();
                    }
                    return touchHandled;
                }

                @Override
                public void onFontReset() {
                    TextViewSettingsPage.applyFont(actViewText.this, getBookmarkInfo(actViewText.this));
                }

                @Override
                public void onFontFileSelected(String filePath) {
                    // Apply custom font file selection to reader
                    try {
                        TextViewSettingsPage.applyFontSetting(actViewText.this, FontType.FONT_USER, filePath, getBookmarkInfo(actViewText.this));
                    } catch (Exception e) {
                        // Font application failed
                    }
                }

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public boolean onPageNext(boolean dec_const) {
                    TtsController.setSkipping( getTtsController(actViewText.this), dec_const );
                    dispatchRequest(actViewText.this, AppMessage.WM_VIEW_GO_PAGE, new String[0]);
                    return true;
                }

                @Override
                public boolean onPagePrev(boolean bDec) {
                    TtsController.setSkipping( getTtsController(actViewText.this), bDec );
                    dispatchRequest(actViewText.this, AppMessage.WM_VIEW_GO_PAGE, new String[0]);
                    return true;
                }

                @Override
                public boolean onInputEvent(String s, int index) {
                    BookEntry parsedInfo = BookEntry.parse(s);
                    handleInputEvent(actViewText.this, parsedInfo, index);
                    // Returns false even after handling, so the caller may go on to process the
                    // input too.
                    return false;
                }

                @Override
                public void onMenuRequest() {
                    getSearchDialog(actViewText.this).show( actViewText.this );
                }

                @Override
                public boolean onLinkClick(String firstLine, String pageAt, boolean bIsImageLink) {
                    if (getEzViewText(actViewText.this) == null) {
                        return false;
                    }

                    String fileName;
                    BookEntry oInfo;
                    String file_page_a = "";
                    String linkPath = "";
                    String file_name = "";
                    String idid = "";

                    try {
                        fileName = getFilePath(actViewText.this);
                        oInfo = BookEntry.parse(firstLine);
                    } catch (Exception e) {
                        return false;
                    }

                    if (oInfo != null) {
                        try {
                            file_page_a = FileOps.getProgressDialog().getArchivePath(getBaseContext());
                            linkPath = oInfo.getFileName();

                            // Split "entry#anchor"; without one in the entry, the anchor comes from the page reference
                            int iidid = linkPath.indexOf('#');

                            if (iidid > 0) {
                                idid = ViewUtils.substringFrom(linkPath, iidid + 1);
                                file_name = ViewUtils.substring(linkPath, 0, iidid);
                            } else {
                                iidid = pageAt.indexOf('#');

                                if (iidid > 0) {
                                    idid = ViewUtils.substringFrom(pageAt, iidid + 1);
                                }
                                file_name = linkPath;
                            }
                        } catch (Exception e) {
                            file_name = linkPath;
                        }

                        try {
                            List strParse = oInfo.getParts();

                            // Walk the parts up to the first empty one
                            for( int j = 0; j < strParse.size() && !oInfo.getPart(j).isEmpty(); j++ )
                            {
                            }
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    String pageAtFix;
                    try
                    {
                        if( pageAt.isEmpty() || file_page_a.isEmpty() )
                        {
                            // Open the link directly.
                            displayText( actViewText.this, fileName );

                            if (getEzViewText(actViewText.this).isChangeRuby()) {
                                // In ruby mode the anchor is found through the ruby map, keyed by
                                // "^^" followed by the anchor. The position is moved only when
                                // findAnchor returns a non-negative index.
                                String idid2 = FileOps.getProgressDialog().getDocument().getRubyMap().lookup("^^" + idid);
                                int nPos2 = getEzViewText(actViewText.this).getSection().findAnchor(idid2);

                                if( nPos2 >= 0 )
                                    getEzViewText(actViewText.this).setPos(nPos2);
                                return true;
                            }
                            getEzViewText(actViewText.this).openLink(firstLine);
                            return true;
                        }
                        if (oInfo != null) {
                            oInfo = new BookEntry();
                        }

                        oInfo.setBasePath(fileName);
                        oInfo.getFileName();

                        ArchiveReader arc = new ArchiveReader(false);

                        // A failed archive open or entry read returns true, so the link counts as
                        // consumed even though no dialog is shown.
                        if( !arc.open(getBaseContext(), file_page_a, "", -1) )
                            return true;

                        ByteBuffer result = new ByteBuffer();

                        arc.setImageMode(true);

                        if( !arc.readEntry(result, file_name) )
                            return true;

                        TextBuilder info2 = new TextBuilder(result.data, result.size());
                        pageAtFix      = getPageTextFrom(actViewText.this, info2, linkPath, pageAt);
                    } catch (Exception e) {
                        return false;
                    }

                    try
                    {
                        String linkText = getEzViewText(actViewText.this).getLinkText();
                        Typeface tf = getEzViewText(actViewText.this).getTextView().getTypeface();
                        // The anchor is copied into an effectively final local so the dialog
                        // callback can capture it.
                        String anchor = idid;

                        MessageDialog msgDl = new MessageDialog(actViewText.this, linkText, pageAtFix, tf,  new MessageDialog.ChoiceListener()
                                {
                                    @Override
                                    public void onChosen	(MessageDialog dialog) {
                                        super.onChosen( dialog );
                                    }

                                    @Override
                                    public void onConfirmed	(MessageDialog dialog)
                                    {
                                        try
                                        {
                                            // Open the link directly.
                                            displayText( actViewText.this, fileName );

                                            if (getEzViewText(actViewText.this).isChangeRuby()) {
                                                hasAnchor( actViewText.this, anchor );
                                            } else {
                                                if (!anchor.isEmpty()) {
                                                    // Jump to the anchor once the linked text is shown
                                                    getEzViewText(actViewText.this).setOnRunOnce(() -> hasAnchor(actViewText.this, anchor));
                                                }

                                                getEzViewText(actViewText.this).openLink(firstLine);
                                            }
                                        }
                                        catch  (Exception ignore) {}
                                    }
                                });

                        msgDl.show();
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                }

                @Override
                public boolean onTouchAlt(MotionEvent e, PageAction leftIsNext) {
                    return handleTouchEvent(actViewText.this, e, leftIsNext, false);
                }

                @Override
                public void onFileChanged(String message) {
                    try {
                        getEzViewText(actViewText.this).getTextInfo();
                    } catch (Exception ignored) {
                    }

                    try {
                        // Remember file for future reference
                        MyApp.appController.rememberFile(actViewText.this, message);
                        AppController controller = MyApp.appController;
                        controller.currentFile = message;

                        // Clear any temporary TTS preferences
                        controller.clearTempTtsPrefs(getBaseContext());
                        MyApp.appController.clearOldTtsPosition(getBaseContext());

                        // Reset UI elements
                        View buttonBar = getButtonBar(actViewText.this);
                        if( buttonBar != null ) {
                            ViewUtils.setTextSafe(buttonBar.findViewById(R.id.text_per), "");
                        }

                        getTtsController(actViewText.this).reset(getBaseContext());

                        // Refresh cache
                        try {
                            if( getCachedPath(actViewText.this) != null )
                                getCachedPath(actViewText.this).refresh();
                        } catch (Exception ignored) {
                        }

                        dispatchRequest(actViewText.this, AppMessage.CODE_UPDATE_SEEK_BAR, new String[0]);

                        // Load the file and update UI state
                        setFileName2(actViewText.this, message);
                        refreshAfterLoad(actViewText.this);
                        updateBookmarks(actViewText.this);
                        setPaused(actViewText.this, true);
                        setLoading(actViewText.this, true);
                        updateFileInfo(actViewText.this);
                        updateNavigation(actViewText.this);

                        // Start TTS if auto-play is enabled and no other operations are pending
                        if (!hasPendingLoad(actViewText.this) && getEzViewText(actViewText.this) != null && MyApp.appController.isEpubTtsAutoPlay() ) {
                            setTtsPlaying( actViewText.this, true );
                            setRetryCount(actViewText.this, -1);

                            getEzViewText(actViewText.this).setTTS_beg( -1 );
                            getEzViewText(actViewText.this).setTTS_end( -1 );

                            dispatchAction( actViewText.this, AppMessage.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0] );
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFileReset(String file) {
                    // Handle file location reset - clear playback state and stop TTS
                    try {
                        MyApp.appController.rememberFile(actViewText.this, file);
                        setPaused(actViewText.this, true);
                        setCurrentTitle(actViewText.this, "");
                        setCurrentFileName(actViewText.this, "");
                        setCachedText("");

                        // The stop and reset steps run on the UI thread. The note store is closed
                        // only if it is not already closed.
                        ThreadUtils.runOnUi(actViewText.this, () -> {
                            try
                            {
                                MyApp.appController.clearTempTtsPrefs( getBaseContext() );
                                MyApp.appController.clearOldTtsPosition( getBaseContext() );

                                actViewText.this.postAction(AppMessage.TTS_SPEAK_STOP);

                                if( !getNoteStore(actViewText.this).closed )
                                {
                                    getNoteStore(actViewText.this).close();
                                }
                                resetReader(actViewText.this);
                                refreshPage(actViewText.this);
                                pauseTtsAction(actViewText.this);
                            } catch (Exception ignore) { }
                        });
                    }
                    catch (Exception ignore) { }
                }

                @Override
                public boolean onGestureEvent(MotionEvent e, InputSource source,
                                              MouseButton s,  TapType tapType, boolean is9Patch ) {
                    return actViewText.this.handleTouchGesture(getEzViewText(actViewText.this), e, source, s, tapType, is9Patch );
                }

                @Override
                public boolean onImageClick(MotionEvent e,  String message) {
                    // Only a non-empty message posts the show-image request, with a 100 ms delay.
                    // The method always returns false.
                    if( message != null && !message.isEmpty() )
                    {
                        try
                        {
                            dispatchAction(actViewText.this, AppMessage.WM_MSG_SHOW_IMAGE, 100, new String[]{message});
                        }
                        catch (Exception ignore) { }
                    }

                    return false;
                }

                @Override
                public boolean onContextMenu(MotionEvent ev, String s, int byteL, int byteU) {
                    try
                    {
                        List items = ViewUtils.getStringArray(getBaseContext(), R.array.string_list_ok);

                        ViewGroup vrName      = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
                        View vrEmpty   = new View(getBaseContext());
                        // The anchor view is 1 pixel wide and byteU pixels tall. It is added to
                        // the content root at the touch point and removed again when the popup is
                        // dismissed.
                        ViewGroup.LayoutParams prms = new ViewGroup.LayoutParams(1, byteU);

                        // Invisible anchor at the touch point for the popup menu
                        vrEmpty.setLayoutParams(prms);
                        vrEmpty.setBackgroundColor(Color.TRANSPARENT);
                        vrName.addView(vrEmpty);
                        vrEmpty.setX(ev.getX());
                        vrEmpty.setY(ev.getY());

                        PopupMenu popMenu = new PopupMenu(getBaseContext(), vrEmpty, Gravity.CENTER);

                        Menu poMenu = popMenu.getMenu();

                        for( int i = 0; i < items.size(); i++ )
                            poMenu.add(Menu.FIRST+10, i, 0, String.format(Locale.getDefault(), (String)items.get(i), s));

                        // Dismissing the popup, whether or not an item was chosen, ends selection
                        // mode and redraws the view.
                        popMenu.setOnDismissListener((menu -> {
                            vrName.removeView(vrEmpty);
                            getEzViewText(actViewText.this).setSelecting(false);
                            getEzViewText(actViewText.this).redraw();
                        }));

                        popMenu.setOnMenuItemClickListener(item ->
                        {
                            SelectionAction type = SelectionAction.fromValue(item.getItemId());

                            switch (type)
                            {
                                case SEARCH:
                                {
                                    return ViewUtils.openExternalSearch(getBaseContext(), R.string.app_search3, s);
                                }
                                case TRANSLATE:
                                {
                                    ViewUtils.translateText(getBaseContext(), s, true);
                                    return ViewUtils.openExternalSearch(getBaseContext(), R.string.app_search2, s);
                                }
                                case TTS_PLAY_CUR:
                                {
                                    int pre0 = getEzViewText(actViewText.this).getTouchTextPos();

                                    try {
                                        getEzViewText(actViewText.this).stopSelect();
                                        stopSpeaking(actViewText.this);
                                    }
                                    catch (Exception ignore) { }

                                    getTtsController(actViewText.this).position = pre0;
                                    getTtsController(actViewText.this).setPosition(getBaseContext(), getTtsController(actViewText.this).position );

                                    setTtsPlaying( actViewText.this, true );
                                    setRetryCount(actViewText.this, getTtsController(actViewText.this).position);

                                    try
                                    {
                                        getEzViewText(actViewText.this).setSelectVisible(false);
                                        getEzViewText(actViewText.this).clearCursor();
                                    }
                                    catch (Exception ignore) { }

                                    dispatchAction(actViewText.this, AppMessage.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0] );

                                    return true;
                                }
                                case EDIT:
                                {
                                    actViewText.this.showFindDialog(vrEmpty, s);
                                    return true;
                                }
                                default:
                                {
                                    return ViewUtils.translateText(getBaseContext(), s, false);
                                }
                            }
                        });
                        popMenu.show();
                    }
                    catch (Exception ignore) { }

                    return false;
                }

                @Override
                public boolean onCornerTouch(MotionEvent e, TouchCorner tapType) {
                    try
                    {
                        // NONE is not handled. Any other corner maps to a page action for the
                        // current view type and is treated as a corner touch.
                        if( tapType == TouchCorner.NONE )
                            return false;

                        PageAction leftIsNext = MyApp.appController.getCornerAction(getEzViewText(actViewText.this).getViewType(), tapType);

                        return handleTouchEvent(actViewText.this, e, leftIsNext, true);
                    }
                    catch (Exception e1) {
                        return false;
                    }
                }

                @Override
                public void onPageClosed() {
                    try {
                        // When the page is closed, the current file path is reopened through the
                        // controller. Any failure is ignored.
                        MyApp.appController.openFile2(actViewText.this.getBaseContext(), getFilePath(actViewText.this), true);
                    } catch (Exception ex) {}
                }
            });

            // The listener must be installed before init() and prepare(), so events raised during
            // initialisation already reach the handlers above.
            getReaderView().init();
            getReaderView().prepare();

            // These must be called before rendering.
            getReaderView().setRootHandler( getUiHandler() );
            getReaderView().setBaseView(rootView);
            getReaderView().setTextView( getInfoView() );

            // Apply user settings.
            boolean readerMode = MyApp.appController.isReaderMode(this);
            getReaderView().setReaderMode(readerMode);
            refreshReaderSettings(false);

            getReaderView().setLineSpace(MyApp.appController.getLineSpace());
            getReaderView().setCharSpace(MyApp.appController.getCharSpace());
            getReaderView().setSpaceSize(MyApp.appController.getSpaceSize());

            getReaderView().setMarginRightSame(MyApp.appController.isMarginWidthSame2());
            getReaderView().setMarginLeftRight(MyApp.appController.getMarginWidth2(), MyApp.appController.getMarginRight2());
            getReaderView().setMarginTop(MyApp.appController.getMarginTop2());
            getReaderView().setMarginBottom(MyApp.appController.getBottomMargin2());
            getReaderView().setMarginSplit(MyApp.appController.getMarginSplit());
            getReaderView().setTextStyle(MyApp.appController.getFontSize());
            getReaderView().setFontScale(MyApp.appController.getFontScale());

            // Load user font.
            if( MyApp.appController.getFontType() == FontType.FONT_USER )
            {
                TextViewSettingsPage.applyUserFont(this, MyApp.appController.getUserFont(), getStyleListener());
            }

            // Colours go on before bold, italic and shadow, which matches the order in which the
            // view receives its styling.
            applyColors(MyApp.appController.getTextColor(), MyApp.appController.getBackColor());

            getReaderView().setFontBold(MyApp.appController.isFontBold());
            getReaderView().setFontItalic(MyApp.appController.isFontItalic());
            getReaderView().setFontShadow(MyApp.appController.isFontShadow());

            getReaderView().setPagePrevLine(MyApp.appController.isPageLinePrev());
            getReaderView().setPageLastCheck(MyApp.appController.isLastPageFill());
            getReaderView().setTrimLeft(MyApp.appController.isTrimLeft());
            getReaderView().setTrimRight(MyApp.appController.isTrimRight());
            getReaderView().setPageSkipBlankLine(MyApp.appController.isSkipBlankLine());
            getReaderView().setWordWrapType(MyApp.appController.getWordWrapType());
            getReaderView().setWordWrapNatural(MyApp.appController.isWordWrapNatural());
            getReaderView().setIndentSize(MyApp.appController.getIndentSize());

            {
                getReaderView().setViewDirect(MyApp.appController.getRightView());
                getReaderView().setSplitMode(MyApp.appController.getSplitType2());
                getReaderView().setSplitLine(MyApp.appController.isSplitLine());
            }

            getReaderView().setVerticalMode(MyApp.appController.getVerticalView());
            getReaderView().setChangeHanja(MyApp.appController.isChangeHanja());
            getReaderView().setChangeJapan(MyApp.appController.isChangeJapan());
            getReaderView().setTextArrange_LineType(MyApp.appController.getChangeArrangeType());
            getReaderView().setTextArrange_ForceLineType(MyApp.appController.getArrangeForceType());

            getReaderView().setTextArrange_Gal_Use(MyApp.appController.isGalmuriArrange());
            getReaderView().setTextArrange_TextReplace_Use(MyApp.appController.isReplaceArrange());
            getReaderView().setTextArrange_HtmlTag_Del(MyApp.appController.isHtmlTagArrange());
            getReaderView().setTextArrange_Space_Del(MyApp.appController.isArrangeSpace());
            getReaderView().setTextArrange_LangDelete(MyApp.appController.getChangeDeleteLang());

            getReaderView().setTextAlign(MyApp.appController.getTextAlign());
            getReaderView().setTextProcessingType(MyApp.appController.getTextProcessingType());

            getReaderView().setRubyType(MyApp.appController.getRubyType());
            getReaderView().setRubyUse(MyApp.appController.isChangeRuby());
            getReaderView().setRubyTextColor(MyApp.appController.getRubyTextColor());
            getReaderView().setGenFuri(MyApp.appController.isRubyGenerate());
            getReaderView().setImageShowType(MyApp.appController.getEpubImageShow());
            getReaderView().setEpubImageCutType(MyApp.appController.getCutAutoCropType());
            getReaderView().setEpubImageSize(MyApp.appController.getEpubImageSize());
            getReaderView().setEpubImagePageCut(MyApp.appController.isEpubImageCut());
            getReaderView().setStretch(MyApp.appController.isViewStretch());

            getReaderView().setEpubFontStyle(MyApp.appController.isEpubFontStyle());
            getReaderView().setEpubFontColor(MyApp.appController.isEpubFontColorEnabled());
            getReaderView().setEpubTextAlign(MyApp.appController.loadEpubTextAlign());
            getReaderView().setTTS_TextColor(MyApp.appController.getTtsTextColor());
            getReaderView().setAutoScrollType(MyApp.appController.getAutoScrollType());
            getReaderView().setAutoScrollTime(MyApp.appController.getAutoScrollTime());

            {
                getReaderView().setBackImageAlpha(MyApp.appController.getBackImageAlpha().getValue());

                ImageStyle nType = MyApp.appController.getBackImageMode();
                getReaderView().setBackImageMode(nType);
            }

            getReaderView().setBackImageBW(MyApp.appController.isBackImageBw());

            getReaderView().setBackImageRes(MyApp.appController.getBackImageRes());
            getReaderView().setBackImageFile(MyApp.appController.getBackImage());

            // Rendering and theme colours are inside their own try, so a render failure still lets
            // the font step and refreshView() below run.
            try {
                getReaderView().renderPage();
                applyThemeColors();
            } catch (Exception ignored) {
            }

            // The font is applied again after rendering, and refreshView() then redraws with it.
            TextViewSettingsPage.applyFont(this, getStyleListener());
            getReaderView().refreshView();
        } catch (Exception e) {
        } finally {
            // Runs whether setup finished or threw part-way, so the reader view is released even
            // when a setting call failed.
            getReaderView().release();
        }

    }
}
