package com.google.android.gms.internal.auth;

import android.os.IInterface;

import com.google.android.gms.auth.api.accounttransfer.DeviceMetaData;
import com.google.android.gms.auth.api.accounttransfer.zzo;
import com.google.android.gms.auth.api.accounttransfer.zzw;
import com.google.android.gms.common.api.Status;

/**
 * Callbacks of the account transfer service, one method per call code of zzas.
 */
public interface zzat extends IInterface {
    void zzh(Status status);

    void zzf(Status status, zzw result);

    void zzg(Status status, zzo details);

    void zze();

    void zzd(Status status);

    void zzb(byte[] bytes);

    void zzc(DeviceMetaData metaData);
}
