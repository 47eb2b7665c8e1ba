// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks), which is not on
// Maven Central: the listener interface of the real API.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
