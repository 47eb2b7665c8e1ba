package com.google.android.gms.internal.auth;

import android.content.Context;

/**
 * The context that the flags are read in, with the file overrides in force.
 */
abstract class F_2 {
    abstract Context a();

    abstract zzdj b();
}
