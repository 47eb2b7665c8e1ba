/*
 * Stand-in for the pen SDK's binder interface com.samsung.android.sdk.penremote.ISPenRemoteService
 * (Samsung's pen SDK is not served from a public registry): the pen service the app binds to. The
 * service exists only on Samsung devices with a pen, so here no binder ever connects and
 * asInterface gives null for a binder of another process.
 */
package com.samsung.android.sdk.penremote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISPenRemoteService extends IInterface {
    void registerSpenEventListener(int unitType, ISpenEventListener listener) throws RemoteException;

    void unregisterSpenEventListener(int unitType, ISpenEventListener listener) throws RemoteException;

    abstract class Stub {
        /** The service behind a binder of this process; null for any other binder. */
        public static ISPenRemoteService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface("com.samsung.android.sdk.penremote.ISPenRemoteService");
            return local instanceof ISPenRemoteService ? (ISPenRemoteService) local : null;
        }
    }
}
