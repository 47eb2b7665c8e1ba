/*
 * Play services stand-in (Play services are not served from Maven Central): a Parcelable written
 * field by field with SafeParcelWriter, and the annotations that describe its fields. Only the
 * members that the app calls are added here.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {

    @interface Class {
        String creator();
    }

    @interface Field {
        int id();
    }
}
