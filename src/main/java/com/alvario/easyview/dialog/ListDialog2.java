/*
 * Shows a themed popup with an optional title above a vertical list of text rows, each row with an
 * optional icon, and reports the tapped row to a listener before closing. The public constructors
 * resolve string resources, supply the default row or popup layout, or box an icon array into a
 * list, and then chain on until they reach the last constructor, which does all the setup. That
 * constructor copies the items and icons, installs the adapter and layout manager, routes
 * cancelling to the listener's onDismissed and builds the dialog. The inner adapter reads and
 * writes the dialog's items, iconIds, selectedIndex and iconSize fields directly, and a tap
 * updates selectedIndex, redraws every row, calls onItemChosen and then handleClose.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

public class ListDialog2 extends BaseDialog2
{
    /**
     * Subclasses must implement onItemChosen, while onDismissed does nothing unless overridden.
     * The dialog closes after onItemChosen whatever it returns.
     */
    public static abstract class ListDialogListener
    {
        public void onDismissed(ListDialog2 self)
        {
        }

        public abstract boolean onItemChosen(int index);
    }

    // Member Variables : Standard Part

    private static final ThemeStyle THEME = ThemeStyle.DARK;
    private final ListDialog2 self = this;

    /**
     * Row layout that onCreateViewHolder inflates for every row.
     */
    private int layoutId;
    private final ListDialogListener listener;

    // Member Variables : List

    private final List items = new ArrayList();
    /**
     * Icon resource ids matched to items by index. If it is empty, the icon view is hidden on
     * every row. If it is shorter than items, the later rows keep a visible but empty icon.
     */
    private final List iconIds = new ArrayList();
    private RecyclerView recyclerView = null;

    private ListDialogAdapter adapter = null;
    /**
     * Starts as the constructor's check value. The row at this index is drawn selected, and a tap
     * overwrites it.
     */
    private int selectedIndex;
    private boolean fixedIconSize = false;
    /**
     * A value of 0 means not yet measured. The first bind copies the icon's layout width into it.
     * A negative layout width, such as match_parent or wrap_content, keeps it at or below 0, so it
     * is read again on each bind.
     */
    private int iconSize = 0;

    /**
     * Boxes each int in order. A null array gives null, which the main constructor treats as no
     * icons, and an empty array gives an empty list.
     */
    private static List toIntegerList(int[] resourceArray)
    {
        if (resourceArray == null) return null;

        List iconIdList = new ArrayList();

        for (int iconResId : resourceArray)
        {
            iconIdList.add(iconResId);
        }

        return iconIdList;
    }

    // Constructor

    public ListDialog2(AppCompatActivity activity, boolean applyStatusBar, int titleResId, String title, List items
            , int[] iconResIds, int check, ListDialogListener listener)
    {
        this(activity, applyStatusBar, titleResId, R.layout.listview_line_message, title, items, iconResIds, check
                , listener);
    }

    public ListDialog2(AppCompatActivity activity, boolean applyStatusBar, int titleResId, int titleTextResId, int itemsResId
            , int[] iconResIds, int check, ListDialogListener listener)
    {
        this(activity, applyStatusBar, titleResId, R.layout.listview_line_message
                , ViewUtils.getString(activity, titleTextResId), ViewUtils.getStringList(activity, itemsResId)
                , iconResIds, check, listener);
    }

    public ListDialog2(AppCompatActivity activity, boolean applyStatusBar, int titleResId, int itemListLayoutId, int titleTextResId
            , int itemsResId, int[] iconResIds, int check, ListDialogListener listener)
    {
        this(activity, applyStatusBar, titleResId, itemListLayoutId, ViewUtils.getString(activity, titleTextResId)
                , ViewUtils.getStringList(activity, itemsResId), iconResIds, check, listener);
    }

    public ListDialog2(AppCompatActivity activity, boolean applyStatusBar, int titleResId, int itemListResId, String title
            , List items, int[] iconResIds, int check, ListDialogListener listener)
    {
        this(activity, applyStatusBar, titleResId, itemListResId, title, items, toIntegerList(iconResIds), check
                , listener);
    }

    public ListDialog2(AppCompatActivity activity, boolean applyStatusBar, int titleResId, int titleTextResId, List items
            , int[] iconResIds, int check, ListDialogListener listener)
    {
        this(activity, applyStatusBar, titleResId, ViewUtils.getString(activity, titleTextResId), items, iconResIds
                , check, listener);
    }

    public ListDialog2(AppCompatActivity activity, boolean applyStatusBar, int titleResId, int itemListLayoutId, String title
            , List items, List iconIdList, int check, ListDialogListener listener)
    {
        this(activity, applyStatusBar, titleResId, R.layout.popup, itemListLayoutId, title, items, iconIdList, check
                , listener);
    }

    /**
     * Here layout_popup is the dialog layout and itemListLayoutId is the row layout. The items
     * list must not be null, because ArrayList.addAll(null) throws a NullPointerException.
     */
    public ListDialog2(AppCompatActivity activity, boolean applyStatusBar, int titleResId, int layout_popup
            , int itemListLayoutId, String title, List items, List iconIdList, int check, ListDialogListener listener)
    {
        super(activity, layout_popup, titleResId, THEME, applyStatusBar);

        this.layoutId = itemListLayoutId;
        this.listener = listener;
        this.selectedIndex = check;

        // Icons are drawn wider for the list whose title matches this label
        if ((title != null) && !title.isEmpty()) fixedIconSize = title.equals(ViewUtils.getString(activity, R.string.label_options_show_mode));

        // The title view shows a non-empty title and is hidden when the title is null or empty.
        final TextView titleText = (TextView) getContentView().findViewById(R.id.popupTitle);

        if ((title != null) && !title.isEmpty())
        {
            ViewUtils.setText(titleText, title);
            ViewUtils.show(titleText);
        }
        else
        {
            ViewUtils.hide(titleText);
        }

        final View titleLine = getContentView().findViewById(R.id.title_line);

        // The divider under the title is hidden in every case.
        ViewUtils.hide(titleLine);

        // The lists are copied into this dialog's own lists, so later changes to the caller's
        // lists do not change the rows.
        this.items.addAll(items);

        if (iconIdList != null) this.iconIds.addAll(iconIdList);

        this.recyclerView = (RecyclerView) getContentView().findViewById(R.id.options);
        // Without an options RecyclerView the constructor stops here. The adapter, the cancel
        // action, createAlertDialog and rebuild are then all skipped.
        if (recyclerView == null) return;

        this.recyclerView.setAdapter(adapter = new ListDialogAdapter());

        try
        {
            // With no item animator, the full refresh in onItemClicked redraws the rows without
            // change animations. Any failure here is ignored.
            this.recyclerView.setAnimation(null);
            this.recyclerView.setItemAnimator(null);
        }
        catch (Exception ignored)
        {
        }

        setupLayoutManager(recyclerView, RecyclerView.VERTICAL);

        // Cancelling the dialog reaches the listener's onDismissed through onDismiss.
        this.setCancelAction(di -> self.onDismiss(di)).createAlertDialog();

        rebuild();
    }

    /**
     * Exceptions thrown by the listener are swallowed.
     */
    private void onDismiss(DialogInterface di)
    {
        try
        {
            if (this.listener != null) this.listener.onDismissed(this);
        }
        catch (Exception ignored)
        {
        }
    }

    // setupLayoutManager(container, layout_direction)

    private void setupLayoutManager(ViewGroup container, int layout_direction)
    {
        // This method works on the recyclerView field and reuses a LinearLayoutManager that is
        // already set. A manager of another type fails the cast, and the exception is swallowed,
        // leaving that manager in place.
        try
        {
            LinearLayoutManager lm = (LinearLayoutManager) this.recyclerView.getLayoutManager();

            if (lm == null) lm = new Wrapper_LinearLayoutManager(this.recyclerView.getContext(), layout_direction, false);

            lm.setOrientation(layout_direction);
            this.recyclerView.setLayoutManager(lm);
        }
        catch (Exception ignored)
        {
        }
    }

    // Member Class : ListDialogAdapter

    public class ListDialogAdapter extends RecyclerView.Adapter
    {
        // Member Class : ListItemHolder

        public class ListItemHolder extends RecyclerView.ViewHolder
        {
            /**
             * The row layout must provide item_icon and item_title. Only the lineWithValue
             * container is null-checked before use.
             */
            private final ImageView iconView;
            private final TextView labelView;
            private final ViewGroup containerView;

            public ListItemHolder(View itemView)
            {
                super(itemView);

                iconView = (ImageView) itemView.findViewById(R.id.item_icon);
                labelView = (TextView) itemView.findViewById(R.id.item_title);
                containerView = (ViewGroup) itemView.findViewById(R.id.lineWithValue);
            }

            public ViewGroup getContainer()
            {
                return containerView;
            }

            public ImageView getIcon()
            {
                return iconView;
            }

            public TextView getLabel()
            {
                return this.labelView;
            }
        }

        // Member Methods : Standard Part

        @Override
        public ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

            return new ListItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Every holder comes from onCreateViewHolder, so this cast holds.
            this.bindItem((ListItemHolder) holder, position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        // Member Methods : items binding

        public void bindItem(final ListItemHolder holder, final int position)
        {
            try
            {
                // The holder's current adapter position is used instead of the position argument.
                // A holder with no position (-1), or with a stale index past the end of items, is
                // left unbound.
                final int index = holder.getAdapterPosition();

                if ((index < 0) || (index >= items.size())) return;

                getBuilder().applyBackgroundFor(getActivity(), holder.getContainer());

                if (holder.getContainer() != null)
                {
                    try
                    {
                        // Holders are recycled, so the selected state is set for every row, true
                        // or false, and the old highlight does not carry over.
                        holder.getContainer().setSelected(selectedIndex == index);
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                int iconId = -1;

                // Rows past the end of iconIds keep -1, which clears their image below.
                if ((index >= 0) && (index < iconIds.size()))
                {
                    iconId = (Integer) iconIds.get(index);
                }

                // The listener captures the holder and not the position, so a click reads the
                // position the row has at tap time.
                holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));

                if (iconSize <= 0) iconSize = holder.getIcon().getLayoutParams().width;

                final ImageView icon = holder.getIcon();

                // For example, a measured width of 40 gives an icon 120 wide and 48 tall.
                if (fixedIconSize)
                {
                    icon.getLayoutParams().width = (int) (3F * iconSize);
                    icon.getLayoutParams().height = (int) (1.2F * iconSize);
                }

                // An id of 0 or less clears the bitmap, so a recycled row does not show the
                // previous row's icon.
                if (iconId > 0) icon.setImageResource(iconId);
                else icon.setImageBitmap(null);

                ViewUtils.setVisible(icon, !iconIds.isEmpty());

                // The items are expected to be Strings. Any other type throws a
                // ClassCastException, which the surrounding catch swallows.
                ViewUtils.setText(holder.getLabel(), (String) items.get(index));
            }
            catch (Exception ignored)
            {
            }
        }

        private void onItemClicked(ListItemHolder holder, View v)
        {
            try
            {
                // The tapped row is highlighted at once. The notifyDataSetChanged call below then
                // rebinds every row, which clears the highlight on the row selected before.
                selectedIndex = holder.getAdapterPosition();

                if (holder.getContainer() != null)
                {
                    try
                    {
                        holder.getContainer().setSelected(true);
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                final int index = selectedIndex;

                adapter.notifyDataSetChanged();

                // The listener receives the index taken before the refresh.
                if (listener != null) listener.onItemChosen(index);
            }
            catch (Exception ignored)
            {
            }

            // This call sits outside the try, so the dialog closes even when the listener throws.
            handleClose();
        }

    }

}
