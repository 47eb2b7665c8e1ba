package com.google.android.gms.internal.auth;

/**
 * Holds the values that the array decoders hand back beside the new position.
 */
final class N_2 {
}
