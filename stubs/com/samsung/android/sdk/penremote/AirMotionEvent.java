/*
 * Stand-in for the pen SDK's com.samsung.android.sdk.penremote.AirMotionEvent (Samsung's pen SDK is
 * not served from a public registry): the pen's movement in the air, read from a SpenEvent.
 */
package com.samsung.android.sdk.penremote;

public class AirMotionEvent {
    private final SpenEvent event;

    public AirMotionEvent(SpenEvent event) {
        this.event = event;
    }

    public float getDeltaX() {
        return event.getValue(0);
    }

    public float getDeltaY() {
        return event.getValue(1);
    }
}
