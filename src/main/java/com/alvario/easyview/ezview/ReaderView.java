/*
 * Provides the abstract base of a reader view: it holds the name of the open book entry, turns
 * page, row and seed commands into calls through a handler on the main looper, and maps touch,
 * mouse and key input to page actions taken from the app settings. Opening goes through
 * openFileInternal, which either hands the path back to the root handler or opens it through
 * tryOpenFile, and onFileOpened then finishes the open and resets the loading and working flags.
 * Chapter, table-of-contents, zip and folder lists come from FileOps.getProgressDialog() and are
 * turned into entry strings for the chapter dialog. Auto-scroll speed, brightness swipes, page
 * animations and transition effects are kept here as shared state that subclasses override or
 * drive.
 */
package com.alvario.easyview.ezview;

import app.book.BookController;
import app.book.BookItem;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.decode.BitmapLoader;
import app.decode.ThumbnailUtil;
import app.download.BackgroundTask;
import transition.BackgroundUtil;
import transition.EffectRenderer;
import font.FontHelper;
import app.layout.Direction;
import app.prefs.KeyValueStore;
import app.prefs.PairList;
import app.reader.options.ActionListener;
import app.reader.options.AutoScrollType;
import app.reader.options.CommandType;
import app.reader.options.KeyAction;
import app.reader.options.PageAction;
import app.reader.options.PendingOpen;
import app.reader.options.TapType;
import app.reader.options.TouchCorner;
import app.reader.options.TouchSwipeMode;
import app.remote.ActivityTracker;
import app.remote.ArgbColor;
import app.remote.EdgeDetector;
import app.remote.FontConfig;
import app.remote.InputSource;
import app.remote.MouseButton;
import app.remote.ScrollAxis;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileNext;
import app.settings3.LogLevel;
import app.settings3.PageFlipStyle;
import app.settings3.PageTurnEffect;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.PagePreloader;

import hangul.HtmlTextUtils;

import html.ParseState;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.imageview.BaseView;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ReaderView extends BaseView implements BackColorSource, com.alvario.easyview.dialog.BookContentsDialog.Book {

    /**
     * Routes one self-handler message. Page-next, page-previous and seed-update commands finish
     * here and report handled, while set-page, TIFF-page and set-row commands run their hook and
     * then still go to the subclass handleMessage, whose result is returned. Any exception makes
     * the message count as unhandled.
     */
    private boolean dispatchMessage(Message msg) {
        try {
            String path = "";
            int pos = -1;
            boolean shuffle = false;
            boolean redraw = false;
            boolean invalidate = false;
            boolean fromUser = false;
            // The handler works on a copy, so reading the bundle below never touches the message
            // the Looper is delivering.
            Message param = new Message();
            param.copyFrom(msg);
            // options that cannot be read stay false
            try {
                if(param.getData()!=null) {
                    path = param.getData().getString("file", "");
                    pos = param.getData().getInt("pos", -1);
                    param.getData().getInt("split_page", -1);
                    // When the bundle exists but a key is missing, these options default to true.
                    // For example, sendPageCommand sets only shuffle and fromuser, so a page
                    // command arrives with redraw and invalidate both true.
                    shuffle = param.getData().getBoolean("option.shuffle", true);
                    redraw = param.getData().getBoolean("option.redraw", true);
                    invalidate = param.getData().getBoolean("option.invalidate", true);
                    fromUser = param.getData().getBoolean("option.fromuser", true);
                }
            }catch(Exception e) {}

            CommandType cmd = CommandType.fromCode(param.what);
            switch(cmd) {
                case CMD_FILE_SEED_UPDATE:
                    applyFileSeed(path);
                    return true;
                case CMD_PAGE_NEXT:
                    handlePageTurn(true, shuffle);
                    return true;
                case CMD_PAGE_PREV:
                    handlePageTurn(false, shuffle);
                    return true;
                case CMD_SET_PAGE:
                    setPage(pos, shuffle, invalidate, fromUser);
                    break;
                case CMD_SET_PAGE_TIFF:
                    onSetTiffPage(pos, shuffle);
                    break;
                case CMD_SET_ROW: {
                    // The row call receives redraw and invalidate in its force and autoScroll
                    // positions, and fromUser as smooth.
                    setRowInternal(pos, redraw, invalidate, fromUser);
                    break;
                }
                default:
                    break;
            }
            return handleMessage(param);
        }catch(Exception e) {}
        return false;
    }
    /**
     * Created on first use by getSelfHandler and reset to null by quitHandlerThread, so the next
     * getSelfHandler call builds a fresh one.
     */
    protected Handler selfHandler = null;
    protected Handler getSelfHandler() {
        if(selfHandler == null) {
            // The handler is bound to the main looper with dispatchMessage as its callback, so
            // every self command runs on the UI thread whichever thread posted it.
            selfHandler = new Handler(Looper.getMainLooper(), message -> dispatchMessage(message));
        }
        return selfHandler;
    }
//----------------------------------------------------------------------------------------------------
    public boolean isScreenOff() { return screenOff; }
    public static FileType getFileType() {
        return defaultFileType;
    }
//----------------------------------------------------------------------------------------------------
    public static boolean defaultEnabled = true;
    public static FileType defaultFileType = FileType.IMAGE;
    public ReaderView(Context context) { super(context); }
    public ReaderView(Context context, AttributeSet attrs) { super(context, attrs); }
    /**
     * Counts one auto-scroll step and reports true when the step limit is reached. With maxStep 3
     * the third call since the count was last cleared returns true, with maxStep 1 every call
     * returns true, and with maxStep 0 no call does. When it returns true during auto-scroll, a
     * stop command is queued to the self handler. The count is not reset in this method.
     */
    public boolean countScrollStep(int maxStep, boolean isAutoScroll) {
        scrollStepCount++;
        lastScrollStep = maxStep;
        if(maxStep!=0 && (maxStep==1 || scrollStepCount>=maxStep)) {
            if(isAutoScroll) sendSelfMessage(CommandType.CMD_AUTO_SCROLL_STOP);
            return true;
        }
        return false;
    }
    /**
     * True when the current file name parses to an entry whose first segment is not empty.
     * Unparsable names and thrown errors count as false.
     */
    public boolean hasParentDirectory() {
        try {
            BookEntry entry = BookEntry.parse(getFileName());
            if(entry==null) return false;
            return !entry.getFirstSegment().isEmpty();
        }catch(Exception e) { return false; }
    }
    protected final long longPressDelay = 350L;
    protected final ReaderView self = this;
    /**
     * A shared empty list returned by the folder-list getters when there is nothing to show, so
     * callers always receive a list and never null.
     */
    protected final List emptyFolderList = new ArrayList<>();
    protected final ScrollInputHelper startTracker = new ScrollInputHelper(getContext());
    protected final ScrollInputHelper swipeTracker = new ScrollInputHelper(getContext());
    protected final PointF eventDown = new PointF(0F, 0F);
    protected final PointF eventStart = new PointF(0F, 0F);
    protected final PointF eventPrev = new PointF(-1F, -1F);
    protected final PointF eventLast = new PointF(-1F, -1F);
    protected Canvas drawCanvas = null;
    /**
     * Per-section store that toTocStrings reads, under ViewUtils.sectionKey, to replace a computed
     * subsection position with a saved one.
     */
    protected final KeyValueStore section = new KeyValueStore();
    protected boolean isNearBottomEdge(MotionEvent e) { return EdgeDetector.isBottom(e, getClientHeight()); }
    protected boolean isNearLeftEdge(MotionEvent e) { return EdgeDetector.isLeft(e, getClientWidth()); }
    protected boolean isNearRightEdge(MotionEvent e) { return EdgeDetector.isRight(e, getClientWidth()); }
    protected boolean isNearTopEdge(MotionEvent e) { return EdgeDetector.isTop(e, getClientHeight()); }
    protected int cachedLineWidth = -1;
    /**
     * Classifies a touch as falling in one of the four square corner zones of the view. The zone
     * side is the bold line dimension, capped at a tenth of the screen width and a tenth of the
     * screen height. For example, on a 1080 by 2400 screen with a 150 px dimension the side
     * becomes 108, so a touch at (50, 50) is TOP_LEFT and a touch at (500, 50) is NONE.
     */
    protected TouchCorner getTouchCorner(MotionEvent e) {
        // The dimension lookup runs once; the negative starting value marks it as not yet read.
        if(cachedLineWidth<0) cachedLineWidth = ViewUtils.getDimenPixels(getContext(), R.dimen.view_width_bold);
        int lineWidth = cachedLineWidth;
        Point screen = ViewUtils.getScreenSize(getContext());
        int w = screen.x / 10, h = screen.y / 10;
        lineWidth = lineWidth>w ? w : lineWidth;
        lineWidth = lineWidth>h ? h : lineWidth;

        if(e.getY()>=0 && e.getY()<=lineWidth) {
            if(e.getX()>=0 && e.getX()<=lineWidth) return TouchCorner.TOP_LEFT;
            if(e.getX()>=getWidth()-lineWidth && e.getX()<=getWidth()) return TouchCorner.TOP_RIGHT;
            return TouchCorner.NONE;
        }
        if(e.getY()>=getHeight()-lineWidth && e.getY()<=getHeight()) {
            if(e.getX()>=0 && e.getX()<=lineWidth) return TouchCorner.BOTTOM_LEFT;
            if(e.getX()>=getWidth()-lineWidth && e.getX()<=getWidth()) return TouchCorner.BOTTOM_RIGHT;
        }
        return TouchCorner.NONE;
    }
    private final int swipeSlop = 8;
    protected boolean brightAdjusted = false;
    public boolean invertColors = false;
    public boolean pageLoaded = false;
    public boolean useBackgroundOpen = false;
    public boolean working = false;
    public boolean pending = false;
    public AutoScrollType autoScrollMode = AutoScrollType.NONE;
    protected View baseView = this;
    protected EffectRenderer transition = null;
    protected int updateFlag = 0;
    /**
     * Plays the page-turn effect from the settings only when the document opener has a refresh
     * pending; otherwise it passes NONE, which applyPageAnimation ignores.
     */
    public void updateTransition(boolean animate) {
        try {
            PageTurnEffect anim = MyApp.settings.getPageTurnEffect();
            applyPageAnimation(!getAppFile().isRefreshPending() ? PageTurnEffect.NONE : anim, animate);
        }catch(Exception e) {}
    }
    /**
     * Turns a vertical one-finger swipe into brightness steps. It returns 0 when no swipe mode is
     * active, when more than one finger is down or while the finger has moved less than 50 px in
     * total, and -99999 when the move has not yet crossed the control size. Otherwise it returns
     * the number of steps, tripled in brightness mode.
     */
    protected int handleBrightnessSwipe(TouchSwipeMode mode, MotionEvent e, float dx, float dy) {
        try {
            if(mode==TouchSwipeMode.NONE) return 0;
            int size = getResources().getDimensionPixelSize(R.dimen.bright_control_size);
            if(size > 0) {
                if(getFingerCount()==1 && e.getPointerCount()==1) {
                    if(ViewUtils.hypot(dx, dy) < 50) return 0;
                    else resetTouchState();
                    swipeTracker.updateFromPoints(eventLast, eventPrev);
                    if(swipeTracker.isSwipeWithThreshold(ScrollAxis.VERT, size)) {
                        // Moving up gives a positive count because the earlier y is larger. With a
                        // size of 40, a previous y of 500 and a last y of 400, the count is 2,
                        // which becomes 6 brightness points.
                        int val = (int)((eventPrev.y-eventLast.y) / size);
                        // Moves the reference point to the current position, so the next call
                        // measures only the movement made since this step.
                        eventPrev.set(eventLast);
                        if(mode==TouchSwipeMode.BRIGHT_CONTROL && val!=0) {
                            val = val * 3;
                            // Manual brightness is switched on first, because a new level would
                            // not take visible effect while automatic brightness stays on.
                            if(MyApp.settings.isAutoBrightness()) {
                                MyApp.settings.setAutoBrightness(getRootActivity(), false);
                            }
                            int bright = MyApp.settings.getBrightness(getRootActivity()) + val;
                            // The level is clamped to 0 through 100. For example, 98 plus 6 is
                            // stored as 100.
                            if(bright > 100) bright = 100;
                            if(bright < 0) bright = 0;
                            brightAdjusted = false;
                            MyApp.settings.setBrightness(getRootActivity(), bright);
                            MyApp.settings.save(getContext());
                            sendRootMessage(AppMessage.WM_VIEW_CHANGE_BRIGHT);
                        }
                        return val;
                    }
                    else {
                        return -99999;
                    }
                }
            }
        }catch(Exception e2) {}
        return 0;
    }
    /**
     * Returns the 1-based position of a chapter name in the spine list of the current file, or 0
     * for an empty name, an empty spine, a non-EPUB file or no match.
     */
    public int findChapterIndex(String name) {
        try {
            if(name==null || name.isEmpty()) return 0;
            PairList list = getSpineList();
            if(list == null || list.isEmpty()) return 0;
            return findSpineIndex(list, getView().getFileName(), name);
        }catch(Exception e) {}
        return 0;
    }
    protected boolean isViewClickable(View view) { return false; }
//----------------------------------------------------------------------------------------------------
    public void invalidateSafely() {
        try {
            postInvalidate();
        }catch(Exception e) {}
    }

    /**
     * Fetches the spine list and never returns null or an empty list from the source; a missing or
     * empty list, or an exception, yields a new empty PairList.
     */
    public static PairList loadSpineList(Context context) {
        try {
            PairList list = FileOps.getProgressDialog().getSpineList(context);
            if(list!=null && !list.isEmpty()) return list;
        }catch(Exception e) {}
        return new PairList(false);
    }

    public static PairList loadTocList(Context context) {
        try {
            PairList list = FileOps.getProgressDialog().getTocList(context);
            if(list!=null && !list.isEmpty()) {
                for(int i=0; i<list.size(); i++) {}
                return list;
            }
        }catch(Exception e) {}
        return new PairList(false);
    }

    /**
     * Returns the zip entry list, treating a list whose first element is the empty string as
     * empty. It never returns null.
     */
    public static List loadZipList(Context context) {
        try {
            List list = FileOps.getProgressDialog().getZipList(context);
            if(list==null) list = new ArrayList();
            else if(!list.isEmpty() && ((String)list.get(0)).isEmpty()) list = new ArrayList();
            return list;
        }catch(Exception e) {}
        return new ArrayList();
    }

    public static List loadZipListLast(Context context) {
        try {
            List list = FileOps.getProgressDialog().getZipList(context);
            if(list==null) list = new ArrayList();
            else if(!list.isEmpty() && ((String)list.get(0)).isEmpty()) list = new ArrayList();
            return list;
        }catch(Exception e) {}
        return new ArrayList();
    }

    /**
     * Finds the 1-based index of uri among the list keys, matching without regard to case. The
     * result is 0 for any empty argument, a file that does not parse, a joined path that is not
     * EPUB, or no match, so 0 always means not found. For example, a match at index 2 returns 3.
     */
    public static int findSpineIndex(PairList list, String file, String uri) {
        try {
            if(list == null || list.isEmpty() || file==null || file.isEmpty() || uri==null || uri.isEmpty()) return 0;

            BookEntry entry = BookEntry.parse(file);
            if(entry==null) return 0;
            FileType fileType = FileType.typeOfArchive(entry.joinSegments("/", true, true));
            if(fileType != FileType.EPUB) return 0;
            for (int i=0; i<list.size(); i++) {
                try {
                    if(uri.equalsIgnoreCase(list.getKey(i))) {
                        return i+1;
                    }
                }catch(Exception e) {}
            }
        }catch(Exception e) {}
        return 0;
    }

    /**
     * Builds the entry string for a chapter inside the book file: it appends the chapter key as a
     * segment and sets the page floor to pos. In direct mode, or when the file does not parse, the
     * file is returned unchanged, and any error also returns the input.
     */
    public static String makeChapterFileName(Context context, String file, String chapter, int pos) {
        try {
            if(FileOps.getProgressDialog().directMode) return file;
            BookEntry entry = BookEntry.parse(file);
            if(entry==null) return file;
            List segments = entry.getSegments();
            int idx = chapter.indexOf('#');
            // The fragment is stripped only when '#' follows at least one character.
            // "ch1.xhtml#s2" becomes "ch1.xhtml", while "#s2" is kept whole because its index is
            // 0.
            String key = idx > 0 ? ViewUtils.substring(chapter, 0, idx) : chapter;
            FileOps.getProgressDialog().appendSegment(context, segments, key);
            entry.setPageFloor(pos);
            return entry.toString();
        }catch(Exception e) { return file; }
    }

    /**
     * Maps a mouse button or keyboard back or forward key to the page action set for it in the
     * settings. Touch input, no input, or mouse actions turned off in the settings all give NONE.
     */
    public static PageAction resolveKeyAction(InputSource source, MouseButton button) {
        try {
            if(!MyApp.settings.isMouseActionEnabled()) return PageAction.NONE;
            if(source==InputSource.FINGER || source==InputSource.NONE) return PageAction.NONE;
            KeyAction action = KeyAction.NONE;
            // For a keyboard source only the forward and back buttons are looked up, so any other
            // button leaves the action NONE.
            if(source==InputSource.KEYBOARD) {
                if(button==MouseButton.FORWARD) action = MyApp.settings.getForwardAction();
                else if(button==MouseButton.BACK) action = MyApp.settings.getBackAction();
            }
            else if(button==MouseButton.LEFT) action = MyApp.settings.getLeftClickAction();
            else if(button==MouseButton.RIGHT) action = MyApp.settings.getRightClickAction();
            else if(button==MouseButton.MIDDLE) action = MyApp.settings.getMiddleClickAction();
            else if(button==MouseButton.FORWARD) action = MyApp.settings.getForwardAction();
            else if(button==MouseButton.BACK) action = MyApp.settings.getBackAction();
            if(action != KeyAction.NONE) {
                // key actions map to page actions by name
                String name = action.name();
                // A key action with no page action of the same name falls through to NONE.
                for(PageAction pageAction : PageAction.values()) {
                    if(pageAction.name().equals(name)) return pageAction;
                }
            }
        }catch(Exception e) {}
        return PageAction.NONE;
    }

    /**
     * Keeps the current name as the previous one and clears the current one. getFileName then
     * returns the empty string until a new name is set.
     */
    public void moveFileNameToOld() {
        fileNameOld = fileName;
        fileName = "";
    }

    /**
     * Finishes an open once the document has loaded. It closes the progress display, tells the
     * listener, runs the one-shot callback at most once, then either records the file as recent
     * and queues a redraw, or reports the error to the root and schedules a close. The finally
     * block always clears the one-shot callback and the loading and working flags, even when
     * something throws, saves the history, and starts or continues image preloading for the
     * current page in image views.
     */
    public void onFileOpened() {
        try {
            setLoading(false);
            try {
                sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            }catch(Exception e) {}

            if(onListener != null) onListener.onFileOpen(getFileName());

            Runnable runOnce = onRunOnce;
            if(runOnce != null) {
                try {
                    runOnce.run();
                }catch(Exception e) { }
                finally {
                    // Cleared even if the callback throws, so a failing callback never runs a
                    // second time.
                    onRunOnce = null;
                }
            }

            // A nonzero errorCode set during loading selects the error path.
            if(errorCode==0) {
                MyApp.settings.addRecentFile(getRootActivity(), getFileName());
                postSelfMessage(CommandType.CMD_REDRAW_OPEN, 0L);
                updateTransition(true);
            }else {
                onOpenError();
                sendRootMessage(AppMessage.MSG_SHOW);
                // The close comes 10 ms after the show message, so the root handles the show
                // first.
                postRootMessage(AppMessage.WM_VIEW_CLOSE_ERROR, 10L);
            }
        }finally {
            onRunOnce = null;
            setLoading(false);
            setWorking(false);
            MyApp.settings.getHistory().save();
            if(getViewType()==ColorMode.IMAGE) {
                // When preload work is still queued it is pointed at the new page; otherwise a
                // fresh preload starts from that page.
                if(PagePreloader.pendingSize() > 0) PagePreloader.preload(getContext(), getPage());
                else PagePreloader.startPreload(getContext(), getPage());
            }
        }
    }

    protected void onOpenError() {}
    public boolean tryOpenFile(String path) { return false; }
    public void refresh() { onRefresh(true); }
    /**
     * Opens from the saved position, since page -1 is passed with flag 0.
     */
    public boolean openFile(String path) {
        return openFileInternal(path, -1, 0);
    }
    public void onRefresh(boolean isForce) {}
    public boolean openFile(String path, int page) {
        return openFileInternal(path, page, 0);
    }
    @Override
    public boolean canNavigate() {
        // Text views never report navigation, whatever the base class would allow.
        if(getViewType()==ColorMode.TEXT) return false;
        return super.canNavigate();
    }
    public void clearCanvas() {
        try {
            if(drawCanvas != null) drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } catch(Exception ex) { }
    }

    private void reopenFile(String path) { tryOpenFile(path); }
    /**
     * Starts an open and returns whether the request was taken on. A path that does not match this
     * view's kind (text, or image and archive) is sent to the root as a general open request and
     * returns true. With useBackgroundOpen set, PDFs are opened on the worker thread and the call
     * returns false at once, while other files open synchronously through tryOpenFile. Otherwise
     * the request goes to the root for a main-thread open.
     */
    public boolean openFileInternal(String path, int page, int flag) {
        try {
            // The HTML text helper is set up before any branch, so every later path can rely on
            // it.
            HtmlTextUtils.initialize(getContext());
            if(getViewType()==ColorMode.TEXT) {
                if(!isTextOnly(path)) {
                    MyApp.settings.sendMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), new String[]{path});
                    return true;
                }
            }else {
                if(!isImageOrArchive(path)) {
                    MyApp.settings.sendMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), new String[]{path});
                    return true;
                }
            }

            if(useBackgroundOpen) {
                BookEntry entry = BookEntry.parse(path);
                if(entry!=null && FileType.typeOfName(entry.getPath())==FileType.PDF) {
                    getThread_Toon().execute(() -> reopenFile(path));
                    return false;
                }
                return tryOpenFile(path);
            }else {
                // The path, page and flag travel in the static PendingOpen fields, not in the
                // message, so a second open before the root reads them replaces the first.
                PendingOpen.text = path; PendingOpen.position = page; PendingOpen.count = flag;
                sendRootMessage(AppMessage.WM_FILE_OPEN_REQ_THREAD_MAIN);
            }
            return true;
        }catch(Exception e) {}
        return false;
    }
    protected void resetImageCount() { imageCount = 0; }
    /**
     * Does nothing unless auto-scroll is running. It sets the volatile stopRequested flag for code
     * on other threads, clears the mode, calls the onAutoScrollStop hook only when sendMsg is
     * true, and always notifies the root.
     */
    public void stopAutoScrollInternal(boolean sendMsg) {
        if(autoScrollMode != AutoScrollType.NONE) {
            try {
                stopRequested = true;
                autoScrollMode = AutoScrollType.NONE;
                if(sendMsg) onAutoScrollStop();
                sendRootMessage(AppMessage.WM_AUTO_SCROLL_STOP);
            }catch(Exception e) {}
        }
    }
    /**
     * Returns the stored path of an image by index, clamped into range: with 5 images an index of
     * 7 reads entry 4, and with 0 images it reads entry 0. It returns the empty string for a
     * missing id list, an empty entry, a file that fails validation or any error. A valid file is
     * touched before it is returned.
     */
    protected String getExistingImagePath(int imageIndex) {
        try {
            if(imageIndex>=getImageCount()) imageIndex = getImageCount()-1;
            if(imageIndex<0) imageIndex = 0;
            KeyValueStore list = getPageInfoManager().getIds();
            if(list==null) return "";
            String entry = list.valueAt(imageIndex);
            if(entry.isEmpty()) return "";
            else if(!new FileValidator(getContext(), entry).isValid()) return "";
            SafFileUtils.touchFile(getContext(), entry);
            return entry;
        }catch(Exception e) { return ""; }
    }
    public void onAutoScrollStop() {}
    /**
     * Auto-scroll stops before the self handler is released, so the stop path can still send its
     * messages.
     */
    public void stopAndRelease() {
        stopAutoScroll();
        quitHandlerThread();
    }
    public void resetTurboScroll() { turboScroll = 0F; }
    public int getTurboScroll() { return (int) turboScroll; }
    public void quitHandlerThread() {
        try {
            // The self handler runs on the main looper, which Android refuses to quit (it throws).
            if(selfHandler != null && selfHandler.getLooper() != Looper.getMainLooper()) selfHandler.getLooper().quit();
        }catch(Exception e) {}
        finally {
            selfHandler = null;
        }
    }
    protected ActionListener onListener = null;
    public ActionListener getOnListener() { return onListener; }
    public void setOnListener(ActionListener listener) { onListener = listener; }
    protected int fingerCount = 1;
    protected float turboScroll = 0F;
    protected long touchDownTime = 0;
    /**
     * Records the wall-clock time of a touch-down that getTouchDown measures from.
     */
    protected void markTouchDown() { touchDownTime = System.currentTimeMillis(); }
    /**
     * Milliseconds since the last markTouchDown, or 0 if none was recorded.
     */
    protected long getTouchDown() { return touchDownTime <= 0 ? 0 : System.currentTimeMillis() - touchDownTime; }
    protected GestureState currentGesture = GestureState.NONE;
    protected GestureState lastGesture = GestureState.NONE;
    /**
     * Keeps the highest pointer count seen during the gesture. It never lowers the count;
     * resetFingerState puts it back to 1.
     */
    protected void setFingerCount(MotionEvent e) { if(fingerCount<e.getPointerCount()) fingerCount = e.getPointerCount(); }
    protected int getFingerCount() { return fingerCount; }
    protected void resetFingerState() { resetTurboScroll(); fingerCount = 1; }
    /**
     * Leaving image-only mode also zeroes the image count, so isImageChapter cannot stay true from
     * an earlier chapter.
     */
    protected void setImageOnly(boolean flag) { imageOnly = flag; if(!imageOnly) resetImageCount(); }
    protected boolean imageOnly = false;
    protected int imageCount = 0;
    public int getImageCount() { return imageCount; }
    /**
     * A count of zero or less also clears imageOnly, which keeps imageOnly and a positive count
     * together.
     */
    protected void setImageCount(int n) { imageCount = n; if(imageCount<=0) imageOnly = false; }
    protected void incrementImageCount() { imageCount++; }
    protected String fileName = "";
    protected String fileNameOld = "";
    protected boolean loading = false;
    protected long lastCheckTime = 0;
    protected Handler rootHandler = null;
    protected boolean handleMessage(Message msg) { return false; }
    protected void onAfterClose() {}
    public boolean isDirty() { return dirty;  }
    protected boolean dirty = false;
    /**
     * Always returns the shared opener, creating it on first use through ensureAppFile.
     */
    public DocumentOpener getAppFile() { ensureAppFile(); return appFile; }
    public boolean swapSides = false;
    public ReaderView getView() { return this; }
    protected DocumentOpener appFile = null;
    protected FontConfig fontConfig = null;
    protected int errorCode = 0;
    private Runnable onRunOnce = null;
    public void setOnRunOnce(Runnable run) { onRunOnce = run; }
    public void setRootHandler(Handler handler) { rootHandler = handler; }
    public void ensureAppFile() {
        // The first fetch of the shared instance also clears its opened path, so a new view does
        // not start from a path left behind by another.
        if(appFile==null) { appFile = DocumentOpener.getInstance(); appFile.clearOpenedPath(); }
    }
    public void postRootMessage(AppMessage msg, long delay, String... data1) {
        ViewUtils.postMessage(getRootHandler(), msg.getValue(), delay, data1);
    }
    public boolean isLoading() { return loading; }
    public Handler getRootHandler() { return rootHandler; }
    public void sendRootMessage(AppMessage msg, String... data1) {
        postRootMessage(msg, 0L, data1);
    }
    /**
     * Gives the listener a chance to supply the activity on every call. A non-null answer replaces
     * the cached one, while null or an exception keeps the last known activity.
     */
    @Override
    public AppCompatActivity getRootActivity() {
        if(onListener != null) {
            try {
                AppCompatActivity activity = onListener.createDialog();
                if(activity != null) rootActivity = activity;
            }catch(Exception e) {}
        }
        return rootActivity;
    }
    @Override
    public void setRootActivity(AppCompatActivity activity) {
        rootActivity = activity;
        ensureAppFile();
    }
    public ColorMode getViewType() { return viewType; }
    private final BackgroundTask workerThread = new BackgroundTask();
    protected BackgroundTask getThread_Toon() {
        return workerThread;
    }
    /**
     * Applies the configured font, then loads the font config and writes it straight back, so the
     * stored config matches what was loaded.
     */
    public void initSettings() {
        FontHelper.apply(getContext(), FontHelper.fontNameOf(MyApp.settings.getFontName()));
        fontConfig = FontConfig.load(getContext(), MyApp.settings.getFontConfigName());
        FontConfig.save(getContext(), fontConfig);
    }
    public void setLoading(boolean flag) { loading = flag; }
    public void postSelfMessage(CommandType command, long delay, String... data1) {
        if(getSelfHandler() == null) return;
        ViewUtils.postMessage(getSelfHandler(), command.getCode(), delay, data1);
    }
    public void sendSelfMessage(CommandType command, String... data1) {
        postSelfMessage(command, 0L, data1);
    }
    /**
     * Translates a hardware key into a page action. On key down or up it clears the mouse state,
     * returns NONE for alphabetic keyboards, and otherwise marks the source as keyboard and maps
     * BACK and FORWARD to the matching buttons. Any other key code leaves the button NONE, so the
     * result is NONE. Other key actions reuse whatever mouse state was already set.
     */
    public PageAction getKeyAction(int keyCode, KeyEvent kevent) {
        try {
            if(kevent.getAction()==KeyEvent.ACTION_DOWN || kevent.getAction()==KeyEvent.ACTION_UP) {
                getMouse().toolType = InputSource.NONE; getMouse().button = MouseButton.NONE;
                if(kevent.getDevice().getKeyboardType()==InputDevice.KEYBOARD_TYPE_ALPHABETIC) return PageAction.NONE;
                getMouse().toolType = InputSource.KEYBOARD;
                if(keyCode==KeyEvent.KEYCODE_BACK) getMouse().button = MouseButton.BACK;
                else if(keyCode==KeyEvent.KEYCODE_FORWARD) getMouse().button = MouseButton.FORWARD;
            }
        }catch(Exception e) {}
        return resolveKeyAction(getMouse().toolType, getMouse().button);
    }
    protected PageAction getMouseAction(MotionEvent e) {
        return resolveKeyAction(getMouse().toolType, getMouse().button);
    }
    protected PageAction getTapAction(TapType tap, MotionEvent e) {
        return resolveTapAction(getViewType(), tap, e);
    }
    protected PageAction resolveTapAction(ColorMode type, TapType tap, MotionEvent e) {
        // The touch zones are computed from the client size, not the view size.
        return MyApp.settings.getTouchAction(type, tap, (int)getClientWidth(), (int)getClientHeight(), e);
    }

    public void onSettingsChanged() {}
    protected void onSetTiffPage(int i, boolean reverse) {}
    public boolean setRowInternal(int row, boolean force, boolean autoScroll, boolean smooth) {
        return true;
    }
    public void setSkip(boolean skip) { }

    public boolean drawPage(Canvas canvas) { return drawPageContent(canvas, false); }
    public boolean drawPageContent(Canvas canvas, boolean force) { return false; }

    /**
     * Navigates without shuffle and marks the command as coming from the user.
     */
    public void navigatePage(boolean forward) { navigatePageShuffled(forward, false); }
    public void closeFile() {
        try {
            // Asks the document opener for a neighbor of the current file with an empty first
            // argument, then calls the onAfterClose hook. An exception skips the hook.
            if(getAppFile() != null) getAppFile().openNeighbor(getRootActivity(), "", this.getFileName(), true);
            onAfterClose();
        }catch(Exception e) { }
    }
    public void navigatePageShuffled(boolean forward, boolean shuffle) { sendPageCommand(forward, shuffle, true); }
    /**
     * Queues a page-next or page-previous command on the self handler with the shuffle and
     * from-user options in a bundle; dispatchMessage reads them back and calls handlePageTurn on
     * the main thread.
     */
    public void sendPageCommand(boolean forward, boolean shuffle, boolean userOption) {
        if(getSelfHandler() == null) return;
        Bundle bundle = new Bundle();
        CommandType command = forward ? CommandType.CMD_PAGE_NEXT : CommandType.CMD_PAGE_PREV;
        bundle.putBoolean("option.shuffle", shuffle);
        bundle.putBoolean("option.fromuser", userOption);
        ViewUtils.sendBundle(getSelfHandler(), command.getCode(), bundle);
    }

    public void setPageInternal(int page, boolean shuffle, boolean force, boolean redraw, boolean fromUser) {
        setPage(page, shuffle, redraw, fromUser);
    }
    public void setPage(int page, boolean shuffle, boolean force, boolean fromUser) { }

    public void setTiffPage(int i, boolean reverse) { onSetTiffPage(i, reverse); }
    public void setRowPosition(int row, boolean force, boolean autoScroll, boolean smooth) { setRowInternal(row, force, autoScroll, smooth); }
    /**
     * Decides whether a key's meaning is flipped. In swap mode it flips for every direction except
     * VERT_LTR; otherwise it flips only for finger input. For example, keyDown true with swap on
     * and a direction other than VERT_LTR returns false.
     */
    public boolean isReversedDirection(boolean keyDown, boolean isNext, boolean isSwap, Direction dir, boolean fromFinger) {
        if(isSwap ? dir != Direction.VERT_LTR : fromFinger) return !keyDown;
        return keyDown;
    }
    public boolean isAutoScrollAllowed(int speed) { return false; }
    /**
     * Makes a bitmap the size of the view. A full snapshot copies the view's background bitmap
     * without the text header band and stretches it to the full height, returning null when the
     * header leaves no rows. A partial snapshot is a blank bitmap of the height less the header,
     * at least 1 by 1 pixels.
     */
    public Bitmap createSnapshot(boolean isFull) {
        int w = getWidth(), h = getHeight();
        int headerHeight = 0;
        if(getViewType() == ColorMode.TEXT) headerHeight = MyApp.settings.getHeaderHeight(getRootActivity());

        if(isFull) {
            // The background color string is parsed here, so it must stay in a form
            // Color.parseColor accepts.
            Bitmap src = ThumbnailUtil.getBackgroundBitmap(getBaseView(), Color.parseColor(getBackColor()));
            headerHeight = headerHeight > 0 ? headerHeight : 0;
            int bottom = h - headerHeight;
            if(bottom < 1) return null;
            Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);
            Rect src_rect = new Rect(0, headerHeight, w, bottom);
            Rect tar_rect = new Rect(0, 0, w, h);
            canvas.drawBitmap(src, src_rect, tar_rect, getPaint());
            return dest;
        }
        else {
            if(headerHeight > 0) h = h - headerHeight;
            Bitmap dest = Bitmap.createBitmap(w<1 ? 1 : w, h<1 ? 1 : h, Bitmap.Config.ARGB_8888);
            return dest;
        }
    }
    public void onScaleChanged(float zoom, float px, float py, int flag) { }
    public Bitmap renderPageBitmap(String path, int pageIndex) {
        return BitmapLoader.decodeDefault(getContext(), path, invertColors, pageIndex);
    }
    public void onPositionChanged(int dir, float zoom) { }

    public ParseState getPageInfoManager() { return FileOps.getProgressDialog().getPageInfoManager(); }

    protected List<BookEntry> getPageInfo_Image() { return null; }

    /**
     * True for ZIP, IMAGE, PDF and TIFF paths. A path that does not parse, or that throws, is
     * false.
     */
    public static boolean isImageOrArchive(String path) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if(entry==null) return false;
            FileType type = FileType.typeOfViewable(entry.getPath());
            if (type == FileType.ZIP || type == FileType.IMAGE || type == FileType.PDF || type == FileType.TIFF) {
                return true;
            }
        }catch(Exception e) {}
        return false;
    }

    /**
     * True for any parsable path that is not image or archive, and also for ZIP. A ZIP therefore
     * passes both this check and isImageOrArchive, so text and image views both accept it in
     * openFileInternal.
     */
    public static boolean isTextOnly(String path) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if(entry==null) return false; else if(FileType.typeOfViewable(entry.getPath()) == FileType.ZIP) return true; else return !isImageOrArchive(path);
        }catch(Exception e) { return false; }
    }
//----------------------------------------------------------------------------------------------------
    public String getDisplayName() {
        return getDisplayName(1);
    }

    public String getDisplayName(int nPageNum) {
        return buildDisplayName(getFileName(), nPageNum);
    }

    /**
     * Builds the name shown for a path. When subclass page info exists, the hash path is put under
     * the absolute, trimmed and normalized storage root. For EPUB it appends "#" and the 1-based
     * chapter, found among the book's children or else taken from the current chapter index, plus
     * the table-of-contents title on a second line when there is one. Otherwise a page number of 1
     * or more replaces the hash path with the entry joined by "/".
     */
    public String buildDisplayName(String path, int nPageNum) {
        String rVal = BookEntry.toHashPath(path);
        if(getPageInfo_Image()!=null) {
            BookEntry entry = BookEntry.parse(path);
            if(entry!=null) {
                String parent = StoragePaths.getRootSegment(getContext(), entry.getFirstSegment());
                parent = ViewUtils.toAbsolute(parent);
                parent = ViewUtils.trimSlash(parent);
                parent = ViewUtils.normalize(parent);
                return !parent.isEmpty() ? ViewUtils.joinPath(parent, rVal) : rVal;
            }
        }else if(FileType.typeOfName(rVal)==FileType.EPUB) {
            int num = -1;
            BookEntry partEntry = BookEntry.parse(path);
            if(partEntry!=null) {
                try {
                    String key = partEntry.getLastName();
                    BookItem book = FileOps.getProgressDialog().getBookItem(getContext());
                    if(book!=null) {
                        List list = book.getChildren();
                        if(list!=null) {
                            num = FileOps.getProgressDialog().indexOfChapter(list, key);
                        }
                    }
                }catch(Exception e) { }
            }
            if(num < 0) num = FileOps.getProgressDialog().getChapterIndex();
            if(num >= 0) {
                // The stored index is 0-based, so chapter index 4 shows as "#5"; when no index is
                // found, nothing is appended.
                rVal = rVal + "#" + (num + 1);
            }
            String tocTitle = findTocTitle(path);
            if(!tocTitle.isEmpty()) {
                return rVal + "\n" + tocTitle;
            }else return rVal;
        }
        if(nPageNum>=1) {
            BookEntry entry = BookEntry.parse(path);
            if(entry!=null) rVal = entry.joinWith(false, false, "/");
        }
        return rVal;
    }
    public String getTocTitle() {
        return findTocTitle(getFileName());
    }
    /**
     * Looks up the table-of-contents title of the file's last name, matching without regard to
     * case, and only in text views for ebook formats. A matching value that starts with the marker
     * and is longer than five characters gives the text after its fifth character; any other
     * match, no match or an error gives the empty string. The current file name only has to be
     * non-empty; the lookup itself uses the argument.
     */
    public String findTocTitle(String file) {
        if(getViewType()!=ColorMode.TEXT) return "";
        try {
            if(!isTextFormat(file)) return "";
            String uri = getFileName();
            if(uri==null || uri.isEmpty()) return "";
            BookEntry entry = BookEntry.parse(file);
            if(entry==null) return "";
            String key = entry.getLastName();
            PairList tocList = getTocList();
            if(tocList!=null && !tocList.isEmpty()) {
                for(int i=0; i<tocList.size(); i++) {
                    if(tocList.getKey(i).equalsIgnoreCase(key)) {
                        String value = tocList.getValue(i);
                        if(value.length()>5 && value.startsWith("_$_")) {
                            return value.substring(5);
                        }else return "";
                    }
                }
            }
        }catch(Exception e) {}
        return "";
    }
    /**
     * Each call reloads both lists from the progress dialog, so this is not a cached answer.
     */
    public boolean hasChapters() {
        return !getSpineList().isEmpty() || !getTocList().isEmpty();
    }
    public PairList getSpineList() { return loadSpineList(getContext()); }
    public PairList getTocList() { return loadTocList(getContext()); }
    public List<String> getSpineList_String() { return toSpineStrings(getSpineList()); }
    public List<String> getTocList_String() { return toTocStrings(getTocList()); }
    public List<String> getZipList() { return loadZipList(getContext()); }
    public List<String> getZipListLast() { return loadZipListLast(getContext()); }
    /**
     * Returns the shared empty list when the source gives null, throws, or has the empty string as
     * its first entry.
     */
    public List<String> getFolderListAll() {
        try {
            List list = FileOps.getProgressDialog().getFolderListAll(getContext());
            if(list==null) return emptyFolderList;
            return !list.isEmpty() && ((String)list.get(0)).isEmpty() ? emptyFolderList : list;
        }catch(Exception e) { return emptyFolderList; }
    }
    public List<String> getFolderListLast() {
        try {
            List list = FileOps.getProgressDialog().getFolderListLast(getContext());
            if(list==null) return emptyFolderList;
            return !list.isEmpty() && ((String)list.get(0)).isEmpty() ? emptyFolderList : list;
        }catch(Exception e) { return emptyFolderList; }
    }
    /**
     * Turns spine pairs into entry strings for the chapter dialog. Each item re-parses the current
     * file's tabbed prefix, adds the pair key as a segment and joins the result to the pair value
     * with the separator character. Items that fail are skipped, and an empty file name or list
     * gives an empty list.
     */
    public List<String> toSpineStrings(PairList pairList) {
        List list = new ArrayList<>();
        try {
            if(getView()==null) return list;
            String file = getView().getFileName();
            if(file==null || file.isEmpty() || pairList==null || pairList.isEmpty()) return list;

            BookEntry entry = BookEntry.parse(getView().getFileName());
            if (entry == null) return list;
            String prefix = entry.joinTabbed(false, false, true);
            // entries are joined to their titles with the control character 5
            String tab = String.format(Locale.getDefault(), "%c", 5);
            for(int i=0; i<pairList.size(); i++) {
                try {
                    BookEntry elem = BookEntry.parse(prefix);
                    if(elem==null) continue;
                    if(elem.getSegments()!=null) elem.getSegments().add(pairList.getKey(i));
                    list.add(elem + tab + pairList.getValue(i));
                }catch(Exception e) {}
            }
        }catch(Exception e) { }
        return list;
    }
    /**
     * Turns table-of-contents pairs into entry strings for the current file, skipping empty
     * titles. A key with a "#n" suffix is cut to its base name and becomes a page floor of -1000
     * times n; for example "ch3.xhtml#2" gives "ch3.xhtml" and -2000. When the base name equals
     * the current last name and a position is saved under that section key, the saved position is
     * used instead. Keys without a suffix keep a floor of -1.
     */
    public List<String> toTocStrings(PairList pairList) {
        List list = new ArrayList<>();
        try {
            if(getView()==null) return list;
            String file = getView().getFileName();
            if(file==null || file.isEmpty() || pairList==null || pairList.isEmpty()) return list;

            BookEntry elem = BookEntry.parse(getView().getFileName());
            String last = elem==null ? "" : elem.getLastName();
            FileType type = FileType.typeOfName(last);
            String tab = String.format(Locale.getDefault(), "%c", 5);
            for(int i=0; i<pairList.size(); i++) {
                try {
                    String value = pairList.getValue(i);
                    if(value.isEmpty()) continue;
                    elem = BookEntry.parse(getView().getFileName());
                    if(elem==null) continue;
                    List segments = elem.getSegments();
                    String key = pairList.getKey(i);
                    int idx = key.indexOf('#');
                    int num = -1;
                    if(idx>0) {
                        String part = ViewUtils.substringFrom(key, idx+1);
                        key = ViewUtils.substring(key, 0, idx);
                        try {
                            num = -1000 * Integer.parseInt(part);
                            if(!last.isEmpty() && key.equalsIgnoreCase(last)) {
                                String storeKey = ViewUtils.sectionKey(Integer.parseInt(part));
                                if(!getView().getSection().getString(storeKey).isEmpty()) {
                                    num = getView().getSection().getInt(storeKey);
                                }
                            }
                        }catch(Exception e) {}
                    }
                    // The key is added as a segment unless direct mode is on for an EPUB or CHM
                    // book; in that case the entry keeps the book's own segments.
                    if(!FileOps.getProgressDialog().directMode
                            || !(type==FileType.EPUB || type==FileType.CHM))
                        FileOps.getProgressDialog().appendSegment(getContext(), segments, key);
                    elem.setPageFloor(num); // 소챕터
                    list.add(elem + tab + value);
                }catch(Exception e) {}
            }
        }catch(Exception e) { }
        return list;
    }

    public boolean handlePageTurn(boolean next, boolean rollAllowed) { return false; }
    /**
     * True only in text views for archive types that FileType treats as ebooks; other view types
     * and errors give false.
     */
    public boolean isTextFormat(String file) {
        if(getViewType()!=ColorMode.TEXT) return false;
        try {
            FileType type = FileType.typeOfArchive(file);
            return FileType.isEbookTypeOpt(type, true);
        }catch(Exception e) {}
        return false;
    }
//----------------------------------------------------------------------------------------------------------------------
    public Canvas getCanvas() { return null; }
    public int getLineHeight() { return 1; }
    public TextView getTextView() { return null; }
    public Paint getPaint() { return null; }
    public float getTextSize() { return 1.0F; }
    public ColorStateList getTextColors() { return null; }
    public void setTextColor(int color) { }
    public void setTextScaleX(float scale) { }
    public void getTextInfo() { }
    public int getPage() { return 0; }
    /**
     * Chooses what a vertical swipe controls, in priority order: text-to-speech while it is
     * active, then auto-scroll while scrolling, then brightness. Each mode is turned off
     * separately in the settings, which then gives NONE.
     */
    protected TouchSwipeMode getTouchSwipeMode() {
        if(onListener != null && onListener.isTtsActive()) {
            if(!MyApp.settings.isTtsSwipeEnabled()) return TouchSwipeMode.NONE;
            else return TouchSwipeMode.TTS;
        }
        else if(isAutoScrolling()) {
            if(!MyApp.settings.isAutoScrollSwipeEnabled()) return TouchSwipeMode.NONE;
            else return TouchSwipeMode.AUTO_SCROLL;
        }
        else {
            if (MyApp.settings.isBrightSwipeEnabled()) return TouchSwipeMode.BRIGHT_CONTROL;
            else return TouchSwipeMode.NONE;
        }
    }
    /**
     * Zero when swipes do nothing or the dimension is not positive, so callers can treat zero as
     * having no control zone.
     */
    public int getBrightControlSize() {
        if(getTouchSwipeMode()==TouchSwipeMode.NONE) return 0;
        try {
            int size = getResources().getDimensionPixelSize(R.dimen.bright_control_size);
            return size > 0 ? size : 0;
        }catch(Exception e) {}
        return 0;
    }
    /**
     * For EPUB files, returns the 1-based spine position of the current last name. Every other
     * case, including errors, returns 0.
     */
    public int getChapterNo() {
        try {
            String file = getView().getFileName();
            if(file==null || file.isEmpty()) return 0;
            BookEntry entry = BookEntry.parse(file);
            if(entry==null) return 0;
            FileType fileType = FileType.typeOfArchive(entry.joinSegments("/", true, true));
            if(fileType != FileType.EPUB) return 0;
            String name = entry.getLastName();
            return name==null || name.isEmpty() ? 0 : findChapterIndex(name);
        }catch(Exception e) { }
        return 0;
    }

    public void setTTS_TextColor(String color) { }
    public String getTTS_TextColor() { return "#000000"; }

    public String getFileName() { return resolveFileName(false); }
    /**
     * With reload set and no current name, it takes the last file name from the settings. A null
     * name is stored as the empty string, so the result is never null.
     */
    public String resolveFileName(boolean reload) {
        if(reload && (fileName==null || fileName.isEmpty())) {
            try { fileName = MyApp.settings.getLastFileName(getContext()); }catch(Exception e) {}
        }
        return fileName==null ? (fileName = "") : fileName;
    }
    public String getFileNameOld() { return fileNameOld; }
    public FileType getFileTypeLast() { return FileOps.getProgressDialog().getFileTypeLast(); }
    public FileType getRootFileType() {
        BookItem root = FileOps.getProgressDialog().getRootItem();
        if(root != null) return FileType.typeOfName(root.getName());
        return getFileType();
    }
    /**
     * Stores a new current file name after enriching the entry. The entry's rating is set to the
     * current chapter number, a missing thumbnail key starts a background lookup, the entry is
     * saved to the settings, and the stored name becomes the re-serialized entry. A name that does
     * not parse is stored as given.
     */
    public void setFileName(String file) {
        try {
            BookEntry entry = BookEntry.parse(file);
            if(entry!=null) {
                entry.setRating(getChapterNo());
                if(entry.getThumbKey().isEmpty()) {
                    final String path = entry.toString();
                    // The seed lookup reads storage, so it runs on its own thread and reports back
                    // through the main-thread self handler.
                    new Thread(() -> updateSeedFile(path)).start();
                }
                MyApp.settings.updateEntry(getContext(), entry);
                file = entry.toString();
            }
        }catch(Exception e) {}
        fileName = file;
        if(!fileName.isEmpty() && getAppFile() != null) getAppFile().setCurrentEntry(fileName);
    }
    public void setFileNameOld(String fileNameOld) { this.fileNameOld = fileNameOld; }
    /**
     * For EPUB, appends "#" and the chapter; a negative pos takes the current chapter index plus
     * one, so index 4 gives "#5". Other paths become the parsed entry joined with "/", or the hash
     * path when parsing fails.
     */
    public static String makeFileNameWithPage(String uri, int pos) {
        String target = BookEntry.toHashPath(uri);
        if(FileType.typeOfName(target)==FileType.EPUB) {
            if(pos < 0) pos = FileOps.getProgressDialog().getChapterIndex() + 1; // 대챕터
            if(pos >= 0) target += "#" + pos;
        }else {
            BookEntry entry = BookEntry.parse(uri);
            if(entry==null) return target;
            target = entry.joinWith(false, false, "/");
        }
        return target;
    }
    /**
     * Copies the thumbnail key from a seed entry onto the current file name, but only when both
     * have a key to work with and their root segments match after the root alias is stripped. The
     * opener's current entry is then updated to the new name.
     */
    protected void applyFileSeed(String file) {
        try {
            if(file==null || file.isEmpty()) return;
            if(fileName==null || fileName.isEmpty()) return;
            BookEntry source = BookEntry.parse(file);
            if(source==null) return;
            String seed = source.getThumbKey();
            if(seed==null || seed.isEmpty()) return;
            BookEntry target = BookEntry.parse(fileName);
            if(target==null) return;
            String sourceRoot = StoragePaths.stripRootAlias(getContext(), source.getFirstSegment());
            String targetRoot = StoragePaths.stripRootAlias(getContext(), target.getFirstSegment());
            if(!ViewUtils.samePath(targetRoot, sourceRoot, true)) return;
            target.setThumbKey(seed);
            fileName = target.toString();
            if(fileName.isEmpty()) return;
            if(getAppFile() != null) getAppFile().setCurrentEntry(fileName);
        }catch(Exception e) {}
    }
    /**
     * Runs off the main thread: it reads the seed for the file's resolved root and, when one
     * exists, sends a seed-update command with the updated entry. dispatchMessage routes that
     * command to applyFileSeed, so the name changes on the main thread.
     */
    private void updateSeedFile(String initial) {
        try {
            String next = "", path = initial;
            String viewName = "";
            BookEntry partEntry = BookEntry.parse(path);
            if(partEntry==null) return;
            viewName = partEntry.getFirstSegment();
            viewName = StoragePaths.resolveAbsolute(getContext(), viewName);
            // The class-wide lock lets only one seed read run at a time across all reader views.
            synchronized (ReaderView.class) {
                next = ViewUtils.readSeed(getContext(), viewName);
            }
            if(next != null && !next.isEmpty()) {
                partEntry.setThumbKey(next);
                sendSelfMessage(CommandType.CMD_FILE_SEED_UPDATE, partEntry.toString());
            }
        }catch(Exception e) {}
    }

    /**
     * When the theme background is enabled for this view type, the color is opaque white in light
     * mode and opaque black otherwise; in every other case the stored background color is used.
     * getBackColorInt_Real makes the same choice as an int.
     */
    public String getBackColor_Real() {
        if((getViewType()==ColorMode.TEXT && MyApp.settings.useThemeBackText()) || (getViewType()==ColorMode.IMAGE && MyApp.settings.useThemeBackImage())) return ArgbColor.toHex(getBackColorInt_Real(), 255, false);
        else return backColor;
    }
    public int getBackColorInt_Real() {
        if((getViewType()==ColorMode.TEXT && MyApp.settings.useThemeBackText()) || (getViewType()==ColorMode.IMAGE && MyApp.settings.useThemeBackImage())) return MyApp.settings.isLightMode(getContext()) ? Color.WHITE : Color.BLACK;
        else return backColorInt;
    }
    protected String backColor = "#FF000000";
    public String getBackColor() { return backColor; }
    protected int backColorInt = 0;
    public int getBackColorInt() { return backColorInt; }

    public Bitmap getBaseBitmap() { return createSnapshot(true); }
    public View getBaseView() { return baseView; }
    public AutoScrollType autoScrollType = AutoScrollType.PAGE;
    public AutoScrollType getAutoScrollType() { return autoScrollType; }
    protected int autoScrollTime = 60000;
    public int getAutoScrollTime() { return autoScrollTime; }
    protected int lastScrollStep = 0;
    protected int scrollStepCount = 0;

    /**
     * Auto-scroll stops before the type can change, even when the type stays the same.
     */
    public void setAutoScrollType(AutoScrollType scrollType) { stopAutoScroll();
        if(autoScrollType!=scrollType) {
            autoScrollType = scrollType;
        }
    }
    /**
     * Changes the auto-scroll interval by half a second, where positive steps shorten it, and
     * rounds down to a multiple of 100 ms. From 60000 ms a speed-up gives 59500 and shows "speed:
     * 59.5 sec". A result below 2000 ms or above one hour is rejected and returns true with
     * nothing changed; for example, 2300 ms minus 500 gives 1800 and is rejected. Other paths
     * return false.
     */
    protected boolean adjustAutoScrollSpeed(int steps) {
        try {
            // step the interval by half a second, rounded down to 100 ms
            int time = (getAutoScrollTime() + (steps > 0 ? -500 : 500)) / 100 * 100;
            if(time < 2000) return true;
            if(time > 3600000) return true;
            resetTouchState();
            // The new interval is saved only if the subclass accepts it, under the text or image
            // setting to match the view type.
            if(isAutoScrollAllowed(time)) {
                if(getViewType()==ColorMode.TEXT) MyApp.settings.setTextAutoScrollTime(time);
                else MyApp.settings.setImageAutoScrollTime(time);
                MyApp.settings.save(getContext());
                String seconds = String.format(Locale.getDefault(), "%.1f", time / 1000.0F);
                MessageDispatcher.show(getRootActivity().getApplicationContext(), LogLevel.SYSTEM, "speed: " + seconds + " sec");
            }
        }catch(Exception e) {}
        return false;
    }
    /**
     * Only when the file-next mode is NONE, reports whether the current item has a sibling before
     * it (avance false) or after it (avance true). When the parent node is a PDF or TIFF, the
     * check moves up a level so the document itself is compared with its siblings. Anything
     * missing gives false.
     */
    protected boolean hasAdjacentFile(boolean avance) {
        try {
            if(MyApp.settings.getFileNextMode() == FileNext.NONE) {
                BookItem item2 = FileOps.getProgressDialog().getCurrentItem();
                BookItem item = FileOps.getProgressDialog().getParentNode(getContext());
                if(item!=null && ViewUtils.containsAny(item.getName(), ".pdf;.tif;.tiff")) {
                    BookItem parent = item.getParent();
                    item2 = item;
                    item = parent;
                }
                if(item2==null || item==null) return false;
                List list = item.getChildren();
                if(list==null) return false;
                int idx = BookItem.indexOfName(list, item2.getName());
                if(idx<0) return false;
                if(!avance) {
                    if(idx>0) return true;
                }else {
                    if(idx<list.size()-1) return true;
                }
            }
        }catch(Exception e) {}
        return false;
    }
    public void slowDownAutoScroll() {
        adjustAutoScrollSpeed(-1);
    }
    public void speedUpAutoScroll() {
        adjustAutoScrollSpeed(+1);
    }

    public boolean isImageChapter() {
        // Image chapters exist only for EPUB and CHM, and only while image-only mode is set with
        // at least one image.
        if(defaultFileType==FileType.EPUB || defaultFileType==FileType.CHM) return imageOnly && getImageCount()>0;
        return false;
    }

    public boolean isAutoScrolling() { return autoScrollMode != AutoScrollType.NONE; }
    protected volatile boolean stopRequested = false;
    protected volatile int pendingCommand = 0;
    protected volatile int pendingArg = 0;
    protected volatile long pendingTime = 0L;
    public void stopAutoScroll() { stopAutoScrollInternal(true); }
    public boolean isWorking() { return working; }
    public void setWorking(boolean flag) { working = flag; }
    public boolean clearHistory() { MyApp.settings.getHistory().detach(getContext()); return true; }
    public void setScreenOff(boolean flag) { this.screenOff = flag; }
    /**
     * The activity argument plays no part; the screen counts as off when the tracker reports the
     * app as not visible or in the background.
     */
    public void setScreenOff(Activity act) { this.screenOff = !ActivityTracker.isVisibleNow() || ActivityTracker.isInBackground(); }
    protected boolean screenOff = false;


    public void setBaseView(View v) { baseView = v; }
    public void setUpdateFlag(int flag) { updateFlag = flag; }
    /**
     * A page number of 0 or less returns the padding string as it is; a positive number is
     * formatted into the unit string.
     */
    public static String formatPageLabel(Context context, int pageNumber) {
        String format = pageNumber <= 0 ? ViewUtils.getString(context, R.string.page_number_pad) : ViewUtils.getString(context, R.string.page_number_unit);
        return pageNumber <= 0 ? format : String.format(Locale.getDefault(), format, pageNumber);
    }
    public void setViewMaxWidth(float viewMaxWidth) { this.viewMaxWidth = viewMaxWidth; }
    public void setViewMaxHeight(float viewMaxHeight) { this.viewMaxHeight = viewMaxHeight; }
    public float getViewMaxWidth() { return viewMaxWidth; }
    public float getViewMaxHeight() { return viewMaxHeight; }
    public float getClientHeight() { return clientHeight; }
    public void setClientHeight(float clientHeight) { this.clientHeight = clientHeight; }
    public float getClientWidth() { return clientWidth; }
    public void setClientWidth(float clientWidth) { this.clientWidth = clientWidth; }
    /**
     * Uses the window's decor height when the context is an Activity; any other context makes the
     * cast throw, and the client height is returned instead.
     */
    public int getScreenHeight() {
        try {
            return ((Activity) getContext()).getWindow().getDecorView().getHeight();
        }catch(Exception e) { return (int) getClientHeight(); }
    }
    public int getScreenWidth() {
        try {
            return ((Activity) getContext()).getWindow().getDecorView().getWidth();
        }catch(Exception e) { return (int) getClientWidth(); }
    }
    public PointF getEventDown() { return eventDown; }
    public PointF getEventLast() { return eventLast; }
    public KeyValueStore getSection() { return section; }
    protected float zoomBaseX = -1;
    protected float zoomBaseY = -1;
    protected float pivotRatio = 0.5F;
    public float clientWidth = 0, clientHeight = 0;
    protected float viewMaxWidth = 0;
    protected float viewMaxHeight = 0;
    /**
     * Returns null rather than throwing when there is no activity or window.
     */
    public View getDecorView() {
        try {
            Activity context = getRootActivity();
            if(context==null) return null;
            Window window = context.getWindow();
            if(window==null) return null;
            return window.getDecorView();
        }catch(Exception e) {}
        return null;
    }
    @Override
    public void invalidate() {
        super.invalidate();
    }
    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    public void prepareAnimation(PageTurnEffect effect, boolean open) { }

    /**
     * Plays a view animation for ROTATE, or for SLIDE_FADE picks the in or out animation by open.
     * Other effects have no animation and return without doing anything.
     */
    public void applyPageAnimation(PageTurnEffect effect, boolean open) {
        try {
            if(effect == PageTurnEffect.NONE) return;
            int anim = 0;
            if(effect == PageTurnEffect.ROTATE) anim = R.anim.trans_rotate;
            else if(effect == PageTurnEffect.SLIDE_FADE) anim = open ? R.anim.slide_fade_in : R.anim.slide_fade_out;
            if(anim == 0) return;
            MyApp.settings.playAnimation(this, anim);
        }catch(Exception e) {}
    }

    /**
     * Runs a page transition and then the done callback. NONE runs done at once. ROTATE plays a
     * view animation, clears any renderer and runs done straight away. Other effects build an
     * EffectRenderer from the two bitmaps, repeating only for SLIDE_FADE, and pass it the callback
     * to run when it finishes.
     */
    public void startTransition(PageFlipStyle effect, boolean open, boolean verticalEdge, Bitmap snapshot, Bitmap moving, Runnable done) {
        Runnable work = done;
        try {
            if(effect==PageFlipStyle.NONE) { if(done!=null) done.run(); return; }
            int anim = 0;
            if(effect==PageFlipStyle.ROTATE) anim = R.anim.trans_rotate;
            // Any running transition is stopped first, so only one renderer ever draws.
            cancelTransition();
            BackgroundUtil.setShadowColor(getBackColor());
            if(anim > 0) {
                transition = null;
                MyApp.settings.playAnimation(this, anim);
                if(done!=null) done.run();
            }else {
                long delay = (effect==PageFlipStyle.SLIDE_FADE) ? 0L : 200L;
                // SLIDE_FADE has no start delay; other renderer effects wait 200 ms, shortened to
                // 100 ms in image views.
                final long startDelay = getViewType()==ColorMode.IMAGE && delay>0 ? 100L : delay;
                boolean repeat = effect==PageFlipStyle.SLIDE_FADE;
                transition = new EffectRenderer(effect, getRootActivity(), self, snapshot, moving, repeat);
                if(startDelay > 0) work = () -> postDelayed2(done, startDelay);
                // A null callback is replaced by a no-op, so the renderer always gets something it
                // can run.
                if(done==null) work = () -> doNothing();
                transition.startTransition(open, verticalEdge, work);
            }
        }catch(Exception e) {}
    }
    private static void doNothing() {}
    private void postDelayed2(Runnable x, long delay) { postDelayed(x, delay); }
    public void cancelTransition() {
        try {
            if(transition!=null) transition.stop();
            transition = null;
        }catch(Exception e) {}
    }

    /**
     * The stages of a touch gesture that subclasses track in currentGesture and lastGesture.
     */
    protected enum GestureState {
        NONE,
        DOWN,
        SHOW_PRESS,
        LONG_PRESS,
        SINGLE_TAP_CONFIRMED,
        SINGLE_TAP_UP,
        SCROLL,
        FLING,
        DOUBLE_TAP,
        DOUBLE_TAP_EVENT,
        SWIPE,
        BRIGHT_CONTROL
    }

    /** Whether a page open asked for on the main thread goes through the root (openFileInternal). */
    public static boolean useThreadedOpen = true;

    /** A file of several pages (archive, PDF, TIFF, EPUB ...) rather than a single picture. */
    public static boolean isPagedFile(String path) {
        // The container check uses the entry's first segment, or the raw path when it does not
        // parse.
        BookEntry entry = BookEntry.parse(path);
        return BookController.isContainerPath(entry != null ? entry.getFirstSegment() : path);
    }

    /** Drops what the view shows. */
    public void resetView() {
        // Clears the drawing canvas and the image first, then asks for a redraw, so the next frame
        // shows nothing.
        clearCanvas();
        setImageDrawable(null);
        invalidateSafely();
    }
}
