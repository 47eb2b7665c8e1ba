/*
 * Works through a queue of page indices in the background, asking FileOps to render pages around
 * the one being viewed. preload, preloadPage and startPreload (through a new thread) fill the
 * static queue with addPagesAround and then call schedule, which starts a single Timer task firing
 * every 32 ms. Each tick pops indices from the front and hands them to tryRender until one render
 * succeeds or two fail. All state is static and shared: the queue and its mirrored count, the
 * container path of the queued document, the running and busy flags and the loader thread. stop
 * cancels the timer and with it clears the queue, and a tick that finds the queue empty calls stop
 * itself.
 */
package app.viewer;

import android.content.Context;

import app.book.PageInfo;
import app.remote.StoragePaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class PagePreloader {
    /**
     * Integer page indices, next first; compound steps also synchronize on the list itself.
     */
    private static final List pendingPages = Collections.synchronizedList(new ArrayList());

    /**
     * Copy of the queue size, updated after each change and read without locking by pendingSize
     * and the timer task.
     */
    public static int pendingCount = 0;
    /**
     * Container path of the document whose pages are queued; while it is empty, the next document
     * is accepted without clearing the queue.
     */
    private static String lastPath = "";
    private static Timer timer = null;
    private static boolean running = false;
    private static long lastRunTime = 0;
    /**
     * Set while a tick is working through the queue; other ticks return at once meanwhile.
     */
    private static boolean busy = false;
    private static Thread loaderThread = null;

    static Timer getTimer() {
        return timer;
    }

    static boolean isBusy() {
        return busy;
    }

    static long getLastRunTime() {
        return lastRunTime;
    }

    static int nextPage() {
        return popPending();
    }

    static void setRunning(boolean running) {
        PagePreloader.running = running;
    }

    static void setBusy(boolean b) {
        busy = b;
    }

    // Queues the pages around the current one, nearest first; a new document resets the queue.
    private static boolean addPagesAround(Context context, PageInfo page, int currentIndex, int range) {
        if (page == null) return false;
        try {
            if (currentIndex < 0 || currentIndex >= page.pageCount) {
                return false;
            }
            try {
                lock();
                synchronized (pendingPages) {
                    // A page from another container drops the whole old queue and queues just the
                    // current page, without neighbours.
                    if (lastPath != null && !lastPath.isEmpty() && !page.containerPath.equals(lastPath)) {
                        clearPending();
                        lastPath = page.containerPath;
                        pendingPages.add(currentIndex);
                    } else {
                        lastPath = page.containerPath;
                        // Window of range pages on each side, clamped to the document: with 100
                        // pages, current 5 and range 10 it is 0..15.
                        int startIndex = currentIndex - range;
                        int endIndex = currentIndex + range;

                        if (startIndex < 0) startIndex = 0;
                        if (endIndex >= page.pageCount) endIndex = page.pageCount - 1;

                        // Window pages queued by an earlier call are removed so they are re-added
                        // in this call's order.
                        for (int pageIndex = startIndex; pageIndex <= endIndex; pageIndex++) {
                            pendingPages.remove(Integer.valueOf(pageIndex));
                        }

                        // Each earlier page that isPageCached accepts is pushed on the front, so
                        // they end up nearest first: current-1, current-2, down to startIndex.
                        for (int pageIndex = startIndex; pageIndex < currentIndex; pageIndex++) {
                            if (pageIndex < 0 || pageIndex > endIndex) break;
                            if (isPageCached(context, pageIndex)) {
                                pendingPages.add(0, pageIndex);
                            }
                        }

                        int targetIndex = endIndex;
                        // Walking down from endIndex and pushing to the front leaves current+1
                        // first, ahead of the earlier pages. Each page isPageCached rejects raises
                        // targetIndex by one, so the window later reaches that many pages past
                        // endIndex, capped at the last page.
                        for (int pageIndex = endIndex; pageIndex > currentIndex; pageIndex--) {
                            if (pageIndex < startIndex || pageIndex < 0 || pageIndex > endIndex) break;
                            if (isPageCached(context, pageIndex)) {
                                pendingPages.add(0, pageIndex);
                                continue;
                            }
                            targetIndex++;
                        }
                        if (targetIndex >= page.pageCount) {
                            targetIndex = page.pageCount - 1;
                        }

                        // Pages from targetIndex down to endIndex that isPageCached accepts are
                        // then pushed ahead of the rest.
                        if (targetIndex != endIndex) {
                            for (int pageIndex = targetIndex; pageIndex > currentIndex; pageIndex--) {
                                if (pageIndex < endIndex || pageIndex < 0 || pageIndex > targetIndex) break;
                                if (isPageCached(context, pageIndex)) {
                                    pendingPages.add(0, pageIndex);
                                }
                            }
                        }
                        // The current page goes in front of everything.
                        pendingPages.add(0, currentIndex);
                    }
                    pendingCount = pendingPages.size();
                    // True when anything is queued, which tells the callers to schedule.
                    return pendingCount > 0;
                }
            } finally {
                unlock();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void preload(Context context, int pageIndex) {
        try {
            // Looks the page up with the false flag; nothing is queued when it returns null.
            PageInfo page = FileOps.getInstance().getPageInfo(context, pageIndex, false);
            if (page == null) {
                return;
            }
            if (addPagesAround(context, page, pageIndex, 10)) {
                schedule(context);
            }
        } catch (Exception e) {
        }
    }

    public static void preloadPage(Context context, PageInfo page, int pageIndex) {
        if (page == null) return;
        try {
            if (addPagesAround(context, page, pageIndex, 10)) {
                schedule(context);
            }
        } catch (Exception e) {
        }
    }

    public static int pendingSize() {
        return pendingCount;
    }

    /**
     * A page counts only when getPageInfo with the true flag returns it; an exception counts as
     * not.
     */
    private static boolean isPageCached(Context context, int pageIndex) {
        try {
            PageInfo page = FileOps.getInstance().getPageInfo(context, pageIndex, true);
            return page != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void lock() {
    }

    public static void unlock() {
    }

    public static void clearPending() {
        try {
            lock();
            lastPath = "";
            pendingCount = 0;
            synchronized (pendingPages) {
                pendingPages.clear();
            }
        } finally {
            unlock();
        }
    }

    /**
     * Negative indices are ignored. Any running preload is stopped before the new page is looked
     * up, and the queueing runs on a fresh thread so the caller does not wait for the neighbour
     * lookups.
     */
    public static void startPreload(Context context, int pageIndex) {
        if (pageIndex < 0) {
            return;
        }
        try {
            stop();
            if (loaderThread != null) {
                try {
                    Thread t = loaderThread;
                    loaderThread = null;
                    t.interrupt();
                } catch (Exception e) {
                }
            }
            PageInfo page = FileOps.getInstance().getPageInfo(context, pageIndex, false);

            if (page == null) return;

            loaderThread = new Thread(() -> loadPage(context, page, pageIndex));
            loaderThread.start();
        } catch (Exception e) {
        }
    }

    private static void schedule(Context context) {
        try {
            // Without a timer the flags can only be left from an earlier run, so they are reset.
            if (timer == null) {
                running = false;
                busy = false;
            }
            if (pendingSize() <= 0) {
                stop();
                return;
            }
            if (timer == null) {
                timer = new Timer();
                running = false;
                busy = false;
            }
            // Only one task runs per timer; a call while it is running leaves the new pages to
            // that task, which drains the same queue.
            if (running || timer == null) {
                return;
            }

            running = true;
            busy = false;
            lastRunTime = 0;

            // StoragePaths is initialized on the caller's thread before the timer task first runs.
            if (!StoragePaths.isInitialized()) {
                StoragePaths.ensureInitialized(context);
            }

            TimerTask task = createTask(context);
            if (task == null) {
                running = false;
                busy = false;
                return;
            }

            // First tick at once, then every 32 ms.
            timer.schedule(task, 0, 32);

        } catch (Exception e) {
            stop();
        }
    }

    private static int popPending() {
        try {
            // The count check avoids locking when the queue is known empty; the list is checked
            // again inside the lock.
            if (pendingSize() <= 0) {
                return -1;
            }
            try {
                lock();
                synchronized (pendingPages) {
                    if (pendingPages.isEmpty()) {
                        return -1;
                    }
                    int pageIndex = (Integer) pendingPages.get(0);
                    pendingPages.remove(0);
                    pendingCount = pendingPages.size();
                    return pageIndex;
                }
            } finally {
                unlock();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    // Each tick caches at most one page, skipping up to two pages that were not cached.
    private static TimerTask createTask(Context context) {
        try {
            return new TimerTask() {
                @Override
                public void run() {
                    if (lastRunTime > 0 && System.currentTimeMillis() - lastRunTime < 48) {
                        return;
                    }
                    if (busy) {
                        return;
                    }
                    if (timer == null || pendingSize() == 0) {
                        running = false;
                        stop();
                        return;
                    }
                    try {
                        busy = true;
                        int processed = 0;
                        // A tick ends after one successful render, after two failed ones, or when
                        // a page cannot be popped or looked up; in that last case the page has
                        // already left the queue.
                        while (processed < 2) {
                            if (timer == null || pendingSize() == 0) {
                                stop();
                                return;
                            }
                            try {
                                int pageIndex = nextPage();
                                if (pageIndex < 0) {
                                    return;
                                }
                                PageInfo page = FileOps.getInstance().getPageInfo(context, pageIndex, true);
                                if (page == null) {
                                    return;
                                }
                                boolean added = FileOps.getInstance().tryRender(context, page, pageIndex);
                                if (!added) {
                                    processed++;
                                    continue;
                                }
                                return;
                            } catch (Exception e) {
                                processed++;
                            }
                        }
                    } finally {
                        // Clearing busy in finally lets the next tick run even after an exception,
                        // and an emptied queue stops the timer.
                        busy = false;
                        if (pendingSize() == 0) {
                            running = false;
                            stop();
                        }
                    }
                }
            };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Interrupts the loader thread; the timer is cancelled and the queue cleared only when a timer
     * exists, so with no timer the queued pages stay while lastPath is reset.
     */
    public static void stop() {
        running = false;
        busy = false;
        lastRunTime = 0;
        lastPath = "";
        if (loaderThread != null) {
            try {
                Thread t = loaderThread;
                loaderThread = null;
                t.interrupt();
            } catch (Exception e) {
            }
            loaderThread = null;
        }
        Timer tempTimer = timer;
        if (tempTimer == null) {
            return;
        }
        try {
            // timer is nulled before cancel so a tick running now sees null and stops.
            timer = null;
            tempTimer.cancel();
        } catch (Exception e) {
        }
        clearPending();

        running = false;
        busy = false;
        lastRunTime = 0;
        lastPath = "";
    }

    public static void cancelAll() {
        stop();
    }

    /**
     * Runs on the loader thread started by startPreload.
     */
    private static void loadPage(Context context, PageInfo page, int pageIndex) {
        preloadPage(context, page, pageIndex);
    }
}
