/*
 * Play services stand-in (Play services are not served from Maven Central): an HTTP request sent
 * through the auth proxy, parcelable. Only the members that the app calls are added here.
 */
package com.google.android.gms.auth.api.proxy;

import android.os.Parcel;
import android.os.Parcelable;

public class ProxyRequest implements Parcelable {
    public static final Parcelable.Creator<ProxyRequest> CREATOR = new Parcelable.Creator<ProxyRequest>() {
        @Override
        public ProxyRequest createFromParcel(Parcel in) {
            return new ProxyRequest(in.readString(), in.readInt(), in.readLong(), in.createByteArray());
        }

        @Override
        public ProxyRequest[] newArray(int size) {
            return new ProxyRequest[size];
        }
    };

    public final String url;
    public final int httpMethod;
    public final long timeoutMillis;
    public final byte[] body;

    ProxyRequest(String url, int httpMethod, long timeoutMillis, byte[] body) {
        this.url = url;
        this.httpMethod = httpMethod;
        this.timeoutMillis = timeoutMillis;
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeInt(httpMethod);
        out.writeLong(timeoutMillis);
        out.writeByteArray(body);
    }
}
