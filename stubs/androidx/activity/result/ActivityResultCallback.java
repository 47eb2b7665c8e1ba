/* Stand-in for androidx.activity.result.ActivityResultCallback (AndroidX is not served from Maven Central). */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
