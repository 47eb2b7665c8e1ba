/*
 * Immutable F_2 that pairs an Android Context with a zzdj value. Equality, hashing and toString
 * all use both fields. Neither field may be null, because equals and hashCode call methods on them
 * directly.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;

final class w_2 extends F_2 {
    private final Context a;
    private final zzdj b;

    @Override
    final Context a() {
        return a;
    }

    @Override
    final zzdj b() {
        return b;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) return true;

        // Accepts any F_2 implementation and compares through its accessors, so it can equal
        // instances of other F_2 classes.
        if (object instanceof F_2) {
            F_2 f = (F_2) object;

            if (a.equals(f.a())) {
                if (b.equals(f.b())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiply-xor mix with constant 1000003 over both fields, consistent with equals
        // comparing exactly those two.
        return ((a.hashCode() ^ 1000003) * 1000003) ^ b.hashCode();
    }

    @Override
    public final String toString() {
        return "FlagsContext{context=" + a.toString() + ", hermeticFileOverrides=" + b.toString() + "}";
    }

    w_2(Context context, zzdj hermeticFileOverrides) {
        this.a = context;
        this.b = hermeticFileOverrides;
    }
}
