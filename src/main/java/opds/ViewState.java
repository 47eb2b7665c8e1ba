/*
 * Holds a text label and five display flags for one view, with a copy that takes every field from
 * another state and a check for a non-empty label.
 */
package opds;

public class ViewState {
    public String label = "";
    public boolean hidden = false;
    public boolean visible = true;
    public boolean busy = false;
    public boolean dirty = false;
    public boolean locked = false;

    public void copyFrom(ViewState other) {
        // A null source is ignored, so every field keeps its current value.
        if (other == null) {
            return;
        }
        this.label = other.label;
        this.hidden = other.hidden;
        this.visible = other.visible;
        this.busy = other.busy;
        this.dirty = other.dirty;
        this.locked = other.locked;
    }

    public boolean hasLabel() {
        return !this.label.isEmpty();
    }
}
