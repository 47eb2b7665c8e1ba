/*
 * Lets the user pick a ThreadPriority from a list of icon rows and saves the choice to app
 * settings as soon as a row is tapped. The constructor fills labels from a string array and
 * iconIds with three drawable ids. It reads the current index from settings into selectedIndex,
 * then attaches IconAdapter and a linear layout manager to the list. IconAdapter binds each row
 * from labels, iconIds and selectedIndex. A tap updates selectedIndex, stores the setting, redraws
 * every row and calls the listener's onSelect. The close button calls onConfirmed and then
 * dismisses.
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

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.settings3.ThreadPriority;

import app.theme.ThemeStyle;

public class IconPickerDialog extends BaseDialog2
{
	private static final ThemeStyle theme = ThemeStyle.DARK;

	/**
	 * Both hooks default to doing nothing; this dialog ignores the value returned by onSelect.
	 */
	public abstract static class SelectionListener
	{
		public void onConfirmed(IconPickerDialog owner) { }
		public boolean onSelect(ThreadPriority item) { return false; }
	}

	private final IconPickerDialog self = this;
	private final SelectionListener listener;

	/**
	 * Raw lists indexed by row position: labels holds Strings and iconIds holds Integer drawable
	 * ids. getItemCount follows labels, so a row past the end of iconIds gets no icon.
	 */
	private final List labels = new ArrayList();
	private final List iconIds = new ArrayList();

	private final int orientation = RecyclerView.VERTICAL;
	private RecyclerView recyclerView = null;
	private IconAdapter adapter = null;
	/**
	 * Row position shown as selected; -1 means none until it is read from settings below.
	 */
	private int selectedIndex = -1;

	public IconPickerDialog(AppCompatActivity host, boolean isScaleMode, SelectionListener listener)
	{
		super(host, R.layout.dialog_icon_picker_1, 0, theme, true);

		// set listener.
		this.listener = listener;

		// set labels.
		this.labels.addAll(ViewUtils.getStringList(host, R.array.text_display_priority_names));

		// load settings.
		this.selectedIndex = MyApp.settings.getThreadPriority().getIndex();

		// construct icon id list.
		this.iconIds.add(R.drawable.p15_flash_circle);
		this.iconIds.add(R.drawable.p15_media_circle);
		this.iconIds.add(R.drawable.p15_clock_circle);

		// find list view.
		this.recyclerView = this.getContentView().findViewById(R.id.icon_picker_list);
		// Without the list view the constructor stops here, so no adapter, close button or rebuild
		// is set up.
		if (this.recyclerView == null) return;

		// setup adapter.
		this.adapter = new IconAdapter();
		this.recyclerView.setAdapter(this.adapter);

		// setup layout manager.
		this.configureLayoutManager(this.recyclerView, this.orientation);

		// prepare dialog.
		final IconPickerDialog self = this;
		// onConfirmed is called when the close button is pressed, then the dialog is dismissed.
		this.setPositiveButton(R.string.btn_close, (dlg, idx) -> { self.onCloseClick(dlg); dismissAction(dlg, idx); })
				.build();

		this.rebuild();
	}

	private static void dismissAction(DialogInterface dlg, int idx)
	{
		dlg.dismiss();   // close.
	}

	private void onCloseClick(DialogInterface dlg)
	{
		try
		{
			if (self.listener != null)
			{
				self.listener.onConfirmed(self);
			}
		}
		catch (Exception e) { }
	}

	private void configureLayoutManager(ViewGroup container, int orientation)
	{
		try
		{
			// Reuses a manager already set on the list if there is one; a non-linear manager makes
			// the cast throw, and the method returns through the catch.
			LinearLayoutManager manager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
			if (manager == null)
			{
				// construct new layout manager.
				manager = new Wrapper_LinearLayoutManager(this.recyclerView.getContext(), orientation, false);
			}

			// apply the orientation of list.
			manager.setOrientation(orientation);

			// apply.
			this.recyclerView.setLayoutManager(manager);
		}
		catch (Exception e) { }
	}

	public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder>
	{
		private void onItemClicked(IconViewHolder holder, View view)
		{
			try
			{
				// save.
				ThreadPriority priority = ThreadPriority.fromIndex(holder.getAdapterPosition());
				int idx = priority.getIndex();
				selectedIndex = idx;

				// refresh the selected state.
				ViewGroup box = holder.getContainer();
				if (box != null)
				{
					try
					{
						// Marks this row at once; notifyDataSetChanged below rebinds every row,
						// and bindItem then sets the selected state from selectedIndex.
						box.setSelected(true);
					}
					catch (Exception e) { }
				}

				// save settings.
				MyApp.settings.setThreadPriority(getActivity(), priority);

				// notify whole list.
				adapter.notifyDataSetChanged();

				// event callback.
				if (listener != null)
				{
					listener.onSelect(priority);
				}
			}
			catch (Exception e) { }
		}

		public void bindItem(final IconViewHolder holder, int position)
		{
			try
			{
				int idx = holder.getAdapterPosition();
				// Rejects NO_POSITION (-1) and positions past the labels list before either list
				// is indexed.
				if (idx < 0 || idx >= labels.size()) return;  // on error.

				// apply the color to the background.
				getBuilder().applyBackgroundFor(getActivity(), holder.getContainer());

				// update selected state.
				ViewGroup box = holder.getContainer();
				if (box != null)
				{
					try
					{
						box.setSelected(selectedIndex == idx);
					}
					catch (Exception e) { }
				}

				// set icon id.
				int iconId = -1;

				if (idx >= 0 && idx < iconIds.size())
				{
					iconId = (int) iconIds.get(idx);
				}

				// set event listener.
				holder.itemView.setOnClickListener((v) -> this.onItemClicked(holder, v));

				// display icon.
				if (iconId > 0)
				{
					// apply icon.
					holder.getIconView().setImageResource(iconId);
				}
				else
				{
					// clear.
					holder.getIconView().setImageBitmap(null);
				}

				// update the icon display.
				boolean invertColor = (isAccentEnabled() || isDarkMode());
				ViewUtils.setInvertColor(holder.getIconView(), invertColor);

				// update the visibility of icon image.
				ViewUtils.setVisible(holder.getIconView(), !iconIds.isEmpty());

				// apply label text.
				ViewUtils.setText(holder.getLabelView(), (String) labels.get(idx));

				// apply light theme colors.
				if (MyApp.settings.isLightTheme(getBuilder().getTheme()))
				{
					ViewUtils.setTextColor(holder.getLabelView(), 0xff000000);
					ViewUtils.setBackgroundResource(holder.getContainer(), R.drawable.p15_grad_backgrounds_3);
				}
			}
			catch (Exception e) { }
		}

		@Override
		public IconViewHolder onCreateViewHolder(ViewGroup container, int viewType)
		{
			// construct view holder.
			View view = LayoutInflater.from(container.getContext())
					.inflate(R.layout.list_icon_picker_1, container, false);

			return new IconViewHolder(view);
		}

		@Override
		public int getItemCount()
		{
			return labels.size();
		}

		@Override
		public void onBindViewHolder(IconAdapter.IconViewHolder holder, int i)
		{
			this.bindItem(holder, i);
		}

		public class IconViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView iconView;
			private final TextView labelView;
			private final ViewGroup container;

			public ViewGroup getContainer()
			{
				return container;
			}

			public ImageView getIconView()
			{
				return iconView;
			}

			public TextView getLabelView()
			{
				return labelView;
			}

			/**
			 * Looks up the icon, label and background views inside the row layout; bindItem's null
			 * checks and catch blocks absorb a missing id.
			 */
			public IconViewHolder(View view)
			{
				super(view);

				// get bind view.
				this.iconView = view.findViewById(R.id.icon_picker_list_1_icon);
				this.labelView = view.findViewById(R.id.icon_picker_list_1_label);
				this.container = view.findViewById(R.id.icon_picker_list_1_background);
			}
		}
	}
}
