/*
 * Shows a settings dialog built from the dialog_option3 layout, where each row shows the current
 * value of one setting held in the shared MyApp.settings object and lets the user change it. The
 * constructor stores its arguments, wires every row in bindViews, shows the dialog, registers a
 * dismiss handler and finally calls rebuild. Picker rows write the chosen enum to settings, save,
 * and then redraw their value text from settings. Switch rows write their checked state and save
 * on every click. On dismiss, the current display values are copied into the display state before
 * the optional ResultListener is told.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FavFilter;
import com.alvario.easyview.recyclerview.LayoutMode;

import app.remote.ViewUtils;

import app.settings3.CaseMode;
import app.settings3.ClearScope;
import app.settings3.ArrangePreset;
import app.settings3.DetailMode;
import app.settings3.FolderIconType;
import app.settings3.QuickPathMode;
import app.settings3.StartView;
import app.settings3.ThreadPriority;

import app.viewer.TabRefreshState;

import ui.theme.ThemeMode;

public class OptionDialog extends BaseDialog2 {
    /**
     * One theme constant shared by every instance and passed to the super constructor.
     */
    private static final app.theme.ThemeStyle theme = app.theme.ThemeStyle.DARK_FULL;

    /**
     * May be null; the dismiss handler checks it before calling.
     */
    private final ResultListener callback;
    /**
     * Read by bindViews, so it has to be assigned before bindViews runs in the constructor.
     */
    private final boolean hideHeader;

    /**
     * Callers subclass this and override onResult; the default returns false, and the dismiss
     * handler ignores the returned value.
     */
    public static abstract class ResultListener {
        public boolean onResult(OptionDialog dialog) {
            return false;
        }
    }

    public OptionDialog(AppCompatActivity activity, ResultListener callback) {
        // Delegates with hideHeader set to false, so the top bar stays visible.
        this(activity, false, callback);
    }

    public OptionDialog(AppCompatActivity activity, boolean hideHeader, ResultListener callback) {
        super(activity, R.layout.dialog_option3, R.id.bottom_screen_dialog, theme, true);
        // The builder's cancelable flag is set before bindViews and show run.
        getBuilder().cancelable = false;
        this.callback = callback;
        this.hideHeader = hideHeader;

        // Must follow the two field assignments above, because bindViews reads hideHeader.
        bindViews(activity);
        show();

        // The dismiss handler is registered after show(), and it replaces whatever callback the
        // builder held before.
        getBuilder().setCallback(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                // The five display values are copied into the display state first, so the listener
                // sees state that matches the current settings. Any exception, including one
                // thrown by the listener, is swallowed here.
                try {
                    MyApp.settings.getDisplayState().mode = MyApp.settings.getDisplayMode();
                    MyApp.settings.getDisplayState().style = MyApp.settings.getDisplayStyle();
                    MyApp.settings.getDisplayState().size = MyApp.settings.getDisplaySize();
                    MyApp.settings.getDisplayState().order = MyApp.settings.getDisplayOrder();
                    MyApp.settings.getDisplayState().scale = MyApp.settings.getDisplayScale();
                    if(callback != null) callback.onResult(OptionDialog.this);
                } catch (Exception e) {
                }
                // Kept outside the try block, so the default dismiss handling still runs when
                // copying or the listener throws.
                super.onDismiss();
            }
        });

        // Called last, once the views are bound and the dismiss callback is in place.
        rebuild();
    }

    /**
     * Each row follows one pattern: find a label view and a value view, fill the value text from a
     * string array at the position given by a setting's index or code, and attach one shared
     * listener to both views. The whole body is a single try block, so an exception at any row
     * silently stops wiring for every row after it.
     */
    public void bindViews(AppCompatActivity activity) {
        try {
            if (hideHeader) {
                // Runs only when the caller asked for the header to be hidden.
                ViewUtils.hideView(getContentView().findViewById(R.id.top_bar));
            }

            //----theme----
            TextView themeRow = getContentView().findViewById(R.id.row_vert_txt_value);
            // The text comes from the array entry at the theme setting's index; an index of 2
            // shows the third entry.
            TextView themeText = getContentView().findViewById(R.id.value_style_hor_text2);
            ViewUtils.setArrayText(activity, themeText, R.array.select_dialog_detail, MyApp.settings.getThemeSetting().getIndex());

            // The lambda captures activity, which openThemeDialog needs to build the theme dialog.
            View.OnClickListener themeCallback = v -> openThemeDialog(activity, v);

            // Null checks let a layout that lacks one of the two views still wire the other.
            if (themeRow != null) themeRow.setOnClickListener(themeCallback);
            if (themeText != null) themeText.setOnClickListener(themeCallback);

            //----icon-picker----
            TextView iconRow = getContentView().findViewById(R.id.row_vert_txt_value2);
            TextView iconText = getContentView().findViewById(R.id.value_style_hor_text3);
            // The value shown here is the thread priority setting's index into the
            // select_dialog_orient array.
            ViewUtils.setArrayText(activity, iconText, R.array.select_dialog_orient, MyApp.settings.getThreadPriority().getIndex());

            // iconText is passed in so the picker can redraw this text after a selection.
            View.OnClickListener iconCallback = v -> openIconPickerDialog(activity, iconText, v);

            if (iconRow != null) iconRow.setOnClickListener(iconCallback);
            if (iconText != null) iconText.setOnClickListener(iconCallback);

            //----theme-indicator----
            TextView indicatorRow = getContentView().findViewById(R.id.row_vert_txt_value3);
            TextView indicatorText = getContentView().findViewById(R.id.value_style_hor_text4);

            // The stored theme name is turned into a ThemeMode, and its id is used as the array
            // position.
            ThemeMode theme = ThemeMode.fromName(MyApp.settings.getThemeName(activity));
            // Finds the value view by id inside the content view instead of using indicatorText
            // directly.
            ViewUtils.setArrayTextById(getContentView(),
                    R.id.value_style_hor_text4, R.array.select_dialog_theme, theme.getId());

            // The handler uses getActivity() instead of the captured activity.
            View.OnClickListener indicatorCallback = this::showIndicatorDialog;
            if (indicatorRow != null) indicatorRow.setOnClickListener(indicatorCallback);
            if (indicatorText != null) indicatorText.setOnClickListener(indicatorCallback);

            //----switch-view-mode----
            ImageView listTView = getContentView().findViewById(R.id.txv_list);
            ImageView gridTView = getContentView().findViewById(R.id.txv_grid);
            // Marks the list or grid icon as selected from the current tab's layout mode before
            // any click.
            updateViewModeIcons();
            // The two icons are tinted when the accent option is on or dark mode is active.
            ViewUtils.applyIconTint(listTView, isAccentEnabled() || isDarkMode());
            ViewUtils.applyIconTint(gridTView, isAccentEnabled() || isDarkMode());
            // The list icon stores VERT and the grid icon stores GRID for the current tab type.
            View.OnClickListener sw1Callback = v -> setVerticalLayout(activity, v);
            View.OnClickListener sw2Callback = v -> setGridLayout(activity, v);

            if (listTView != null) {
                listTView.setOnClickListener(sw1Callback);
                ViewUtils.setTooltip(listTView, R.string.vertical_mode_tooltip1);
            }
            if (gridTView != null) {
                gridTView.setOnClickListener(sw2Callback);
                ViewUtils.setTooltip(gridTView, R.string.horizontal_mode_tooltip2);
            }

            //----thumbnail-switch----
            SwitchCompat thumbnailSwitch = getContentView().findViewById(R.id.cf_switch);
            // A click listener is used rather than a checked-change listener, so the setChecked
            // call below writes nothing to settings; on click the handler reads the switch's new
            // state.
            if (thumbnailSwitch != null) {
                thumbnailSwitch.setChecked(MyApp.settings.isListShowThumbnail());
                thumbnailSwitch.setOnClickListener(v -> onThumbnailToggled(thumbnailSwitch, activity, v));
            }

            //----file-size-switch----
            SwitchCompat fileSizeSwitch = getContentView().findViewById(R.id.bf_switch);
            if (fileSizeSwitch != null) {
                fileSizeSwitch.setChecked(MyApp.settings.isListShowFileSize());
                fileSizeSwitch.setOnClickListener(v -> onFileSizeToggled(fileSizeSwitch, activity, v));
            }

            //----file-date-switch----
            SwitchCompat fileDateSwitch = getContentView().findViewById(R.id.af_switch);
            if (fileDateSwitch != null) {
                fileDateSwitch.setChecked(MyApp.settings.isListShowFileDate());
                fileDateSwitch.setOnClickListener(v -> onFileDateToggled(fileDateSwitch, activity, v));
            }

            //----detail-mode----
            TextView detailRow = getContentView().findViewById(R.id.st_27);
            TextView detailText = getContentView().findViewById(R.id.st_dd);
            // The detail mode's code is used as the position in select_dialog_disps.
            ViewUtils.setArrayText(activity, detailText, R.array.select_dialog_disps, MyApp.settings.getDetailMode().getCode());

            // Despite its name, showFontPicker stores a DetailMode.
            View.OnClickListener detailCallback = v -> showFontPicker(detailText, activity, v);

            if (detailRow != null) detailRow.setOnClickListener(detailCallback);
            if (detailText != null) detailText.setOnClickListener(detailCallback);

            //----detail-switch----
            SwitchCompat detailSwitch = getContentView().findViewById(R.id.df_switch);
            if (detailSwitch != null) {
                detailSwitch.setChecked(MyApp.settings.isListShowDetail());
                detailSwitch.setOnClickListener(v -> onDetailToggled(detailSwitch, activity, v));
            }

            //----cover-switch (hidden when not supported)----
            SwitchCompat coverSwitch = getContentView().findViewById(R.id.gh_switch);
            // The switch is bound before the support check, so a hidden switch still has its state
            // set and its listener attached.
            if (coverSwitch != null) {
                coverSwitch.setChecked(MyApp.settings.isCoverEnabled());
                coverSwitch.setOnClickListener(v -> onCoverToggled(coverSwitch, activity, v));
            }
            // Only this switch is hidden; the four cover switches below stay visible whether or
            // not cover is supported.
            if (!MyApp.settings.isCoverSupported()) {
                ViewUtils.hideView(coverSwitch);
            }

            //----cover-title-switch----
            SwitchCompat coverTitleSwitch = getContentView().findViewById(R.id.zh_switch);
            if (coverTitleSwitch != null) {
                coverTitleSwitch.setChecked(MyApp.settings.isCoverShowTitle());
                coverTitleSwitch.setOnClickListener(v -> onCoverTitleToggled(coverTitleSwitch, activity, v));
            }

            //----cover-page-switch----
            SwitchCompat coverPageSwitch = getContentView().findViewById(R.id.yh_switch);
            if (coverPageSwitch != null) {
                coverPageSwitch.setChecked(MyApp.settings.isCoverShowPage());
                coverPageSwitch.setOnClickListener(v -> onCoverPageToggled(coverPageSwitch, activity, v));
            }

            //----cover-size-switch----
            SwitchCompat coverSizeSwitch = getContentView().findViewById(R.id.ff_switch);
            if (coverSizeSwitch != null) {
                coverSizeSwitch.setChecked(MyApp.settings.isCoverShowSize());
                coverSizeSwitch.setOnClickListener(v -> onCoverSizeToggled(coverSizeSwitch, activity, v));
            }

            //----cover-date-switch----
            SwitchCompat coverDateSwitch = getContentView().findViewById(R.id.bh_switch);
            if (coverDateSwitch != null) {
                coverDateSwitch.setChecked(MyApp.settings.isCoverShowDate());
                coverDateSwitch.setOnClickListener(v -> onCoverDateToggled(coverDateSwitch, activity, v));
            }

            //----text-sizes----
            TextView listRowTs = getContentView().findViewById(R.id.st_41);
            TextView textTs = getContentView().findViewById(R.id.st_ts);
            // The text size row shows the ClearScope setting's value as the array position.
            ViewUtils.setArrayText(activity, textTs, R.array.text_sizes, MyApp.settings.getClearScope().getValue());

            View.OnClickListener ts_callback = v -> showTextSizePicker(textTs, activity, v);

            if (listRowTs != null) listRowTs.setOnClickListener(ts_callback);
            if (textTs != null) textTs.setOnClickListener(ts_callback);

            //----text-presets----
            TextView listRowPreset = getContentView().findViewById(R.id.st_38);
            TextView textPreset = getContentView().findViewById(R.id.st_ck);
            // The ArrangePreset index selects the entry shown from text_presets.
            ViewUtils.setArrayText(activity, textPreset, R.array.text_presets, MyApp.settings.getArrangePreset().getIndex());

            View.OnClickListener presetCallback = v -> showColorPicker(textPreset, activity, v);

            if (listRowPreset != null) listRowPreset.setOnClickListener(presetCallback);
            if (textPreset != null) textPreset.setOnClickListener(presetCallback);

            //----list-filter----
            TextView listRow1 = getContentView().findViewById(R.id.st_list_id);
            TextView textView1 = getContentView().findViewById(R.id.st_f1_id);
            // The FavFilter value selects the entry shown from select_dialog_lists.
            ViewUtils.setArrayText(activity, textView1, R.array.select_dialog_lists, MyApp.settings.getFavFilter().getValue());

            View.OnClickListener f1Callback = v -> showListPicker(textView1, activity, v);

            if (listRow1 != null) listRow1.setOnClickListener(f1Callback);
            if (textView1 != null) textView1.setOnClickListener(f1Callback);

            //----folder-style----
            TextView listRow2 = getContentView().findViewById(R.id.st_14);
            TextView textView2 = getContentView().findViewById(R.id.st_f2);
            // The FolderIconType code selects the entry shown from select_folder_style.
            ViewUtils.setArrayText(activity, textView2, R.array.select_folder_style, MyApp.settings.getFolderIconType().getCode());

            View.OnClickListener f2Callback = v -> showStylePicker(textView2, activity, v);

            if (listRow2 != null) listRow2.setOnClickListener(f2Callback);
            if (textView2 != null) textView2.setOnClickListener(f2Callback);

            //----folder-sizes----
            TextView listRow3 = getContentView().findViewById(R.id.st_f3);
            TextView textView3 = getContentView().findViewById(R.id.st_f3_2);
            // The CaseMode index selects the entry shown from select_folder_sizes.
            ViewUtils.setArrayText(activity, textView3, R.array.select_folder_sizes, MyApp.settings.getCaseMode().getIndex());

            View.OnClickListener f3Callback = v -> showDensityPicker(textView3, activity, v);

            if (listRow3 != null) listRow3.setOnClickListener(f3Callback);
            if (textView3 != null) textView3.setOnClickListener(f3Callback);

            //----options----
            TextView listRow4 = getContentView().findViewById(R.id.st_user_agent);
            // No value text is filled for this row; both views only open OptionsDialog2.
            TextView textView4 = getContentView().findViewById(R.id.st_bb2);

            View.OnClickListener optionsCallback = v -> openOptionsDialog(activity, v);

            if (listRow4 != null) listRow4.setOnClickListener(optionsCallback);
            if (textView4 != null) textView4.setOnClickListener(optionsCallback);

            //----switch-options----
            View listRow5 = getContentView().findViewById(R.id.st_f4);
            // Both views are plain Views here because this row only serves as a click target.
            View view5 = getContentView().findViewById(R.id.st_f4_2);

            View.OnClickListener f4Callback = v -> openSwitchOptionsDialog(activity, v);

            if (listRow5 != null) listRow5.setOnClickListener(f4Callback);
            if (view5 != null) view5.setOnClickListener(f4Callback);

            //----start-view----
            TextView startRow = getContentView().findViewById(R.id.st_37);
            TextView startText = getContentView().findViewById(R.id.st_37_2);
            // The StartView index selects the entry shown from start_mode_list.
            ViewUtils.setArrayText(activity, startText, R.array.start_mode_list, MyApp.settings.getStartView().getIndex());

            View.OnClickListener startCallback = v -> showModePicker(startText, activity, v);

            if (startRow != null) startRow.setOnClickListener(startCallback);
            if (startText != null) startText.setOnClickListener(startCallback);

            //----quick-path----
            TextView quickPathRow = getContentView().findViewById(R.id.row_f9);
            TextView quickPathText = getContentView().findViewById(R.id.st_27_2);
            // The QuickPathMode code selects the entry shown from langauge_list.
            ViewUtils.setArrayText(activity, quickPathText, R.array.langauge_list, MyApp.settings.getQuickPathMode().getCode());

            View.OnClickListener quickPathCallback = v -> showLanguagePicker(quickPathText, activity, v);

            if (quickPathRow != null) quickPathRow.setOnClickListener(quickPathCallback);
            if (quickPathText != null) quickPathText.setOnClickListener(quickPathCallback);

            //----accent-icon----
            ImageView accentIcon = getContentView().findViewById(R.id.dsc_switch);
            // Unlike the list and grid icons, this icon's tint depends only on the accent setting.
            ViewUtils.applyIconTint(accentIcon, isAccentEnabled());

            //----about----
            View btn1 = getContentView().findViewById(R.id.about_btn_id);
            // Shows the about message as a separate dialog on top of this one.
            if (btn1 != null) btn1.setOnClickListener(v -> showMessage(activity, v));

            //----close----
            View btn2 = getContentView().findViewById(R.id.close_button);
            // Closing goes through closeDialog, which calls handleClose.
            if (btn2 != null) btn2.setOnClickListener(this::closeDialog);
        } catch (Exception ignored) {
        }
    }

    /**
     * handleClose is inherited; any exception it throws is ignored, so the click does nothing
     * then.
     */
    private void closeDialog(View v) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    /**
     * Static because it needs only the activity for the message dialog.
     */
    private static void showMessage(AppCompatActivity activity, View v) {
        try {
            ViewUtils.showMessageDialog(activity, R.string.app_about_message);
        } catch (Exception ignored) {
        }
    }

    /**
     * The picker passes the chosen position as preSel; it becomes a QuickPathMode through
     * fromCode, is stored and saved, and the text is then redrawn from the stored mode's code
     * rather than from preSel, so the row shows what settings kept.
     */
    private void showLanguagePicker(TextView txv2, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv2, R.array.langauge_list, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    // Storing before saving matters, because save writes the settings object as it
                    // stands.
                    MyApp.settings.setQuickPathMode(QuickPathMode.fromCode(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv2, R.array.langauge_list, MyApp.settings.getQuickPathMode().getCode());
                } catch (Exception ignored) {
                }
                // Returns false for every selection.
                return false;
            }
        });
    }

    /**
     * Same pattern as showLanguagePicker, mapping the position through StartView.fromIndex and
     * redrawing from getIndex.
     */
    private void showModePicker(TextView txv, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv, R.array.start_mode_list, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    MyApp.settings.setStartView(StartView.fromIndex(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv, R.array.start_mode_list, MyApp.settings.getStartView().getIndex());
                } catch (Exception ex) {
                }
                return false;
            }
        });
    }

    /**
     * The anonymous OptionListener has no overrides, so OptionsSwitchDialog gets only its default
     * methods.
     */
    private void openSwitchOptionsDialog(AppCompatActivity activity, View v) {
        try {
            new OptionsSwitchDialog(activity, new OptionsSwitchDialog.OptionListener() {
            }).showDialog();
        } catch (Exception ex) {
        }
    }

    /**
     * The layout mode is stored per tab type, so this changes only the tab that TabRefreshState
     * reports as current. Settings are updated before updateViewModeIcons reads them, which keeps
     * the selected icon in step.
     */
    private void setGridLayout(AppCompatActivity activity, View v) {
        MyApp.settings.setLayoutMode(TabRefreshState.getCurrentTabType(), LayoutMode.GRID);
        MyApp.settings.save(activity);
        updateViewModeIcons();
    }

    /**
     * Static because it needs no state from this dialog.
     */
    private static void openOptionsDialog(AppCompatActivity activity, View v) {
        try {
            new OptionsDialog2(activity, new OptionsDialog2.OptionsCallback()).showDialog();
        } catch (Exception ex) {
        }
    }

    /**
     * Same picker pattern for CaseMode, mapping through fromIndex and redrawing from getIndex.
     */
    private void showDensityPicker(TextView txv, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv, R.array.select_folder_sizes, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    MyApp.settings.setCaseMode(CaseMode.fromIndex(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv, R.array.select_folder_sizes, MyApp.settings.getCaseMode().getIndex());
                } catch (Exception ex) {
                }
                return false;
            }
        });
    }

    /**
     * Same picker pattern for FolderIconType, mapping through fromCode and redrawing from getCode.
     */
    private void showStylePicker(TextView txv, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv, R.array.select_folder_style, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    MyApp.settings.setFolderIconType(FolderIconType.fromCode(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv, R.array.select_folder_style, MyApp.settings.getFolderIconType().getCode());
                } catch (Exception ex) {
                }
                return false;
            }
        });
    }

    /**
     * Same picker pattern for FavFilter, mapping through fromValue and redrawing from getValue.
     */
    private void showListPicker(TextView txv, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv, R.array.select_dialog_lists, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    MyApp.settings.setFavFilter(FavFilter.fromValue(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv, R.array.select_dialog_lists, MyApp.settings.getFavFilter().getValue());
                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }

    /**
     * Despite its name, this stores an ArrangePreset chosen from text_presets and redraws from
     * getIndex.
     */
    private void showColorPicker(TextView txv, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv, R.array.text_presets, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    MyApp.settings.setArrangePreset(ArrangePreset.fromIndex(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv, R.array.text_presets, MyApp.settings.getArrangePreset().getIndex());
                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }

    /**
     * Stores a ClearScope chosen from text_sizes and redraws the text from getValue.
     */
    private void showTextSizePicker(TextView txv, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv, R.array.text_sizes, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    MyApp.settings.setClearScope(ClearScope.fromValue(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv, R.array.text_sizes, MyApp.settings.getClearScope().getValue());
                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }

    /**
     * Each cover switch handler writes the switch's checked state to one setting and saves at
     * once, so there is nothing to apply when the dialog closes.
     */
    private static void onCoverTitleToggled(SwitchCompat switcher, AppCompatActivity activity, View v) {
        MyApp.settings.setCoverShowTitle(switcher.isChecked());
        MyApp.settings.save(activity);
    }

    private static void onCoverPageToggled(SwitchCompat switcher, AppCompatActivity activity, View v) {
        MyApp.settings.setCoverShowPage(switcher.isChecked());
        MyApp.settings.save(activity);
    }

    private static void onCoverSizeToggled(SwitchCompat switcher, AppCompatActivity activity, View v) {
        MyApp.settings.setCoverShowSize(switcher.isChecked());
        MyApp.settings.save(activity);
    }

    private static void onCoverDateToggled(SwitchCompat switcher, AppCompatActivity activity, View v) {
        MyApp.settings.setCoverShowDate(switcher.isChecked());
        MyApp.settings.save(activity);
    }

    private static void onCoverToggled(SwitchCompat switcher, AppCompatActivity activity, View v) {
        MyApp.settings.setCoverEnabled(switcher.isChecked());
        MyApp.settings.save(activity);
    }

    /**
     * Writes the detail flag and saves; the detail mode picker is a separate setting.
     */
    private static void onDetailToggled(SwitchCompat switcher, AppCompatActivity activity, View v) {
        MyApp.settings.setListShowDetail(switcher.isChecked());
        MyApp.settings.save(activity);
    }

    /**
     * Stores a DetailMode from fromCode and redraws the text from getCode.
     */
    private void showFontPicker(TextView txv, AppCompatActivity activity, View v) {
        ViewUtils.showArrayPicker(txv, R.array.select_dialog_disps, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int preSel) {
                try {
                    MyApp.settings.setDetailMode(DetailMode.fromCode(preSel));
                    MyApp.settings.save(activity);
                    ViewUtils.setArrayText(activity, txv, R.array.select_dialog_disps, MyApp.settings.getDetailMode().getCode());
                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }

    /**
     * The mirror of setGridLayout, storing VERT for the current tab type and then refreshing the
     * icons.
     */
    private void setVerticalLayout(AppCompatActivity activity, View v) {
        MyApp.settings.setLayoutMode(TabRefreshState.getCurrentTabType(), LayoutMode.VERT);
        MyApp.settings.save(activity);
        updateViewModeIcons();
    }

    /**
     * Same as the cover handlers, except exceptions from the setter or from save are ignored.
     */
    private static void onFileSizeToggled(SwitchCompat switcher, AppCompatActivity activity, View v) {
        try {
            MyApp.settings.setListShowFileSize(switcher.isChecked());
            MyApp.settings.save(activity);
        } catch (Exception ignored) {
        }
    }

    private static void onFileDateToggled(SwitchCompat switchCompat, AppCompatActivity activity, View v) {
        try {
            MyApp.settings.setListShowFileDate(switchCompat.isChecked());
            MyApp.settings.save(activity);
        } catch (Exception ignored) {
        }
    }

    private static void onThumbnailToggled(SwitchCompat switchCompat, AppCompatActivity activity, View v) {
        try {
            MyApp.settings.setListShowThumbnail(switchCompat.isChecked());
            MyApp.settings.save(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Exactly one icon ends up selected: the list icon for any mode other than GRID, VERT
     * included, and the grid icon only for GRID. If the mode is GRID, the list icon gets false and
     * the grid icon gets true. Views are looked up again because bindViews keeps no fields for
     * them.
     */
    private void updateViewModeIcons() {
        try {
            LayoutMode mode = MyApp.settings.getLayoutMode(TabRefreshState.getCurrentTabType());
            ImageView listTView = getContentView().findViewById(R.id.txv_list);
            ImageView gridTView = getContentView().findViewById(R.id.txv_grid);
            setSelectedSafely(listTView, mode != LayoutMode.GRID);
            setSelectedSafely(gridTView, mode == LayoutMode.GRID);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing icon is skipped, so a layout without one of them still updates the other.
     */
    private void setSelectedSafely(ImageView iv, boolean selected) {
        if (iv == null) return;
        try {
            iv.setSelected(selected);
        } catch (Exception ignored) {
        }
    }

    /**
     * The theme indicator text is redrawn from the stored theme name each time the picker calls
     * isSelectable, and the default answer is then returned. Because the redraw happens inside
     * that query, the row follows theme changes while the picker is open.
     */
    private void showIndicatorDialog(View v) {
        try {
            new IconPickerDialog2(getActivity(), true, new IconPickerDialog2.IconSelectListener() {
                @Override
                public boolean isSelectable(ThemeMode theme) {
                    try {
                        String mode = MyApp.settings.getThemeName(getActivity());
                        int idx = ThemeMode.fromName(mode).getId();
                        ViewUtils.setArrayTextById(getContentView(), R.id.value_style_hor_text4, R.array.select_dialog_theme, idx);
                    } catch (Exception ignored) {
                    }
                    return super.isSelectable(theme);
                }
            }).showDialog();
        } catch (Exception ex) {
        }
    }

    /**
     * The builder's matchWindow value is passed on so the picker uses the same window setting as
     * this dialog.
     */
    private void openIconPickerDialog(AppCompatActivity activity, TextView txv, View v) {
        try {
            new IconPickerDialog(activity, getBuilder().matchWindow, new IconPickerDialog.SelectionListener() {
                @Override
                public boolean onSelect(ThreadPriority threadPriority) {
                    // Redraws from the stored thread priority rather than from the argument, so
                    // the text matches settings before super.onSelect runs.
                    ViewUtils.setArrayText(activity, txv, R.array.select_dialog_orient, MyApp.settings.getThreadPriority().getIndex());
                    return super.onSelect(threadPriority);
                }
            }).showDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * The theme text is redrawn only when the theme dialog reports a back press.
     */
    private void openThemeDialog(AppCompatActivity activity, View v) {
        try {
            new ThemeDialog(activity, true, new ThemeDialog.Callback() {
                @Override
                public boolean onBackPressed() {
                    // The value view is looked up again by id rather than captured from bindViews.
                    TextView txv_style = getContentView().findViewById(R.id.value_style_hor_text2);
                    ViewUtils.setArrayText(activity, txv_style, R.array.select_dialog_detail, MyApp.settings.getThemeSetting().getIndex());
                    return super.onBackPressed();
                }
            }).showDialog();
        } catch (Exception ignored) {
        }
    }
}
