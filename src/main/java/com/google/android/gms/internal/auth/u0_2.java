package com.google.android.gms.internal.auth;

final class u0_2 implements l0_2 {
    private final zzfx a;
    private final String b;
    private final Object[] c;
    private final int d;

    u0_2(zzfx schema, String info, Object[] objects) {
        this.a = schema;
        this.b = info;
        this.c = objects;

        char c = info.charAt(0);
        if (c < 0xD800) {
            this.d = c;
            return;
        }

        // The flags value must be split across multiple chars. The least significant 13 bits
        // are in the first char and each subsequent char carries 13 more bits.
        // The first char below the surrogate range holds the remaining high bits.
        int result = c & 0x1FFF;
        int shift = 13;

        int index = 1;
        while (true) {
            c = info.charAt(index);
            if (c >= 0xD800) {
                result |= (c & 0x1FFF) << shift;
                shift += 13;
                index++;
            } else {
                this.d = result | (c << shift);
                return;
            }
        }
    }

    final String a() {
        return this.b;
    }

    final Object[] b() {
        return this.c;
    }

    @Override
    public final zzfx zza() {
        return a;
    }

    @Override
    public final boolean zzb() {
        return (d & 2) == 2;
    }

    @Override
    public final int zzc() {
        return (d & 1) != 0 ? 1 : 2;
    }
}
