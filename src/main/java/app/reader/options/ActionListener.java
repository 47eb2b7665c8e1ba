/*
 * Defines the callbacks a reader view uses to report touches, gestures, page turns, file and
 * folder requests, background and font changes, and lifecycle steps to its host. Subclasses
 * override just the hooks they need, and the rest keep inert defaults. The class has no fields, so
 * any state lives in the subclass. Two activity getters both read ContextHolder. Besides those
 * getters, only two defaults do more than return false, null or nothing. dispatchFlag routes a
 * flag to one of the two flag hooks, and onBackgroundDraw forwards to onBackColorChanged.
 * Overriding the target hook therefore changes what those callers see.
 */
package app.reader.options;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import app.remote.ContextHolder;
import app.remote.InputSource;
import app.remote.MouseButton;
import com.alvario.easyview.ezview.ReaderView;

// 기본 구현은 아무 것도 처리하지 않으며, boolean 함수는 false(처리하지 않음)를 반환한다.
@SuppressWarnings("unused")
public abstract class ActionListener
{
    /**
     * No dialog is built here: the default hands back the activity stored in ContextHolder, the
     * same one getActivity returns.
     */
    public androidx.appcompat.app.AppCompatActivity createDialog()
    {
        return ContextHolder.getActivity();
    }

    // 보기옵션 표시
    public boolean onOptionFlag(boolean visible)
    {
        return false;
    }

    // 자동넘김 표시
    public boolean onAutoScrollFlag(boolean visible)
    {
        return false;
    }

    public boolean onBookmark(String path, int page)
    {
        return false;
    }

    public void onSave()
    {
    }

    public boolean onFileSearch(String keyword, String folder, boolean subFolder)
    {
        return false;
    }

    public boolean onLongTouchAction(MotionEvent event, PageAction action)
    {
        return false;
    }

    public void onMessage(String message)
    {
    }

    public void onFileOpen(String fileName)
    {
    }

    public void onFolderOpen(String folderName)
    {
    }

    public Bitmap loadBitmap(ReaderView read, int model)
    {
        return null;
    }

    public boolean onGestureTap(MotionEvent event, InputSource inputSource, MouseButton button, TapType type, boolean alt)
    {
        return false;
    }

    public boolean onCornerTouch(MotionEvent event, TouchCorner corner)
    {
        return false;
    }

    public boolean onLinkTouch(MotionEvent event, String link)
    {
        return false;
    }

    public boolean onTextTouch(MotionEvent event, String text, int x, int y)
    {
        return false;
    }

    public void onRefresh()
    {
    }

    public boolean isBusy()
    {
        return false;
    }

    /**
     * A subclass that only needs the resulting colour can implement onBackColorChanged instead.
     * This default passes listId -1 and places gradient and horizontal in the zoomed and swiped
     * slots, in that order. For example, onBackgroundDraw(top, 0xFF202020, true, false, d) reaches
     * onBackColorChanged(-1, 0xFF202020, true, false).
     */
    public void onBackgroundDraw(int topColor, int bottomColor, boolean gradient, boolean horizontal, Drawable drawable)
    {
        // The second colour is the one the view keeps as its back colour.
        onBackColorChanged(-1, bottomColor, gradient, horizontal);
    }

    public void onStopAll()
    {
    }

    public void onLayoutChanged(int topColor, int bottomColor, boolean gradient, boolean horizontal)
    {
    }

    public boolean hasPendingWork()
    {
        return false;
    }

    public void onPause()
    {
    }

    public boolean toggleFullscreen(boolean visibe)
    {
        return false;
    }

    /**
     * Sends one visibility flag to the matching hook and returns that hook's answer unchanged;
     * with neither hook overridden the result is false.
     */
    public boolean dispatchFlag(boolean isOption, boolean isVisible)
    {
        boolean processed;
        // For example, dispatchFlag(false, true) calls onAutoScrollFlag(true), while
        // dispatchFlag(true, false) calls onOptionFlag(false).
        if(isOption == false)
            processed = onAutoScrollFlag(isVisible);
        else
            processed = onOptionFlag(isVisible);
        return processed;
    }

    public boolean handleTouchAction(MotionEvent event, PageAction action)
    {
        return false;
    }

    public boolean onTouchAction(MotionEvent event, PageAction action)
    {
        return false;
    }

    public void onDestroyView()
    {
    }

    public void onRedrawDone()
    {
    }

    public void onClose()
    {
    }

    /**
     * This single-argument hook is separate from the onTouch overload that also takes a
     * PageAction, so overriding one leaves the other at its default.
     */
    public boolean onTouch(MotionEvent event)
    {
        return false;
    }

    // ---- the text view's events (same rule: nothing handled by default)

    public androidx.appcompat.app.AppCompatActivity getActivity()
    {
        // Reads the same ContextHolder activity as createDialog, so overriding one of the two
        // getters does not change the other.
        return ContextHolder.getActivity();
    }

    public boolean onTouch(MotionEvent event, PageAction action)
    {
        return false;
    }

    public boolean onTouchAlt(MotionEvent event, PageAction action)
    {
        return false;
    }

    public boolean onTouchGesture(MotionEvent event)
    {
        return false;
    }

    /**
     * Shares onGestureTap's parameter list but is a distinct hook; each defaults to false on its
     * own.
     */
    public boolean onGestureEvent(MotionEvent event, InputSource source, MouseButton button, TapType type, boolean alt)
    {
        return false;
    }

    public void onTapEnd()
    {
    }

    public boolean onWheel(boolean forward)
    {
        return false;
    }

    public boolean onPageNext(boolean step)
    {
        return false;
    }

    public boolean onPagePrev(boolean step)
    {
        return false;
    }

    public void onBackgroundChanged(int type, int value, boolean refresh, boolean apply)
    {
    }

    public void refreshBackground()
    {
    }

    public void onFontReset()
    {
    }

    public void onFontFileSelected(String path)
    {
    }

    public boolean onInputEvent(String text, int index)
    {
        return false;
    }

    public void onMenuRequest()
    {
    }

    public boolean onLinkClick(String link, String anchor, boolean imageLink)
    {
        return false;
    }

    public boolean onImageClick(MotionEvent event, String path)
    {
        return false;
    }

    public boolean onContextMenu(MotionEvent event, String text, int start, int end)
    {
        return false;
    }

    public void onFileChanged(String message)
    {
    }

    public void onFileReset(String path)
    {
    }

    public void onPageClosed()
    {
    }

    /** A file starts to open in the view. */
    public void notifyOpen(String fileName)
    {
    }

    /** The view asks to open a file at a page; true when the listener opens it. */
    public boolean handleOpen(String fileName, int page)
    {
        return false;
    }

    public boolean onDoubleTapAction(MotionEvent event, PageAction action)
    {
        return false;
    }

    /** Whether read aloud is running, which keeps swipes from adjusting the speed. */
    public boolean isTtsActive()
    {
        return false;
    }

    /** The view's back colour changed (listId -1: the view is not a row of a list). */
    public void onBackColorChanged(int listId, int color, boolean zoomed, boolean swiped)
    {
    }

    /** A path was chosen in the view. */
    public void onPathSelected(String path)
    {
    }

    /** The view asks for a path to be opened. */
    public void onPathOpened(String path)
    {
    }
}
