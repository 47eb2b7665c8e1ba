package com.google.android.gms.internal.auth;

import java.util.List;

/**
 * A list of message fields that can be copied into a larger mutable one.
 */
interface zzez extends List {
    /**
     * A mutable copy with room for capacity elements.
     */
    zzez zzd(int capacity);
}
