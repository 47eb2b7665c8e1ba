/*
 * First stage of a path lookup: holds the request arguments so an empty result can be retried
 * through AppController.resolveAndOpen. NestedPathCallback and then ForwardCallback handle the
 * later stages, and every stage ends at the same delegate.
 */
package app.viewer;

import app.catalog.AppPaths;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;

class PathCheckCallback extends FileOps.LoadCallback {
    final AppController appController;
    final FileOps.LoadCallback delegate;
    final String path;
    final AppCompatActivity activity;
    final String label;
    final boolean first;
    final boolean second;

    PathCheckCallback(AppController appController, FileOps.LoadCallback delegate, String path, AppCompatActivity activity, String label, boolean first, boolean second) {
        this.appController = appController;
        this.delegate = delegate;
        this.path = path;
        this.activity = activity;
        this.label = label;
        this.first = first;
        this.second = second;
    }

    /**
     * Non-empty results pass through; null and empty both count as not found.
     */
    @Override
    public void onResult(String str) {
        try {
            if (str != null) {
                if (!str.isEmpty()) {
                    this.delegate.onResult(str);
                    return;
                }
            }
            String parentPathHierarchy = ViewUtils.parentOf(this.path);
            String volPath = StoragePaths.getVolumePrefix(this.activity, this.path);
            // A retry needs a parent that is non-empty, not the root and inside the path's volume
            // prefix; otherwise the delegate gets an empty string. The retry passes this.path
            // itself, and the nested stage moves up to its parent.
            if (parentPathHierarchy != null && !parentPathHierarchy.equals("/") && !parentPathHierarchy.isEmpty()) {
                if (parentPathHierarchy.startsWith(volPath)) {
                    this.appController.resolveAndOpen(this.activity, this.path, AppPaths.getDefaultExtensions(), this.label, this.first, this.second, new NestedPathCallback(this));
                } else {
                    this.delegate.onResult("");
                }
            } else {
                this.delegate.onResult("");
            }
        } catch (Exception ignored) {
        }
    }
}
