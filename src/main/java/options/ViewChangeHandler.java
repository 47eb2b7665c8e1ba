package options;

/** Told when the image view shows another page or layout. */
public interface ViewChangeHandler {
    void onViewChanged();
}
