/*
 * Play services stand-in (Play services are not served from Maven Central): what account transfer
 * tells about the device, parcelable. Only the members that the app calls are added here.
 */
package com.google.android.gms.auth.api.accounttransfer;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceMetaData implements Parcelable {

    public static final Parcelable.Creator<DeviceMetaData> CREATOR = new Parcelable.Creator<DeviceMetaData>() {
        @Override
        public DeviceMetaData createFromParcel(Parcel in) {
            return new DeviceMetaData(in.readInt() != 0, in.readLong(), in.readInt() != 0);
        }

        @Override
        public DeviceMetaData[] newArray(int size) {
            return new DeviceMetaData[size];
        }
    };

    private final boolean isLockScreenSolved;
    private final long minAgeOfLockScreen;
    private final boolean isChallengeAllowed;

    DeviceMetaData(boolean isLockScreenSolved, long minAgeOfLockScreen, boolean isChallengeAllowed) {
        this.isLockScreenSolved = isLockScreenSolved;
        this.minAgeOfLockScreen = minAgeOfLockScreen;
        this.isChallengeAllowed = isChallengeAllowed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(isLockScreenSolved ? 1 : 0);
        out.writeLong(minAgeOfLockScreen);
        out.writeInt(isChallengeAllowed ? 1 : 0);
    }
}
