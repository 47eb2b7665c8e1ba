/*
 * Receives incoming IAccountTransferCallbacks transactions and dispatches transaction codes 1
 * through 7 to the abstract handlers declared by zzat. Each case reads its arguments in the order
 * the sender wrote them, then calls zzc.zzb(parcel) before invoking the handler. No reply data is
 * written.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;

import com.google.android.gms.auth.api.accounttransfer.DeviceMetaData;
import com.google.android.gms.auth.api.accounttransfer.zzw;
import com.google.android.gms.common.api.Status;

public abstract class zzas extends zzb implements zzat {
    public zzas() {
        super("com.google.android.gms.auth.api.accounttransfer.internal.IAccountTransferCallbacks");
    }

    @Override
    protected final boolean l(int code, Parcel parcel, Parcel reply, int unused) {
        switch (code) {
            case 1:
                // Code 1 carries only a Status; codes 2 and 3 read a Status followed by a second
                // parcelable, and that order must match the sender.
                Status status = zzc.zza(parcel, Status.CREATOR);
                zzc.zzb(parcel);
                zzh(status);
                return true;
            case 2:
                Status status2 = zzc.zza(parcel, Status.CREATOR);
                zzw result = zzc.zza(parcel, zzw.CREATOR);
                zzc.zzb(parcel);
                zzf(status2, result);
                return true;
            case 3:
                Status status3 = zzc.zza(parcel, Status.CREATOR);
                com.google.android.gms.auth.api.accounttransfer.zzo details = zzc.zza(parcel,
                        com.google.android.gms.auth.api.accounttransfer.zzo.CREATOR);
                zzc.zzb(parcel);
                zzg(status3, details);
                return true;
            // Code 4 carries no arguments, so nothing is read from the parcel.
            case 4:
                zze();
                return true;
            case 5:
                Status status4 = zzc.zza(parcel, Status.CREATOR);
                zzc.zzb(parcel);
                zzd(status4);
                return true;
            case 6:
                // Code 6 reads a raw byte array rather than a parcelable.
                byte[] bytes = parcel.createByteArray();
                zzc.zzb(parcel);
                zzb(bytes);
                return true;
            case 7:
                DeviceMetaData metaData = zzc.zza(parcel, DeviceMetaData.CREATOR);
                zzc.zzb(parcel);
                zzc(metaData);
                return true;
            // Unknown codes return false, which tells Binder the transaction was not handled.
            default:
                return false;
        }
    }
}
