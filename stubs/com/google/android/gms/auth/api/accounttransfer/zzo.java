/*
 * Play services stand-in (Play services are not served from Maven Central): an account-transfer
 * result that the transfer callbacks receive, parcelable and carrying no data here. Only the
 * members that the app calls are added here.
 */
package com.google.android.gms.auth.api.accounttransfer;

import android.os.Parcel;
import android.os.Parcelable;

public class zzo implements Parcelable {

    public static final Parcelable.Creator<zzo> CREATOR = new Parcelable.Creator<zzo>() {
        @Override
        public zzo createFromParcel(Parcel in) {
            return new zzo();
        }

        @Override
        public zzo[] newArray(int size) {
            return new zzo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
