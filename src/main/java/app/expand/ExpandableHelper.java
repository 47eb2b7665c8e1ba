/*
 * Holds an expandable view's expanded flag and an id hint, and saves and restores both through a
 * Bundle. After restoring an expanded state, it tells a CoordinatorLayout parent so that views
 * depending on this one are updated.
 */
package app.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {
    private boolean expanded;
    private int expandedComponentId;
    private final View view;

    public void setExpandedComponentId(int id) {
        this.expandedComponentId = id;
    }

    /**
     * The argument must also be a View, since it is cast to one; state starts collapsed with an id
     * of zero.
     */
    public ExpandableHelper(ExpandableView expandableView) {
        this.expanded = false;
        this.expandedComponentId = 0;
        this.view = (View) expandableView;
    }

    private void notifyCoordinator() {
        ViewParent parent = this.view.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
        }
    }

    public int getExpandedComponentId() {
        return this.expandedComponentId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void restoreState(Bundle bundle) {
        // Missing keys fall back to collapsed and an id of zero.
        this.expanded = bundle.getBoolean("expanded", false);
        this.expandedComponentId = bundle.getInt("expandedComponentIdHint", 0);
        // Only an expanded restore notifies the coordinator; a collapsed restore triggers no
        // dependent update.
        if (this.expanded) {
            notifyCoordinator();
        }
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentId);
        return bundle;
    }
}
