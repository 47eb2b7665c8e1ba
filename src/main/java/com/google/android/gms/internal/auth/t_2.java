/*
 * Result of a proxy call: either the given Status with no response, so getResponse returns null,
 * or a ProxyResponse paired with Status.RESULT_SUCCESS.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.api.proxy.ProxyApi;
import com.google.android.gms.auth.api.proxy.ProxyResponse;
import com.google.android.gms.common.api.Status;

final class t_2 implements ProxyApi.ProxyResult {

    private final Status b;
    private ProxyResponse d;

    public t_2(Status status) {
        this.b = status;
    }

    public t_2(ProxyResponse response) {
        this.d = response;
        this.b = Status.RESULT_SUCCESS;
    }

    @Override
    public final ProxyResponse getResponse() {
        return d;
    }

    @Override
    public final Status getStatus() {
        return b;
    }
}
