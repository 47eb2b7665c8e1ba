/*
 * Holds one static string that takePendingText hands out once: each read returns the stored value
 * and resets it to empty. initBase only forwards to StoragePaths.ensureInitialized.
 */
package app.viewer;

import android.content.Context;

import app.remote.StoragePaths;

/**
 * 一度だけ取り出せる文字列を保持する。
 */
public abstract class PendingValueHolder extends StoragePaths {

    private static String pendingText = "";

    public static String takePendingText() {
        String text = pendingText;
        pendingText = "";
        return text;
    }

    public static void initBase(Context context) {
        StoragePaths.ensureInitialized(context);
    }

    public static void setPendingText(String text) {
        pendingText = text;
    }
}
