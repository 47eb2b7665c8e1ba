package options;

/** What the image view last did; kept by the view, no member of it is called. */
public interface ViewAction {
}
