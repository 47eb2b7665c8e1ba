/*
 * SafeParcelable holding a required String and PendingIntent. writeToParcel emits field 1 as
 * version b, field 2 as the string and field 3 as the intent, inside an object header. CREATOR is
 * a zzbc instance.
 */
package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@SafeParcelable.Class(creator = "UserChallengeRequestCreator")
public final class zzbb extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzbb> CREATOR = new zzbc();
    final int b;
    @SafeParcelable.Field(id = 2)
    public final String zzb;
    @SafeParcelable.Field(id = 3)
    public final PendingIntent zzc;

    zzbb(int versionCode, String str, PendingIntent pendingIntent) {
        // The versionCode argument is not used; b is always 1.
        this.b = 1;
        // checkNotNull throws on null, so both public fields are never null after construction.
        this.zzb = Preconditions.checkNotNull(str);
        this.zzc = Preconditions.checkNotNull(pendingIntent);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The returned start position must be passed to finishObjectHeader, which records the
        // object's total length.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.b);
        SafeParcelWriter.writeString(parcel, 2, this.zzb, false);
        // Flags i are passed through to the PendingIntent's own parceling.
        SafeParcelWriter.writeParcelable(parcel, 3, this.zzc, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

    public zzbb(String str, PendingIntent pendingIntent) {
        this(1, str, pendingIntent);
    }
}
