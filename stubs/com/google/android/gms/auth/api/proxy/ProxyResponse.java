/*
 * Play services stand-in (Play services are not served from Maven Central): the HTTP response that
 * the auth proxy hands back, parcelable. Only the members that the app calls are added here.
 */
package com.google.android.gms.auth.api.proxy;

import android.os.Parcel;
import android.os.Parcelable;

public class ProxyResponse implements Parcelable {

    public static final Parcelable.Creator<ProxyResponse> CREATOR = new Parcelable.Creator<ProxyResponse>() {
        @Override
        public ProxyResponse createFromParcel(Parcel in) {
            return new ProxyResponse(in.readInt(), in.createByteArray());
        }

        @Override
        public ProxyResponse[] newArray(int size) {
            return new ProxyResponse[size];
        }
    };

    public final int statusCode;
    public final byte[] body;

    ProxyResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(statusCode);
        out.writeByteArray(body);
    }
}
