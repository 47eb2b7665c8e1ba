package com.google.android.gms.internal.auth;

/**
 * The flag overrides read from a file, compared by value.
 */
abstract class zzdj {
}
