/*
 * Play services stand-in (Play services are not served from Maven Central): the results of the
 * auth proxy calls. Only the members that the app calls are added here.
 */
package com.google.android.gms.auth.api.proxy;

import com.google.android.gms.common.api.Result;

public interface ProxyApi {

    interface ProxyResult extends Result {
        ProxyResponse getResponse();
    }

    interface SpatulaHeaderResult extends Result {
        String getSpatulaHeader();
    }
}
