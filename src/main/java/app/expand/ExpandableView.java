/*
 * Lets a view report whether it is currently expanded.
 */
package app.expand;

public interface ExpandableView {
    boolean isExpanded();
}
