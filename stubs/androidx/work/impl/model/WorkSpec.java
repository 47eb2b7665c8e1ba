/*
 * Stands in for WorkManager's androidx.work.impl.model.WorkSpec (AndroidX is not served from Maven
 * Central): one piece of one-time work and when it may run. Only the members that the app calls
 * are added here.
 */
package androidx.work.impl.model;

public final class WorkSpec {
    public final String id;
    public final String workerClassName;
    public long initialDelay;
    public long lastEnqueueTime;

    public WorkSpec(String id, String workerClassName) {
        this.id = id;
        this.workerClassName = workerClassName;
    }

    /** When the work may next run: its initial delay after it was enqueued. */
    public long calculateNextRunTime() {
        return lastEnqueueTime + initialDelay;
    }
}
