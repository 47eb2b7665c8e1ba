/*
 * Keeps at most one progress dialog alive, in the static field current, which the static helpers
 * read and update inside try/catch and then return (possibly null). createCurrent and
 * createAndShow first dismiss the previous dialog. The constructor gives cancelable dialogs a
 * horizontal bar and a cancel button, with the window pinned to the bottom, and gives the others a
 * spinner. Callers set the total with setTotalBytes before calling setProgressBytes, since both
 * pick kilobytes from the same threshold; they may also replace the message text or append to it.
 */
package app.dialog2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;

import java.text.NumberFormat;

import app.remote.ViewUtils;

import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;

public class AppProgressDialog extends ProgressDialog {
    /**
     * The single active dialog for all static helpers and for subclasses; every dismiss override
     * sets it back to null.
     */
    protected static AppProgressDialog current;
    /**
     * Static, so it reflects the most recently constructed dialog rather than each instance;
     * dismiss resets it to false.
     */
    private static boolean cancelable;
    /**
     * Set only by the cancel button; each new dialog resets it to false.
     */
    private static boolean cancelledByUser;
    protected boolean showing = false;
    protected String lastMessage = "";
    /**
     * Base text that appendMessage extends. appendMessage never updates it, so each appended part
     * replaces the previous one rather than piling up.
     */
    protected String messageText = "";
    protected long totalBytes = 0;
    /**
     * Non-null only while the percentage is visible.
     */
    protected NumberFormat percentFormat = null;
    /**
     * Caches the number format last applied, so it is only set again when the unit changes.
     */
    protected String progressFormat =  "";

    /**
     * Subclasses override onCancel; it runs when Back is released and when the cancel button is
     * pressed.
     */
    public static abstract class CancelCallback {
        public void onCancel() {}
    }

    // dark or light dialog theme
    private static int themeFor(Context c) {
        return ThemeHelper.isNightMode(c) ? 2131886435 : 2131886434;
    }

    public static boolean wasCancelledByUser() {
        boolean ret = false;
        try {
            ret = cancelledByUser;
        }
        catch (Exception e) {}
        return ret;
    }

    public static boolean isCurrentShowing() {
        boolean ret = false;
        try {
            if (current != null)
                ret = current.showing;
        }
        catch (Exception e) {}
        return ret;
    }

    public static boolean isCancelable() {
        boolean ret = false;
        try {
            ret = cancelable;
        }
        catch (Exception e) {}
        return ret;
    }

    public AppProgressDialog(Context srcActivity, int id) {
        super(srcActivity, id);
    }

    /**
     * Returns whether the dismissed dialog was showing. It calls MessageDispatcher.hideProgress
     * first and clears current even if dismiss throws.
     */
    public static boolean dismissCurrent() {

        boolean ret = false;

        try {
            MessageDispatcher.hideProgress();
            if (current != null) {
                ret = current.showing;
                current.dismiss();
            }
        }
        catch (Exception e) {}

        current = null;
        return ret;
    }

    public static AppProgressDialog createCurrent(Context srcActivity, boolean cancelable, CharSequence message, CancelCallback cancelCallback) {
        dismissCurrent();
        current = new AppProgressDialog(srcActivity, cancelable, message, cancelCallback);
        return current;
    }

    public AppProgressDialog(Context srcActivity, boolean cancelable, CharSequence message, CancelCallback cancelCallback) {
        this(srcActivity, themeFor(srcActivity));
        try {
            // Writes the static flag, so isCancelable reports it for every caller until some
            // dialog is dismissed.
            this.cancelable = cancelable;
            cancelledByUser = false;
            totalBytes = 0;
            setBaseMessage(message);
            setCanceledOnTouchOutside(false);
            // The listener returns false, so Back is not consumed and the dialog's own cancel
            // handling still runs.
            setOnKeyListener((di, code, ev) -> handleKey(cancelCallback, di, code, ev));

            if (cancelable) {
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                setCancelable(true);
                // The percentage stays hidden until setTotalBytes receives a total above 1.
                setPercentVisible(false);
                setButton(DialogInterface.BUTTON_NEGATIVE,
                        ViewUtils.getString(srcActivity, 2131820695),
                        (dlg, which) -> handleCancel(cancelCallback, dlg, which));
            }
            else {
                setProgressStyle(ProgressDialog.STYLE_SPINNER);
                setCancelable(false);
            }
            
            setOnDismissListener(di -> onDismissed(di));

            if (cancelable) {
                Window w = getWindow();
                if (w != null)
                    w.setGravity(Gravity.BOTTOM);
            }
        }
        catch (Exception e) {}
    }

    private static boolean handleKey(CancelCallback cb, DialogInterface i, int code, KeyEvent ev) {
        // Reacts only to the key release, so one Back press calls onCancel once. The callback runs
        // even when the dialog is not cancelable.
        if (ev.getAction() == KeyEvent.ACTION_UP) {
            if (code == KeyEvent.KEYCODE_BACK && cb != null) {
                cb.onCancel();
            }
        }
        return false;
    }

    private static void handleCancel(CancelCallback cb, DialogInterface dialog, int which) {
            // Unlike Back, the button marks the cancel as made by the user and swallows callback
            // errors before dismissing.
            cancelledByUser = true;
            if (cb != null) {
                try {
                    cb.onCancel();
                } catch (Exception e) {
                }
            }
            dismissCurrent();
    }

    private void onDismissed(DialogInterface di) {
        showing = false;
    }


    /** append a message to current dialog message */
    public static AppProgressDialog appendMessage(CharSequence message) {
        try {
            String strMsg;
            // With no base text the appended part is shown on its own; otherwise it follows the
            // base after an arrow, so "Copying" plus "2 MB" shows "Copying ⇒ 2 MB".
            if (current.messageText.isEmpty())
                strMsg = message.toString();
            else
                strMsg = current.messageText + " \u21d2 " + message;
			
            current.setMessage(strMsg);
        }
        catch (Exception e) {}
        return current;
    }

    /** callback from app */
    public static AppProgressDialog setMessageText(CharSequence message) {

        try {
            // Replaces the base text, so later appends build on this message.
            current.messageText = message.toString();
            
            current.setMessage(message);
        }
        catch (Exception e) {}

        return current;
    }


    public static AppProgressDialog setTotalBytes(long totalBytes) {
        try {
            current.totalBytes = totalBytes;

            // The percentage is shown only for totals of 2 or more; 0 or 1 hides it.
            current.setPercentVisible(totalBytes > 1L);
        
            // Totals of 10_240 bytes and up are shown in KB: 20_480 gives a max of 20 with the KB
            // format. Integer division truncates, so 10_500 also gives 10. Smaller totals keep
            // byte units.
            if (totalBytes >= 10_240L) {
                totalBytes /= 1024;
                // The format and the max are rewritten only when the max actually changes.
                if (current.getMax() != totalBytes) {
                    // set KB as measure
                    if (current.progressFormat == null || current.progressFormat.isEmpty() || !current.progressFormat.equals("%d KB / %d KB  "))
                        current.setProgressNumberFormat(current.progressFormat = "%d KB / %d KB  ");
                    current.setMax((int) totalBytes);
                }
            } else {
                if (current.getMax() != totalBytes){
                    if (current.progressFormat == null || current.progressFormat.isEmpty() || !current.progressFormat.equals("%d byte / %d byte  "))
                        current.setProgressNumberFormat(current.progressFormat = "%d byte / %d byte  ");
                    current.setMax((int) totalBytes);
                }
            }
        }
        catch (Exception e) {}

        return current;
    }


    public static AppProgressDialog setProgressBytes(long progressBytes) {

        try {
            // The unit must match setTotalBytes: totalBytes holds the stored total, and the
            // same 10_240 threshold decides KB. For example, a total of 20_480 and progress of
            // 10_240 set the progress to 10.
            if (current.totalBytes >= 10_240L) {
                progressBytes /= 1024;
                if (current.getProgress() != progressBytes)
                    current.setProgress((int) progressBytes);
            }
            else {
                if (current.getProgress() != progressBytes)
                    current.setProgress((int) progressBytes);
            }
			
            // A max below 1 means no total was set, so the progress size is appended to the
            // message text instead.
            if (current.getMax() < 1) {
                CharSequence message = ViewUtils.formatSize(progressBytes);
                appendMessage(message);
            }
        }
        catch (Exception e) {}

        return current;
    }
    
    
    /**
     * Replaces any current dialog and shows the new one; it returns current, which is null if
     * construction failed.
     */
    public static AppProgressDialog createAndShow(Context srcActivity, boolean cancelable, CharSequence message, CancelCallback cancelCallback) {
		
        try {
            createCurrent(srcActivity, cancelable, message, cancelCallback);
            current.show();
        }
        catch (Exception e) {}
        return current;
    }

    public static void showCurrent() {
        if (current != null) {
            try {
                current.show();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Each new non-empty text is stored, so a second identical call returns true. A null message
     * resets the stored text to empty.
     */
    protected boolean isSameMessage(CharSequence message) {
        if (message == null) {
            lastMessage = "";
            return false;
        }
        
        try {
            String newTextMsg = message.toString();

            if (!newTextMsg.isEmpty() && lastMessage.equals(newTextMsg))
                return true;
            lastMessage = newTextMsg;
        }
        catch (Exception e) {}
        return false;
    }

    @Override // Dialog
    public void dismiss() {
        showing = false;
        // Clearing the shared flag stops the message dialog from treating a closed dialog as
        // cancelable.
        cancelable = false;
        super.dismiss();
        current = null;
    }


    public void setBaseMessage(CharSequence message) {
        try {
            // A null message throws here, which leaves both the stored text and the shown message
            // unchanged.
            messageText = message.toString();
            setMessage(message);
        } catch (Exception e) {
        }
    }

    public void setPercentVisible(boolean visible) {
        try {
            if (visible) {
                // The format is created once with two fraction digits, so 0.5 shows as 50.00% in
                // an English locale.
                if (percentFormat == null) {
                    percentFormat = NumberFormat.getPercentInstance();
                    percentFormat.setMinimumFractionDigits(2);
                    setProgressPercentFormat(percentFormat);
                }
            }
            else {
                percentFormat = null;
                setProgressPercentFormat(null);
            }
        }
        catch (Exception e) {}
    }

    @Override // ProgressDialog
    public void setMessage(CharSequence message) {


        super.setMessage(message);
    }

    @Override // Dialog
    public void show() {
        showing = true;
        super.show();
    }
}
