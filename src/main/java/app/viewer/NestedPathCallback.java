/*
 * Second stage of a path lookup. A non-empty result goes to the original delegate. An empty one
 * retries once from the parent directory if it stays on the same storage volume, with a
 * ForwardCallback ending the chain.
 */
package app.viewer;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppPaths;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

class NestedPathCallback extends FileOps.LoadCallback {
    final PathCheckCallback parent;

    NestedPathCallback(PathCheckCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(String str) {
        try {
            if (str != null) {
                if (!str.isEmpty()) {
                    this.parent.delegate.onResult(str);
                    return;
                }
            }
            String parentPathHierarchy = ViewUtils.parentOf(this.parent.path);
            String volPath = StoragePaths.getVolumePrefix(this.parent.activity, this.parent.path);
            // Retries only when the parent exists, is not the root, and starts with the volume
            // prefix; a parent equal to "/" ends the chain with an empty result.
            if (parentPathHierarchy != null && !parentPathHierarchy.equals("/") && !parentPathHierarchy.isEmpty() && parentPathHierarchy.startsWith(volPath)) {
                PathCheckCallback outer = this.parent;
                AppController appController = outer.appController;
                AppCompatActivity activity = outer.activity;
                String defaultRoot = AppPaths.getDefaultExtensions();
                PathCheckCallback source = this.parent;
                appController.resolveAndOpen(activity, parentPathHierarchy, defaultRoot, source.label, source.first, source.second, new ForwardCallback(this));
            } else {
                this.parent.delegate.onResult("");
            }
        } catch (Exception ignored) {
        }
    }
}
