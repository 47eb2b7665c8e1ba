package app.download;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the queued file tasks on one timer thread, so they run one after another in the order
 * they were scheduled.
 */
public class TimedExecutor {

    private Timer timer = null;

    public synchronized void schedule(TaskKind kind, TimerTask task) {
        if (timer == null) {
            timer = new Timer("file-tasks", true);
        }
        timer.schedule(task, 0L);
    }

    /**
     * Marks the end of a scheduled task. The single timer thread already keeps tasks apart, so
     * nothing is held between schedule and release.
     */
    public void release() {
    }

    /** Drops the tasks not yet started; a new timer is made for the next schedule. */
    public synchronized void cancelAll() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void shutdown() {
        cancelAll();
    }
}
