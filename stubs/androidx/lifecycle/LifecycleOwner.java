/*
 * Stands in for androidx.lifecycle.LifecycleOwner (AndroidX is not served from Maven Central).
 * Only the members that the app calls are added here.
 */
package androidx.lifecycle;

public interface LifecycleOwner {
}
