/*
 * A ReaderView subclass that turns touches, taps and mouse or keyboard buttons into calls on an
 * ActionListener. Raw touch events go to onTouchEvent, which resets the shared handled flag on
 * down and calls onClose on up when no tap callback has marked it. Taps from the double-tap
 * listener run handleTouch, which picks a callback from the mouse mapping, the configured
 * TouchMode and the edge zones. The class also derives the page layout mode from per-book settings
 * and screen size, and counts busy updates so that auto-scroll stops when the count returns to
 * zero.
 */
package com.alvario.easyview.ezview;

import app.decode.ThumbnailUtil;
import app.download.ThreadUtils;
import app.reader.options.ActionListener;
import app.reader.options.KeyAction;
import app.reader.options.PageAction;
import app.reader.options.PageViewMode;
import app.reader.options.TapType;
import app.reader.options.TouchMode;
import app.remote.EdgeDetector;
import app.remote.InputSource;
import app.remote.MouseButton;
import app.remote.ScrollInputHelper;
import app.settings3.ColorMode;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvario.easyview.MyApp;

public class TEzViewSimpleImage extends ReaderView {
    protected final TEzViewSimpleImage view = this;

    /**
     * Built in a field initializer, which runs after the super constructor, so getContext already
     * returns the constructor's context.
     */
    protected final ScrollInputHelper detector = new ScrollInputHelper(this.getContext());

    protected final PointF lastDown = new PointF(0f, 0f);
    protected final PointF startPoint = new PointF(0f, 0f);

    protected final PointF downPoint = new PointF(-1f, -1f);
    protected final PointF upPoint = new PointF(-1f, -1f);

    /**
     * Fixed at TEXT; getTapAction passes it to the settings, so tap actions are always looked up
     * for ColorMode.TEXT.
     */
    protected final ColorMode viewType = ColorMode.TEXT;

    /**
     * Holds the requested splitMode and the effective pageMode that applySplit derives.
     */
    private final ViewOption option = new ViewOption();

    private final boolean disabled = false;

    public String fileName3 = "";
    public boolean loading3 = false;

    protected float boundsA = -1f, boundsB = -1f,
            ratio = 0.5f, clientWidth2 = 0f, clientHeight2 = 0f,
            viewMaxWidth2 = 0f, viewMaxHeight2 = 0f;

    /**
     * May stay null; each use checks it, and in handleTouch and handleAction a null listener makes
     * the tap count as consumed.
     */
    protected ActionListener listener = null;

    /**
     * Set false on ACTION_DOWN and true by any tap callback; on ACTION_UP a value still false
     * triggers listener.onClose.
     */
    private boolean handled = false;

    public TEzViewSimpleImage(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        setupListeners();
    }

    static void setHandled(final TEzViewSimpleImage owner, final boolean value) {
        owner.handled = value;
    }

    static boolean dispatchTap(final TEzViewSimpleImage owner, final MotionEvent event) {
        return owner.handleTouch(event);
    }

    /**
     * Returns whether the tap was consumed. It is false for multi-touch, large contacts or taps
     * outside the active edge in the directional modes; otherwise it is the listener's result, and
     * true when no callback applies or an exception occurs.
     */
    private boolean handleTouch(final MotionEvent event) {
        try {
            if (event.getPointerCount() != 1) {
                return false;
            }
            // isEdgeTap is true only for taps away from all four edges; such a tap while the
            // listener is busy is consumed once with no action.
            if (this.isEdgeTap(event)) {
                if (this.listener != null && !this.handled && this.listener.isBusy()) {
                    this.handled = true;
                    return true;
                }
            }
            // Marked before any branch, so the tap counts as handled whichever branch returns.
            this.handled = true;
            // A mapped mouse or keyboard action takes priority over the touch mode. PAGE_PREV
            // calls onAutoScrollFlag, PAGE_NEXT calls onOptionFlag, and any other non-NONE action
            // just returns true.
            PageAction action = this.getMouseAction(event);
            if (action != PageAction.NONE) {
                if (action == PageAction.PAGE_PREV) {
                    if (this.listener != null) {
                        return this.listener.onAutoScrollFlag(true);
                    }
                }
                else if (action == PageAction.PAGE_NEXT) {
                    if (this.listener != null) {
                        return this.listener.onOptionFlag(true);
                    }
                }
                return true;
            }

            final TouchMode mode = MyApp.settings.getTouchMode();
            TouchMode newMode = mode;
            // When splitting is allowed, each directional mode swaps with its reverse, e.g.
            // TOP_BOTTOM becomes TOP_BOTTOM_REVERSE, which exchanges the edges that call each
            // listener method.
            if (this.isSplitAllowed()) {
                if (mode == TouchMode.TOP_BOTTOM) {
                    newMode = TouchMode.TOP_BOTTOM_REVERSE;
                }
                else if(mode == TouchMode.TOP_BOTTOM_REVERSE) {
                    newMode = TouchMode.TOP_BOTTOM;
                }
                else if(mode == TouchMode.LEFT_RIGHT) {
                    newMode = TouchMode.LEFT_RIGHT_REVERSE;
                }
                else if(mode == TouchMode.LEFT_RIGHT_REVERSE) {
                    newMode = TouchMode.LEFT_RIGHT;
                }
            }

            if (newMode == TouchMode.TOP_BOTTOM) {
                // Contacts whose size reaches ScrollInputHelper.touchAngle are refused before any
                // edge test.
                if (event.getSize() >= ScrollInputHelper.touchAngle) {
                    return false;
                }
                // The top edge calls onAutoScrollFlag and the bottom edge calls onOptionFlag,
                // while the middle band returns false; the reverse mode below swaps the two
                // callbacks.
                if (this.isNearTopEdge(event)) {
                    if (this.listener != null) {
                        return this.listener.onAutoScrollFlag(true);
                    }
                }
                else {
                    if (!this.isNearBottomEdge(event)) {
                        return false;
                    }
                    if (this.listener != null) {
                        return this.listener.onOptionFlag(true);
                    }
                }
            }
            else if (newMode == TouchMode.TOP_BOTTOM_REVERSE) {
                if (event.getSize() >= ScrollInputHelper.touchAngle) {
                    return false;
                }
                if (this.isNearTopEdge(event)) {
                    if (this.listener != null) {
                        return this.listener.onOptionFlag(true);
                    }
                }
                else {
                    if (!this.isNearBottomEdge(event)) {
                        return false;
                    }
                    if (this.listener != null) {
                        return this.listener.onAutoScrollFlag(true);
                    }
                }
            }
            else if (newMode == TouchMode.LEFT_RIGHT) {
                // Same pattern on the horizontal axis: the left edge calls onAutoScrollFlag and
                // the right edge calls onOptionFlag, and the reverse mode swaps them.
                if (event.getSize() >= ScrollInputHelper.touchAngle) {
                    return false;
                }
                if (this.isNearLeftEdge(event)) {
                    if (this.listener != null) {
                        return this.listener.onAutoScrollFlag(true);
                    }
                }
                else {
                    if (!this.isNearRightEdge(event)) {
                        return false;
                    }
                    if (this.listener != null) {
                        return this.listener.onOptionFlag(true);
                    }
                }
            }
            else if (newMode == TouchMode.LEFT_RIGHT_REVERSE) {
                if (event.getSize() >= ScrollInputHelper.touchAngle) {
                    return false;
                }
                if (this.isNearLeftEdge(event)) {
                    if (this.listener != null) {
                        return this.listener.onOptionFlag(true);
                    }
                }
                else {
                    if (!this.isNearRightEdge(event)) {
                        return false;
                    }
                    if (this.listener != null) {
                        return this.listener.onAutoScrollFlag(true);
                    }
                }
            }
            else if (newMode == TouchMode.NEXT_PAGE) {
                // In this mode every tap, wherever it lands, calls onOptionFlag.
                if (this.listener != null) {
                    return this.listener.onOptionFlag(true);
                }
            }
            else if (newMode == TouchMode.USER_TOUCH) {
                // Looks up the configured single-tap action for the tap position and runs it
                // through handleAction, with PREV and NEXT swapped when splitting is allowed.
                action = this.getTapAction(TapType.SINGLE_TAP, event);
                if (this.isSplitAllowed()) {
                    if (action == PageAction.PAGE_PREV) {
                        action = PageAction.PAGE_NEXT;
                    }
                    else if (action == PageAction.PAGE_NEXT) {
                        action = PageAction.PAGE_PREV;
                    }
                }
                return this.handleAction(event, action);
            }
        }
        catch (Exception e) {

        }

        // Reached after an exception, an unlisted mode, or a matched edge with no listener; all of
        // these count as consumed.
        return true;
    }

    /**
     * Maps a pointer source and button to a PageAction through the user's key-action settings.
     * Disabled mouse actions, finger or NONE sources, unmapped buttons and exceptions all give
     * NONE.
     */
    public static PageAction mapKeyAction(InputSource source, MouseButton button) {
        try {
            if (!MyApp.settings.isMouseActionEnabled()) {
                return PageAction.NONE;
            }
            if (source == InputSource.FINGER || source == InputSource.NONE) {
                return PageAction.NONE;
            }

            KeyAction keyAction = KeyAction.NONE;
            // Keyboard input maps only FORWARD and BACK; any other button leaves keyAction at
            // NONE.
            if (source == InputSource.KEYBOARD) {
                if (button == MouseButton.FORWARD) {
                    keyAction = MyApp.settings.getForwardKeyAction();
                }
                else {
                    if (button == MouseButton.BACK) {
                        keyAction = MyApp.settings.getBackAction();
                    }
                }
            }
            else if (button == MouseButton.LEFT) {
                keyAction = MyApp.settings.getLeftKeyAction();
            }
            else if (button == MouseButton.RIGHT) {
                keyAction = MyApp.settings.getRightKeyAction();
            }
            else if (button == MouseButton.MIDDLE) {
                keyAction = MyApp.settings.getMiddleKeyAction();
            }
            else if (button == MouseButton.FORWARD) {
                keyAction = MyApp.settings.getForwardKeyAction();
            }
            else {
                if (button == MouseButton.BACK) {
                    keyAction = MyApp.settings.getBackAction();
                }
            }

            // Converts by enum name. A KeyAction whose name() is PAGE_NEXT returns
            // PageAction.PAGE_NEXT, while a name with no PageAction of the same spelling falls
            // through to NONE.
            if (keyAction != KeyAction.NONE) {
                String name = keyAction.name();
                PageAction[] pageActions = PageAction.values();
                int count = pageActions.length;

                int i;
                for (i = 0; i < count; ++i) {
                    PageAction page = pageActions[i];
                    if (page.name().equals(name)) {
                        return page;
                    }
                }

            }
        }
        catch (Exception e) {

        }

        return PageAction.NONE;
    }

    /**
     * True only when the event lies away from all four edges, measured against the view's laid-out
     * width and height rather than the measured client size that the isNear methods use.
     */
    private boolean isEdgeTap(final MotionEvent event) {
        return !EdgeDetector.isLeft(event, this.getWidth()) && !EdgeDetector.isRight(event, this.getWidth()) && !EdgeDetector.isTop(event, this.getHeight()) && !EdgeDetector.isBottom(event, this.getHeight());
    }

    /**
     * Returns false on every call, so the mode and action swaps that check it leave their values
     * unchanged.
     */
    private boolean isSplitAllowed() {
        return false;
    }

    /**
     * Codes 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP. Returning true only for down keeps
     * the view's own touch handling from that event, while every other event returns false and
     * still reaches it.
     */
    private boolean onTouchEvent(final View touchedView, final MotionEvent event) {
        boolean result = false;
        try {
            if (event.getAction() == 0) {
                // Starts a new gesture with the flag cleared and calls listener.onStopAll.
                this.handled = false;
                if (this.listener != null) {
                    this.listener.onStopAll();
                }
                return true;
            }
        }
        catch(Exception e) {

        }

        try {
            if (event.getAction() == 1) {
                // performClick runs on every up, whether or not a tap callback marked the gesture.
                this.view.performClick();
                // No tap callback marked this gesture, so the listener's onClose runs.
                if (!this.handled && this.listener != null) {
                    this.listener.onClose();
                }
            }
        }
        catch(Exception e) {

        }

        return result;
    }

    @Override
    protected boolean isNearBottomEdge(final MotionEvent event) {
        return EdgeDetector.isBottom(event, this.getClientHeight());
    }

    @Override
    protected boolean isNearLeftEdge(final MotionEvent event) {
        return EdgeDetector.isLeft(event, this.getClientWidth());
    }

    @Override
    protected boolean isNearRightEdge(final MotionEvent event) {
        return EdgeDetector.isRight(event, this.getClientWidth());
    }

    @Override
    protected boolean isNearTopEdge(final MotionEvent event) {
        return EdgeDetector.isTop(event, this.getClientHeight());
    }

    /**
     * Returns the measured height, not the clientHeight2 value that setClientHeight stores; the
     * edge tests and the tap lookup use this size.
     */
    @Override
    public float getClientHeight() {
        return this.view.getMeasuredHeight();
    }

    @Override
    public float getClientWidth() {
        return this.view.getMeasuredWidth();
    }

    public ViewOption getOption() {
        return this.option;
    }

    /**
     * Uses the window's decor view height. If the context is not an Activity, the cast fails and
     * the measured client height is returned instead. A decor view not yet laid out reports 0,
     * which is returned as is.
     */
    @Override
    public int getScreenHeight() {
        try {
            return ((Activity)this.getContext()).getWindow().getDecorView().getHeight();
        }
        catch(Exception e) {

        }

        return (int)this.getClientHeight();
    }

    /**
     * Same fallback as getScreenHeight, on the width axis.
     */
    @Override
    public int getScreenWidth() {
        try {
            return ((Activity)this.getContext()).getWindow().getDecorView().getWidth();

        }
        catch(Exception e) {

        }

        return (int)this.getClientWidth();
    }

    /**
     * Reads the per-book list mode keyed by this view's file name; applySplit copies it into the
     * option before any upgrade.
     */
    public PageViewMode getSplitMode() {
        return MyApp.settings.getBookOption(this.getContext(), this.getFileName()).getListMode();
    }

    /**
     * The effective mode after applySplit, which may be TWO_PAGE where the stored setting says
     * AUTO_TWO_PAGE.
     */
    public PageViewMode getSplitMode_Real() {
        return this.getOption().pageMode;
    }

    @Override
    public TEzViewSimpleImage getView() {
        return this;
    }

    @Override
    public float getViewMaxHeight() {
        return this.viewMaxHeight2;
    }

    @Override
    public float getViewMaxWidth() {
        return this.viewMaxWidth2;
    }

    @Override
    public ColorMode getViewType() {
        return this.viewType;
    }

    @Override
    protected PageAction getMouseAction(final MotionEvent event) {
        // Delegates to the static mapping with the current pointer's tool type and button from
        // getMouse.
        return TEzViewSimpleImage.mapKeyAction(this.getMouse().toolType, this.getMouse().button);
    }

    /**
     * Paired with decrementBusy; each increment needs a matching decrement before auto-scroll is
     * stopped.
     */
    public void incrementBusy() {
        ++this.updateFlag;
    }

    public void updateSplitMode() {
        try {
            this.applySplit(this.getScreenWidth(), this.getScreenHeight());
        }
        catch(Exception e) {

        }
    }

    /**
     * For example, with a stored AUTO_TWO_PAGE and a 2400x1080 screen, TWO_PAGE is chosen only if
     * ThumbnailUtil.isRatioBeyondLimit(2400, 1080) is true. A zero width or height keeps
     * AUTO_TWO_PAGE, and any other stored mode is kept as is.
     */
    public void applySplit(final int width, final int height) {
        try {
            PageViewMode mode = this.getSplitMode();
            this.getOption().pageMode = mode;
            if(this.getOption().pageMode == PageViewMode.AUTO_TWO_PAGE && width > 0 && height > 0 && ThumbnailUtil.isRatioBeyondLimit(width, height)) {
                this.getOption().pageMode = PageViewMode.TWO_PAGE;
            }
        }
        catch(Exception e) {

        }
    }

    @Override
    protected PageAction getTapAction(final TapType tapType, final MotionEvent event) {
        return this.resolveTapAction(this.getViewType(), tapType, event);
    }

    /**
     * Counts down, and only the step that lands exactly on 0 stops auto-scroll and calls
     * onAutoScrollStop. For example, 1 becomes 0 and stops; 2 becomes 1 and returns; 0 becomes -1,
     * is reset to 0 and returns without stopping.
     */
    public void decrementBusy() {
        try {
            --this.updateFlag;
            if (this.updateFlag > 0) {
                return;
            }
            else if (this.updateFlag < 0) {
                this.updateFlag = 0;
                return;
            }
            this.stopAutoScrollInternal(false);
            this.onAutoScrollStop();
        }
        catch(Exception e) {

        }
    }

    @Override
    protected PageAction resolveTapAction(final ColorMode colorMode, final TapType tapType, final MotionEvent event) {
        // Passes the client size as ints, so the settings can relate the tap position to the view
        // size.
        return MyApp.settings.getTouchAction(colorMode, tapType, (int)this.getClientWidth(), (int)this.getClientHeight(), event);
    }

    /**
     * Called once from the constructor. The touch listener handles down and up, and the double-tap
     * listener routes taps into handleTouch.
     */
    public void setupListeners() {
        try {
            TEzViewSimpleImage that = this;
            this.view.setOnTouchListener((touchedView, event) -> {
                return that.onTouchEvent(touchedView, event);
            });
            this.view.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onDoubleTap(final MotionEvent event) {
                    // A double tap is marked handled and then treated as a single tap through
                    // onSingleTapConfirmed.
                    TEzViewSimpleImage.setHandled(TEzViewSimpleImage.this, true);
                    return this.onSingleTapConfirmed(event);
                }

                @Override
                public boolean onDoubleTapEvent(final MotionEvent event) {
                    // Intermediate double-tap events only mark the gesture handled and are not
                    // consumed.
                    TEzViewSimpleImage.setHandled(TEzViewSimpleImage.this, true);
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent event) {
                    try {
                        // The flag is set whether or not handleTouch consumed the tap; only an
                        // exception leaves it as it was, and the result is then false.
                        if (TEzViewSimpleImage.dispatchTap(TEzViewSimpleImage.this, event)) {
                            TEzViewSimpleImage.setHandled(TEzViewSimpleImage.this, true);
                            return true;
                        }

                        TEzViewSimpleImage.setHandled(TEzViewSimpleImage.this, true);
                    }
                    catch(Exception e) {

                    }

                    return false;
                }
            });
        }
        catch(Exception e) {

        }
    }

    @Override
    public void setClientHeight(final float value) {
        this.clientHeight2 = value;
    }

    @Override
    public void setClientWidth(final float value) {
        this.clientWidth2 = value;
    }

    @Override
    public void setOnListener(final ActionListener newListener) {
        this.listener = newListener;
    }

    /**
     * The pageMode copied from value is replaced when updateSplitMode reloads the book's list
     * mode, so only splitMode keeps the passed value unless that reload throws. With a file open,
     * ThreadUtils.enabled follows whether the resulting mode is webtoon. The increment-decrement
     * pair leaves the busy count unchanged, but it stops auto-scroll when the count was 0.
     */
    public void setSplitMode(final PageViewMode value) {
        this.getOption().splitMode = value;
        this.getOption().pageMode = this.getOption().splitMode;
        this.updateSplitMode();
        ThreadUtils.enable();
        if(this.getFileName() != null && !this.getFileName().isEmpty()) {
            ThreadUtils.enabled = this.getOption().pageMode.isWebToon();
            this.incrementBusy();
            this.decrementBusy();
        }
    }

    @Override
    public void setViewMaxHeight(final float value) {
        this.viewMaxHeight2 = value;
    }

    @Override
    public void setViewMaxWidth(final float value) {
        this.viewMaxWidth2 = value;
    }

    /**
     * Runs a resolved tap action. NONE returns false, PAGE_PREV and PAGE_NEXT return the result of
     * onAutoScrollFlag or onOptionFlag, and every other action, or a missing listener, returns
     * true.
     */
    public boolean handleAction(final MotionEvent event, final PageAction action) {
        boolean result = false;
        try {
            if(action == PageAction.NONE) {
                return result;
            } else if(action == PageAction.PAGE_PREV) {
                if(this.listener != null) {
                    result = this.listener.onAutoScrollFlag(true);
                    return result;
                }
            } else if(action == PageAction.PAGE_NEXT) {
                if(this.listener != null) {
                    result = this.listener.onOptionFlag(true);
                    return result;
                }
            }

            return true;
        }
        catch(Exception e) {

        }

        return result;
    }

    /** The page image file the view was last set to show (the thumbnail panel records it). */
    public String pagePath = "";
}
