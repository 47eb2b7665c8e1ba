/*
 * Looks up the v0_2 operations for a given Class.
 */
package com.google.android.gms.internal.auth;

interface w0_2 {
    v0_2 a(Class type);
}
