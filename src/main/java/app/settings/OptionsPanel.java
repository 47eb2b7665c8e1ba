/*
 * Builds a settings panel whose views are found by id in the inherited container. Each view writes
 * one choice into the shared MyApp.settings, persists it with saveSettings, and then tells the
 * Listener what changed. The constructor binds the click handlers once. Pickers and dialogs call
 * back into small methods that turn a list index into a setting value, store it and relabel the
 * views. refresh reads the page-mode and view-direction labels from the custom value stored under
 * listener.getKey(), while grid, tiers and switches come from global settings. Most handlers catch
 * and drop every exception, so a failure ends that handler without any report.
 */
package app.settings;

import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.AppDialog;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ColorGridDialog;
import com.alvario.easyview.dialog.TaskProgressDialog;

import app.remote.ViewUtils;
import app.settings3.CpuTier;
import app.settings3.CustomValue;
import app.settings3.LogLevel;
import app.settings3.MemoryTier;
import app.viewer.ButtonLayoutHelper;
import com.alvario.easyview.dialog.ListDialog2;
import app.viewer.MessageDispatcher;

public class OptionsPanel extends BaseSettingsView {
    /**
     * Host notified after each stored change. The notifying handlers check it for null, but
     * refresh and the two override handlers call getKey on it directly, so with a null listener
     * they stop at that call inside their catch.
     */
    private final Listener listener;

    public OptionsPanel(AppCompatActivity activity,
                        boolean showRefreshButton,
                        ViewGroup rootLayout,
                        Listener listener2) {
        // The same listener goes to the superclass and into the field; bindViews runs after super
        // because it looks views up in the inherited container.
        super(activity, showRefreshButton, rootLayout, listener2);
        this.listener = listener2;
        bindViews(activity);
    }

    public void refreshFormat(
            ViewDirection oldFormat) {
        // Despite the parameter name, onFormatClicked passes the newly selected direction here.
        // The label is rebuilt from the value read back from settings, so it shows what
        // applyFormat stored, or the previous direction if storing threw.
        try {
            applyFormat(getActivity(), oldFormat, listener);
            ViewUtils.updateLabel(getActivity(),
                    container.findViewById(R.id.format_id),
                    R.array.fp_quality_array,
                    MyApp.settings.getViewDirection().getCode());
        } catch (Exception ignored) {
        }
    }

    /**
     * Static, so a direction can be stored without a panel instance. The order is store, save,
     * then notify; an exception at any step skips the rest silently, so the listener hears of the
     * change only after a successful save.
     */
    public static void applyFormat(AppCompatActivity activity, ViewDirection format, Listener listener) {
        try {
            MyApp.settings.setViewDirection(format);
            MyApp.settings.saveSettings(activity);
            if (listener != null) {
                listener.onViewDirectionChanged();
            }
        } catch (Exception ignored) {
        }
    }

    // Lets the dialog callback reach this panel's listener.
    static Listener getListener(OptionsPanel panel) {
        return panel.listener;
    }

    private void bindViews(AppCompatActivity activity) {
        // Each view is optional in the layout, so every lookup is null-checked and a missing view
        // simply gets no handler; an exception here stops binding for all later views.
        try {
            TextView fontUseButton = container.findViewById(R.id.font_use_button_id);
            if (fontUseButton != null) {
                // Both font_use_button_id and font_quality_button_id open the same page-mode
                // chooser.
                fontUseButton.setOnClickListener(this::onChoiceClicked);
            }
            TextView fontQualityButton = container.findViewById(R.id.font_quality_button_id);
            if (fontQualityButton != null) {
                fontQualityButton.setOnClickListener(this::onChoiceClicked);
            }
            TextView optionFourButton = container.findViewById(R.id.option_four_id);
            if (optionFourButton != null) {
                // The lambdas capture the constructor's activity instead of calling getActivity at
                // click time.
                optionFourButton.setOnClickListener(view2 -> {
                    onSystemDefaultClicked(activity, optionFourButton, view2);
                });
            }
            TextView optionFifthButton = container.findViewById(R.id.option_fifth_id);
            if (optionFifthButton != null) {
                // This passes optionFourButton, not the fifth view, so clearing the override
                // unmarks the same view that onSystemDefaultClicked marks.
                optionFifthButton.setOnClickListener(view3 ->
                        onSystemOffClicked(activity, optionFourButton, view3));
            }
            TextView formatButton = container.findViewById(R.id.format_button_id);
            if (formatButton != null) {
                formatButton.setOnClickListener(this::onFormatClicked);
            }
            TextView formatQualityButton = container.findViewById(R.id.format_id);
            if (formatQualityButton != null) {
                formatQualityButton.setOnClickListener(this::onFormatClicked);
            }
            // Either memory view opens the memory picker, but only memory_tier_id is relabelled
            // after a choice; cpu_id and cpu_tier_id below pair up the same way.
            TextView memoryTierButton = container.findViewById(R.id.memory_id);
            TextView memoryTierButtonAlt = container.findViewById(R.id.memory_tier_id);
            if (memoryTierButton != null) {
                memoryTierButton.setOnClickListener(this::onPickerTwoClicked);
            }
            if (memoryTierButtonAlt != null) {
                memoryTierButtonAlt.setOnClickListener(this::onPickerTwoClicked);
            }
            TextView cpuTierButton = container.findViewById(R.id.cpu_id);
            TextView cpuTierButtonAlt = container.findViewById(R.id.cpu_tier_id);
            if (cpuTierButton != null) {
                cpuTierButton.setOnClickListener(this::onPickerOneClicked);
            }
            if (cpuTierButtonAlt != null) {
                cpuTierButtonAlt.setOnClickListener(this::onPickerOneClicked);
            }
            // SwitchCompat toggles itself before calling its click listener, so the switch
            // handlers read isChecked as the new state.
            SwitchCompat optionOne = container.findViewById(R.id.option_one_id);
            if (optionOne != null) {
                optionOne.setOnClickListener(view12 ->
                        onSwitchOneChanged(optionOne, activity, view12));
            }
            // The force_fit switch drives option two in settings.
            SwitchCompat force_fit = container.findViewById(R.id.force_fit_id);
            if (force_fit != null) {
                force_fit.setOnClickListener(view7 ->
                        onSwitchTwoChanged(force_fit, activity, view7));
            }
            SwitchCompat optionThree = container.findViewById(R.id.option_three_id);
            if (optionThree != null) {
                optionThree.setOnClickListener(view11 ->
                        onSwitchThreeChanged(optionThree, activity, view11));
            }
            SwitchCompat optionFive = container.findViewById(R.id.option_five_id);
            if (optionFive != null) {
                optionFive.setOnClickListener(view6 ->
                        onSwitchFiveChanged(optionFive, view6));
            }
            SwitchCompat optionFour = container.findViewById(R.id.option_four_switch_id);
            if (optionFour != null) {
                optionFour.setOnClickListener(view4 ->
                        onSwitchFourChanged(optionFour, activity, view4));
            }
            // The grid label and its button share one handler.
            TextView gridLabel = container.findViewById(R.id.gridmode_id);
            if (gridLabel != null) {
                gridLabel.setOnClickListener(this::onToggleClicked);
            }
            TextView gridButton = container.findViewById(R.id.grid_toggle_button);
            if (gridButton != null) {
                gridButton.setOnClickListener(this::onToggleClicked);
            }
            TextView debugOption = container.findViewById(R.id.show_debug_button_id);
            TextView resetOption = container.findViewById(R.id.show_reset_button_id);
            // One listener serves both the debug and reset entries, so both open the same progress
            // dialog.
            View.OnClickListener dialogClick = (view5) -> openDialog(activity, view5);
            if (debugOption != null) {
                debugOption.setOnClickListener(dialogClick);
            }
            if (resetOption != null) {
                resetOption.setOnClickListener(dialogClick);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens a grid chooser seeded with the dark-mode flag and the current grid state. Index 0
     * turns the grid off and any other index turns it on; for example, choosing 1 stores true, and
     * refresh then shows off_on_array entry 1.
     */
    public void onToggleClicked(View v) {
        try {
            new ColorGridDialog(getActivity(), MyApp.settings.isDarkMode(getActivity()), MyApp.settings.isGridEnabled(), new ListDialog2.ListDialogListener() { @Override public boolean onItemChosen(int index) {
                try {
                    MyApp.settings.setGridEnabled(index != 0);
                    MyApp.settings.saveSettings(getActivity());
                    // refresh relabels grid_toggle_button before the listener hears of the change.
                    refresh(getActivity());
                    if (listener != null) {
                        listener.onGridChanged();
                    }
                } catch (Exception ignored) {

                }
                // Returns true even when storing or notifying threw.
                return true;
            }}).show();
        } catch (Exception ignored) {

        }
    }

    /**
     * The chooser is seeded with the current direction code as the selected index of
     * fp_quality_array, and the chosen index is turned back into a direction with fromCode.
     */
    public void onFormatClicked(View v) {
        try {
            ButtonLayoutHelper.showSelectDialog(
                    v,
                    R.array.fp_quality_array,
                    MyApp.settings.getViewDirection().getCode(),
                    new ViewUtils.SelectionCallback() { @Override public boolean onSelected(int selected) {
                        try {
                            ViewDirection selectedFormat = ViewDirection.fromCode(selected);
                            refreshFormat(selectedFormat);
                            return true;
                        } catch (Exception ignored) {

                        }
                        // refreshFormat catches its own exceptions, so false is returned only when
                        // fromCode throws.
                        return false;
                    }}
            );
        } catch (Exception ignored) {

        }
    }

    /**
     * The page mode's value doubles as the preselected index in use_font_array; applyChoice turns
     * the chosen index into a mode and is told to pass saveFile as true.
     */
    public void onChoiceClicked(View v) {
        try {
            ButtonLayoutHelper.showSelectDialog(
                    v,
                    R.array.use_font_array,
                    MyApp.settings.getPageMode().getValue(),
                    new ViewUtils.SelectionCallback() { @Override public boolean onSelected(int selected) {
                        try {
                            applyChoice(selected, true);
                            return true;
                        } catch (Exception ignored) {

                        }
                        return false;
                    }}
            );
        } catch (Exception ignored) {

        }
    }

    /**
     * Stores the force_fit state as option two, saves it and notifies the listener. The
     * fit_to_page error-level message depends on option one, not on the switch just changed, so it
     * appears whenever option one is on.
     */
    private void onSwitchTwoChanged(SwitchCompat optionTwo, AppCompatActivity activity, View view3) {
        try {
            MyApp.settings.setOptionTwo(optionTwo.isChecked());
            MyApp.settings.saveSettings(activity);
            if (listener != null) {
                listener.onOptionTwoChanged();
            }
            if (MyApp.settings.isOptionOne()) {
                MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR, R.string.fit_to_page);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Follows the same sequence for option three, including the fit_to_page message gated on
     * option one.
     */
    private void onSwitchThreeChanged(SwitchCompat optionThree, AppCompatActivity activity, View view4) {
        try {
            MyApp.settings.setOptionThree(optionThree.isChecked());
            MyApp.settings.saveSettings(activity);
            if (listener != null) {
                listener.onOptionThreeChanged();
            }
            if (MyApp.settings.isOptionOne()) {
                MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR, R.string.fit_to_page);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Option one has just been set from the switch, so the bold_font_size message appears only
     * when the switch is turned on.
     */
    private void onSwitchOneChanged(SwitchCompat optionOne, AppCompatActivity activity, View view2) {
        try {
            MyApp.settings.setOptionOne(optionOne.isChecked());
            MyApp.settings.saveSettings(activity);
            if (listener != null) {
                listener.onOptionOneChanged();
            }
            if (MyApp.settings.isOptionOne()) {
                MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR, R.string.bold_font_size);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Option four is stored, saved and announced with no message.
     */
    private void onSwitchFourChanged(SwitchCompat optionFourSwitch, AppCompatActivity activity, View view5) {
        try {
            MyApp.settings.setOptionFour(optionFourSwitch.isChecked());
            MyApp.settings.saveSettings(activity);
            if (listener != null) {
                listener.onOptionFourChanged();
            }
        } catch (Exception ignored) {

        }
    }

    private void onSwitchFiveChanged(SwitchCompat optionFiveSwitch, View view6) {
        // Unlike the other switch handlers, the store and save sit outside the try, so an
        // exception from them leaves the click handler; only the notification is guarded. This
        // save also uses getActivity rather than a captured activity.
        MyApp.settings.setOptionFive(optionFiveSwitch.isChecked());
        MyApp.settings.saveSettings(getActivity());
        try {
            if (listener != null) {
                listener.onOptionFiveChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The picker call itself is not guarded. The chosen position goes through MemoryTier.fromCode
     * and is stored and saved. The memory_tier_id label is rebuilt from the stored tier, and
     * refresh then rewrites all labels, that one included, before the listener is told.
     */
    public void onPickerTwoClicked(View v) {
        ViewUtils.showSelectionPicker(
                v,
                R.array.tier_array,
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int position) {
                        try {
                            MemoryTier tier = MemoryTier.fromCode(position);
                            MyApp.settings.setMemoryTier(tier);
                            MyApp.settings.saveSettings(getActivity());
                            ViewUtils.updateLabel(
                                    getActivity(),
                                    container.findViewById(R.id.memory_tier_id),
                                    R.array.tier_array,
                                    MyApp.settings.getMemoryTier().getCode());
                            refresh(getActivity());
                            if (listener != null) {
                                listener.onMemoryTierChanged();
                            }
                        } catch (Exception ignored) {
                        }
                        // Returns true whether or not the update succeeded.
                        return true;
                    }
                });
    }

    /**
     * Mirrors the memory picker for the CPU tier: CpuTier.fromCode, store, save, relabel
     * cpu_tier_id, refresh, then onCpuTierChanged.
     */
    public void onPickerOneClicked(View v) {
        ViewUtils.showSelectionPicker(
                v,
                R.array.tier_array,
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int position) {
                        try {
                            CpuTier tier = CpuTier.fromCode(position);
                            MyApp.settings.setCpuTier(tier);
                            MyApp.settings.saveSettings(getActivity());
                            ViewUtils.updateLabel(
                                    getActivity(),
                                    container.findViewById(R.id.cpu_tier_id),
                                    R.array.tier_array,
                                    MyApp.settings.getCpuTier().getCode());
                            refresh(getActivity());
                            if (listener != null) {
                                listener.onCpuTierChanged();
                            }
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                });
    }

    /**
     * Removes the override stored under the listener's key and unmarks the option-four view, which
     * refresh also derives from hasOverride for that key. The listener gets the current global
     * mode as both old and new with saveFile false, so it is told of no mode change and no save
     * request.
     */
    private void onSystemOffClicked(AppCompatActivity activity, TextView optionFourSwitch, View view6) {
        try {
            String key = listener.getKey();
            MyApp.settings.clearOverride(activity, key);
            setItemSelected(activity, optionFourSwitch, false);
            PageViewMode usedMode = MyApp.settings.getPageMode();
            listener.onChoiceApplied(usedMode, usedMode, false);
            MessageDispatcher.showLevelResource(
                    activity.getApplicationContext(),
                    LogLevel.SYSTEM,
                    R.string.system_default_message_none);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the listener's key and the current global page mode and view direction to
     * neighborFile, then marks the option-four view selected; refresh later sets the same mark
     * from hasOverride. Unlike the clear path, no listener callback runs here.
     */
    private void onSystemDefaultClicked(AppCompatActivity activity,
                                        TextView optionFourSwitch,
                                        View view5) {
        try {
            String key = listener.getKey();
            MyApp.settings.neighborFile(
                    activity,
                    key,
                    MyApp.settings.getPageMode(),
                    MyApp.settings.getViewDirection());
            setItemSelected(activity, optionFourSwitch, true);
            MessageDispatcher.showLevelResource(
                    activity.getApplicationContext(),
                    LogLevel.SYSTEM,
                    R.string.system_default_message);
        } catch (Exception ignored) {
        }
    }

    /**
     * The old mode is read before setPageMode overwrites it, so the listener receives both. index
     * is a position in use_font_array that fromValue turns into a mode. After saving, the
     * bold_font_size warning shows whenever option one is on, and refreshAll runs last so the
     * labels show the stored state.
     */
    private void applyChoice(int index, boolean saveFile) {
        try {
            PageViewMode oldMode = MyApp.settings.getPageMode();
            PageViewMode mode = PageViewMode.fromValue(index);
            MyApp.settings.setPageMode(mode);
            MyApp.settings.saveSettings(getActivity());
            if (MyApp.settings.isOptionOne()) {
                MessageDispatcher.showLevelResource(
                        getActivity().getApplicationContext(),
                        LogLevel.ERROR,
                        R.string.bold_font_size);
            }
            if (listener != null) {
                listener.onChoiceApplied(oldMode, mode, saveFile);
            }
            refreshAll(getActivity());
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the view's selected state changes, which drives any selected-state drawable; errors
     * such as a null view are dropped.
     */
    private void setItemSelected(AppCompatActivity activity,
                                 View optionFourSwitch,
                                 boolean enabled) {
        try {
            optionFourSwitch.setSelected(enabled);
        } catch (Exception ignored) {
        }
    }

    private void openDialog(AppCompatActivity activity, View view2) {
        try {
            // Sets the shared static dim flag before the dialog is built; this code does not reset
            // it.
            AppDialog.dimBackground = true;
            TaskProgressDialog tk = new TaskProgressDialog(
                    activity,
                    false,
                    new Callback(this));
            tk.show();
        } catch (Exception ignored) {
        }
    }


    /**
     * Reads the custom value stored under the listener's key and labels the mode and direction
     * views from it. Grid, tiers, the override mark and the five switches come from global
     * settings. Booleans become list indexes, so an enabled grid gives off_on_array index 1. An
     * exception, such as from getKey with no listener, skips every label after it.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
        try {
            CustomValue customValue = MyApp.settings.loadCustomValue(
                    activity, listener.getKey());
            PageViewMode usedMode = customValue.getListMode();
            ViewDirection viewDirection = customValue.getQuality();
            ViewUtils.updateLabel(
                    getActivity(),
                    container.findViewById(R.id.font_quality_button_id),
                    R.array.use_font_array,
                    usedMode.getValue());
            ViewUtils.updateLabel(
                    getActivity(),
                    container.findViewById(R.id.format_id),
                    R.array.fp_quality_array,
                    viewDirection.getCode());
            ViewUtils.updateLabel(
                    getActivity(),
                    container.findViewById(R.id.grid_toggle_button),
                    R.array.off_on_array,
                    MyApp.settings.isGridEnabled() ? 1 : 0);
            ViewUtils.updateLabel(
                    getActivity(),
                    container.findViewById(R.id.memory_tier_id),
                    R.array.tier_array,
                    MyApp.settings.getMemoryTier().getCode());
            ViewUtils.updateLabel(
                    getActivity(),
                    container.findViewById(R.id.cpu_tier_id),
                    R.array.tier_array,
                    MyApp.settings.getCpuTier().getCode());
            // The option-four view is marked selected when an override exists for this key,
            // matching what the two override handlers set.
            TextView fontOverride = container.findViewById(R.id.option_four_id);
            if (fontOverride != null) {
                setItemSelected(
                        activity,
                        fontOverride,
                        MyApp.settings.hasOverride(activity, listener.getKey()));
            }
            // Switches are set with setChecked, which does not fire their click listeners, so
            // refreshing neither saves nor notifies.
            SwitchCompat boldTitle = container.findViewById(R.id.option_one_id);
            if (boldTitle != null) {
                boldTitle.setChecked(MyApp.settings.isOptionOne());
            }
            SwitchCompat useLowMemory = container.findViewById(R.id.force_fit_id);
            if (useLowMemory != null) {
                useLowMemory.setChecked(MyApp.settings.isOptionTwo());
            }
            SwitchCompat runCacheAtStartup = container.findViewById(R.id.option_three_id);
            if (runCacheAtStartup != null) {
                runCacheAtStartup.setChecked(MyApp.settings.isOptionThree());
            }
            SwitchCompat logErrors = container.findViewById(R.id.option_five_id);
            if (logErrors != null) {
                logErrors.setChecked(MyApp.settings.isOptionFive());
            }
            SwitchCompat saveExecutionTimes = container.findViewById(R.id.option_four_switch_id);
            if (saveExecutionTimes != null) {
                saveExecutionTimes.setChecked(MyApp.settings.isOptionFour());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void refreshAll(AppCompatActivity activity) {
        // When settings ask for it, BaseDialog2 is attached to the container first; a failure
        // there is dropped so refresh still runs.
        if (MyApp.settings.shouldShowDialog(getActivity())) {
            try {
                BaseDialog2.attachTo(getActivity(), container, true, true);
            } catch (Exception ignored) {
            }
        }
        refresh(activity);
    }

    /**
     * Host side of the panel. getKey supplies the key for custom-value and override lookups, and
     * onDialogApplied comes through the dialog Callback. Most other methods are called after the
     * matching setting has been stored and saved.
     */
    public abstract static class Listener extends BaseSettingsView.Host {
        public abstract String getKey();

        public abstract void onCpuTierChanged();

        public abstract void onMemoryTierChanged();

        public abstract void onOptionTwoChanged();

        public abstract void onOptionOneChanged();

        public abstract void onOptionFiveChanged();

        public abstract void onDialogApplied();

        public abstract void onOptionFourChanged();

        public abstract void onOptionThreeChanged();

        public abstract void onGridChanged();

        public abstract void onViewDirectionChanged();

        /**
         * applyChoice passes the previous and new modes and its caller's saveFile, which is true
         * from the chooser; the clear-override path passes the current mode twice with false.
         */
        public abstract void onChoiceApplied(
                PageViewMode oldMode,
                PageViewMode newMode,
                boolean saveFile);
    }

}
