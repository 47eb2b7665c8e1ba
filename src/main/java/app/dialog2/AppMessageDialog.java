/*
 * Message dialog that cannot be cancelled, built on the static current slot shared with
 * AppProgressDialog. showOrUpdate reuses the current dialog when it is already a message dialog
 * and updates the title and text only if the message changed; otherwise it dismisses what is there
 * and creates a new one. A positive delay posts the show to the main looper instead of showing at
 * once. dismiss removes that pending task, so a dialog dismissed before the delay ends never
 * appears.
 */
package app.dialog2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppMessageDialog extends AppProgressDialog {
    
    
    /**
     * Posts the delayed show on the main thread; dismiss removes its pending task and sets it to
     * null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable showTask = null;
    

    public AppMessageDialog(Context srcActivity, CharSequence title, CharSequence message) {
        super(srcActivity, false, message, null);
        
        try {
            if (title != null && title.length() > 0)
                setTitle(title);
            setCancelable(false);
            // Consuming every key, Back included, keeps the dialog open until code dismisses it.
            setOnKeyListener((di, code, ev) -> true);
        }
        catch (Exception e) {}

    }
    
    
    /** shows the current dialog after a delay */
    private static void showDelayed() {
        try {
            if (current == null)
                return;

            current.show();
        }
        catch (Exception e) {}
    }

    
    /** Creates the Message dialog or update the message */
    public static AppMessageDialog showOrUpdate(Context srcActivity, CharSequence title, CharSequence message, long ms) {
        
        try {
            // Any other dialog type in current is replaced, so the casts below only ever see an
            // AppMessageDialog or null.
            if (!(current instanceof AppMessageDialog))
                dismissCurrent();
        }
        catch (Exception e) {}
        
        // A true flag means the last dialog constructed was cancelable and has not been dismissed,
        // so that dialog is replaced too.
        if (isCancelable())
            dismissCurrent();
        
        // update the existing dialog
        if (AppProgressDialog.current != null) {

            try {
                // isSameMessage also stores the new text, so repeated calls with identical text
                // skip the redundant updates.
                if (!current.isSameMessage(message)) {
                    if (title != null && title.length() > 0)
                        current.setTitle(title);
                    current.setMessage(message);
                    // Also stores the text in messageText, which appendMessage builds on.
                    AppProgressDialog.setMessageText(message);
                }
            }
            catch (Exception e) {}
            return (AppMessageDialog) current;
        }
        
        AppProgressDialog created;
        try {
            current = new AppMessageDialog(srcActivity, title, message);
            current.setMessage(message);
            current.setBaseMessage(message);
            created = current;

            // show after a delay
            if (ms > 0) {
                AppMessageDialog dlg = (AppMessageDialog) current;
                if (dlg.handler == null) dlg.handler = new Handler(Looper.getMainLooper());
                // The task shows whatever current holds when it fires; dismiss removes it from the
                // handler before then.
                dlg.showTask = () -> showDelayed();
                dlg.handler.postDelayed(dlg.showTask, ms);
                return (AppMessageDialog) current;
            }
        }
        catch (Exception e) {
            // On failure the dialog is discarded and the method returns null, because
            // dismissCurrent clears current.
            dismissCurrent();
            return (AppMessageDialog) current;
        }
        try {
            created.show();
        }
        catch (Exception e) {}
        return (AppMessageDialog) current;
    }
    
    
    /** check for same messages */
    @Override
    protected boolean isSameMessage(CharSequence message) {
        if (message == null) {
            lastMessage = null;
            return false;
        }
        
        try {
            String newTextMsg = message.toString();
            // Empty text never counts as a repeat.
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
        
        // cancel the pending delayed show
        if (handler != null) {
            if (showTask != null) {
                try { handler.removeCallbacks(showTask); }
                catch (Exception e) {}
                showTask = null;
            }
            // Only a handler running on a looper other than the main one has its looper quit; the
            // main looper is left running.
            if (handler.getLooper() != Looper.getMainLooper())
            try { handler.getLooper().quit(); }
            catch (Exception e) {}
            handler = null;
        }
        // super.dismiss also resets the shared cancelable flag and clears current.
        super.dismiss();
        current = null;
        showTask = null;
    }

}
