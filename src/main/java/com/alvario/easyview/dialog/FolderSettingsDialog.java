/*
 * Shows a bottom-sheet dialog where the user picks which main tab opens and sets a folder path.
 * Each change is written straight into MyApp.settings and saved. The constructor connects the tab
 * chooser, folder picker and clear buttons to their handlers, then builds the dialog through the
 * base class. Every handler that changes a setting saves it and then redraws what it affects: the
 * tab strip through setupTabs, or the folder label through refreshFolderLabel. The callback hears
 * onPositive only after the Close button, and onNegative when the dialog is cancelled.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.catalog.BookEntry;
import app.viewer.ThemeHelper;
import app.settings3.TabMenu;
import picker.DialogAdapter;
import picker.PickerType;
import app.theme.ThemeStyle;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

public class FolderSettingsDialog extends BaseDialog2 {

	/**
	 * Receives the dialog's outcome; both methods do nothing unless a subclass overrides them.
	 */
	public abstract static class DialogCallback {

		public void onPositive() { }

		public void onNegative() { }
	}

	private static final ThemeStyle theme = ThemeStyle.DARK;
	private final DialogCallback callback;
	/**
	 * Set by the Close button just before it dismisses, so the dismiss handler can tell a Close
	 * press from any other dismissal; it is reset once onPositive has run.
	 */
	private boolean closePressed;
	/**
	 * Creates the folder settings dialog.
	 *
	 * @param activity The parent.
	 * @param callback The callback
	 */
	public FolderSettingsDialog(final AppCompatActivity activity, final DialogCallback callback) {
		super(activity, R.layout.dialog_folder_settings, 0, theme, true, true);
		this.callback = callback;
		// The tab strip and folder label are drawn from the stored settings before any listener
		// can change them.
		setupTabs(R.id.tab_menu, MyApp.settings.getTabMenu());
		TextView leftMenu = getContentView().findViewById(R.id.left_menu);
		TextView tabMenu = getContentView().findViewById(R.id.tab_menu);
		if (leftMenu != null) {
			// The left menu and the tab menu both open the same tab chooser.
			leftMenu.setOnClickListener(this::showMenu);
		}
		if (tabMenu != null) {
			tabMenu.setOnClickListener(this::showMenu);
		}
		refreshFolderLabel();
		TextView vwPath = getContentView().findViewById(R.id.vwPath);
		TextView vwPickFile = getContentView().findViewById(R.id.vwPickFile);
		TextView buttonPick = getContentView().findViewById(R.id.button_pick);
		if (vwPath != null) {
			vwPath.setOnClickListener(this::showFolderPicker);
		}
		if (vwPickFile != null) {
			vwPickFile.setOnClickListener(this::showFolderPicker);
		}
		if (buttonPick != null) {
			buttonPick.setOnClickListener(this::showFolderPicker);
		}
		TextView buttonClear = getContentView().findViewById(R.id.button_clear);
		if (buttonClear != null) {
			buttonClear.setOnClickListener(this::clearFolderPath);
		}
		// Only the light theme recolours the pick and clear buttons, giving them black text and
		// the black box background.
		if (MyApp.settings.isLightTheme(activity)) {
			ViewUtils.setTextColor(buttonPick, Color.BLACK);
			ViewUtils.setTextColor(buttonClear, Color.BLACK);
			ViewUtils.setBackgroundRes(buttonPick, R.drawable.selected_box_black);
			ViewUtils.setBackgroundRes(buttonClear, R.drawable.selected_box_black);
		}
		// Build the dialog using the base class.
		setPositiveButton(R.string.close, (parent, which) -> {
					closePressed = true;
					dismissDialog(parent, which);
				}).
				setOnCancelListener(this::onNegativeClicked).
				setOnDismissListener(this::onPositiveClicked).
				createAlertDialog();
		rebuild(); // Finish constructing the dialog at this point.
	}

	private static void dismissDialog(DialogInterface parent, int which) {
		parent.dismiss();
	}

	private void onPositiveClicked(DialogInterface parent) {
		try {
			// A dismissal that did not come from the Close button, such as a cancel, leaves
			// closePressed false and reports nothing here.
			if (callback != null && closePressed) {
				closePressed = false;
				callback.onPositive();
			}
		} catch(Exception e) {
			//  Unexpected
		}
	}

	private void onNegativeClicked(DialogInterface parent) {
		try {
			if (callback != null) {
				callback.onNegative();
			}
		} catch(Exception e) {
			//  Unexpected
		}
	}

	private void onMenuItemChosen(Context context, DialogInterface parent, int which) {
		// which is the row index in the chooser, so the order of menuItems in showMenu must match
		// the TabMenu values; tapping row 2 stores TabMenu.fromValue(2).
		MyApp.settings.setTabMenu(TabMenu.fromValue(which));
		MyApp.settings.save(context);
		setupTabs(R.id.tab_menu, MyApp.settings.getTabMenu());
		parent.dismiss();
	}

	private void showMenu(View view) {
		try {
			final Context context = getContentView().getContext();
			String[] menuItems = {
					ViewUtils.getString(context, R.string.menu_history),
					ViewUtils.getString(context, R.string.menu_book),
					ViewUtils.getString(context, R.string.menu_bookmark),
					ViewUtils.getString(context, R.string.menu_file)
			};
			AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
			builder.setTitle(ViewUtils.getString(context, R.string.folder_settings)).
					setSingleChoiceItems(menuItems, MyApp.settings.getTabMenu().getValue(), (parent, which) -> {
						onMenuItemChosen(context, parent, which);
					});
			ThemeHelper.showBuilderDialog(getActivity(), builder);
		} catch (Exception e) {
			//  Unexpected
		}
	}

	private void showFolderPicker(View view) {
		try {
			Context context = getContentView().getContext();
			final String deviceRootFolder = MyApp.settings.getFolderPath(context);
			// The picker opens at the stored folder path after StoragePaths removes its root
			// alias.
			String initialDir = StoragePaths.stripRootAlias(context, deviceRootFolder);
			new FileDialog(getActivity(), PickerType.ffFolder, initialDir, true,
			new DialogAdapter(){
				@Override
				public boolean onSelect(DialogInterface di, String dir) {
					// Stays false if the chosen path does not parse or saving throws, and that
					// result is what the picker receives.
					boolean compiled = false;
					try {
						BookEntry pathToCompile = BookEntry.parse(dir);
						if (pathToCompile == null) {
							return compiled;
						}
						// We have the path to use.
						pathToCompile.setHidden(true);
						MyApp.settings.setFolderPath(context, StoragePaths.stripRootAlias(context, pathToCompile.toString()));
						MyApp.settings.save(context);
						refreshFolderLabel();
						compiled = true;
					} catch(Exception e) {
						//  Unexpected
					}
					return compiled;
				}
			}).showDialog();
		} catch(Exception e) {
			//  Unexpected
		}
	}

	private void clearFolderPath(View view) {
		try {
			Context context = getContentView().getContext();
			// Clearing stores an empty path and saves it at once; the label is then redrawn from
			// that stored value.
			MyApp.settings.setFolderPath(context, "");
			MyApp.settings.save(context);
			refreshFolderLabel();
		} catch(Exception e) {
			//  Unexpected
		}
	}

	private void refreshFolderLabel() {
		try {
			// Stays empty when the stored path does not parse, so the label then shows nothing.
			String path = "";
			Context context = getContentView().getContext();
			BookEntry histEntry = BookEntry.parse(MyApp.settings.getFolderPath(context));
			if (histEntry != null) {
				// Only the first segment of the stored path is shown, after conversion by
				// StoragePaths.toCacheKey.
				path = StoragePaths.toCacheKey(context, histEntry.getFirstSegment());
			}
			ViewUtils.setText(getContentView().findViewById(R.id.vwPickFile), path);
		} catch(Exception e) {
			//  Unexpected
		}
	}

	private void setupTabs(int id, TabMenu ifOption) {
		try {
			Context context = getContentView().getContext();
			List<String> items = new ArrayList<String>();
			items.add(ViewUtils.getString(context, R.string.menu_history));
			items.add(ViewUtils.getString(context, R.string.menu_book));
			items.add(ViewUtils.getString(context, R.string.menu_bookmark));
			items.add(ViewUtils.getString(context, R.string.menu_file));
			// ifOption.getValue() marks the selected tab by index, so the labels must be added in
			// TabMenu value order.
			ViewUtils.setTabItems(getContentView(), id, items, ifOption.getValue());
			// Show or hide tabs.
			LinearLayout buttonTabs = getContentView().findViewById(R.id.buttonTabs);
			// The extra button row appears only for the file tab; every other choice hides it.
			if (ifOption == TabMenu.MENU_TAB_FILE) {
				ViewUtils.showView(buttonTabs);
			} else {
				ViewUtils.hideView(buttonTabs);
			}
		} catch(Exception e) {
			//  Unexpected
		}
	}

}
