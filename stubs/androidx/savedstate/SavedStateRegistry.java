/*
 * Stands in for androidx.savedstate.SavedStateRegistry (AndroidX is not served from Maven Central).
 * Only the members that the app calls are added here.
 */
package androidx.savedstate;

public final class SavedStateRegistry {
}
