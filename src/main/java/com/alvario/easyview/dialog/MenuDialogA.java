/*
 * Edits the text table of the selected ArrangePreset. The dialog holds a list of DictEntry items
 * loaded from settings, an input field with two radio buttons that set an entry's flag, and
 * buttons for saving, inserting marks, switching preset and resetting. The constructor loads the
 * preset and its KeyValueTable into font and inputSession, builds the list through
 * RecyclerViewHelper, wires the buttons, registers show and dismiss hooks, then shows the dialog.
 * Each edit writes inputSession back to settings under the current preset and sets modified. The
 * dismiss hook passes modified to the MenuCallbackA. Switching preset replaces both font and
 * inputSession, so later saves go to the new preset.
 */
package com.alvario.easyview.dialog;

import app.settings3.ArrangePreset;
import app.text.DictEntry;
import app.text.KeyValueTable;
import app.remote.ViewUtils;
import app.viewer.ButtonLayoutHelper;
import app.viewer.ThemeHelper;
import app.catalog.SafFileUtils;
import app.theme.ThemeStyle;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ItemAdapter;
import com.alvario.easyview.recyclerview.RecyclerViewHelper;

import java.util.ArrayList;
import java.util.List;

public class MenuDialogA extends BaseDialog2
{
	private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

	private final MenuCallbackA listener;

	private final int listLayoutId = R.layout.ms2_list_item_type1;
	private final EditText inputField;
	private final RadioButton radioFirst;
	private final RadioButton radioSecond;

	/**
	 * Working copy of the current preset's table; list edits, saves and resets change it and then
	 * store it under font.
	 */
	private KeyValueTable inputSession = null;

	private RecyclerViewHelper listController = null;
	/**
	 * Set by any save, delete, reset or preset change, and passed to onResult when the dialog is
	 * dismissed.
	 */
	private boolean modified = false;

	private ArrangePreset font;

	public abstract static class MenuCallbackA
	{
		public abstract boolean onResult(MenuDialogA dlg, boolean modified);
	}

	public MenuDialogA(AppCompatActivity host, MenuCallbackA listener)
	{
		super(host, R.layout.dialog_menu_a, R.id.menu_a_content, theme, true, true);

		this.listener = listener;
		this.inputField = this.getContentView().findViewById(R.id.menu_a_input_field);

		// load the selected preset and its table.
		ArrangePreset font = MyApp.settings.getArrangePreset();
		this.font = font;
		this.inputSession = MyApp.settings.loadTextTable(host, font);

		// setup list view.
		this.setupList(host);

		final View btnClose = this.getContentView().findViewById(R.id.menu_a_close);
		if (btnClose != null)
		{
			btnClose.setOnClickListener(this::onCloseClicked);
		}

		final View btnFont = this.getContentView().findViewById(R.id.menu_a_font);
		if (btnFont != null)
		{
			// Shows the preset's name, taken from all_font_names at the preset's index.
			ViewUtils.setArrayText(this.getActivity(), btnFont, R.array.all_font_names, font.getIndex());
			btnFont.setOnClickListener(this::showFontPicker);
		}

		// setup radio buttons & save.
		this.radioFirst = this.getContentView().findViewById(R.id.menu_a_radio_1);
		this.radioSecond = this.getContentView().findViewById(R.id.menu_a_radio_2);

		final View btnSave = this.getContentView().findViewById(R.id.menu_a_save);
		if (btnSave != null)
		{
			btnSave.setOnClickListener((v) -> this.saveInput(host, v));
		}

		final View numberMark = this.getContentView().findViewById(R.id.menu_a_number);
		if (numberMark != null)
		{
			numberMark.setOnClickListener(this::insertNumberMark);
		}

		final View symbolMark = this.getContentView().findViewById(R.id.menu_a_symbol);
		if (symbolMark != null)
		{
			symbolMark.setOnClickListener(this::insertSymbolMark);
		}

		final View languageMenu = this.getContentView().findViewById(R.id.menu_a_language);
		if (languageMenu != null)
		{
			languageMenu.setOnClickListener(this::onLanguageClick);
		}

		try
		{
			final View btnReset = this.getContentView().findViewById(R.id.menu_a_reset);
			if (btnReset != null)
			{
				btnReset.setOnClickListener((v) -> this.onResetClick(host, v));
			}
		}
		catch (Exception ignored) { }

		// onDismiss hides the keyboard and reports modified; onShow sizes the content and refills
		// the list for the current preset.
		this.addLifecycle(new EasyDialog.DialogCallback()
		{
			@Override
			public void onDismiss()
			{
				try
				{
					ViewUtils.hideKeyboard(inputField);

					// apply callback event.
					if (listener != null)
					{
						listener.onResult(MenuDialogA.this, modified);
					}
				}
				catch (Exception ignored) { }

				super.onDismiss();
			}

			@Override
			public void onShow()
			{
				try
				{
					Window window = MenuDialogA.this.getDialogInstance().getWindow();
					if (window != null)
					{
						// set minimum size.
						Rect rect = new Rect();

						View decor = window.getDecorView();
						decor.getWindowVisibleDisplayFrame(rect);

						// Example: a visible frame 1600 px tall gives a minimum height of 800 px
						// and a layout height of 1600 px.
						MenuDialogA.this.getContentView().setMinimumHeight((int)(rect.height() * 0.5f));

						ViewGroup.LayoutParams params = MenuDialogA.this.getContentView().getLayoutParams();
						params.height = rect.height();
					}
				}
				catch (Exception ignored) { }

				ViewUtils.configureRecyclerView(listController.getRecyclerView());

				// apply font.
				applyFont(MenuDialogA.this.font);
			}
		});

		this.show();
		this.rebuild();
	}

	private void insertText(EditText edit, String text)
	{
		if (text != null && !text.isEmpty())
		{
			try
			{
				// Inserts at the cursor; if that throws, for example when there is no selection
				// and the start is -1, the text is appended at the end instead.
				edit.getText().insert(edit.getSelectionStart(), text);
			}
			catch (Exception e)
			{
				edit.append(text);
			}
		}
	}

	private void showLanguageMenu(View anchor, EditText target)
	{
		try
		{
			// Pairs each tag inserted into the input with the language code that is used only to
			// build the menu label.
			final class LanguageOption
			{
				public final String label;
				public final String code;

				public LanguageOption(String label, String code)
				{
					this.label = label;
					this.code = code;
				}
			}

			final List<LanguageOption> options = new ArrayList<>();
			options.add(new LanguageOption("[A]", "en"));
			options.add(new LanguageOption("[K]", "ko"));
			options.add(new LanguageOption("[J]", "ja"));
			options.add(new LanguageOption("[Z]", "zh"));
			options.add(new LanguageOption("[R]", "ru"));

			final List<String> items = new ArrayList<>();
			for (final LanguageOption option : options)
			{
				items.add(ViewUtils.getLanguageLabel(target.getContext(), option.code, 0));
			}

			ViewUtils.showPopupMenu(anchor, items, new ViewUtils.SelectionCallback()
			{
				@Override
				public boolean onSelected(int index)
				{
					try
					{
						// The popup index maps back to options in list order; for example, the
						// third entry inserts its label "[J]".
						insertText(inputField, options.get(index).label);
					}
					catch (Exception ignored) { }

					return true;
				}
			});
		}
		catch (Exception ignored) { }
	}

	private void setupList(AppCompatActivity host)
	{
		try
		{
			final RecyclerView list = this.getContentView().findViewById(R.id.menu_a_list);
			final RecyclerViewHelper.EventListener listener = new RecyclerViewHelper.EventListener()
			{
				@Override
				public AppCompatActivity getHostActivity() { return host; }

				@Override
				public boolean onItemClick(View view, int position, DictEntry item)
				{
					try
					{
						// settings radio button.
						final String s = item.getDecodedText();
						ViewUtils.setText(inputField, s);

						// Copies the tapped entry into the input and checks the radio that matches
						// its flag, so saving it again keeps that flag.
						if (item.isFlag())
						{
							radioSecond.setChecked(true);
						}
						else
						{
							radioFirst.setChecked(true);
						}
					}
					catch (Exception e) { }

					return super.onItemClick(view, position, item);
				}

				@Override
				public boolean onItemMenuClick(View view, int position, DictEntry item)
				{
					try
					{
						AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(host)
								.setMessage(R.string.ms2_delete_item_title)
								.setPositiveButton(R.string.btn_remove,
										(dlg, idx) -> deleteItem(position, host, dlg, idx))
								.setNegativeButton(R.string.btn_cancel,
										(dlg, idx) -> { });

						ThemeHelper.showBuilderDialog(host, builder);
					}
					catch (Exception e) { }

					// Returns false after showing the delete confirmation; removal happens only in
					// deleteItem.
					return false;
				}

				@Override
				public boolean onItemLongClick(View view, int position, DictEntry item)
				{
					return super.onItemLongClick(view, position, item);
				}

				@Override
				public boolean onSelectionChanged(Context context, KeyValueTable selection)
				{
					// Persists the changed table under the current preset and marks the dialog as
					// modified.
					modified = true;

					// save.
					MyApp.settings.saveTextTable(context, font, selection);

					return true;
				}

				private void deleteItem(int position, AppCompatActivity host, DialogInterface dlg, int idx)
				{
					try
					{
						// refresh list view.
						modified = true;
						// The adapter row and the table entry are removed at the same position, so
						// list order and table order must match.
						listController.getAdapter().removeItem(position);

						// delete key.
						inputSession.removeAt(position);

						// save.
						onSelectionChanged(host, inputSession);
					}
					catch (Exception e) { }
				}
			};

			// construct list view.
			final ItemAdapter adapter = new ItemAdapter(this.listLayoutId, this.isAccentEnabled(), listener);
			adapter.setClickable(true);

			this.listController = new RecyclerViewHelper(host, list, adapter, listener);
			ViewUtils.configureRecyclerView(this.listController.getRecyclerView());
			this.listController.reload();
		}
		catch (Exception e) { }
	}

	private void saveInput(AppCompatActivity host, View view)
	{
		if (this.inputField.getText() == null) return;   // on error.

		// take user input string.
		String s = this.inputField.getText().toString();

		// replace spaces with the DEL character.
		s = s.replace(' ', '\u007f');

		s = DictEntry.stripLineBreaks(s);

		// An empty result saves nothing and leaves modified unchanged.
		if (s != null && !s.isEmpty())
		{
			// update item.
			this.modified = true;

			final DictEntry item = new DictEntry(s);
			try
			{
				// A checked second radio marks the entry as flagged; if the radio is missing, the
				// catch keeps the entry's default flag.
				item.flag = this.radioSecond.isChecked();
			}
			catch (Exception e) { }

			// Keyed by plain text, so saving the same text again replaces the earlier entry, flag
			// included.
			this.inputSession.putValue(item.getPlainText(), DictEntry.encode(item));

			this.listController.updateItem(item, true);

			// save.
			MyApp.settings.saveTextTable(host, this.font, this.inputSession);
		}
	}

	private void insertNumberMark(View view)
	{
		this.insertText(this.inputField, "[N]");
	}

	private void insertSymbolMark(View view)
	{
		this.insertText(this.inputField, "[S]");
	}

	private void onLanguageClick(View view)
	{
		showLanguageMenu(view, this.inputField);
	}

	private void onResetClick(AppCompatActivity host, View view)
	{
		this.confirmReset(host);
	}

	private void onResetConfirmed(AppCompatActivity host, DialogInterface dlg, int idx)
	{
		// Marks the dialog modified, stores the current table empty, then deletes one file per
		// ArrangePreset value, each path built from the preset's lowercased name.
		modified = true;

		// reload list view and clear the table.
		listController.reload();
		inputSession.clear();
		MyApp.settings.saveTextTable(host, font, inputSession);

		// delete all files.
		for (ArrangePreset p : ArrangePreset.values())
		{
			final String filename = MyApp.settings.getFilePath(host, ".text_galmuri." + p.name().toLowerCase());
			SafFileUtils.deleteFile(host, filename);
		}
	}

	private boolean confirmReset(AppCompatActivity host)
	{
		// result is never changed, so this always returns false; the user's choice is handled in
		// the button callbacks.
		boolean result = false;

		try
		{
			AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(host)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.ms2_confirm_reset_title)
					.setNegativeButton(R.string.btn_cancel, (dlg, idx) -> { })
					.setPositiveButton(R.string.btn_clear, (dlg, idx) -> this.onResetConfirmed(host, dlg, idx));

			// show dialog.
			ThemeHelper.showBuilderDialog(host, builder);
		}
		catch (Exception e) { }

		return result;
	}

	private void showFontPicker(View view)
	{
		try
		{
			final ViewUtils.SelectionCallback onSelect = new ViewUtils.SelectionCallback()
			{
				@Override
				public boolean onSelected(int index)
				{
					try
					{
						// set modified flag.
						modified = true;

						// get font index.
						ArrangePreset preset = ArrangePreset.fromIndex(index);

						// apply.
						MyApp.settings.setArrangePreset(preset);
						MyApp.settings.saveSettings(view.getContext());

						// Settings are saved before the local font changes; applyFont then loads
						// the table stored for the new preset.
						font = preset;

						applyFont(preset);
					}
					catch (Exception e) { }

					return true;
				}
			};

			ButtonLayoutHelper.showSelectDialog(view, R.array.all_font_names, MyApp.settings.getArrangePreset().getIndex(), onSelect);
		}
		catch (Exception e) { }
	}

	private void applyFont(ArrangePreset font)
	{
		try
		{
			// update font text.
			ViewUtils.setArrayText(this.getActivity(), this.getContentView().findViewById(R.id.menu_a_font), R.array.all_font_names, font.getIndex());

			// reload list view.
			this.listController.reload();
			// Replaces inputSession with the new preset's table, so later saves, deletes and
			// resets act on it.
			this.inputSession = MyApp.settings.loadTextTable(this.getActivity(), font);

			// refill list view.
			this.listController.beginUpdate();
			this.listController.setItems(this.inputSession, false);
			this.listController.notifyAdapterChanged();
			this.listController.endUpdate();
		}
		catch (Exception e) { }
	}

	private void onCloseClicked(View view)
	{
		this.handleClose();   // close.
	}
}
