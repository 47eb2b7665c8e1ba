/*
 * Client-side base for calling a remote Binder interface. l() obtains a Parcel already stamped
 * with interface token b. Subclasses write arguments into it and send it with m() when they need
 * the reply, or with n() when they do not. Both recycle the request parcel, so it must not be
 * reused after the call.
 */
package com.google.android.gms.internal.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    private final IBinder a;
    private final String b;

    @Override
    public final IBinder asBinder() {
        return a;
    }

    protected final Parcel l() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(b);
        return parcel;
    }

    protected final Parcel m(int i, Parcel parcel) throws RemoteException {
        Parcel parcel2 = Parcel.obtain();
        try {
            // On success the reply parcel is returned and the caller must recycle it; it is
            // recycled here only when a RuntimeException escapes.
            a.transact(i, parcel, parcel2, 0);
            parcel2.readException();
            return parcel2;
        } catch (RuntimeException e) {
            parcel2.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    protected final void n(int i, Parcel parcel) {
        try {
            Parcel obtain = Parcel.obtain();
            try {
                // Any Throwable, checked RemoteException included, is rethrown unchecked, so n()
                // declares no exceptions.
                a.transact(i, parcel, obtain, 0);
                obtain.readException();
            } finally {
                parcel.recycle();
                obtain.recycle();
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    protected zza(IBinder iBinder, String str) {
        this.a = iBinder;
        this.b = str;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // The cast to T is erased at runtime, so checked exceptions pass through without a throws
        // clause; the RuntimeException return type lets callers write throw.
        throw (T) th;
    }
}
