package com.google.android.gms.internal.auth;

import java.util.AbstractList;

/**
 * Base of the field lists: a list that is mutable or frozen from the start.
 */
abstract class L_2 extends AbstractList implements zzez {
    private final boolean mutable;

    L_2(boolean mutable) {
        this.mutable = mutable;
    }

    /**
     * Every change goes through here first; a frozen list refuses it.
     */
    protected final void a() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }
}
