package com.google.android.gms.internal.auth;

/**
 * A message of this package's protocol buffers.
 */
interface zzfx {
}
