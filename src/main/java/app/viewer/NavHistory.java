/*
 * Keeps back and forward stacks of paths for link navigation in a viewer and drives the back and
 * forward icons on a toolbar. A host registers a Navigator, which reports the current path and
 * opens a new one. The open, goBack and goForward methods record the current path on the opposite
 * stack before calling openPath, so each move can be undone. Both stacks keep their newest entry
 * at index 0, and a push empties a stack whose top does not share the pushed path's BookEntry
 * base. While the link-move setting is off, pushes and the canGo checks empty both stacks, so the
 * toolbar hides.
 */
package app.viewer;

import app.catalog.BookEntry;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

public class NavHistory {
    /**
     * Paths to return to, newest at index 0; entries are only added by pushBack and only removed
     * at index 0 or by clearing.
     */
    private final List backList = new ArrayList();
    /**
     * Paths undone by goBack, newest at index 0, filled by pushForward when popBack runs.
     */
    private final List forwardList = new ArrayList();
    private Navigator navigator = null;
    /**
     * Holds ThemeHelper.isNightMode as read in setupToolbar; it only picks the toolbar's
     * background drawable.
     */
    private boolean landscape = false;
    /**
     * Holds the reader-mode setting as read in setupToolbar; it only picks which opaque tint an
     * enabled icon gets.
     */
    private boolean nightMode = false;

    /**
     * Returns an empty string when no Navigator has been set, so callers that push this value can
     * push "".
     */
    private String currentPath() {
        Navigator navigator = this.navigator;
        if(navigator != null) {
            return navigator.getPath();
        } else {
            return "";
        }
    }

    /**
     * Enables or disables the icon and sets both tints from the same choice: the fixed disabled
     * tint when off, the mode-dependent tint when on; any view error is swallowed.
     */
    private void tintIcon(ImageView icon, boolean enabled) {
        if(icon == null) {
            return;
        }

        try {
            ViewUtils.setEnabledState(icon, enabled);
            int enabledTint;
            if(this.nightMode) {
                enabledTint = 0xFF000000;
            } else {
                enabledTint = 0xFF00FFFF;
            }

            ViewUtils.setTint(icon, enabled ? enabledTint : 0xFFCCCCCC);
            // The condition is inverted against the line above, but both calls resolve to the same
            // colour for a given enabled value.
            ViewUtils.setTintInverse(icon, !enabled ? 0xFFCCCCCC : enabledTint);
        } catch (Exception ignored) { }
    }

    private void pruneBack(Activity activity, String targetPath) {
        this.prune(activity, this.backList, targetPath);
    }

    // Drops the stack unless its top entry points to the same location as the target.
    private void prune(Activity activity, List stack, String targetPath) {
        // An empty or missing stack is left alone, so the first push onto it always succeeds.
        if(stack != null && !stack.isEmpty()) {
            try {
                // With link moves turned off the stack is dropped without comparing paths.
                if(!MyApp.settings.isLinkMove()) {
                    stack.clear();
                    return;
                }

                String cleanPath = StoragePaths.stripRootAlias(activity, targetPath);
                String topCleanPath = StoragePaths.stripRootAlias(activity, (String)stack.get(0));
                BookEntry firstEntry = BookEntry.parse(cleanPath);
                BookEntry secondEntry = BookEntry.parse(topCleanPath);
                // A path that BookEntry cannot parse on either side counts as a mismatch.
                if(firstEntry == null || secondEntry == null) {
                    stack.clear();
                    return;
                }

                String firstBase = firstEntry.getPath(false, true);
                String secondBase = secondEntry.getPath(false, true);
                // Only the top entry (index 0) is compared; for example, a stack [X, Y] pushed
                // with Z keeps both entries when X and Z give the same getPath(false, true) string
                // ignoring case, and is emptied otherwise.
                if(firstBase.equalsIgnoreCase(secondBase)) {
                    return;
                }

                stack.clear();
            } catch (Exception e) {
                // Any failure while resolving or parsing also empties the stack.
                stack.clear();
            }
        }
    }

    private void pruneForward(Activity activity, String targetPath) {
        this.prune(activity, this.forwardList, targetPath);
    }

    private ImageView findBackIcon(Activity activity) {
        try {
            View toolbar = this.findToolbar(activity);
            if(toolbar == null) {
                return null;
            }
            return (ImageView) toolbar.findViewById(R.id.im_back);
        } catch (Exception e) {
            return null;
        }
    }

    private ImageView findForwardIcon(Activity activity) {
        try {
            View toolbar = this.findToolbar(activity);
            if(toolbar == null) {
                return null;
            }
            return (ImageView) toolbar.findViewById(R.id.im_forward);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All icon lookups go through this container view; a null here makes the icon lookups return
     * null, which tintIcon then skips.
     */
    private LinearLayout findToolbar(Activity activity) {
        try {
            return activity.findViewById(R.id.linear_hist);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "" when the stack is empty, link moves are off, or anything fails; callers treat ""
     * as nothing to open.
     */
    private String popForward(Activity activity) {
        if(this.forwardList != null && !this.forwardList.isEmpty()) {
            try {
                if(!MyApp.settings.isLinkMove()) {
                    this.clearHistory();
                    return "";
                }

                String nextPath = (String)this.forwardList.get(0);
                this.forwardList.remove(0);
                // The current path must be read before the navigator opens nextPath, otherwise the
                // back stack would receive the destination instead of the page being left.
                this.pushBack(activity, this.currentPath());
                return nextPath;
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Mirror of popForward: the popped entry is returned and the page being left goes onto the
     * forward stack, which pushForward may prune or clear.
     */
    private String popBack(Activity activity) {
        if(this.backList != null && !this.backList.isEmpty()) {
            try {
                String prevPath = (String)this.backList.get(0);
                this.backList.remove(0);
                this.pushForward(activity, this.currentPath());
                return prevPath;
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Both icons are re-tinted from canGoForward and canGoBack, so call this after any change to
     * either stack.
     */
    private void refreshButtons(Activity activity) {
        this.updateForwardButton(activity);
        this.updateBackButton(activity);
    }

    private void updateBackButton(Activity activity) {
        try {
            this.tintIcon(this.findBackIcon(activity), this.canGoBack());
        } catch (Exception e) {
        }

    }

    private void updateForwardButton(Activity activity) {
        try {
            this.tintIcon(this.findForwardIcon(activity), this.canGoForward());
        } catch (Exception e) {
        }

    }

    /**
     * Shows and styles the toolbar only when some history exists; otherwise, or on any error, the
     * toolbar is hidden.
     */
    public void setupToolbar(Activity activity) {
        try {
            if(!this.hasHistory()) {
                this.hideToolbar(activity);
                return;
            }

            // Both mode flags are refreshed here, before refreshButtons reads nightMode for the
            // icon tints.
            this.nightMode = MyApp.settings.isReaderMode(activity);
            this.landscape = ThemeHelper.isNightMode(activity);
            LinearLayout toolbar = this.findToolbar(activity);
            if(toolbar == null) {
                return;
            }

            ViewUtils.setBackgroundRes(toolbar, landscape ? R.drawable.bg_nightmode_border_r8 : R.drawable.spinner_bg_border_r8);
            this.refreshButtons(activity);
            ViewUtils.showView(toolbar);
        } catch (Exception e) {
            this.hideToolbar(activity);
        }
    }

    /**
     * Records a path to return to; with link moves off it empties both stacks instead of storing
     * anything.
     */
    public void pushBack(Activity activity, String targetPath) {
        if(!MyApp.settings.isLinkMove()) {
            this.clearHistory();
        } else {
            // Pruning first means the new entry lands either on an empty stack or on one whose old
            // top shares its base path.
            this.pruneBack(activity, targetPath);
            this.backList.add(0, targetPath);
        }
    }

    public void pushForward(Activity activity, String targetPath) {
        if(!MyApp.settings.isLinkMove()) {
            this.clearHistory();
        } else {
            this.pruneForward(activity, targetPath);
            this.forwardList.add(0, targetPath);
        }
    }

    public void clearHistory() {
        this.backList.clear();
        this.forwardList.clear();
    }

    public Navigator getNavigator() {
        return this.navigator;
    }

    public boolean hasHistory() {
        return this.canGoBack() || this.canGoForward();
    }

    /**
     * Also empties both stacks when link moves are off, so this check has a side effect.
     */
    public boolean canGoForward() {
        if(!MyApp.settings.isLinkMove()) {
            this.clearHistory();
            return false;
        } else {
            return !this.forwardList.isEmpty();
        }
    }

    public boolean canGoBack() {
        if(!MyApp.settings.isLinkMove()) {
            this.clearHistory();
            return false;
        } else {
            return !this.backList.isEmpty();
        }
    }

    public void hideToolbar(Activity activity) {
        ViewUtils.hideView(this.findToolbar(activity));
    }

    /**
     * With no history the toolbar is just hidden; otherwise the forward entry is popped, the icons
     * updated, and the path opened if one came back and a Navigator is set.
     */
    public void goForward(Activity activity) {
        if(!this.hasHistory()) {
            this.hideToolbar(activity);
        } else {
            try {
                String targetPath = this.popForward(activity);
                // Buttons are refreshed before openPath, so the icons already reflect the new
                // stack sizes when the navigator acts.
                this.refreshButtons(activity);
                if(targetPath != null && !targetPath.isEmpty()) {
                    Navigator navigator = this.navigator;
                    if(navigator != null) {
                        navigator.openPath(targetPath);
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Same flow as goForward in the other direction, with popBack supplying the target.
     */
    public void goBack(Activity activity) {
        if(!this.hasHistory()) {
            this.hideToolbar(activity);
        } else {
            try {
                String targetPath = this.popBack(activity);
                this.refreshButtons(activity);
                if(targetPath != null && !targetPath.isEmpty()) {
                    Navigator navigator = this.navigator;
                    if(navigator != null) {
                        navigator.openPath(targetPath);
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Empties both stacks and hides the toolbar; dispose performs exactly the same steps.
     */
    public void resetHistory(Activity activity) {
        this.clearHistory();
        this.hideToolbar(activity);
    }

    public void dispose(Activity activity) {
        this.clearHistory();
        this.hideToolbar(activity);
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Supplied by the host: getPath must return the path now shown, and openPath must show the
     * given path.
     */
    public abstract static class Navigator {
        public abstract String getPath();

        public abstract void openPath(String targetPath);
    }

    /**
     * Opens a path through the navigator; the path shown until now goes on the back stack first,
     * so the back button returns to it.
     */
    public void open(Activity activity, String path) {
        try {
            // The current path is pushed only when it is non-empty and differs from the target, so
            // reopening the same path adds no back entry.
            String current = currentPath();
            if (current != null && !current.isEmpty() && !current.equals(path)) {
                pushBack(activity, current);
            }
            if (navigator != null) {
                navigator.openPath(path);
            }
            refreshButtons(activity);
        } catch (Exception e) {
        }
    }
}
