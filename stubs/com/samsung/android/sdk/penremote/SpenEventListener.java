/*
 * Stand-in for the pen SDK's com.samsung.android.sdk.penremote.SpenEventListener (Samsung's pen SDK
 * is not served from a public registry): told of the events of a registered pen unit.
 */
package com.samsung.android.sdk.penremote;

public interface SpenEventListener {
    void onEvent(SpenEvent event);
}
