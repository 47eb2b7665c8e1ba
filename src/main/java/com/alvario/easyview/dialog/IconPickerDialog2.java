/*
 * Shows a single-column list of theme choices, each row pairing a label from the heartbeat string
 * array with the drawable icon at the same index. Tapping a row applies that theme to the host
 * activity, saves the theme name and related settings, then closes the dialog; cancelling instead
 * reports to the IconSelectListener through onSelected. selectedIndex is seeded from the saved
 * theme's id and shared by the constructor, the click handler and row binding to mark the
 * highlighted row. The okButton opens a separate ThemePickerDialog2.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeStyle;
import ui.theme.ThemeMode;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.ThreadPriority;
import app.remote.ViewUtils;
import app.viewer.ThemeHelper;

public class IconPickerDialog2 extends BaseDialog2
{
	private static final ThemeStyle defaultTheme = ThemeStyle.DARK;
	private final IconPickerDialog2 owner = this;
	/**
	 * Row labels; getItemCount returns this size, so it sets how many rows the list shows.
	 */
	private final List labels = new ArrayList();
	/**
	 * Drawable ids parallel to labels by index: row 0 gets im_k, row 1 im_z and so on, and rows
	 * past the fourth get no image.
	 */
	private final List iconIds = new ArrayList();
	/**
	 * The value 1 equals LinearLayoutManager.VERTICAL, which setupLayoutManager passes to
	 * setOrientation, giving one vertical column.
	 */
	private final int spanCount = 1;
	private final IconSelectListener listener;
	private RecyclerView recyclerView = null;
	private IconAdapter adapter = null;
	/**
	 * Holds a ThemeMode id. Rows compare it with rh.getAdapterPosition(), so theme ids must match row positions.
	 */
	private int selectedIndex = -1;

	public IconPickerDialog2(AppCompatActivity activity,
							 boolean darkMode,
							 IconSelectListener listener)
	{
		super(activity, R.layout.dialog_icon_picker, 0, defaultTheme, true);

		this.listener = listener;

		labels.addAll(ViewUtils.getStringArray(activity, R.array.heartbeat));
		selectedIndex = ThemeMode.fromName(MyApp.settings.getThemeName(activity)).getId();

		iconIds.add(R.drawable.im_k);
		iconIds.add(R.drawable.im_z);
		iconIds.add(R.drawable.im_n);
		iconIds.add(R.drawable.im_l);

		recyclerView = getContentView().findViewById(R.id.recyclerView);
		// Without the list view the constructor stops here, so neither button gets a listener and
		// createAlertDialog and rebuild are never reached.
		if(recyclerView == null)
		{
			return;
		}
		adapter = new IconAdapter();
		recyclerView.setAdapter(adapter);
		setupLayoutManager(recyclerView, spanCount);

		final View closeButton = getContentView().findViewById(R.id.cancel_button);
		if (closeButton != null)
		{
			closeButton.setOnClickListener(this::onCloseClicked);
		}

		final View subButton = getContentView().findViewById(R.id.okButton);
		if(subButton!=null)
		{
			subButton.setOnClickListener(this::openSubDialog);
		}

		// Cancelling the dialog routes to notifyConfirmed, so the listener's onSelected fires on
		// cancel rather than on a row tap.
		setCancelAction(this::notifyConfirmed)
				.createAlertDialog();
		rebuild();
	}

	/**
	 * Reads the listener through owner, which is this dialog; an exception thrown by the callback
	 * is swallowed so it does not propagate out of the cancel path.
	 */
	private void notifyConfirmed(DialogInterface dialogInterface)
	{
		IconPickerDialog2 self = this.owner;
		try
		{
			if(self.listener != null)
			{
				self.listener.onSelected(self);
			}
		}
		catch (Exception ignored)
		{ }
	}

	private void openSubDialog(final View v)
	{
		try
		{
			new ThemePickerDialog2(getActivity(), new ThemePickerDialog2.ThemeCallback()
			{
				@Override
				public void onClosed(final ThemePickerDialog2 themeDialog)
				{
					super.onClosed(themeDialog);
				}
			}).showDialog();
		}
		catch(Exception ignored) {}
	}

	/**
	 * Works on the recyclerView field rather than the parameter. An existing layout manager is
	 * reused, otherwise a Wrapper_LinearLayoutManager is created, and either way the orientation
	 * is set from spanCount before the manager is attached.
	 */
	private void setupLayoutManager(final ViewGroup recyclerView, final int spanCount)
	{
		try
		{
			RecyclerView rv = this.recyclerView;
			LinearLayoutManager layoutManager = (LinearLayoutManager)rv.getLayoutManager();
			if(layoutManager==null)
			{
				layoutManager = new Wrapper_LinearLayoutManager(rv.getContext(), spanCount, false);
			}
			layoutManager.setOrientation(spanCount);
			rv.setLayoutManager(layoutManager);
		}
		catch (Exception ignored) { }
	}

	private void onCloseClicked(final View v)
	{
		this.handleClose();
	}

	/**
	 * Both callbacks have do-nothing defaults, so subclasses override only what they need; the
	 * dialog does not read the result of isSelectable.
	 */
	public abstract static class IconSelectListener
	{
		public void onSelected(IconPickerDialog2 dlg)
		{

		}

		public boolean isSelectable(ThemeMode tt)
		{
			return false;
		}
	}

	public class IconAdapter extends RecyclerView.Adapter
	{
		/**
		 * Example: tapping the third row gives position 2, so selectedIndex becomes 2 and
		 * ThemeMode.fromId(2) is applied. Steps run in order: highlight the row, update the
		 * selectedTheme view, apply the theme and recreate the activity, flush settings, set the
		 * activity result, store the theme name, switch READER priority to HIGH with a reader
		 * restart, refresh the window, rebind all rows and tell the listener. The finally block
		 * closes the dialog even when a step throws, skipping the remaining steps.
		 */
		private void selectIcon(final IconHolder rh, View v)
		{
			try
			{
				ThemeMode tt = ThemeMode.fromId(rh.getAdapterPosition());
				// Round-trips the position through ThemeMode so the stored index is the theme's
				// id, the same kind of value the constructor reads from settings.
				int position = tt.getId();
				selectedIndex = position;

				if(rh.getContainer()!=null)
				{
					try { rh.getContainer().setSelected(true); } catch (Exception ignored) {}
				}
				ViewUtils.setSelectedItem(getContentView(), R.id.selectedTheme, R.array.heartbeat, position);

				ThemeMode colorMode2 = ThemeMode.fromId(position);
				ThemeHelper.applyThemeAndRecreate(getActivity(), ColorMode.NONE, colorMode2);
				MyApp.settings.flushSettings();
				getActivity().setResult(AppMessage.ACTIVITY_THEME_UPDATE.getValue());

				final String themeName = tt.getName();
				MyApp.settings.setThemeName(themeName);

				if(MyApp.settings.getPriority() == ThreadPriority.READER)
				{
					MyApp.settings.setPriority(ThreadPriority.HIGH);

					MyApp.settings.restartReader(getActivity());
				}
				MyApp.settings.refreshWindow(getActivity());

				// Rebinding every row lets bindItem clear the highlight on the previously selected
				// row, since only the tapped row was marked above.
				adapter.notifyDataSetChanged();

				if(listener!=null)
				{
					listener.isSelectable(colorMode2);
				}
			}
			catch (Exception ignored) { }
			finally
			{
				IconPickerDialog2.this.handleClose();
			}
		}

		/**
		 * Uses getAdapterPosition instead of the position argument; rows whose position is -1 or
		 * beyond the labels list are left untouched. Each bind reapplies the background, the
		 * selection highlight, the click handler, the icon and the label.
		 */
		public void bindItem(final IconHolder rh,
							 final int position)
		{
			try
			{
				int pos = rh.getAdapterPosition();
				if(pos >= 0 && pos < labels.size())
				{
					getBuilder().applyBackgroundFor(getActivity(), rh.getContainer());

					if(rh.getContainer() != null)
					{
						try
						{
							rh.getContainer().setSelected(selectedIndex == pos);
						}
						catch (Exception ignored) { }
					}

					final int icon;
					if(pos >= 0 && pos < iconIds.size())
					{
						icon = (int)iconIds.get(pos);
					}
					else
					{
						icon = -1;
					}

					rh.itemView.setOnClickListener(v -> selectIcon(rh, v));
					// The icon is -1 past the fourth row, so those rows get their image cleared
					// instead of keeping one from a recycled view.
					if(icon > 0)
					{
						rh.getIconView().setImageResource(icon);
					}
					else
					{
						rh.getIconView().setImageBitmap(null);
					}

					// The constructor fills iconIds with four entries before the adapter exists
					// and nothing here empties it, so icons stay visible.
					boolean enableIcons = !iconIds.isEmpty();
					ViewUtils.setVisible(rh.getIconView(), enableIcons);

					final String label = (String) labels.get(pos);
					ViewUtils.setText(rh.getLabelView(), label);
					// In light-background mode the label switches to black text and the container
					// to the variant background.
					if(MyApp.settings.isWhiteBackground(getActivity()))
					{
						ViewUtils.setTextColor(rh.getLabelView(), Color.BLACK);
						ViewUtils.setBackgroundResource(rh.getContainer(), R.drawable.ic_right_bg_variant);
					}
				}
			}
			catch (Exception ignored) {}
		}

		@Override
		public IconHolder onCreateViewHolder(ViewGroup parent,
											 int viewType)
		{
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_icon, parent, false);
			return new IconHolder(root);
		}

		@Override
		public int getItemCount()
		{
			return labels.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
									 int position)
		{
			bindItem((IconHolder)holder, position);
		}

		/**
		 * Looks up the row's icon, label and container views once per inflated row so each bind
		 * can reuse them.
		 */
		public class IconHolder extends RecyclerView.ViewHolder
		{
			private final ImageView iconView;
			private final TextView labelView;
			private final ViewGroup container;

			public IconHolder(final View itemView)
			{
				super(itemView);
				this.iconView = (ImageView)itemView.findViewById(R.id.imageIcon);
				this.labelView = (TextView)itemView.findViewById(R.id.textLabel);
				this.container = (ViewGroup)itemView.findViewById(R.id.icon_parent);
			}

			public ViewGroup getContainer()
			{
				return this.container;
			}

			public ImageView getIconView()
			{
				return this.iconView;
			}

			public TextView getLabelView()
			{
				return this.labelView;
			}
		}
	}
}
