package app.lifecycle;

/**
 * Holds a single resource id constant; the class is abstract so it is never instantiated.
 */
public abstract class ResourceIds {
	// Application resource id.
	public static final int RESOURCE_ID = 2131298654;
}
