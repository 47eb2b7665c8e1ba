/*
 * Play services stand-in (Play services are not served from Maven Central): the outcome of a Play
 * services call. Only the members that the app calls are added here.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
