package viewer;

import android.app.Activity;
import android.view.View;

import com.alvario.easyview.R;

/**
 * The text viewer's find bar. toggle shows it and returns the shown panel, or hides a shown one
 * and returns null.
 */
public class SearchPanel {

    private final View root;

    private SearchPanel(View root) {
        this.root = root;
    }

    public static SearchPanel toggle(Activity activity, SearchPanel panel) {
        if (panel != null) {
            panel.root.setVisibility(View.GONE);
            return null;
        }
        View root = activity.findViewById(R.id.search_root);
        if (root == null) return null;
        root.setVisibility(View.VISIBLE);
        View edit = root.findViewById(R.id.search_edit);
        if (edit != null) edit.requestFocus();
        return new SearchPanel(root);
    }
}
