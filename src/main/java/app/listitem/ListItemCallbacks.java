package app.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import list.BaseItemDelegate;
import list.ListItem;

/**
 * RecyclerView adapter of a tree list. It shows the root nodes and, under each expanded node, its
 * children. A row's view type is its item's getViewType(), the layout that is inflated for it;
 * the delegate with that view type makes and binds the row's holder. A click goes to the
 * listener first; when the listener leaves it, a click on a group opens or closes it.
 */
public class ListItemCallbacks extends RecyclerView.Adapter {

    public static abstract class SelectionListener {
        public AppCompatActivity getActivity() { return null; }
        public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {}
        public boolean onItemClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) { return false; }
        public boolean onItemLongClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) { return false; }
        public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {}
        /** The list's touch state: false while a multi-finger gesture is under way. */
        public void setTouchIdle(boolean idle) {}
        /** A touch began or ended on the list. */
        public void onTouchAction() {}
        /** A pinch asked for larger or smaller rows. */
        public void onZoomIn() {}
        public void onZoomOut() {}
    }

    private List items;
    private final List delegates;
    private final List<ListItemHolder> shown = new ArrayList<>();
    private SelectionListener listener = null;
    private ListItemHolder selected = null;

    public ListItemCallbacks(List items, List delegates) {
        this.items = items == null ? new ArrayList() : items;
        this.delegates = delegates == null ? new ArrayList() : delegates;
        rebuild();
        // The lists change the root nodes in place and then notify: the rows follow them.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }
        });
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /** The root nodes. */
    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items == null ? new ArrayList() : items;
        refreshItems();
    }

    public void refreshItems() {
        rebuild();
        notifyDataSetChanged();
    }

    public void expandAll() {
        setExpandedAll(items, true);
        refreshItems();
    }

    public void collapseAll() {
        setExpandedAll(items, false);
        refreshItems();
    }

    public void updateItem(ListItemHolder item) {
        int index = shown.indexOf(item);
        if (index >= 0) notifyItemChanged(index);
    }

    public void setSelected(ListItemHolder item) {
        ListItemHolder old = selected;
        selected = item;
        if (old != null) updateItem(old);
        if (item != null) updateItem(item);
    }

    /** The node of the row shown at the position, or null. */
    public ListItemHolder getShownItem(int position) {
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object data = shown.get(position).getData();
        return data instanceof ListItem ? ((ListItem) data).getViewType() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        BaseItemDelegate delegate = findDelegate(viewType);
        if (delegate != null) return delegate.createViewHolder(view);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ListItemHolder item = shown.get(position);
        holder.itemView.setOnClickListener(v -> onRowClick(v, item, holder));
        holder.itemView.setOnLongClickListener(v -> listener != null && listener.onItemLongClick(v, item, holder));
        BaseItemDelegate delegate = findDelegate(getItemViewType(position));
        if (delegate != null) delegate.bindViewHolder(holder, position, item);
        if (listener != null) listener.onBind(holder, position, item);
    }

    private void onRowClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) {
        if (listener != null && listener.onItemClick(view, item, holder)) return;
        if (item.isLeaf()) return;
        item.setExpanded(!item.isExpanded());
        refreshItems();
        if (listener != null) listener.onExpandChanged(item.isExpanded(), holder);
    }

    private BaseItemDelegate findDelegate(int viewType) {
        for (Object d : delegates) {
            if (((BaseItemDelegate) d).getViewType() == viewType) return (BaseItemDelegate) d;
        }
        return null;
    }

    private void rebuild() {
        shown.clear();
        addShown(items);
    }

    private void addShown(List nodes) {
        for (Object n : nodes) {
            ListItemHolder node = (ListItemHolder) n;
            shown.add(node);
            if (node.isExpanded()) addShown(node.getChildren());
        }
    }

    private static void setExpandedAll(List nodes, boolean expanded) {
        for (Object n : nodes) {
            ListItemHolder node = (ListItemHolder) n;
            if (node.isLeaf()) continue;
            node.setExpanded(expanded);
            setExpandedAll(node.getChildren(), expanded);
        }
    }

    /** Opens a closed folder node or closes an open one, and shows the change. */
    public void toggleExpanded(ListItemHolder item) {
        if (item == null || item.isLeaf()) return;
        item.setExpanded(!item.isExpanded());
        refreshItems();
    }
}
