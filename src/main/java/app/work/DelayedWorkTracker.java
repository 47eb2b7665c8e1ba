/*
 * Defers a WorkSpec until its next run time. schedule() first cancels any runnable still pending
 * for the same work id. It then posts a new runnable through the RunnableScheduler, and that
 * runnable hands the work to the Scheduler when it fires. Pending runnables are kept per work id,
 * so cancel(id) can withdraw one before it runs.
 */
package app.work;

import java.util.HashMap;
import java.util.Map;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

public class DelayedWorkTracker {
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Scheduler processor;
    private final RunnableScheduler alarm;
    /**
     * Maps a work id to the runnable posted for it. There is at most one per id, because schedule
     * replaces the entry and cancel removes it.
     */
    private final Map pending;

    public DelayedWorkTracker(Scheduler processor, RunnableScheduler alarm) {
        this.processor = processor;
        this.alarm = alarm;
        this.pending = new HashMap();
    }

    public void schedule(final WorkSpec work) {
        Runnable runnable = (Runnable) this.pending.remove(work.id);
        if (runnable != null) {
            this.alarm.cancel(runnable);
        }
        Runnable runnable2 = new Runnable() {
            public void run() {
                Logger.get().debug(DelayedWorkTracker.TAG, String.format("Scheduling work %s", new Object[]{work.id}));
                DelayedWorkTracker.this.processor.schedule(work);
            }
        };
        this.pending.put(work.id, runnable2);
        this.alarm.scheduleWithDelay(work.calculateNextRunTime() - System.currentTimeMillis(), runnable2);
    }

    public void cancel(String id) {
        Runnable token = (Runnable) this.pending.remove(id);
        if (token != null) {
            this.alarm.cancel(token);
        }
    }
}
