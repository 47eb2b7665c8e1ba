/*
 * Declares operations on message objects typed as Object, including one that reads bytes between
 * position and limit.
 */
package com.google.android.gms.internal.auth;

interface v0_2 {
    void a(Object message);
    void c(Object message, Object other);
    Object zzd();
    boolean e(Object message, Object other);
    boolean d(Object message);
    void b(Object message, byte[] bytes, int position, int limit, N_2 registers);
    int zza(Object message);
}
