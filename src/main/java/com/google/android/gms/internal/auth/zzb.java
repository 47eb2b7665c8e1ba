/*
 * Server-side base for Binder stubs: it registers itself under the given descriptor and routes
 * each incoming transaction to l(), which subclasses override to decode arguments.
 */
package com.google.android.gms.internal.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb extends Binder implements IInterface {
    protected zzb(String str) {
        attachInterface(this, str);
    }

    protected boolean l(int i, Parcel parcel, Parcel parcel2, int i2) {
        // The base version throws NullPointerException, so every stub must override l().
        throw null;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above 16777215 (0xFFFFFF) are first offered to Binder's own handling and reach l()
        // only if it declines; codes at or below it must carry the matching interface token, or
        // enforceInterface throws.
        if (i > 16777215) {
            if (super.onTransact(i, parcel, parcel2, i2)) {
                return true;
            }
        } else {
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return l(i, parcel, parcel2, i2);
    }
}
