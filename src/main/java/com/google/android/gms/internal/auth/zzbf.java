/*
 * Receives incoming IAuthCallbacks transactions: code 1 passes a ProxyResponse to zzb, and code 2
 * passes a String to zzc.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;

import com.google.android.gms.auth.api.proxy.ProxyResponse;

public abstract class zzbf extends zzb implements zzbg {

    public zzbf() {
        super("com.google.android.gms.auth.api.internal.IAuthCallbacks");
    }

    @Override
    protected final boolean l(int code, Parcel parcel, Parcel reply, int unused) {
        switch (code) {
            case 1:
                ProxyResponse proxyResponse = zzc.zza(parcel, ProxyResponse.CREATOR);
                zzc.zzb(parcel);
                zzb(proxyResponse);
                break;
            case 2:
                String value = parcel.readString();
                zzc.zzb(parcel);
                zzc(value);
                break;
            default:
                return false;
        }
        // Only the two handled codes write the no-exception header; unknown codes return false
        // before anything is written.
        reply.writeNoException();
        return true;
    }
}
