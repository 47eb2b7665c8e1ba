/*
 * Client proxy for IAuthService. Each method writes the callbacks binder, plus the request for
 * zze, after the interface token and sends it with n(). That call blocks until the remote side
 * finishes and then discards the reply.
 */
package com.google.android.gms.internal.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.auth.api.proxy.ProxyRequest;

public final class zzbh extends zza implements IInterface {

    zzbh(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }

    public final void zzd(zzbg authCallbacks) {
        Parcel parcel = l();
        zzc.zzd(parcel, authCallbacks);
        // Transaction code 3; zze uses code 1, and the argument order must match what the service
        // reads.
        n(3, parcel);
    }

    public final void zze(zzbg authCallbacks, ProxyRequest proxyRequest) {
        Parcel parcel = l();
        zzc.zzd(parcel, authCallbacks);
        zzc.zzc(parcel, proxyRequest);
        n(1, parcel);
    }
}
