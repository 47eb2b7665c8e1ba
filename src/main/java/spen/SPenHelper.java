package spen;

import android.app.Activity;

/**
 * Stand-in for the Samsung S-Pen remote (air actions) that a reader attaches to: there is no pen
 * device here, so nothing is ever attached and detaching has nothing to release.
 */
public class SPenHelper {

    private Activity attached;

    /** Releases the pen from the activity it was attached to. */
    public void detach(Activity activity) {
        if (attached == activity) attached = null;
    }
}
