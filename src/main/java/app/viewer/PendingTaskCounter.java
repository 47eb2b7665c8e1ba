/*
 * Keeps a single static count of pending tasks; decrement never takes it below zero, and isIdle is
 * true only at zero.
 */
package app.viewer;

import android.app.Application;

/**
 * 処理中の件数を数える。
 */
public abstract class PendingTaskCounter extends Application {

    private static int pendingCount = 0;

    public static void increment() {
        pendingCount++;
    }

    public static void decrement() {
        pendingCount--;
        if (pendingCount < 0) pendingCount = 0;
    }

    public static boolean isIdle() {
        return pendingCount == 0;
    }
}
