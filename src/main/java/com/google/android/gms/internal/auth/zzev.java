package com.google.android.gms.internal.auth;

/**
 * Base of the generated message classes of this package; holds the fields that the parser did
 * not know.
 */
public abstract class zzev {
    Object unknownFields;
}
