package com.google.android.gms.internal.auth;

import android.os.IInterface;

import com.google.android.gms.auth.api.proxy.ProxyResponse;

/**
 * Callbacks of the auth service: call 1 hands back a proxied response, call 2 a header value.
 */
public interface zzbg extends IInterface {
    void zzb(ProxyResponse proxyResponse);

    void zzc(String value);
}
