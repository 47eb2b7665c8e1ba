/*
 * Stands in for WorkManager's androidx.work.impl.Scheduler (AndroidX is not served from Maven
 * Central): takes work to run. Only the members that the app calls are added here.
 */
package androidx.work.impl;

import androidx.work.impl.model.WorkSpec;

public interface Scheduler {
    void schedule(WorkSpec... workSpecs);
}
