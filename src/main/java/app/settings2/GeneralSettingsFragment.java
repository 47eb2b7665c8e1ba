/*
 * Builds the general settings screen the same way as the colors page: onContentReady looks up each
 * view, shows stored values from MyApp.prefs and attaches click handlers. Selection settings open
 * a themed AlertDialog whose item click goes to a matching apply method. That method maps the
 * position, stores and saves it, redraws the label and dismisses the dialog. Switches write their
 * boolean straight to prefs and save. Other rows open picker, progress or color-picker dialogs,
 * and the handlers exist only once onContentReady has run.
 */
package app.settings2;

import app.filelist.FileListPage;
import app.reader.options.ListIndexMapper;
import app.reader.options.TapType;
import app.remote.ViewUtils;
import app.settings3.ColorMode;
import app.settings3.ReaderAction;
import app.viewer.ThemeHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.AppDialog;
import com.alvario.easyview.dialog.PickerDialog;
import com.alvario.easyview.dialog.TaskProgressDialog;

public class GeneralSettingsFragment extends BaseFragment {
    public GeneralSettingsFragment(FileListPage.HostCallbacks hc) {
        super(hc);
        this.layoutId = R.layout.frag_general_settings;
    }

    /**
     * Builds a themed list dialog over the staystop3 array; the chosen position goes to
     * applyModeChoice with the context captured here.
     */
    private void showModeDialog(final View v) {
        try {
            final Context lContext = getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder =
                    ThemeHelper.createDialogBuilder(lContext);
            builder.setItems(R.array.setting_opts_staystop3, (dialog, which) -> applyModeChoice(lContext, dialog, which));
            // The builder is made from the application context, but the dialog is shown through
            // ThemeHelper with the host activity.
            ThemeHelper.showBuilderDialog(getHostActivity(), builder);
        } catch (Exception ignored) {}
    }

    /**
     * Has no try block: if mapping, saving or redrawing throws, the exception leaves the click
     * handler and dismiss is never reached. The label comes from the stored mode's getCode, so it
     * reflects what fromCode produced.
     */
    private void applyModeChoice(Context context, DialogInterface dialog, int which) {
        MyApp.prefs.setGeneralMode(ListIndexMapper.fromCode(which));
        MyApp.prefs.save(context);
        ViewUtils.setArrayText(this.getRootView(), R.id.general_mode_arg,R.array.setting_opts_staystop3, MyApp.prefs.getGeneralMode().getCode());
        dialog.dismiss();
    }

    private void showListDialog(final View v) {
        try {
            final Context lContext = getAppContext();
            // Read once and passed to applyListChoice, so the label uses the same array the dialog
            // listed.
            final String[] items = MyApp.prefs.getListItems(getHostActivity());
            androidx.appcompat.app.AlertDialog.Builder builder =
                    ThemeHelper.createDialogBuilder(lContext);
            builder.setItems(items, (dialog, which) -> GeneralSettingsFragment.this.applyListChoice(lContext, items, dialog, which));
            ThemeHelper.showBuilderDialog(getHostActivity(), builder);
        } catch (Exception ignored) {}
    }

    /**
     * Stores which unchanged as the list index, then shows items[which] through the clamping
     * setTextFromList.
     */
    private void applyListChoice(Context lContext, String[] items, DialogInterface dialog, int which) {
        MyApp.prefs.setGeneralListIndex(which);
        MyApp.prefs.save(lContext);
        GeneralSettingsFragment.this.setTextFromList(R.id.general_list_arg, items, which);
        dialog.dismiss();
    }

    /**
     * Opens the color picker in image mode; pickImageLongPress below differs only in
     * TapType.LONG_PRESS.
     */
    private void pickImage(final View v) {
        MyApp.prefs.showColorPicker(getHostActivity(), true, ColorMode.IMAGE);
    }

    private void pickImageLongPress(final View v) {
        MyApp.prefs.showColorPickerForTap(getHostActivity(), true, ColorMode.IMAGE, TapType.LONG_PRESS);
    }

    /**
     * Style and icon dialogs share the staystop1 array and differ only in the setter and the label
     * they update.
     */
    private void showStyleDialog(final View v) {
        try {
            final Context lContext = getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder =
                    ThemeHelper.createDialogBuilder(lContext);
            builder.setItems(R.array.setting_opts_staystop1, (dialog, which) -> applyStyleChoice(lContext, dialog, which));
            ThemeHelper.showBuilderDialog(getHostActivity(), builder);
        } catch (Exception ignored) {}
    }

    /**
     * Stores ReaderAction.fromIndex(which) and redraws the label from its getIndex, so the label
     * shows the stored action rather than the raw position.
     */
    private void applyStyleChoice(Context context, DialogInterface dialog, int which) {
        MyApp.prefs.setGeneralStyle(ReaderAction.fromIndex(which));
        MyApp.prefs.save(context);
        ViewUtils.setArrayText(this.getRootView(), R.id.general_style_arg, R.array.setting_opts_staystop1, MyApp.prefs.getGeneralStyle().getIndex());
        dialog.dismiss();
    }

    private void showIconDialog(final View v) {
        try {
            final Context lContext = getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder =
                    ThemeHelper.createDialogBuilder(lContext);
            builder.setItems(R.array.setting_opts_staystop1, (dialog, which) -> applyIconChoice(lContext, dialog, which));
            ThemeHelper.showBuilderDialog(getHostActivity(), builder);
        } catch (Exception ignored) {}
    }

    /**
     * Same as applyStyleChoice but for the icon setting and its label.
     */
    private void applyIconChoice(Context context, DialogInterface dialog, int which) {
        MyApp.prefs.setGeneralIcon(ReaderAction.fromIndex(which));
        MyApp.prefs.save(context);
        ViewUtils.setArrayText(this.getRootView(), R.id.general_icon_arg, R.array.setting_opts_staystop1, MyApp.prefs.getGeneralIcon().getIndex());
        dialog.dismiss();
    }

    /**
     * Static, so the lambda in onContentReady needs only the captured context; the view argument
     * is unused.
     */
    private static void showInfoDialog(final Context lContext, final View view) {
        ViewUtils.showMessage(lContext, R.string.info_general);
    }

    /**
     * Runs after the switch has toggled itself, so isChecked is the new value, which is saved at
     * once.
     */
    private static void toggleFirstOption(final SwitchCompat v, final Context lContext, final View clicked) {
        MyApp.prefs.setGeneralShowMenu(v.isChecked());
        MyApp.prefs.save(lContext);
    }

    private void showConfirmDialog(final View view) {
        try {
            // Raised before TaskProgressDialog is built, and nothing here clears it;
            // SettingsDialogHost gives that dialog the activity of this fragment's host.
            AppDialog.fromSettings = true;
            new TaskProgressDialog(this.getHostActivity(),
                    true, new SettingsDialogHost(this)).show();
        } catch (Exception ignored) {}
    }

    /**
     * Writes the volume-side flag from the switch's new state and saves it.
     */
    private static void toggleSecondOption(final SwitchCompat v, final Context lContext, final View clicked) {
        MyApp.prefs.setGeneralVolumeSide(v.isChecked());
        MyApp.prefs.save(lContext);
    }

    /**
     * PickerDialog receives SettingsPickerCallback, which adds no behavior of its own.
     */
    private void showPickerDialog(final View view) {
        try {
            new PickerDialog(getHostActivity(), new SettingsPickerCallback(this)).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the restore flag from the switch's new state and saves it.
     */
    private static void toggleThirdOption(final SwitchCompat v, final Context lContext, final View clicked) {
        MyApp.prefs.setGeneralRestore(v.isChecked());
        MyApp.prefs.save(lContext);
    }

    /**
     * Expands or collapses the image group captured in onContentReady.
     */
    private static void toggleImageGroup(final ViewGroup vg, final ImageView icon, final View view) {
        ViewUtils.toggleSection(vg, icon);
    }

    /**
     * Public; it re-reads the list items on each call, and any exception leaves the label
     * unchanged.
     */
    public void setListValue(int id, int i) {
        try {
            this.setTextFromList(id, MyApp.prefs.getListItems(getHostActivity()), i);
        } catch (Exception ignored) {}
    }

    @Override
    public int getTitleResId() {
        return R.string.title_gen_settings;
    }

    @Override
    public void onContentReady() {
        super.onContentReady();
        // One try covers the whole setup, so an exception at any step leaves every view after it
        // without values or handlers.
        try {
            final Context lContext = this.getAppContext();
            TextView textView = this.getRootView().findViewById(R.id.general_info);
            if (textView != null) {
                textView.setOnClickListener(v -> GeneralSettingsFragment.showInfoDialog(lContext, v));
            }
            textView = this.getRootView().findViewById(R.id.general_ok);
            if (textView != null) {
                textView.setOnClickListener(this::showConfirmDialog);
            }
            // The section header toggles the image group, which is forced collapsed on every
            // setup.
            View view = (ViewGroup) this.getRootView().findViewById(R.id.general_colormat_info);
            ViewGroup imageGroup = this.getRootView().findViewById(R.id.general_image_group);
            ImageView icon = this.getRootView().findViewById(R.id.general_colormat_iicon);
            if (view != null) {
                ViewUtils.setSectionExpanded(imageGroup, icon, false);
                view.setOnClickListener(v -> GeneralSettingsFragment.toggleImageGroup(imageGroup, icon, v));
            }
            // view is reused for the image pick button, and the light-theme block below restyles
            // it together with the long-press button.
            view = (Button) this.getRootView().findViewById(R.id.general_image_pick);
            if (view != null) {
                view.setOnClickListener(this::pickImage);
            }
            Button button = this.getRootView().findViewById(R.id.general_image_pick2);
            if (button != null) {
                button.setOnClickListener(this::pickImageLongPress);
            }
            // On a light theme both pick buttons get black text and the white ripple background.
            if (MyApp.prefs.isLightTheme(lContext)) {
                ViewUtils.setTextColor(view, Color.BLACK);
                ViewUtils.setTextColor(button, Color.BLACK);
                ViewUtils.setBackgroundRes(view, R.drawable.ripple_white);
                ViewUtils.setBackgroundRes(button, R.drawable.ripple_white);
            }
            textView = this.getRootView().findViewById(R.id.general_images);
            if (textView != null) {
                textView.setOnClickListener(this::showPickerDialog);
            }
            // Fills the list label from the stored index before its handlers are attached;
            // setTextFromList clamps an out-of-range index.
            this.setListValue(R.id.general_list_arg, MyApp.prefs.getGeneralListIndex());
            TextView list_info = this.getRootView().findViewById(R.id.general_list_info);
            TextView list_arg = this.getRootView().findViewById(R.id.general_list_arg);
            if (list_info != null) {
                list_info.setOnClickListener(this::showListDialog);
            }
            if (list_arg != null) {
                list_arg.setOnClickListener(this::showListDialog);
            }
            // findViewById's generic return type gives a SwitchCompat directly; a view of another
            // type would throw ClassCastException here and end the setup.
            SwitchCompat menuSwitch = this.getRootView().findViewById(R.id.general_zobrazit_menu_sw);
            if (menuSwitch != null) {
                menuSwitch.setChecked(MyApp.prefs.isGeneralShowMenu());
                // setChecked above does not fire this click listener, so loading the stored value
                // saves nothing.
                menuSwitch.setOnClickListener(v -> GeneralSettingsFragment.toggleFirstOption(menuSwitch, lContext, v));
            }
            // The icon label comes from staystop1, indexed by the stored action's getIndex.
            ViewUtils.setArrayText(this.getRootView(), R.id.general_icon_arg,R.array.setting_opts_staystop1, MyApp.prefs.getGeneralIcon().getIndex());
            TextView icon_info = this.getRootView().findViewById(R.id.general_icon_info);
            TextView icon_arg = this.getRootView().findViewById(R.id.general_icon_arg);
            if (icon_info != null) {
                icon_info.setOnClickListener(this::showIconDialog);
            }
            if (icon_arg != null) {
                icon_arg.setOnClickListener(this::showIconDialog);
            }
            ViewUtils.setArrayText(this.getRootView(), R.id.general_style_arg,R.array.setting_opts_staystop1, MyApp.prefs.getGeneralStyle().getIndex());
            TextView style_info = this.getRootView().findViewById(R.id.general_style_info);
            TextView style_arg = this.getRootView().findViewById(R.id.general_style_arg);
            if (style_info != null) {
                style_info.setOnClickListener(this::showStyleDialog);
            }
            if (style_arg != null) {
                style_arg.setOnClickListener(this::showStyleDialog);
            }
            // The mode label comes from staystop3, indexed by the stored mode's getCode.
            ViewUtils.setArrayText(this.getRootView(), R.id.general_mode_arg,R.array.setting_opts_staystop3, MyApp.prefs.getGeneralMode().getCode());
            TextView mode_info = this.getRootView().findViewById(R.id.general_mode_info);
            TextView mode_arg = this.getRootView().findViewById(R.id.general_mode_arg);
            if (mode_info != null) {
                mode_info.setOnClickListener(this::showModeDialog);
            }
            if (mode_arg != null) {
                mode_arg.setOnClickListener(this::showModeDialog);
            }
            SwitchCompat volumeButtonsSwitch = this.getRootView().findViewById(R.id.general_volume_side_switch);
            if (volumeButtonsSwitch != null) {
                volumeButtonsSwitch.setChecked(MyApp.prefs.isGeneralVolumeSide());
                volumeButtonsSwitch.setOnClickListener(v -> GeneralSettingsFragment.toggleSecondOption(volumeButtonsSwitch, lContext, v));
            }
            SwitchCompat restoreSwitch = this.getRootView().findViewById(R.id.general_restore_sw);
            if (restoreSwitch != null) {
                restoreSwitch.setChecked(MyApp.prefs.isGeneralRestore());
                restoreSwitch.setOnClickListener(v -> GeneralSettingsFragment.toggleThirdOption(restoreSwitch, lContext, v));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same clamping as on the colors page: with 4 items, index 9 shows items[3] and -2 shows
     * items[0]. An empty array makes array[0] throw, and the catch swallows that.
     */
    public void setTextFromList(int id, String[] array, int index) {
        if (array == null) {
            return;
        }
        try {
            TextView textView = this.getRootView().findViewById(id);
            if (textView == null) {
                return;
            }
            int clamped = index;
            if (index >= array.length) {
                clamped = array.length - 1;
            }
            int safeIndex = clamped;
            if (clamped < 0) {
                safeIndex = 0;
            }
            ViewUtils.setText(textView, array[safeIndex]);
        } catch (Exception ignored) {
        }
    }

    /**
     * Public no-argument constructor for fragment recreation; it sets no layoutId.
     */
    public GeneralSettingsFragment() {
    }

    /**
     * This override and onCreateView below only delegate to BaseFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
