package app.remote;

/** Zoom levels that change how the image view handles touches. */
public final class ZoomLimits {
    /** At this zoom or above, a tap on a page-turn zone no longer turns the page. */
    public static final float PAGE_TURN_MAX = 2.0F;

    private ZoomLimits() {
    }
}
