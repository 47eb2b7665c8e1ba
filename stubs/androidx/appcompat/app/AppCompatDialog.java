/*
 * Stand-in for androidx.appcompat.app.AppCompatDialog (AndroidX is not served from Maven
 * Central): a platform Dialog without the window's own title bar, as AppCompat's is.
 */
package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class AppCompatDialog extends Dialog {

    public AppCompatDialog(Context context) {
        this(context, 0);
    }

    public AppCompatDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
