/*
 * Backs a settings panel whose controls read and write the shared `MyApp.settings` store and
 * report each change to a host listener. The constructor wires every control once through
 * bindListeners. Popups, a colour dialog and an image dialog handle the choices that switches
 * can't. After a change the code usually writes the setting, calls `loadList`, updates the label
 * from the stored value and then tells the listener. `refresh` and `refreshThemeLabel` redraw the
 * controls from the store, so the panel can be resynced at any time.
 */
package app.settings;

import app.decode.CacheConfig;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.PanelDialog;
import com.alvario.easyview.dialog.ViewOptionsDialog2;
import com.alvario.easyview.dialog.BaseDialog2;

import app.remote.ViewUtils;

import app.settings3.ColorMode;
import app.settings3.PercentStep;

import app.reader.options.BackColorMode;

public class PreferencesPanel extends BaseSettingsView {
	/**
	 * Host callbacks for every change made here; may be null, so each call site checks it before
	 * calling.
	 */
	private final PreferencesListener listener;

	/**
	 * Each callback fires only after the new value has been written and `loadList` has run, so a
	 * host that reads `MyApp.settings` sees the update.
	 */
	public static abstract class PreferencesListener extends BaseSettingsView.Host {
		public abstract void onColorSelected();
		public abstract void onNightModeChanged();
		public abstract void onThemeChanged();
		public abstract void onAutoStartChanged();
		public abstract void onVibrateChanged();
		public abstract void onLockChanged();
		public abstract void onNotifyChanged();
		public abstract void onImageChanged();
		public abstract void onImagePathChanged(String path);
		public abstract void onKeepScreenChanged();
	}

	public PreferencesPanel(AppCompatActivity activity, boolean portrait, ViewGroup container,
							PreferencesListener listener) {
		super(activity, portrait, container, listener);
		this.listener = listener;
		// Runs after the base constructor, so `container` is ready when the controls are looked up
		// and their click handlers attached.
		bindListeners(activity);
	}

	/**
	 * Kept in a field so the dialog's own callbacks can reach it and call `updateDecorView` once a
	 * colour change has been applied.
	 */
	PanelDialog activeDialog = null;

	/**
	 * Opens a new colour dialog on each call. Each of its callbacks does the same three steps:
	 * redraw this panel, notify the host, then refresh the dialog's decor. Any failure, in
	 * building the dialog or in a callback, is swallowed.
	 */
	private void showColorDialog(AppCompatActivity activity) {
		try {
			activeDialog = new PanelDialog(activity, selected, new ColorModePanel.ColorModeListener() {

				@Override
				public void onColorModeChanged(boolean added) {
					try {
						// The panel is redrawn before the host is notified, so the theme label
						// already shows the new colour when the host reacts.
						refresh(getActivity());
						if (listener != null) listener.onColorSelected();
						activeDialog.updateDecorView();
					} catch (Exception ignored) {}
				}

				@Override
				public void onColorApplied(BackColorMode type, String color) {
					try {
						refresh(getActivity());
						if (listener != null) listener.onColorSelected();
						activeDialog.updateDecorView();
					} catch (Exception ignored) {}
				}
			});
			activeDialog.show();
		} catch (Exception ignored) {}
	}

	/**
	 * Shows the alpha list from `R.array.letter_alpha` anchored at the given view; each pick
	 * stores a control alpha step and relabels `theme_text`.
	 */
	public void showThemeMenu(View anchor) {
		try {
			ViewUtils.showListPopup(anchor, ViewUtils.getTextArray(getActivity(), R.array.letter_alpha),
					new ViewUtils.SelectionCallback() {
						@Override
						public boolean onSelected(int i) {
							try {
								// the first entry stands for the default step
								PercentStep limit = ViewStyles.defaultPercent;
								// Index 0 maps to `ViewStyles.defaultPercent` and any later index
								// goes through `PercentStep.fromIndex`; for example, picking entry
								// 2 stores `fromIndex(2)`.
								if (i > 0) {
									limit = PercentStep.fromIndex(i);
								}
								MyApp.settings.setControlAlpha(limit);
								MyApp.settings.loadList(getActivity());
								// The label index is read back from the store rather than taken
								// from `i`, so the text matches what was actually saved.
								ViewUtils.setArrayText(getActivity(),
										container.findViewById(R.id.theme_text),
										R.array.letter_alpha,
										MyApp.settings.getControlAlpha().getIndex());
								if (listener != null) listener.onThemeChanged();
							} catch (Exception ignored) {}
							// Returning true is the value the popup callback gets on every pick,
							// even when the update failed.
							return true;
						}
				});
			} catch (Exception ignored) {}
	}

	/**
	 * Maps the picked index through `CacheConfig.fromValue` and stores it. It then relabels
	 * `languages_text` from the stored level index, redraws the whole panel and reports through
	 * `onLockChanged`.
	 */
	public void showLanguageMenu(View anchor) {
		ViewUtils.showArrayPopup(anchor, R.array.letter_sort,
				new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int i) {
                        try {
							MyApp.settings.setCacheConfig(CacheConfig.fromValue(i));
							MyApp.settings.loadList(getActivity());
							ViewUtils.setArrayText(getActivity(),
									container.findViewById(R.id.languages_text),
									R.array.letter_sort,
									MyApp.settings.getCacheConfig().getLevelIndex());
							refresh(getActivity());
                            if (listener != null) listener.onLockChanged();
                        } catch (Exception ignored) {}
                        return true;
                    }
                });
    }

    /**
     * The path is captured before the dialog opens so the save callback can tell whether it
     * changed.
     */
    public void showImagePicker(AppCompatActivity activity) {
		try {
			String before = MyApp.settings.getImagePath();
			new ViewOptionsDialog2(activity, ColorMode.IMAGE,
					new ViewOptionsDialog2.SaveListener() {
						@Override
						public void onSaved() {
							try {
								if (listener != null) {
									// The comparison ignores case, so a change from "a.png" to
									// "A.PNG" reports only `onImageChanged`; `onImagePathChanged`
									// fires only for a different path.
									if (!before.equalsIgnoreCase(MyApp.settings.getImagePath())) {
										listener.onImagePathChanged(MyApp.settings.getImagePath());
									}
									// Called on every save while a listener is set, whether or not
									// the path changed.
									listener.onImageChanged();
								}
							} catch (Exception ignored) {}
						}
					}).show();
		} catch (Exception ignored) {}
    }

    @Override
    public void refresh(AppCompatActivity activity) {
        try {
			refreshThemeLabel();
			ViewUtils.setArrayText(getActivity(),
					container.findViewById(R.id.languages_text), R.array.letter_sort,
					MyApp.settings.getCacheConfig().getLevelIndex());
			ViewUtils.setArrayText(getActivity(),
					container.findViewById(R.id.theme_text), R.array.letter_alpha,
					MyApp.settings.getControlAlpha().getIndex());
			ViewUtils.setArrayText(getActivity(),
					container.findViewById(R.id.language_text2), R.array.list_ex2,
					MyApp.settings.getListOption2().getIndex());
			ViewUtils.setArrayText(getActivity(),
					container.findViewById(R.id.language_text), R.array.list_ex2,
					MyApp.settings.getListOption().getIndex());
			// Each switch is looked up and null-checked, so a layout without one of them is
			// skipped instead of failing.
			SwitchCompat check = container.findViewById(R.id.alpha_check);
			if (check != null) check.setChecked(MyApp.settings.isZoomKeep());
			check = container.findViewById(R.id.alarm_check);
			if (check != null) check.setChecked(MyApp.settings.isStretchView2());
			check = container.findViewById(R.id.all_lock_check);
			if (check != null) check.setChecked(MyApp.settings.isZoomDoubleTap());
			check = container.findViewById(R.id.main_check);
			if (check != null) check.setChecked(MyApp.settings.isMainOption());
			check = container.findViewById(R.id.primary_check);
			if (check != null) check.setChecked(MyApp.settings.isAutoScrollButton());
			check = container.findViewById(R.id.backup_check);
			if (check != null) check.setChecked(MyApp.settings.isBookmarkShow());
        } catch (Exception ignored) {}
    }

	@Override
	public void refreshAll(AppCompatActivity activity) {
		if (MyApp.settings.isReaderMode(getActivity())) {
			try {
				BaseDialog2.attachTo(getActivity(), container, true, true);
			} catch (Exception ignored) {}
		}
		refresh(activity);
	}

	/**
	 * Sets the colour control's icon and label from the background colour mode. The four `AUTO`
	 * modes each show a fixed drawable and a string on a transparent background. Any other mode
	 * shows a colour swatch.
	 */
	private void refreshThemeLabel() {
		try {
			View icon = container.findViewById(R.id.icon_text7);
			TextView label = container.findViewById(R.id.option_text3);
			// The text colour is forced to white before any branch runs, so every mode starts from
			// the same text colour.
			ViewUtils.setTextColor(label, Color.WHITE);
			BackColorMode mode = MyApp.settings.getBackColorMode();
			if (mode == BackColorMode.AUTO) {
				ViewUtils.setDrawable(icon, R.drawable.settings_mono);
				ViewUtils.setTextRes(label, R.string.mono_light);
				ViewUtils.setBackgroundColor(label, android.R.color.transparent);
			} else if (mode == BackColorMode.AUTO_2) {
				ViewUtils.setDrawable(icon, R.drawable.format_theme);
				ViewUtils.setTextRes(label, R.string.mono_dark);
				ViewUtils.setBackgroundColor(label, android.R.color.transparent);
			} else if (mode == BackColorMode.AUTO_3) {
				ViewUtils.setDrawable(icon, R.drawable.format_theme);
				ViewUtils.setTextRes(label, R.string.mono_sepia);
				ViewUtils.setBackgroundColor(label, android.R.color.transparent);
			} else if (mode == BackColorMode.AUTO_4) {
				ViewUtils.setDrawable(icon, R.drawable.format_theme);
				ViewUtils.setTextRes(label, R.string.mono_forest);
				ViewUtils.setBackgroundColor(label, android.R.color.transparent);
			} else {
				// Swatch case: the label text is cleared and its background is filled with the
				// stored colour string.
				ViewUtils.setDrawable(icon, R.drawable.color_chooser);
				String color = MyApp.settings.getBackColor2();
				// An empty stored colour falls back to white; a string that `Color.parseColor`
				// rejects throws, and the outer catch leaves the label as already drawn.
				if (color.isEmpty()) color = "#FFFFFF";
				ViewUtils.setText(label, "");
				ViewUtils.setBackgroundColor(label, Color.parseColor(color));
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Attaches handlers to whichever controls the layout contains. Missing views are skipped, and
	 * an exception stops the wiring of any controls that come after it.
	 */
	private void bindListeners(AppCompatActivity activity) {
		try {
			TextView themeButton = container.findViewById(R.id.font_select);
			View themeButton2 = container.findViewById(R.id.option_text4);
			TextView text5 = container.findViewById(R.id.option_text3);
			refreshThemeLabel();
			// Three separate views all open the same colour dialog.
			if (text5 != null) {
				text5.setOnClickListener(v -> onPrimaryColorClick(activity, v));
			}
			if (themeButton != null) {
				themeButton.setOnClickListener(v -> onSecondaryColorClick(activity, v));
			}
			if (themeButton2 != null) {
				themeButton2.setOnClickListener(v -> onDefaultColorClick(activity, v));
			}
			TextView text3 = container.findViewById(R.id.option_text6);
			TextView text4 = container.findViewById(R.id.languages_text);
			// Both `option_text6` and `languages_text` open the same cache-level popup, passing
			// the clicked view as the anchor.
			if (text3 != null) {
				text3.setOnClickListener(this::showLanguageMenu);
			}
			if (text4 != null) {
				text4.setOnClickListener(this::showLanguageMenu);
			}
			// On a switch the click listener runs after the checked state has flipped, so
			// `isChecked()` in the handler is already the new value.
			SwitchCompat alpha_check = container.findViewById(R.id.alpha_check);
			if (alpha_check != null) {
				alpha_check.setOnClickListener(v -> onTransparentToggled(alpha_check, v));
			}
			SwitchCompat alarm_check = container.findViewById(R.id.alarm_check);
			if (alarm_check != null) {
				alarm_check.setOnClickListener(v -> onNotifyToggled(alarm_check, v));
			}
			SwitchCompat all_lock_check = container.findViewById(R.id.all_lock_check);
			if (all_lock_check != null) {
				all_lock_check.setOnClickListener(v -> onKeepScreenToggled(all_lock_check, v));
			}
			SwitchCompat backup_check = container.findViewById(R.id.backup_check);
			if (backup_check != null) {
				backup_check.setOnClickListener(v ->
						onNightModeToggled(backup_check, v));
			}
			// This switch is the only one whose initial state is set here instead of in refresh.
			SwitchCompat hash_check = container.findViewById(R.id.hash_check);
			if (hash_check != null) {
				hash_check.setChecked(MyApp.settings.isTtsControlButton());
				hash_check.setOnClickListener(v -> onVibrateToggled(hash_check, v));
			}
			SwitchCompat primary_check = container.findViewById(R.id.primary_check);
			if (primary_check != null) {
				primary_check.setOnClickListener(v -> onAutoStartToggled(primary_check, v));
			}
			TextView letterSort = container.findViewById(R.id.option_text7);
			TextView fontIcon = container.findViewById(R.id.theme_text);
			// Both views anchor the popup at `theme_text`, not at the view that was clicked.
			if (letterSort != null) {
				letterSort.setOnClickListener(v -> onThemeTextClick(fontIcon, v));
			}
			if (fontIcon != null) {
				fontIcon.setOnClickListener(v -> onThemeLabelClick(fontIcon, v));
			}
			TextView icon6 = container.findViewById(R.id.option_text9);
			TextView icon4 = container.findViewById(R.id.option_text8);
			if (icon6 != null) {
				icon6.setOnClickListener(v -> onBackgroundClick(activity, v));
			}
			if (icon4 != null) {
				icon4.setOnClickListener(v -> onWallpaperClick(activity, v));
			}
		} catch (Exception ignored) {}
	}

	private void onPrimaryColorClick(AppCompatActivity activity, View view) {
		showColorDialog(activity);
	}

	private void onSecondaryColorClick(AppCompatActivity activity, View view) {
		showColorDialog(activity);
	}

	private void onDefaultColorClick(AppCompatActivity activity, View view) {
		showColorDialog(activity);
	}

	/**
	 * Stores the zoom-keep flag only; no listener callback is made for this switch.
	 */
	private void onTransparentToggled(SwitchCompat cb, View view) {
		MyApp.settings.setZoomKeep(cb.isChecked());
		MyApp.settings.loadList(getActivity());
	}

	private void onNotifyToggled(SwitchCompat cb, View view) {
		MyApp.settings.setStretchView2(cb.isChecked());
		MyApp.settings.loadList(getActivity());
		try {
			if (listener != null) listener.onNotifyChanged();
		} catch (Exception ignored) {}
	}

	private void onKeepScreenToggled(SwitchCompat cb, View view) {
		MyApp.settings.setZoomDoubleTap(cb.isChecked());
		MyApp.settings.loadList(getActivity());
		try {
			if (listener != null) listener.onKeepScreenChanged();
		} catch (Exception ignored) {}
	}

	/**
	 * Writes the bookmark-show flag and reports it through `onNightModeChanged`.
	 */
	private void onNightModeToggled(SwitchCompat cb, View view) {
		MyApp.settings.setBookmarkShow(cb.isChecked());
		MyApp.settings.loadList(getActivity());
		try {
			if (listener != null) listener.onNightModeChanged();
		} catch (Exception ignored) {}
	}

	private void onVibrateToggled(SwitchCompat cb, View view) {
		MyApp.settings.setTtsControlButton(cb.isChecked());
		MyApp.settings.loadList(getActivity());
		if (listener != null) listener.onVibrateChanged();
	}

	private void onAutoStartToggled(SwitchCompat cb, View view) {
		MyApp.settings.setAutoScrollButton(cb.isChecked());
		MyApp.settings.loadList(getActivity());
		try {
			if (listener != null) listener.onAutoStartChanged();
		} catch (Exception ignored) {}
	}

	/**
	 * Both theme click handlers ignore the clicked view and open the same menu.
	 */
	private void onThemeTextClick(TextView themeText, View view) {
		showThemeMenu(themeText);
	}

	private void onThemeLabelClick(TextView themeText, View view) {
		showThemeMenu(themeText);
	}

	/**
	 * Both image handlers open the same image dialog.
	 */
	private void onBackgroundClick(AppCompatActivity activity, View view) {
		showImagePicker(activity);
	}

	private void onWallpaperClick(AppCompatActivity activity, View view) {
		showImagePicker(activity);
	}
}
