/*
 * Passes a retry's result unchanged to the delegate held by the outermost PathCheckCallback.
 */
package app.viewer;

class ForwardCallback extends FileOps.LoadCallback {
    final NestedPathCallback parent;

    ForwardCallback(NestedPathCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(String str) {
        this.parent.parent.delegate.onResult(str);
    }
}
