package list;

/**
 * The data of one row of a tree list (ListItemCallbacks): its view type is the layout the row is
 * inflated from, and the delegate with the same view type binds it.
 */
public interface ListItem {
    int getViewType();
}
