/*
 * Shows a bottom-sheet list of view modes, loaded from a string array, with the current mode
 * highlighted and a switch bound to a stored setting. Tapping a row records its position as the
 * selection. It then rebinds every row so only that one looks selected, reports
 * ViewMode.fromCode(position) to the listener, and closes the dialog. The switch saves its state
 * at once and tells the listener through onToggled, while onConfirmed runs from the cancel
 * listener.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.settings3.ViewMode;
import app.theme.ThemeStyle;
import app.remote.ViewUtils;

public class ListChoiceDialog extends BaseDialog2 {
	/**
	 * Only onOptionPicked must be implemented; the return values of onToggled and onOptionPicked
	 * are never read by this dialog.
	 */
	public abstract static class SelectionListener {
		public boolean onToggled(boolean toggled) { return false; }
		public abstract boolean onOptionPicked(ViewMode mode);
		public void onConfirmed(ListChoiceDialog dialog) { }
	}

	private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Refers to the dialog itself; onConfirm passes it to the listener.
     */
    private final ListChoiceDialog self = this;
	/**
	 * Passed as the LinearLayoutManager orientation, where 1 is vertical.
	 */
	private final int mode = 1;
	private RecyclerView recyclerView = null;
	private ItemAdapter adapter = null;
	private final SelectionListener listener;
	/**
	 * Adapter position of the highlighted row. It starts from the stored view mode code, so the
	 * string array order must match the ViewMode codes.
	 */
	private int selectedIndex = -1;
	private final List<String> items = new ArrayList<String>();
	

	public ListChoiceDialog(final AppCompatActivity activity, boolean expanded, SelectionListener listener) {
		super(activity, R.layout.dialog_choice, 0, theme, true);
		this.listener = listener;
		items.addAll(ViewUtils.getStringList(activity, R.array.view_strings));
		selectedIndex = MyApp.settings.getViewMode().getCode();
		SwitchCompat toggle = getContentView().findViewById(R.id.toggle);
		if (toggle != null) {
			toggle.setChecked(MyApp.settings.isChoiceToggle());
			toggle.setOnClickListener((view) -> {
				onSwitchChanged(toggle, activity, view);
			});
		}
		// Without the list view the constructor stops here, so no Close button is added and
		// rebuild is not called.
		if ((recyclerView = getContentView().findViewById(R.id.vwCommandList))== null) {
			return;
		};
		recyclerView.setAdapter(adapter = new ItemAdapter());
		setupLayoutManager(recyclerView, mode);
		setPositiveButton(R.string.close, ListChoiceDialog::dismissDialog).
				setOnCancelListener(this::onConfirm).
				createAlertDialog();
		rebuild(); // Finish constructing the dialog at this point.	
	}

	private void onSwitchChanged(SwitchCompat toggle, AppCompatActivity activity, View view) {
		try {
			MyApp.settings.setChoiceToggle(toggle.isChecked());
			MyApp.settings.save(activity);
			if (listener != null) {
				// The listener receives the value read back from settings after saving, not the
				// switch state directly.
				listener.onToggled(MyApp.settings.isChoiceToggle());
			}
		} catch(Exception e) {
			//  Unexpected
		}
	}

	private static void dismissDialog(DialogInterface parent, int which) {
		parent.dismiss();
	}

	private void onConfirm(DialogInterface parent) {
		try {
			if (self.listener != null) {
				self.listener.onConfirmed(self);
			}
		} catch(Exception e) {
			// Unexpected
		}
	}

	private void setupLayoutManager(ViewGroup parent, int mode) {
		try {
			// Keeps a manager already set on the list and creates a Wrapper_LinearLayoutManager
			// only when there is none; either way its orientation is set to mode.
			LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
			if (layoutManager == null) {
				layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), mode, false);
			}
			layoutManager.setOrientation(mode);
			recyclerView.setLayoutManager(layoutManager);
		} catch(Exception e) {
			//  Unexpected
		}
	}

	public class ItemAdapter extends RecyclerView.Adapter  {
		public class ItemHolder extends RecyclerView.ViewHolder {
			private final ImageView icon;
			private final TextView label;
			private final ViewGroup container;
			public ItemHolder(View itemView) {
				super(itemView);
				icon = itemView.findViewById(R.id.listItemIcon);
				label = itemView.findViewById(R.id.listItemLabel);
				container = itemView.findViewById(R.id.container);
			}
			public ViewGroup getContainer() {
				return container;
			}
			public ImageView getIcon() {
				return icon;
			}
			public TextView getLabel() {
				return label;
			}
		}
		private void onItemClicked(ItemHolder holder, View view) {
			try {
				selectedIndex = holder.getAdapterPosition();
				if (holder.getContainer() != null) {
					try { 
						holder.getContainer().setSelected(true);
					} catch(Exception e) { 
						//
					}
				}
				int selected = selectedIndex;
				// Rebinding all rows lets bindItem clear the highlight on the previous row, since
				// it marks a row selected only where selectedIndex equals its position.
				adapter.notifyDataSetChanged();
				if (listener != null) {
					listener.onOptionPicked(ViewMode.fromCode(selected));
				}
			} catch(Exception e) {
				//
			}
			// Runs after the try block, so the dialog closes even when the listener throws.
			handleClose();
		}

		public void bindItem(ItemHolder holder, int index) {
			try {
				// The position comes from the holder, not from index; a position outside the list,
				// such as -1 for a holder with no position, leaves the row unbound.
				int position = holder.getAdapterPosition();
				if (position < 0 || position >= items.size()) {
					return;
				}
				showIn(getActivity(), holder.getContainer());
				if (holder.getContainer() != null) {
					try { 
						holder.getContainer().setSelected(selectedIndex == position);
					} catch(Exception e) { 
						//
					}
				}
				holder.itemView.setOnClickListener((view) -> {
					onItemClicked(holder, view);
				});
				// The icon is cleared and hidden, so each row shows only its label.
				holder.getIcon().setImageBitmap(null);
				ViewUtils.setVisible(holder.getIcon(), false);
				ViewUtils.setText(holder.getLabel(), items.get(position));
				// In the light theme, labels turn black and rows get the black box background.
				if (MyApp.settings.isLightTheme(getActivity())) {
					ViewUtils.setTextColor(holder.getLabel(), Color.BLACK);
					ViewUtils.setBackgroundRes(holder.getContainer(), R.drawable.selected_box_black);
				}
			} catch(Exception e) {
				//
			}
		}
		
		@Override
		public ListChoiceDialog.ItemAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_icon, parent, false);
			ItemHolder holder = new ItemHolder(itemView);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder container, int index) {
			bindItem((ItemHolder)container, index);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
