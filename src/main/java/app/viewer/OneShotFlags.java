package app.viewer;

/**
 * One-way flags: each try* method sets its flag and returns whether it was already set, so the
 * first call returns false and later calls return true, until clear() resets them (all but started).
 */
public final class OneShotFlags {

    private boolean started = false, verified = false, finished=false;

    public boolean isAvailable() {
        return true;
    }

    public boolean tryStart() {
        if (!started) {
            started = true;
            return false;
        }
        return true;
    }

    public boolean tryVerify() {
        if (!verified) {
            verified = true;
            return false;
        }
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean tryFinish() {
        if (!finished) {
            finished = true;
            return false;
        }
        return true;
    }


    public void markStarted() {
        started = true;
    }


    public boolean isStarted() {
        return started;
    }

    /**
     * Resets the verify and finish flags, so their next try* call returns false again; started
     * stays, as it marks that the first start has passed.
     */
    public void clear() {
        verified = false;
        finished = false;
    }

}
