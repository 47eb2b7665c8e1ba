/*
 * Full-screen dark editor for the entries of one ArrangePreset, kept in a KeyValueTable store and
 * listed through an EntryListAdapter. The store is loaded for the controller's current preset,
 * then reloaded on show and whenever another preset is picked. Saves, long-press deletes and a
 * full reset change the store and push it back through loadTextTitleList. Selecting a row copies
 * its text and enabled flag into the input and the radio buttons, so the entry can be edited and
 * saved again. The modified flag records whether any such action ran and is reported to
 * EditCallback on dismiss.
 */
package com.alvario.easyview.dialog;

import app.catalog.SafFileUtils;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.settings3.ArrangePreset;
import app.text.DictEntry;
import app.text.KeyValueTable;
import app.viewer.ButtonLayoutHelper;
import app.viewer.ThemeHelper;

import app.theme.ThemeStyle;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.EntryAdapterFactory;
import com.alvario.easyview.recyclerview.EntryListAdapter;

public class TextEditDialog extends BaseDialog2
{
	/**
	 * Receives whether anything changed once the dialog is dismissed; the return value is ignored.
	 */
	public static abstract class EditCallback
	{
		public abstract boolean onChanged(TextEditDialog editor, boolean modified);
	}

	private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

	private final int layoutId = R.layout.item_dict;
	private final EditText input;

	private final RadioButton radioFirst;
	private final RadioButton radioSecond;

	/**
	 * Entries of the current preset; updateModeView replaces it as a whole, so the callbacks read
	 * the field rather than a captured copy.
	 */
	private KeyValueTable store = null;
	private EntryListAdapter list = null;
	private ArrangePreset mode;
	/**
	 * Set by save, delete, reset, preset change and onPrepareItems; it is never cleared.
	 */
	private boolean modified = false;
	private final EditCallback callback;


	/**
	 * Returns "" for null; otherwise it runs TextBuilder.removeChar for '=', carriage return and
	 * line feed and returns the result. If TextBuilder throws, the input comes back unchanged,
	 * because line is reassigned only after all three calls.
	 */
	public static String sanitizeLine(String line)
	{
		try
		{
			if (line == null)
			{
				return "";
			}

			TextBuilder b = new TextBuilder(line);

			b.removeChar(0, '=', false);
			b.removeChar(0, '\r', false);
			b.removeChar(0, '\n', false);

			line = b.asString();
		}
		catch (Exception e)
		{
			;
		}

		return line;
	}


	/**
	 * Inserts at the selection start and falls back to appending at the end if that throws; null
	 * or empty text does nothing.
	 */
	private void insertAtCursor(EditText et, String text)
	{
		if (text == null || text.isEmpty())
		{
			return;
		}

		try
		{
			int start = et.getSelectionStart();
			et.getText().insert(start, text);
		}
		catch (Exception e)
		{
			et.append(text);
		}
	}

	private void setupList(AppCompatActivity c)
	{
		final AppCompatActivity a = c;

		try
		{
			RecyclerView rview = (RecyclerView) getContentView().findViewById(R.id.recycler);

			// These callbacks read the dialog's fields when they run, so they always act on the
			// current store, mode and inputs.
			EntryListAdapter.EntryCallbacks callback = new EntryListAdapter.EntryCallbacks()
			{
				@Override
				public AppCompatActivity getActivity()
				{
					return a;
				}

				@Override
				public boolean onPrepareItems(Context context, KeyValueTable values)
				{
					modified = true;

					MyApp.controller.loadTextTitleList(context, mode, values);

					return true;
				}

				@Override
				public boolean onCheckChanged(View view, int position, DictEntry item)
				{
					try
					{
						ViewUtils.setTextValue(input, item.getDecodedText());

						if (item.enabled)
						{
							radioSecond.setChecked(true);
						}
						else
						{
							radioFirst.setChecked(true);
						}
					}
					catch (Exception e)
					{
						;
					}

					return false;
				}

				@Override
				public boolean onItemClick(View view, int position, DictEntry item)
				{
					return super.onItemClick(view, position, item);
				}


				@Override
				public boolean onItemLongClick(View view, final int position, DictEntry item)
				{
					try
					{
						AlertDialog.Builder b = ThemeHelper.createDialogBuilder(a)
							.setMessage(R.string.tw_delete)
							.setPositiveButton(R.string.btn_delete, (dialog, which) -> deleteItem(position, a, dialog, which))
							.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {});

						ThemeHelper.showBuilderDialog(a, b);
					}
					catch (Exception e)
					{
						;
					}

					return false;
				}

				// Removes the same position from the adapter and the store, which relies on both
				// holding entries in the same order. It then pushes the store to the controller
				// via onPrepareItems.
				private void deleteItem(int position, AppCompatActivity context, DialogInterface dialog, int which)
				{
					try
					{
						modified = true;
						list.getAdapter().removeAt(position);
						store.removeAt(position);
						onPrepareItems(context, store);
					}
					catch (Exception e)
					{
						;
					}
				}
			};

			EntryAdapterFactory cfg = new EntryAdapterFactory(isAccentEnabled(), callback);

			cfg.selectedPosition = -1;

			list = new EntryListAdapter(c, rview, cfg, callback);

			ViewUtils.showView(list.getRecyclerView());
			list.refresh();
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Null text aborts, and text that is empty after the space replacement and sanitizeLine is not
	 * saved; e.g. "a b" is stored as 'a', DEL, 'b'.
	 */
	private void onSaveClicked(AppCompatActivity c, View view)
	{
		if (input.getText() == null)
		{
			return;
		}

		String str = input.getText().toString();

		//	Spaces are stored as DEL characters
		str = str.replace(' ', '\u007F');
		str = sanitizeLine(str);

		if (str == null || str.isEmpty())
		{
			return;
		}

		modified = true;

		DictEntry item = new DictEntry(str);

		try
		{
			// The second radio means enabled, matching onCheckChanged; if reading it throws, the
			// entry keeps DictEntry's default.
			item.enabled = radioSecond.isChecked();
		}
		catch (Exception e)
		{
			;
		}

		// Keyed by the entry's text with the encoded entry as value. The list is updated first,
		// then the store is pushed to the controller for the current mode.
		store.putValue(item.text, DictEntry.encode(item));

		list.updateItem(item, true);

		MyApp.controller.loadTextTitleList(c, mode, store);
	}

	private void onInsertNTag(View view)
	{
		insertAtCursor(input, "[N]");
	}

	private void onInsertSTag(View view)
	{
		insertAtCursor(input, "[S]");
	}

	private void onInsertATag(View view)
	{
		insertAtCursor(input, "[A]");
	}

	private void onResetClicked(AppCompatActivity c, View view)
	{
		showResetConfirm(c);
	}

	private static void ignoreDialog(DialogInterface dialog, int which)
	{

	}

	/**
	 * Clears the store and pushes the empty store for the current mode. It then deletes the saved
	 * file of every preset, not only the current one. Each file name is
	 * "easyview.text_title_list." plus the preset name in lower case.
	 */
	private void resetAll(AppCompatActivity c, DialogInterface dialog, int which)
	{
		modified = true;
		list.refresh();
		store.clear();
		MyApp.controller.loadTextTitleList(c, mode, store);

		for (ArrangePreset preset : ArrangePreset.values())
		{
			String name = "easyview.text_title_list." + preset.name().toLowerCase();

			SafFileUtils.deleteFile(c, MyApp.controller.getPathText(c, name));
		}
	}

	private void showResetConfirm(AppCompatActivity c)
	{
		try
		{
			AlertDialog.Builder b = ThemeHelper.createDialogBuilder(c)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.tw_reset_tts)
				.setNegativeButton(R.string.btn_cancel, (dialog, which) -> ignoreDialog(dialog, which))
				.setPositiveButton(R.string.btn_reset, (dialog, which) -> resetAll(c, dialog, which));

			ThemeHelper.showBuilderDialog(c, b);
		}
		catch (Exception e)
		{
			;
		}
	}

	private void showModeChooser(View view)
	{
		try
		{
			// The chooser opens on the controller's current preset. A pick is stored in the
			// controller and its list reloaded, then the dialog switches its mode, icon and store
			// to the new preset.
			ButtonLayoutHelper.showSelectDialog(view, R.array.text_title_list, MyApp.controller.getTitleListPreset().getIndex(), new ViewUtils.SelectionCallback()
			{
				@Override
				public boolean onSelected(int id)
				{
					try
					{
						modified = true;

						ArrangePreset preset = ArrangePreset.fromIndex(id);

						MyApp.controller.setTitleListPreset(preset);
						MyApp.controller.loadList(view.getContext());

						mode = preset;
						updateModeView(preset);
					}
					catch (Exception e)
					{
						;
					}

					return true;
				}
			});
		}
		catch (Exception e)
		{
			;
		}
	}

	private void updateModeView(ArrangePreset preset)
	{
		try
		{
			ViewUtils.tintIcon(getActivity(), getContentView().findViewById(R.id.mode), R.array.text_title_list, preset.getIndex());

			//	Refresh the list with current mode
			list.refresh();
			// The store is replaced before setItems, so both the list and later saves use the
			// chosen preset's entries.
			store = MyApp.controller.loadTtsDictEmpty(getActivity(), preset);
			list.reload();
			list.setItems(store, false);
			list.notifyChanged();
			list.show();
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Dismisses the underlying dialog directly rather than going through handleClose.
	 */
	private void onCloseClicked(View view)
	{
		getBuilder().getDialog().dismiss();
	}

	public TextEditDialog(AppCompatActivity c, EditCallback callback)
	{
		super(c, R.layout.dialog_edit, R.id.ll_root, theme, true, true);

		this.callback = callback;

		input = (EditText) getContentView().findViewById(R.id.et_text);

		// Mode and store are loaded before setupList so the list's callbacks find them set.
		mode = MyApp.controller.getTitleListPreset();
		store = MyApp.controller.loadTtsDictEmpty(c, mode);

		setupList(c);

		View v = (ImageButton) getContentView().findViewById(R.id.btn_close);

		if (v != null)
		{
			v.setOnClickListener(view -> onCloseClicked(view));
		}

		v = getContentView().findViewById(R.id.mode);

		if (v != null)
		{
			ViewUtils.tintIcon(getActivity(), v, R.array.text_title_list, mode.getIndex());

			v.setOnClickListener(view -> showModeChooser(view));
		}

		// Assigned after setupList; the list callbacks read them only when a row is checked, and
		// onSaveClicked reads radioSecond only on a save.
		radioFirst = (RadioButton) getContentView().findViewById(R.id.radio1);
		radioSecond = (RadioButton) getContentView().findViewById(R.id.radio2);

		v = (Button) getContentView().findViewById(R.id.btn_save);

		if (v != null)
		{
			v.setOnClickListener(view -> onSaveClicked(c, view));
		}

		// These three buttons insert the [N], [S] and [A] tags at the cursor.
		v = (TextView) getContentView().findViewById(R.id.btn_close_n_sign);

		if (v != null)
		{
			v.setOnClickListener(view -> onInsertNTag(view));
		}

		v = (TextView) getContentView().findViewById(R.id.btn_close_s_sign);

		if (v != null)
		{
			v.setOnClickListener(view -> onInsertSTag(view));
		}

		v = (TextView) getContentView().findViewById(R.id.btn_close_a_sign);

		if (v != null)
		{
			v.setOnClickListener(view -> onInsertATag(view));
		}

		try
		{
			v = (ImageButton) getContentView().findViewById(R.id.btn_reset);

			if (v != null)
			{
				v.setOnClickListener(view -> onResetClicked(c, view));
			}
		}
		catch (Exception e)
		{
			;
		}

		//	Add dialog life cycle callbacks
		addLifecycle(new BaseDialog.DialogCallback()
		{
			// Sizes the content to the visible window frame: with a visible height of 1600 pixels,
			// the minimum height becomes 800 and the layout height 1600. The list is then shown
			// and updateModeView reloads the store for the current mode, so each show starts from
			// the stored entries.
			@Override
			public void onShow()
			{
				try
				{
					Window w = getDialogInstance().getWindow();

					if (w != null)
					{
						Rect r = new Rect();

						w.getDecorView().getWindowVisibleDisplayFrame(r);

						int h = r.height();

						getContentView().setMinimumHeight((int) (h * 0.50f));
						getContentView().getLayoutParams().height = h;
					}
				}
				catch (Exception e)
				{
					;
				}

				//	Apply current mode
				ViewUtils.showView(list.getRecyclerView());

				updateModeView(mode);
			}

			// Hides the keyboard before and after super.onDismiss and reports modified to the
			// callback in between. Each step catches its own exceptions, so one failure doesn't
			// skip the rest.
			@Override
			public void onDismiss()
			{
				try
				{
					ViewUtils.hideSoftInput(input);
				}
				catch (Exception e)
				{
					;
				}

				try
				{
					if (TextEditDialog.this.callback != null)
					{
						TextEditDialog.this.callback.onChanged(TextEditDialog.this, modified);
					}
				}
				catch (Exception e)
				{
					;
				}

				super.onDismiss();

				try
				{
					ViewUtils.hideSoftInput(input);
				}
				catch (Exception e)
				{
					;
				}
			}
		});

		// rebuild runs after every listener and the lifecycle callbacks are attached, and the
		// constructor then shows the dialog itself.
		rebuild();
		show();
	}
}
