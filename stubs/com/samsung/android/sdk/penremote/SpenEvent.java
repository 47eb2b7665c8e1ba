/*
 * Stand-in for the pen SDK's com.samsung.android.sdk.penremote.SpenEvent (Samsung's pen SDK is not
 * served from a public registry): one event from the pen, a time and the values its unit reports.
 * No pen device exists here, so no event arrives.
 */
package com.samsung.android.sdk.penremote;

public class SpenEvent {
    private final long timeStamp;
    private final float[] values;

    public SpenEvent(long timeStamp, float[] values) {
        this.timeStamp = timeStamp;
        this.values = values;
    }

    float getValue(int index) {
        return values != null && index < values.length ? values[index] : 0F;
    }
}
