package com.google.android.gms.internal.auth;

/**
 * What the schema of a message class needs to know: its default instance, whether it uses the
 * message-set wire format, and its syntax (1 or 2).
 */
interface l0_2 {
    zzfx zza();

    boolean zzb();

    int zzc();
}
