/*
 * Runs a Runnable either on the calling thread or on one worker thread held in the thread field,
 * and lets callers stop or check that worker. dispatch (also reached through execute) cancels any
 * earlier worker, stamps lastTouched, bumps generation, then runs the job inline or hands it to
 * startThread. Cancelling interrupts the worker and, with reset, clears the field and zeroes
 * lastTouched, which is how isAlive and clearIfStopped later see it as gone. A run can keep the
 * value from getToken and ask isCurrent later whether a newer dispatch has replaced it.
 */
package app.download;

public class BackgroundTask {

    protected Thread thread = null;
    protected boolean running = false;
    /**
     * Wall-clock milliseconds from touch, or 0 after a resetting cancel.
     */
    protected long lastTouched = 0;
    public int attempts = 0;
    private long generation = 0;

    /**
     * Returns true only on the call that actually drops a worker that has finished or was
     * interrupted. With no worker, or one still running, it returns false and leaves the field as
     * it is.
     */
    public boolean clearIfStopped() {
        if(thread == null)
            return false;
        try {
            if (thread.isInterrupted() || !thread.isAlive()) {
                thread = null;
                return true;
            }
        } catch (Exception ex) {
            // silent
        }
        return false;
    }

    public void startThread(Runnable runnable) {
        if(runnable == null)
            return;

        try {
            // Cancelling first keeps at most one worker referenced: the old one is interrupted and
            // the field is then replaced.
            cancel();

            running = true;

            // The job goes through runSafely, so an exception it throws ends the worker quietly
            // instead of escaping the thread.
            this.thread = new Thread(() -> {
                runSafely(runnable);
            });

            this.thread.start();
        } catch(IllegalStateException e) {
            cancel();
        } catch(RuntimeException e) {
            cancel();
        } catch(Exception e) {
            cancel();
        }
    }

    public long getLastTouched() {
        return lastTouched;
    }

    /**
     * Alive means a referenced thread that is still running and not flagged as interrupted.
     */
    public boolean isAlive() {
        if(thread == null)
            return false;
        try {
            if (!thread.isInterrupted() && thread.isAlive())
                return true;
        } catch (Exception ex) {
            // silent
        }
        return false;
    }

    public boolean isAllowed() {
        return true;
    }

    /**
     * baseTime is ignored; both checks always allow.
     */
    public boolean isAllowedAt(long baseTime) {
       return isAllowed();
    }

    public void touch() {
        lastTouched = System.currentTimeMillis();
    }

    public void execute(Runnable runnable) {
        dispatch(runnable, false);
    }

    public void dispatch(Runnable runnable, boolean forceCurrentThread) {
        if(runnable == null)
            return;

        try {
            cancel();

            running = false;

            touch();
            // Bumping before the job starts makes isCurrent false for older runs, e.g. a run
            // holding token 3 sees generation 4 after the next dispatch.
            generation++;

            // Runs inline and returns synchronously when forced or when the caller is already off
            // the main thread. Only a main-thread caller without force gets a new worker. Passing
            // false means the ThreadUtils.enabled switch has no effect here.
            if(forceCurrentThread || !isOnMainThread(false)) {
                runnable.run();
                return;
            }

            startThread(runnable);
        } catch(IllegalStateException e) {
            cancel();
        } catch(RuntimeException e) {
            cancel();
        } catch(Exception e) {
            cancel();
        }
    }

    public void cancel() {
        cancelNow();
    }

    private void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch(IllegalStateException e) {
            // Cancels only while the field still holds this thread, so a failing run that a newer
            // dispatch already replaced leaves the newer worker alone.
            if(thread == Thread.currentThread()) cancel();
        } catch(RuntimeException e) {
            if(thread == Thread.currentThread()) cancel();
        } catch(Exception e) {
            if(thread == Thread.currentThread()) cancel();
        }
    }

    public void cancelNow() {
        interruptThread(true);
    }

    /**
     * With reset true, the field and lastTouched are cleared before the interrupt, so isAlive
     * answers false at once even while the old thread winds down. With reset false the thread is
     * only interrupted. With no worker, lastTouched is zeroed in both cases.
     */
    public void interruptThread(boolean reset) {
        final Thread current = thread;
        if(current != null) {
            try {
                if (reset == true) {
                    thread = null;
                    lastTouched = 0;
                }
                current.interrupt();
                current.notify();
            } catch (Exception ex) {
                // silent
            }
        } else
            lastTouched = 0;
    }

    private boolean isOnMainThread(boolean runBackground) {
        return ThreadUtils.isMainThread(runBackground);
    }

    /** Counts the runs handed to dispatch; a newer run changes it. */
    public long getGeneration() {
        return generation;
    }

    /** True while no run was dispatched after the one that read the generation. */
    public boolean isCurrent(long startGeneration) {
        return generation == startGeneration;
    }

    /** The run now current; isCurrent tells later whether it still is. */
    public long getToken() {
        return getGeneration();
    }

    /** True in a run whose thread was interrupted by cancel. */
    public boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }
}
