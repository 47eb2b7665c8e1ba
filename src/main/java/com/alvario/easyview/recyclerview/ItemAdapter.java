/*
 * Backs a RecyclerView with one KeyValueTable of DictEntry rows, inflating a single layout per row
 * and wiring its container, title, flag icon, checkbox and menu button to a
 * RecyclerViewHelper.EventListener. Tapping the flag icon toggles the entry's flag, and tapping
 * the checkbox copies its state into the entry's enabled field; both write the entry back into the
 * table and pass the whole table to onSelectionChanged. updateItem and removeItem send per-row
 * notifications, while setItems swaps the table's contents and notifies only on request. Most
 * steps catch and drop exceptions, so a failing step ends only that handler or bind.
 */
package com.alvario.easyview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;

import app.text.KeyValueTable;
import app.text.DictEntry;
import app.remote.ViewUtils;

/**
 * The adapter keeps one KeyValueTable for its whole life. setItems and clearItems change its contents
 * but never replace the object.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
	/**
	 * Every adapter position is an index into this table, and getItemCount returns its size.
	 */
	private final KeyValueTable items = new KeyValueTable();
	protected final RecyclerViewHelper.EventListener listener;

	private final int layoutResId;
	protected final boolean showCheckBox;
	public int selectedPosition = RecyclerView.NO_POSITION;
	public int anchorPosition = 0;
	/**
	 * Assigned by RecyclerViewHelper's constructor to the list the adapter is set on.
	 */
	public RecyclerView recyclerView = null;
	/**
	 * Read only when a row is bound, so rows already on screen keep their flag-icon listener until
	 * they are rebound.
	 */
	protected boolean clickable = true;
	public ItemAdapter(int layoutResId, boolean showCheckBox, RecyclerViewHelper.EventListener listener) {
		this.layoutResId = layoutResId;
		this.showCheckBox = showCheckBox;
		this.listener = listener;
	}

	/**
	 * Inverts the entry's flag (false becomes true) and stores it before telling the listener; if
	 * the listener throws, the table keeps the new flag but the icon is not redrawn.
	 */
	private void onItemClicked(final DictEntry item, final ItemViewHolder holder, final View view) {
		try {
			final boolean isFlag = !item.isFlag();
			item.setFlag(isFlag);
			items.putEntry(item);
			listener.onSelectionChanged(getHostActivity(), items);
			updateCheckIcon(holder.getIconView(), item.isFlag());
		} catch (Exception e) {
		}
	}
	private void onItemClickEvent(final ItemViewHolder holder, final DictEntry item, final View view) {
		listener.onItemClick(view, holder.getAdapterPosition(), item);
	}
	private boolean onItemLongClickEvent(final ItemViewHolder holder, final DictEntry item, final View view) {
		return listener.onItemLongClick(view, holder.getAdapterPosition(), item);
	}
	/**
	 * The click has already toggled the checkbox, so its current state is the value the user
	 * chose.
	 */
	private void onCheckBoxClicked(final DictEntry item, final ItemViewHolder holder, final View view) {
		try {
			item.enabled = holder.getCheckBox().isChecked();
			items.putEntry(item);
			listener.onSelectionChanged(getHostActivity(), items);
		} catch(Exception e) {
		}
	}
	private void onMenuClicked(final ItemViewHolder holder, final DictEntry item, final View view) {
		try {
			listener.onItemMenuClick(view, holder.getAdapterPosition(), item);
		} catch(Exception e) {
		}
	}
	/**
	 * Updates or appends an item by key.
	 * Existing keys are replaced in place, new keys are added.
	 *
	 * @param newItem The list item to update or append
	 * @param refresh Whether to notify the adapter of the change
	 */
	public void updateItem(DictEntry newItem, boolean refresh) {
		if (newItem == null) return;
		try {
			// Rows are keyed by their text without line breaks; an empty or null key returns
			// before anything is stored.
			String key = DictEntry.stripLineBreaks(newItem.getText());
			String value = DictEntry.encode(newItem);
			if (key == null || key.isEmpty()) return;
			// The index is read before the put, so a negative result means the key is new: an
			// existing key at 3 gives notifyItemChanged(3), a new key gives notifyItemInserted at
			// wherever putValue placed it.
			int i = items.indexOfKey(key);
			int index = items.putValue(key, value);
			if (refresh && index >= 0) {
				if (i >= 0) {
					notifyItemChanged(index);
				} else {
					notifyItemInserted(index);
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Sends no notification; reload in RecyclerViewHelper follows it with notifyAdapterChanged.
	 */
	public void clearItems() {
		items.clear();
	}
	public AppCompatActivity getHostActivity() {
		return listener.getHostActivity();
	}
	public boolean isClickable() { return clickable; }
	/**
	 * Binds the view holder with the item at its adapter position.
	 * Updates the UI for checked state, icon clickability, and click listeners.
	 */
	public void bindItem(final ItemViewHolder holder, int position) {
		try {
			// Uses the holder's current adapter position rather than the position argument, and
			// stops on NO_POSITION (-1) or an index past the table.
			final int index = holder.getAdapterPosition();
			
			if (index < 0 || index >= items.size()) return;
			final DictEntry item = items.getEntryAt(index);
			final boolean enabled = item.enabled;
			final boolean isFlag = item.isFlag();
			// Without a listener, only the title text is set below.
			if (listener != null)
				BaseDialog2.attachTo(getHostActivity(), holder.getContainer(), showCheckBox, MyApp.settings.getListTheme(getHostActivity()));
			
			if (listener != null) {
				try {
					// A failure in the listener's own binding does not stop the icon and click
					// wiring.
					listener.onBindItem(holder, index);
				} catch (Exception e) {
				}
				// Icon setup
				try {
					updateCheckIcon(holder.getIconView(), isFlag);
					ViewUtils.setEnabled(holder.getIconView(), isClickable());
					if (isClickable() && holder.getIconView() != null)
						holder.getIconView().setOnClickListener(v -> onItemClicked(item, holder, v));
				} catch (Exception e) {
				}

				// Click Listeners
				final View.OnClickListener onClickListener = v -> onItemClickEvent(holder, item, v);
				final View.OnLongClickListener onLongClickListener = v -> onItemLongClickEvent(holder, item, v);

				holder.getContainer().setOnClickListener(onClickListener);
				holder.getContainer().setOnLongClickListener(onLongClickListener);
				holder.getTitleView().setOnClickListener(onClickListener);
				holder.getTitleView().setOnLongClickListener(onLongClickListener);

				if (holder.getCheckBox() != null) {
					try {
						// Resets a recycled checkbox to this entry's enabled value.
						holder.getCheckBox().setChecked(enabled);
						holder.getCheckBox().setOnClickListener(v -> onCheckBoxClicked(item, holder, v));
					} catch (Exception e) {
					}
				}
				holder.getMenuButton().setOnClickListener(v -> onMenuClicked(holder, item, v));
			}
			// Runs outside the listener block, so the text is set even when no listener exists.
			String text = item.getPlainText();
			ViewUtils.setText(holder.getTitleView(), text);
		} catch (Exception e) {
		}
	}

	// === Core overrides ===
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
		return new ItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		bindItem(holder, position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void removeItem(int position) {
		// Out-of-range positions are ignored; notifyItemRemoved lets later rows shift up by one.
		if (position < 0 || position >= items.size()) return;
		try {
			items.removeAt(position);
			notifyItemRemoved(position);
		} catch (Exception e) {
		}
	}

	public void setItems(KeyValueTable list, boolean refresh) {
		try {
			// Clears and copies into the same table object; with refresh false the caller must
			// notify.
			items.clear();
			items.copyFrom(list);
			if (refresh)
				notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Anything that is not an ImageView, null included, is left alone; flagged and unflagged
	 * states each set their own image, description and tint, the unflagged tint depending on
	 * showCheckBox.
	 */
	public void updateCheckIcon(View icon, boolean flagged) {
		try {
			if (icon instanceof ImageView) {
				ImageView iconView = (ImageView) icon;
				if (flagged) {
					iconView.setImageResource(2131231446);
					ViewUtils.setDescription(iconView, 2131821065);
					ViewUtils.setTint(iconView, 2131100671);
				} else {
					iconView.setImageResource(2131231445);
					ViewUtils.setDescription(iconView, 2131821064);
					ViewUtils.setDefaultTint(iconView, showCheckBox);
				}
			}
		} catch (Exception e) {
		}
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	// === ViewHolder ===
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final ImageView iconView;
		private final LinearLayout container;
		private final CheckBox checkBox;
		private final ImageView menuButton;

		public ItemViewHolder(View itemView) {
			super(itemView);
			// findViewById gives null for an id the layout lacks; bindItem checks the checkbox and
			// icon for null.
			container = itemView.findViewById(R.id.layoutContainer);
			checkBox = itemView.findViewById(R.id.checkBox);
			titleView = itemView.findViewById(R.id.lblText);
			iconView = itemView.findViewById(R.id.iconFlag);
			menuButton = itemView.findViewById(R.id.btnFunction);
		}

		public LinearLayout getContainer() {
			return container;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public ImageView getMenuButton() {
			return menuButton;
		}

		public ImageView getIconView() {
			return iconView;
		}

		public TextView getTitleView() {
			return titleView;
		}
	}
}
