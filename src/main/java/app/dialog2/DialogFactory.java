/*
 * Creates an AlertDialog from a builder and waits until it is shown before styling its window. The
 * show listener applies a forced background, then attaches extra styling to the window's root
 * view. A null builder or a failed create returns null, and styling errors are swallowed so the
 * dialog still shows.
 */
package app.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.BaseDialog2;

public abstract class DialogFactory {

    public static AlertDialog buildStyledDialog(AlertDialog.Builder builder, int forceTextColor, int forceBackColor, int forceBackDrawable) {
        if (builder == null)
            return null;

        AlertDialog dlg = null;
        try {
            dlg = builder.create();
        }
        catch (Exception e) {
            return null;
        }

        final AlertDialog d = dlg;

        // style the window once shown
        try {
            // The listener captures d, because dlg is reassigned above and so cannot be used
            // inside the lambda.
            dlg.setOnShowListener(di -> applyWindowStyle(d, forceBackColor, forceBackDrawable, di));
        }
        catch (Exception e) {
        }
        return dlg;
    }

    private static void applyWindowStyle(AlertDialog dlg, int bgColor, int bgResource, DialogInterface di) {
        try {
            if (dlg.getWindow() != null) {
                // The background colour takes precedence over the drawable resource; only values
                // other than zero are applied.
                if (bgColor != 0 && dlg.getWindow().getDecorView() != null)
                    dlg.getWindow().getDecorView().setBackgroundColor(bgColor);
                else if (bgResource > 0)
                    dlg.getWindow().setBackgroundDrawableResource(bgResource);
            }
        }
        catch (Exception e) {}
		
        // A separate try block, so a failure while setting the background does not stop this
        // attach call, which passes the light-mode and white-background settings read from the
        // window's context.
        try {
            Context cx = dlg.getWindow().getContext();
            BaseDialog2.attachTo(null, (ViewGroup) dlg.getWindow().getDecorView().getRootView(), MyApp.settings.isLightMode(cx), MyApp.settings.isWhiteBackground(cx));
        }
        catch (Exception e) {}
    }
}
