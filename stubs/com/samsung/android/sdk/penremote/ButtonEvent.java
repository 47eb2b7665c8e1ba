/*
 * Stand-in for the pen SDK's com.samsung.android.sdk.penremote.ButtonEvent (Samsung's pen SDK is
 * not served from a public registry): the pen button's press or release, read from a SpenEvent.
 */
package com.samsung.android.sdk.penremote;

public class ButtonEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;

    private final SpenEvent event;

    public ButtonEvent(SpenEvent event) {
        this.event = event;
    }

    public int getAction() {
        return (int) event.getValue(0);
    }
}
