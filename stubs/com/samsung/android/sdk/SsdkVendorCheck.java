/*
 * Stand-in for Samsung's com.samsung.android.sdk.SsdkVendorCheck (Samsung's pen SDK is not served
 * from a public registry): tells whether the device is made by Samsung.
 */
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {
    private SsdkVendorCheck() {
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.BRAND);
    }
}
