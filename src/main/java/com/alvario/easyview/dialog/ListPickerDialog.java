/*
 * Shows a single-choice list of strings from an array resource in a RecyclerView, with the current
 * choice read from settings. It also offers an expandable extra section, a switch saved straight
 * to settings, and three rows that open the settings screen. Tapping a row records its adapter
 * position as selectedIndex, rebinds all rows so only that one is marked selected, reports the
 * position to SelectionListener.onItemSelected and closes the dialog. Dismissing the dialog by any
 * route calls the listener's onAttach; the cancel button only dismisses.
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

import app.theme.ThemeStyle;
import app.remote.ViewUtils;

public class ListPickerDialog extends BaseDialog2 {
	private final static ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class SelectionListener {
		public void onAttach(ListPickerDialog dialog) {
		}
		public abstract boolean onItemSelected(int position);
	}
	//
	private final SelectionListener listener;
	private final ListPickerDialog self = this;
	/**
	 * Passed as the LinearLayoutManager orientation, where 1 is VERTICAL.
	 */
	private final int layoutMode = 1;
	private final List<String> items = new ArrayList<>();
	//
	private RecyclerView recyclerView = null;
	private ItemAdapter adapter = null;
	/**
	 * An index outside the item range, such as the initial -1, marks no row as selected.
	 */
	private int selectedIndex = -1;
	

	public ListPickerDialog(AppCompatActivity activity, boolean hideMoreOption, SelectionListener listener) {
		super(activity, R.layout.dialog_filelist_options, 0, THEME, true);
		this.listener = listener;
		// ========================================
		items.addAll(ViewUtils.getStringList(activity, 2130903082));
		// ========================================
		selectedIndex = MyApp.settings.getSelectedOption();
		//
        ViewGroup moreLayout = (ViewGroup) getContentView().findViewById(R.id.optionMoreLayout);
        ViewGroup hiddenLayout = (ViewGroup) getContentView().findViewById(R.id.optionHiddenLayout);
        ImageView optionEditImage = (ImageView) getContentView().findViewById(R.id.optionEditImage);
        //
		if (moreLayout != null) {
			// The hidden section starts collapsed, and each tap on moreLayout toggles it.
			ViewUtils.setExpanded(hiddenLayout, optionEditImage, false);
			moreLayout.setOnClickListener(v -> toggleGroup(hiddenLayout, optionEditImage, v));
		}
        SwitchCompat switch_btn = (SwitchCompat) getContentView().findViewById(R.id.switch_btn);
        if (switch_btn != null) {
            // The switch starts from the saved value, and each click stores the new checked state
            // and saves settings at once.
            switch_btn.setChecked(MyApp.settings.isOptionSwitchOn());
            switch_btn.setOnClickListener(v -> onSwitchClicked(switch_btn, activity, v));
        }
        // ========================================
        TextView optionShortcut = (TextView) getContentView().findViewById(R.id.optionShortcut);
        TextView optionArrange = (TextView) getContentView().findViewById(R.id.optionArrange);
        TextView optionLayout = (TextView) getContentView().findViewById(R.id.optionLayout);
        // All three rows share one listener that opens the settings screen.
        View.OnClickListener optionClicked = v -> onActionClicked(activity, v);

        if (optionShortcut != null) {optionShortcut.setOnClickListener(optionClicked);}
        if (optionArrange  != null) {optionArrange .setOnClickListener(optionClicked);}
        if (optionLayout   != null) {optionLayout  .setOnClickListener(optionClicked);}
		// ===============================================================================
    	recyclerView = (RecyclerView) getContentView().findViewById(R.id.files_list); if (recyclerView == null) return;
		adapter = new ItemAdapter();
		recyclerView.setAdapter(adapter);
		//
		setupLayoutManager(recyclerView, layoutMode);
		// ========================================
   		setPositiveButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which)).
		setOnDismissListener((di) -> notifyListener(di)).
		build();
   		rebuild();
	}
	
	private void notifyListener(DialogInterface di) {
		try {
			if (listener != null) listener.onAttach(self);
		} catch (Exception ex) {
			return ;
		}
	}
	
	/**
	 * Reuses a manager already set on the RecyclerView; if that manager is not a
	 * LinearLayoutManager, the cast throws and the catch leaves it unchanged.
	 */
	private void setupLayoutManager(ViewGroup container, int viewType) {
		try {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager == null) {
				layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), viewType, false);
			}
			layoutManager.setOrientation(viewType);
			recyclerView.setLayoutManager(layoutManager);
		} catch (Exception ex) {
			return;
		}
	}

	private static void toggleGroup(ViewGroup hiddenLayout, ImageView optionEditImage, View v) {
		ViewUtils.toggleExpanded(hiddenLayout, optionEditImage);
	}
	
	/**
	 * Reads the switch state after the click has toggled it, then saves settings immediately.
	 */
	private static void onSwitchClicked(SwitchCompat switch_btn, AppCompatActivity activity, View v) {
		try {
			MyApp.settings.setOptionSwitchOn(switch_btn.isChecked());
			MyApp.settings.save(activity);
		} catch (Exception ex) {
		}
	}

	private static void onActionClicked(AppCompatActivity activity, View v) {
		MyApp.settings.openSettings(activity);
	}

	// ========================================
	private void setSelectedIndex(int selected) {
		selectedIndex = selected;
	}
	private static void dismissDialog(DialogInterface dialog, int which) {
		
		dialog.dismiss();
	}
	
	public class ItemAdapter extends RecyclerView.Adapter {
	    @Override
	    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    	int id = R.layout.dialog_filelist_option_item;
	    	View view = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
	        return new ItemViewHolder(view);
	    }
	
	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	        bindItem((ItemViewHolder) holder, position);
	    }

		/**
		 * The position is read at click time; notifyDataSetChanged rebinds every row so the old
		 * selection is cleared, and handleClose runs even if the listener throws because it sits
		 * outside the try.
		 */
		private void onItemClicked(ItemViewHolder itemViewHolder, View v) {
			try {
				int position = itemViewHolder.getAdapterPosition();
				//
				setSelectedIndex(position);
				//
				if (itemViewHolder.getContainer() != null) try {itemViewHolder.getContainer().setSelected(true);} catch (Exception e) {}
				//
		        int selected = selectedIndex;
				adapter.notifyDataSetChanged();
				//
				if (listener != null) {listener.onItemSelected(selected); }
			} catch (Exception ex) {
			}
			handleClose();
		}
    	
	    /**
	     * Returns early when holder.getAdapterPosition() falls outside items (negative or past the end), so get()
	     * is never called out of range. The click listener, icon and selection are reset on every
	     * bind because holders are reused.
	     */
	    public void bindItem(ItemViewHolder holder, int position) {
			try {
				int j = holder.getAdapterPosition();
	        	if (j < 0)       {return;}
	        	if (j >= items.size()) {return;}
        		showIn(getActivity(), holder.getContainer());
	        	//
				if (holder.getContainer() != null) try {holder.getContainer().setSelected(selectedIndex == j);} catch (Exception e) {}
	        	//
	        	holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
	        	//
	        	holder.getIcon().setImageBitmap(null);
	        	ViewUtils.setVisible(holder.getIcon(), false);
	        	// ========================================
				ViewUtils.setText(holder.getTitle(), items.get(j));
	        	// ========================================
	       	
	       	if (MyApp.settings.isLightTheme(getActivity())) {
				ViewUtils.setTextColor(holder.getTitle(), Color.BLACK);
		       	ViewUtils.setBackgroundResource(holder.getContainer(), 2131230935);
	       	}
			} catch (Exception ex) {
			}
		}

	    @Override
	    public int getItemCount() {
	        return items.size();
	    }
	    
	    /**
	     * Looks up the row's child views once per inflation, so binds do not repeat findViewById.
	     */
	    public class ItemViewHolder extends RecyclerView.ViewHolder {
	        private final ImageView icon;
	        private final TextView title;
	        private final ViewGroup container;
	        
	        public ItemViewHolder(View itemView) {
	            super(itemView);
	            this.icon = (ImageView) itemView.findViewById(R.id.optionItemIcon);
	            this.title = (TextView) itemView.findViewById(R.id.optionItemTitle);
	            this.container = (ViewGroup) itemView.findViewById(R.id.optionItem);
	        }

			public ViewGroup getContainer() {
				return container;
			}

			public ImageView getIcon() {
				return icon;
			}

			public TextView getTitle() {
				return title;
			}
	    }

	}


}
