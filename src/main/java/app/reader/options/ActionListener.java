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
     * Returns ContextHolder's current activity rather than building a new dialog.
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

    /**
     * The default returns null, so callers get no bitmap unless this is overridden.
     */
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

    /**
     * The default reports not busy.
     */
    public boolean isBusy()
    {
        return false;
    }

    public void onBackgroundDraw(int width, int height, boolean isPreview, boolean canvasDraw, Drawable drawable)
    {
    }

    public void onStopAll()
    {
    }

    public void onLayoutChanged(int width, int height, boolean isPreview, boolean canvasDraw)
    {
    }

    /**
     * The default reports no pending work.
     */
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
     * Both target handlers return false by default, so this returns false unless a subclass
     * overrides the one chosen.
     */
    public boolean dispatchFlag(boolean isOption, boolean isVisible)
    {
        boolean processed;
        // isOption false routes to the auto scroll flag, and true routes to the option flag.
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

    public boolean onTouch(MotionEvent event)
    {
        return false;
    }
}
