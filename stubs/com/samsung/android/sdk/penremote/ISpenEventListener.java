/*
 * Stand-in for the pen SDK's binder interface com.samsung.android.sdk.penremote.ISpenEventListener
 * (Samsung's pen SDK is not served from a public registry): the listener the pen service calls.
 */
package com.samsung.android.sdk.penremote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ISpenEventListener extends IInterface {
    void onEvent(SpenEvent event);

    abstract class Stub extends Binder implements ISpenEventListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
