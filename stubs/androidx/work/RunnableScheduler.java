/*
 * Stands in for WorkManager's androidx.work.RunnableScheduler (AndroidX is not served from Maven
 * Central): runs a Runnable after a delay, or takes it back.
 */
package androidx.work;

public interface RunnableScheduler {
    void scheduleWithDelay(long delayInMillis, Runnable runnable);

    void cancel(Runnable runnable);
}
