/*
 * Result holding either a failure Status with an empty header string, or a header string paired
 * with Status.RESULT_SUCCESS. Both constructors reject null, so getSpatulaHeader never returns
 * null.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.api.proxy.ProxyApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;

public final class zzbv implements ProxyApi.SpatulaHeaderResult {

    private final Status b;
    private final String d;

    public zzbv(Status status) {
        this.b = Preconditions.checkNotNull(status);
        this.d = "";
    }

    public zzbv(String spatulaHeader) {
        this.d = Preconditions.checkNotNull(spatulaHeader);
        this.b = Status.RESULT_SUCCESS;
    }

    @Override
    public final String getSpatulaHeader() {
        return d;
    }

    @Override
    public final Status getStatus() {
        return b;
    }
}
