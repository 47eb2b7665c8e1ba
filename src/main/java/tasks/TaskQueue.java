package tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A queue of background jobs that run one after another on a single worker thread; the viewers
 * shut it down when they close.
 */
public class TaskQueue extends ThreadPoolExecutor {
    public TaskQueue() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
