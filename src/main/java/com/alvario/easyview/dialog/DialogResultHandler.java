package com.alvario.easyview.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Results of the system pickers that the settings pages start: a folder granted through the
 * storage access picker is kept readable and writable across restarts.
 */
public final class DialogResultHandler {

    private DialogResultHandler() {
    }

    /** True when the result was a granted folder and its access has been kept. */
    public static boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null || resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        Uri tree = data.getData();
        if (tree == null || !DocumentsContract.isTreeUri(tree)) {
            return false;
        }
        try {
            activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
