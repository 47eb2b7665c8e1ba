package app.listitem;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree list: its data (the row's list item), its key in the tree, its children and
 * whether they are shown. ListItemCallbacks shows the roots and the children of expanded nodes.
 */
public class ListItemHolder {
    public String key = "";
    public boolean checked = false;
    public boolean filtered = false;

    private Object data;
    private ListItemHolder parent = null;
    private final List<ListItemHolder> children = new ArrayList<>();
    private boolean expanded = false;

    public ListItemHolder(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public ListItemHolder getParent() {
        return parent;
    }

    public List<ListItemHolder> getChildren() {
        return children;
    }

    public ListItemHolder addChild(ListItemHolder child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isChecked() {
        return checked;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
