/*
 * Builds a settings page that reads its options from the shared MyApp.controller, shows them in
 * the page's views and writes user changes straight back. onContentReady, after the base class's
 * version, fills each label, switch and seek bar from the controller and attaches click handlers;
 * most options have two or three views wired to the same handler. Choices go through single-choice
 * AlertDialogs or helper dialogs, whose apply step sets the controller value, calls save,
 * refreshes the matching label from the stored value and dismisses. Most handlers wrap their work
 * in try/catch, so a failure ends that handler quietly and leaves the page as it was.
 */
package app.settings2;

import app.filelist.FileListPage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.BasicSettingsDialog;
import com.alvario.easyview.dialog.ColorDialog2;
import com.alvario.easyview.dialog.DetailSettingsDialog;
import com.alvario.easyview.dialog.ExtraSettingsDialog;
import com.alvario.easyview.dialog.FontStyleDialog;
import com.alvario.easyview.dialog.InfoDialog;
import com.alvario.easyview.dialog.ListDialog;
import com.alvario.easyview.dialog.ListDialog2;
import com.alvario.easyview.dialog.OptionDialog;
import com.alvario.easyview.dialog.PreferenceListDialog;
import com.alvario.easyview.dialog.ViewOptionsDialog2;

import app.reader.options.FontSource;

import app.remote.ErrorLogger;
import app.remote.ViewUtils;

import app.viewer.ThemeHelper;

import app.settings3.AppMessage;
import app.settings3.BackKeyAction;
import app.settings3.ColorMode;
import app.settings3.Corner;
import app.settings3.ExitMode;
import app.settings3.FileNext;
import app.settings3.ConfirmMode;
import app.settings3.LayoutMode;
import app.settings3.TriggerType;

/**
 * The fragment declares no fields, so every value it shows is read back from MyApp.controller
 * rather than cached here.
 */
public class SettingsFragment extends BaseFragment {
    /**
     * Leaves layoutId and the host at the base class defaults, unlike the constructor below.
     */
    public SettingsFragment() {
    }

    /**
     * Passes the host to the base class and sets layoutId to this page's layout resource.
     */
    public SettingsFragment(FileListPage.HostCallbacks host) {
        super(host);
        this.layoutId = 2131493099;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Title for this page, returned as a string resource id.
     */
    @Override
    public int getTitleResId() {
        return 2131822193;
    }

    /**
     * A SwitchCompat has already toggled when its click listener runs, so isChecked gives the new
     * state; saving right after each change keeps the stored settings in step with the switch. The
     * six toggle methods below follow the same set-then-save pattern for their own flag.
     */
    private static void toggleFirstSwitch(SwitchCompat switchView, Context context, View view) {
        MyApp.controller.setFirstSwitchOn(switchView.isChecked());
        MyApp.controller.save(context);
    }

    private static void toggleSecondSwitch(SwitchCompat switchView, Context context, View view) {
        MyApp.controller.setSecondSwitchOn(switchView.isChecked());
        MyApp.controller.save(context);
    }

    private static void toggleThirdSwitch(SwitchCompat switchView, Context context, View view) {
        MyApp.controller.setThirdSwitchOn(switchView.isChecked());
        MyApp.controller.save(context);
    }

    private static void toggleFourthSwitch(SwitchCompat switchView, Context context, View view) {
        MyApp.controller.setFourthSwitchOn(switchView.isChecked());
        MyApp.controller.save(context);
    }

    private static void toggleFifthSwitch(SwitchCompat switchView, Context context, View view) {
        MyApp.controller.setFifthSwitchOn(switchView.isChecked());
        MyApp.controller.save(context);
    }

    private static void toggleSixthSwitch(SwitchCompat switchView, Context context, View view) {
        MyApp.controller.setSixthSwitchOn(switchView.isChecked());
        MyApp.controller.save(context);
    }

    private static void toggleSeventhSwitch(SwitchCompat switchView, Context context, View view) {
        MyApp.controller.setSeventhSwitchOn(switchView.isChecked());
        MyApp.controller.save(context);
    }

    /**
     * Opens the preference list dialog with a listener tied to this fragment; if building or
     * showing it throws, the click does nothing.
     */
    private void openPreferenceListDialog(View view) {
        try {
            new PreferenceListDialog(getHostActivity(), new PreferenceListListener(this)).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Same pattern as the opener above: the dialog gets a listener holding this fragment, and any
     * exception is swallowed.
     */
    private void openColorDialog(View view) {
        try {
            new ColorDialog2(getHostActivity(), new ColorListener(this)).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    private void openListDialog(View view) {
        try {
            new ListDialog(getHostActivity(), new ListChoiceListener(this)).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Unlike the other openers, OptionDialog also receives a boolean argument, passed here as
     * true.
     */
    private void openOptionDialog(View view) {
        try {
            new OptionDialog(getHostActivity(), true, new OptionListener(this)).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    private void openExtraSettingsDialog(View view) {
        try {
            new ExtraSettingsDialog(getHostActivity(), new ExtraSettingsListener(this)).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Opens the view options dialog in ColorMode.OPTION; only when the user saves does it announce
     * the title bar change and rebuild the summary text.
     */
    private void resetTitleBarUpdate(View view) {
        try {
            new ViewOptionsDialog2(getHostActivity(), ColorMode.OPTION, new ViewOptionsDialog2.SaveListener() {
                @Override
                public void onSaved() {
                    // The same title bar update message is sent through two channels, a posted
                    // message and the handler, both before the summary below is rebuilt.
                    MyApp.controller.postSimpleMessage(AppMessage.WM_TITLE_BAR_UPDATE.getValue(), new String[0]);
                    MyApp.controller.postToHandler(AppMessage.WM_TITLE_BAR_UPDATE.getValue(), new String[0]);
                    // refreshSummaryOf simply calls refreshSummary on the given fragment, here the
                    // enclosing one.
                    SettingsFragment.refreshSummaryOf(SettingsFragment.this);
                }
            }).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stores the percentage as given, saves it, then moves the seek bar to match. For example 50
     * minus 5 stores 45, and the bar shows 45 / 10 = 4 by integer division.
     */
    private void setProgressLevel(int value) {
        try {
            MyApp.controller.setLevelPercent(value);
            MyApp.controller.save(this.getRootView().getContext());
            // The seek bar may be missing from the layout; then only the stored value changes.
            AppCompatSeekBar seekBar = this.getRootView().findViewById(2131297771);
            if (seekBar != null) {
                // The seek bar counts in steps of ten percent.
                seekBar.setProgress(MyApp.controller.getLevelPercent() / 10);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Steps down five percent from the stored value, half a seek bar step; from 50 this stores 45.
     */
    private void decreaseLevel(View view) {
        this.setProgressLevel(MyApp.controller.getLevelPercent() - 5);
    }

    /**
     * Steps up five percent; from 45 this stores 50 and the bar moves to step 5.
     */
    private void increaseLevel(View view) {
        this.setProgressLevel(MyApp.controller.getLevelPercent() + 5);
    }

    /**
     * Updates the trigger type label, then enables the button options container only for
     * TriggerType.BUTTON; any other type dims it to 20% alpha and disables it.
     */
    private void refreshButtonVisibility() {
        try {
            TriggerType type = MyApp.controller.getTriggerType();
            ViewUtils.setOptionLabel(this.getRootView(), 2131298633, 2130903145, type.getIndex());
            View container = this.getRootView().findViewById(2131297508);
            if (type == TriggerType.BUTTON) {
                ViewUtils.setAlpha(container, 1.0f);
                ViewUtils.setEnabled(container, true);
                // Disabling a ViewGroup does not disable its children, so each child view is set
                // as well.
                for (View child : ViewUtils.getChildViews(container))
                    ViewUtils.setEnabled(child, true);
            } else {
                ViewUtils.setAlpha(container, 0.2f);
                ViewUtils.setEnabled(container, false);
                for (View child : ViewUtils.getChildViews(container))
                    ViewUtils.setEnabled(child, false);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Shows a single-choice list with the current trigger type preselected by index; tapping an
     * item applies it and closes the dialog.
     */
    private void chooseButtonStyle(View view) {
        try {
            Context context = this.getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            // self lets the click lambda call back into this fragment with the same context.
            final SettingsFragment self = this;
            builder.setTitle(ViewUtils.getString(context, 2131822354)).setSingleChoiceItems(2130903145, MyApp.controller.getTriggerType().getIndex(),
                    (dialog, which) -> self.applyButtonChoice(context, dialog, which));
            ThemeHelper.showBuilderDialog(this.getHostActivity(), builder);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Rebuilds the title bar summary from four visibility flags in fixed order, appending one
     * string per item that is shown.
     */
    private void refreshSummary() {
        try {
            Context context = this.getAppContext();
            TextView summary = this.getRootView().findViewById(2131298602);
            if (summary != null) {
                // Starts empty, so with all four items hidden the summary view gets an empty
                // string.
                String text = "";
                if (MyApp.controller.isTitleBarFirstItemShown()) {
                    text = ViewUtils.concat(text, ViewUtils.getString(context, 2131820674));
                }
                if (MyApp.controller.isTitleBarSecondItemShown()) {
                    // The second item contributes one of two strings, picked by its alternate
                    // flag.
                    if (MyApp.controller.isTitleBarSecondItemAlternate()) {
                        text = ViewUtils.concat(text, ViewUtils.getString(context, 2131822502));
                    } else {
                        text = ViewUtils.concat(text, ViewUtils.getString(context, 2131822490));
                    }
                }
                if (MyApp.controller.isTitleBarThirdItemShown()) {
                    text = ViewUtils.concat(text, ViewUtils.getString(context, 2131820913));
                }
                if (MyApp.controller.isTitleBarFourthItemShown()) {
                    text = ViewUtils.concat(text, ViewUtils.getString(context, 2131822290));
                }
                // A leading slash in the joined text is removed by dropping the first character.
                if (text.startsWith("/")) {
                    text = ViewUtils.substring(text, 1);
                }
                ViewUtils.setText(summary, text);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Opens the detail settings dialog with an empty anonymous callback; failures are swallowed
     * like the other openers.
     */
    private void openDetailSettingsDialog(View view) {
        try {
            new DetailSettingsDialog(this.getHostActivity(), new DetailSettingsDialog.DetailCallback() {
            }).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Same as above for the basic settings dialog, again with an empty anonymous callback.
     */
    private void openBasicSettingsDialog(View view) {
        try {
            new BasicSettingsDialog(this.getHostActivity(), new BasicSettingsDialog.BasicCallback() {
            }).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Uses show() instead of showDialog(), passing false and an empty listener type from the
     * general settings panel.
     */
    private void openInfoDialog(View view) {
        try {
            new InfoDialog(this.getHostActivity(), false, new app.settings.GeneralSettingsPanel.SettingsListener() {
            }).show();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Preselects the current font source by its value and hands the tapped position to
     * applyThemeChoice.
     */
    private void chooseTheme(View view) {
        try {
            Context context = this.getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            final SettingsFragment self = this;
            builder.setTitle(ViewUtils.getString(context, 2131822249)).setSingleChoiceItems(2130903144, MyApp.controller.getFontSource().getValue(),
                    (dialog, which) -> self.applyThemeChoice(context, dialog, which));
            ThemeHelper.showBuilderDialog(this.getHostActivity(), builder);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Unlike the other choosers this list has no title; the current exit mode is preselected by
     * index.
     */
    private void chooseModeSetting(View view) {
        try {
            Context context = this.getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            final SettingsFragment self = this;
            builder.setSingleChoiceItems(2130903062, MyApp.controller.getExitMode().getIndex(),
                    (dialog, which) -> self.applyModeChoice(context, dialog, which));
            ThemeHelper.showBuilderDialog(this.getHostActivity(), builder);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Back key action chooser, preselecting the current action by index and applying through
     * applyOptionChoice.
     */
    private void chooseOptionSetting(View view) {
        try {
            Context context = this.getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            final SettingsFragment self = this;
            builder.setTitle(ViewUtils.getString(context, 2131821791)).setSingleChoiceItems(2130903050, MyApp.controller.getBackKeyAction().getIndex(),
                    (dialog, which) -> self.applyOptionChoice(context, dialog, which));
            ThemeHelper.showBuilderDialog(this.getHostActivity(), builder);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Uses getCode rather than an index, both for the preselected item and when applyLevelChoice
     * stores the tap, so list positions must line up with FileNext codes.
     */
    private void chooseLevelSetting(View view) {
        try {
            Context context = this.getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            final SettingsFragment self = this;
            builder.setTitle(ViewUtils.getString(context, 2131822030)).setSingleChoiceItems(2130903094, MyApp.controller.getFileNext().getCode(),
                    (dialog, which) -> self.applyLevelChoice(context, dialog, which));
            ThemeHelper.showBuilderDialog(this.getHostActivity(), builder);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Each chosen position becomes a Corner via fromIndex, is saved, and the corner label is
     * refreshed from the stored value.
     */
    private void openFontStyleDialog(View view) {
        try {
            new FontStyleDialog(this.getHostActivity(), true, new ListDialog2.ListDialogListener() {
                @Override
                public boolean onItemChosen(int position) {
                    try {
                        Corner corner = Corner.fromIndex(position);
                        MyApp.controller.setCorner(corner);
                        MyApp.controller.save(SettingsFragment.this.getHostActivity());
                        ViewUtils.setOptionLabel(SettingsFragment.this.getRootView(), 2131298321, 2130903096, MyApp.controller.getCorner().getIndex());
                    } catch (Exception innerEx) {
                    }
                    // Returns true whether the update above succeeded or threw.
                    return true;
                }
            }).showDialog();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Preselects by getFileStartup().getCode(), and applyAlignChoice stores the tapped position
     * through ConfirmMode.fromCode, so positions must match those codes.
     */
    private void chooseAlignSetting(View view) {
        try {
            Context context = this.getAppContext();
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            final SettingsFragment self = this;
            builder.setTitle(ViewUtils.getString(context, 2131822032)).setSingleChoiceItems(2130903095, MyApp.controller.getFileStartup().getCode(),
                    (dialog, which) -> self.applyAlignChoice(context, dialog, which));
            ThemeHelper.showBuilderDialog(this.getHostActivity(), builder);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Instead of an AlertDialog, hands the clicked view and the list to ViewUtils.setupSelector;
     * the chosen position becomes a LayoutMode saved as the history database use setting.
     */
    private void chooseSeekSetting(View view) {
        try {
            ViewUtils.setupSelector(view, 2130903103, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try {
                        LayoutMode mode = LayoutMode.fromCode(which);
                        MyApp.controller.setHistoryDbUse(mode);
                        MyApp.controller.save(SettingsFragment.this.getHostActivity());
                        ViewUtils.setOptionLabel(SettingsFragment.this.getRootView(), 2131298068, 2130903103, MyApp.controller.getHistoryDbUse().getCode());
                    } catch (Exception innerEx) {
                    }
                    // Returns false whether the update above succeeded or threw.
                    return false;
                }
            });
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The apply methods share one order: set the controller value, save, refresh the label from
     * the stored value, then dismiss. Reading the label back from the controller means it shows
     * what was stored, not just the tapped position.
     */
    private void applyOptionChoice(Context context, DialogInterface dialog, int which) {
        MyApp.controller.setBackKeyAction(BackKeyAction.fromIndex(which));
        MyApp.controller.save(context);
        ViewUtils.setOptionLabel(this.getRootView(), 2131297926, 2130903050, MyApp.controller.getBackKeyAction().getIndex());
        dialog.dismiss();
    }

    private void applyModeChoice(Context context, DialogInterface dialog, int which) {
        MyApp.controller.setExitMode(ExitMode.fromIndex(which));
        MyApp.controller.save(context);
        ViewUtils.setOptionLabel(this.getRootView(), 2131298053, 2130903062, MyApp.controller.getExitMode().getIndex());
        dialog.dismiss();
    }

    /**
     * which is read as a FileNext code, matching how chooseLevelSetting preselected the list.
     */
    private void applyLevelChoice(Context context, DialogInterface dialog, int which) {
        MyApp.controller.setFileNext(FileNext.fromCode(which));
        MyApp.controller.save(context);
        ViewUtils.setOptionLabel(this.getRootView(), 2131298301, 2130903094, MyApp.controller.getFileNext().getCode());
        dialog.dismiss();
    }

    private void applyAlignChoice(Context context, DialogInterface dialog, int which) {
        MyApp.controller.setFileStartup(ConfirmMode.fromCode(which));
        MyApp.controller.save(context);
        ViewUtils.setOptionLabel(this.getRootView(), 2131298304, 2130903095, MyApp.controller.getFileStartup().getCode());
        dialog.dismiss();
    }

    /**
     * Calls refreshButtonVisibility instead of a single label update, so the enabled state of the
     * button options follows the new trigger type at once.
     */
    private void applyButtonChoice(Context context, DialogInterface dialog, int which) {
        MyApp.controller.setTriggerType(TriggerType.fromIndex(which));
        MyApp.controller.save(context);
        this.refreshButtonVisibility();
        dialog.dismiss();
    }

    /**
     * beforeFontSourceChange runs only when the choice differs and before the new value is set, so
     * picking the current source again skips it.
     */
    private void applyThemeChoice(Context context, DialogInterface dialog, int which) {
        FontSource theme = FontSource.fromValue(which);
        if (MyApp.controller.getFontSource() != theme) {
            MyApp.controller.beforeFontSourceChange();
        }
        MyApp.controller.setFontSource(theme);
        MyApp.controller.save(context);
        ViewUtils.setOptionLabel(this.getRootView(), 2131298597, 2130903144, MyApp.controller.getFontSource().getValue());
        dialog.dismiss();
    }

    /**
     * Static wrapper around refreshSummary, used by the view options save listener.
     */
    static void refreshSummaryOf(SettingsFragment fragment) {
        fragment.refreshSummary();
    }

    /**
     * Flips the collapsible group's body visibility together with its indicator image.
     */
    private static void toggleGroupVisibility(ViewGroup body, ImageView indicator, View view) {
        ViewUtils.toggleVisibility(body, indicator);
    }

    /**
     * For each option it first writes the current value into its label, then wires its views; each
     * lookup is null-checked, so a view absent from the layout is skipped.
     */
    @Override
    public void onContentReady() {
        super.onContentReady();
        // One try covers all the wiring, so an exception at any step leaves every later view
        // without a handler.
        try {
            final Context context = this.getAppContext();
            ViewUtils.setOptionLabel(this.getRootView(), 2131298304, 2130903095, MyApp.controller.getFileStartup().getCode());
            TextView aboutTitle = this.getRootView().findViewById(2131298303);
            TextView aboutSummary = this.getRootView().findViewById(2131298304);
            // The title and summary views of an option open the same chooser, so tapping either
            // part of the row works.
            if (aboutTitle != null) aboutTitle.setOnClickListener(view -> this.chooseAlignSetting(view));
            if (aboutSummary != null) aboutSummary.setOnClickListener(view -> this.chooseAlignSetting(view));
            TextView group2A = this.getRootView().findViewById(2131297911);
            TextView group2B = this.getRootView().findViewById(2131297910);
            if (group2A != null) group2A.setOnClickListener(view -> this.openDetailSettingsDialog(view));
            if (group2B != null) group2B.setOnClickListener(view -> this.openDetailSettingsDialog(view));
            TextView group3A = this.getRootView().findViewById(2131297897);
            TextView group3B = this.getRootView().findViewById(2131297896);
            if (group3A != null) group3A.setOnClickListener(view -> this.openBasicSettingsDialog(view));
            if (group3B != null) group3B.setOnClickListener(view -> this.openBasicSettingsDialog(view));
            ViewUtils.setOptionLabel(this.getRootView(), 2131297926, 2130903050, MyApp.controller.getBackKeyAction().getIndex());
            TextView group4A = this.getRootView().findViewById(2131297925);
            TextView group4B = this.getRootView().findViewById(2131297926);
            TextView group4C = this.getRootView().findViewById(2131297927);
            if (group4A != null) group4A.setOnClickListener(view -> this.chooseOptionSetting(view));
            if (group4B != null) group4B.setOnClickListener(view -> this.chooseOptionSetting(view));
            if (group4C != null) group4C.setOnClickListener(view -> this.chooseOptionSetting(view));
            ViewUtils.setOptionLabel(this.getRootView(), 2131298301, 2130903094, MyApp.controller.getFileNext().getCode());
            TextView group5A = this.getRootView().findViewById(2131298300);
            TextView group5B = this.getRootView().findViewById(2131298301);
            TextView group5C = this.getRootView().findViewById(2131298302);
            if (group5A != null) group5A.setOnClickListener(view -> this.chooseLevelSetting(view));
            if (group5B != null) group5B.setOnClickListener(view -> this.chooseLevelSetting(view));
            if (group5C != null) group5C.setOnClickListener(view -> this.chooseLevelSetting(view));
            // setChecked does not fire a click listener, so loading the stored state here does not
            // trigger a save.
            SwitchCompat group1Switch = this.getRootView().findViewById(2131296925);
            if (group1Switch != null) {
                group1Switch.setChecked(MyApp.controller.isFirstSwitchOn());
                group1Switch.setOnClickListener(view -> toggleFirstSwitch(group1Switch, context, view));
            }
            ViewGroup group6A = this.getRootView().findViewById(2131297326);
            ViewGroup body6 = this.getRootView().findViewById(2131297322);
            ImageView indicator6 = this.getRootView().findViewById(2131296458);
            // The group starts collapsed each time the page is built; clicking its header toggles
            // body and indicator together.
            if (group6A != null) {
                ViewUtils.setGroupVisible(body6, indicator6, false);
                group6A.setOnClickListener(view -> toggleGroupVisibility(body6, indicator6, view));
            }
            View infoButton = this.getRootView().findViewById(2131298410);
            if (infoButton != null) infoButton.setOnClickListener(view -> this.openInfoDialog(view));
            TextView seekLabelA = this.getRootView().findViewById(2131298070);
            TextView seekLabelB = this.getRootView().findViewById(2131298068);
            // The label is filled from getCode, the same value chooseSeekSetting writes back.
            ViewUtils.setOptionLabel(this.getRootView(), 2131298068, 2130903103, MyApp.controller.getHistoryDbUse().getCode());
            if (seekLabelA != null) seekLabelA.setOnClickListener(view -> this.chooseSeekSetting(view));
            if (seekLabelB != null) seekLabelB.setOnClickListener(view -> this.chooseSeekSetting(view));
            SwitchCompat group7Switch = this.getRootView().findViewById(2131296755);
            if (group7Switch != null) {
                group7Switch.setChecked(MyApp.controller.isFourthSwitchOn());
                group7Switch.setOnClickListener(view -> toggleFourthSwitch(group7Switch, context, view));
            }
            SwitchCompat group3Switch = this.getRootView().findViewById(2131296764);
            if (group3Switch != null) {
                group3Switch.setChecked(MyApp.controller.isFifthSwitchOn());
                group3Switch.setOnClickListener(view -> toggleFifthSwitch(group3Switch, context, view));
            }
            SwitchCompat group2Switch = this.getRootView().findViewById(2131296758);
            if (group2Switch != null) {
                group2Switch.setChecked(MyApp.controller.isSixthSwitchOn());
                group2Switch.setOnClickListener(view -> toggleSixthSwitch(group2Switch, context, view));
            }
            SwitchCompat group6Switch = this.getRootView().findViewById(2131296757);
            if (group6Switch != null) {
                group6Switch.setChecked(MyApp.controller.isSeventhSwitchOn());
                group6Switch.setOnClickListener(view -> toggleSeventhSwitch(group6Switch, context, view));
            }
            // Sets the enabled state of the button options for the stored trigger type before
            // their labels get click handlers.
            this.refreshButtonVisibility();
            TextView buttonLabelA = this.getRootView().findViewById(2131298631);
            TextView buttonLabelB = this.getRootView().findViewById(2131298633);
            if (buttonLabelA != null) buttonLabelA.setOnClickListener(view -> this.chooseButtonStyle(view));
            if (buttonLabelB != null) buttonLabelB.setOnClickListener(view -> this.chooseButtonStyle(view));
            // The corner label is read by index, matching Corner.fromIndex in openFontStyleDialog.
            ViewUtils.setOptionLabel(this.getRootView(), 2131298321, 2130903096, MyApp.controller.getCorner().getIndex());
            TextView levelLabelA = this.getRootView().findViewById(2131298320);
            TextView levelLabelB = this.getRootView().findViewById(2131298321);
            if (levelLabelA != null) levelLabelA.setOnClickListener(view -> this.openFontStyleDialog(view));
            if (levelLabelB != null) levelLabelB.setOnClickListener(view -> this.openFontStyleDialog(view));
            // The seek bar's range of 0 to 8 maps to 0 to 80 percent; a stored 45 shows as step 4.
            AppCompatSeekBar currentSeekBar = this.getRootView().findViewById(2131297771);
            if (currentSeekBar != null) {
                // Each seek bar step stands for ten percent.
                currentSeekBar.setMax(8);
                currentSeekBar.setProgress(MyApp.controller.getLevelPercent() / 10);
                currentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are stored; setProgress calls from setProgressLevel
                        // arrive with fromUser false and are ignored, so a stored 45 is not
                        // overwritten with 40.
                        if (fromUser) {
                            try {
                                // Step 3 stores 30 and shows the text 30%.
                                MyApp.controller.setLevelPercent(progress * 10);
                                MyApp.controller.save(context);
                                String statusText = progress * 10 + "%";
                                // At step 0 a string resource replaces the text 0%.
                                if (progress <= 0) {
                                    statusText = ViewUtils.getString(context, 2131821074);
                                }
                                ErrorLogger.show(context, null, statusText, false);
                            } catch (Exception innerEx) {
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            // These two views nudge the level by five percent through setProgressLevel, which also
            // moves the bar.
            View seekDownView = this.getRootView().findViewById(2131297166);
            if (seekDownView != null) seekDownView.setOnClickListener(view -> this.decreaseLevel(view));
            View seekUpView = this.getRootView().findViewById(2131297165);
            if (seekUpView != null) seekUpView.setOnClickListener(view -> this.increaseLevel(view));
            // The summary is built once here and again whenever the view options dialog saves.
            this.refreshSummary();
            TextView aboutEntryA = this.getRootView().findViewById(2131298601);
            TextView aboutEntryB = this.getRootView().findViewById(2131298602);
            TextView aboutEntryC = this.getRootView().findViewById(2131298603);
            // All three title bar summary views open the view options dialog.
            if (aboutEntryA != null) aboutEntryA.setOnClickListener(view -> this.resetTitleBarUpdate(view));
            if (aboutEntryB != null) aboutEntryB.setOnClickListener(view -> this.resetTitleBarUpdate(view));
            if (aboutEntryC != null) aboutEntryC.setOnClickListener(view -> this.resetTitleBarUpdate(view));
            View optionViewA = this.getRootView().findViewById(2131298089);
            View optionViewB = this.getRootView().findViewById(2131298088);
            // One listener instance is shared by both views of this option; the same holds for the
            // next three options.
            View.OnClickListener optionListener = view -> this.openOptionDialog(view);
            if (optionViewA != null) optionViewA.setOnClickListener(optionListener);
            if (optionViewB != null) optionViewB.setOnClickListener(optionListener);
            View extraViewA = this.getRootView().findViewById(2131298055);
            View extraViewB = this.getRootView().findViewById(2131298054);
            View.OnClickListener extraListener = view -> this.openExtraSettingsDialog(view);
            if (extraViewA != null) extraViewA.setOnClickListener(extraListener);
            if (extraViewB != null) extraViewB.setOnClickListener(extraListener);
            View listViewA = this.getRootView().findViewById(2131298161);
            View listViewB = this.getRootView().findViewById(2131298160);
            View.OnClickListener listListener = view -> this.openListDialog(view);
            if (listViewA != null) listViewA.setOnClickListener(listListener);
            if (listViewB != null) listViewB.setOnClickListener(listListener);
            // Same load-then-wire pattern as the other switches, for the second flag.
            SwitchCompat advanced1Switch = this.getRootView().findViewById(2131296848);
            if (advanced1Switch != null) {
                advanced1Switch.setChecked(MyApp.controller.isSecondSwitchOn());
                advanced1Switch.setOnClickListener(view -> toggleSecondSwitch(advanced1Switch, context, view));
            }
            View colorViewA = this.getRootView().findViewById(2131298286);
            View colorViewB = this.getRootView().findViewById(2131298285);
            View.OnClickListener colorListener = view -> this.openColorDialog(view);
            if (colorViewA != null) colorViewA.setOnClickListener(colorListener);
            if (colorViewB != null) colorViewB.setOnClickListener(colorListener);
            View preferenceViewA = this.getRootView().findViewById(2131298431);
            View preferenceViewB = this.getRootView().findViewById(2131298430);
            View.OnClickListener preferenceListener = view -> this.openPreferenceListDialog(view);
            if (preferenceViewA != null) preferenceViewA.setOnClickListener(preferenceListener);
            if (preferenceViewB != null) preferenceViewB.setOnClickListener(preferenceListener);
            // The font source label is filled by getValue, the same key chooseTheme preselects
            // with.
            ViewUtils.setOptionLabel(this.getRootView(), 2131298597, 2130903144, MyApp.controller.getFontSource().getValue());
            TextView themeLabelA = this.getRootView().findViewById(2131298596);
            TextView themeLabelB = this.getRootView().findViewById(2131298597);
            if (themeLabelA != null) themeLabelA.setOnClickListener(view -> this.chooseTheme(view));
            if (themeLabelB != null) themeLabelB.setOnClickListener(view -> this.chooseTheme(view));
            // The exit mode label has no title in its chooser, but both views still open it.
            ViewUtils.setOptionLabel(this.getRootView(), 2131298053, 2130903062, MyApp.controller.getExitMode().getIndex());
            TextView modeLabelA = this.getRootView().findViewById(2131298052);
            TextView modeLabelB = this.getRootView().findViewById(2131298053);
            if (modeLabelA != null) modeLabelA.setOnClickListener(view -> this.chooseModeSetting(view));
            if (modeLabelB != null) modeLabelB.setOnClickListener(view -> this.chooseModeSetting(view));
            // The third flag's switch is wired last; like the others it saves on every click.
            SwitchCompat group4Switch = this.getRootView().findViewById(2131296777);
            if (group4Switch != null) {
                group4Switch.setChecked(MyApp.controller.isThirdSwitchOn());
                group4Switch.setOnClickListener(view -> toggleThirdSwitch(group4Switch, context, view));
            }
        } catch (Exception ex) {
            return;
        }
    }
}
