/*
 * Binds the switches, pickers and dialogs inside the inherited container view to values held in
 * the global MyApp.settings object. Most handlers follow the same order: write the new value, call
 * loadList with the activity, update the matching label or switch, then tell the Listener callback
 * through a method specific to that setting. The constructor wires the handlers once through
 * bindViews. refresh later copies the stored values back into the views, and refreshAll first
 * reapplies dialog styling when the settings report it is needed. The engine choice is not kept in
 * settings: it is written with callback.setMode and read back with callback.getMode.
 */
package app.settings;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.charset.TextEncoding;
import app.reader.options.LineFeedMode;
import app.reader.options.SpacingMode;
import app.reader.options.SplitMode;
import app.reader.options.ViewDirection;
import app.remote.ViewUtils;
import app.settings3.CpuTier;
import app.viewer.FeatureAccessChecker;
import app.viewer.ThemeHelper;
import html.Alignment;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.AppDialog;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.InfoDialog;
import com.alvario.easyview.dialog.MenuDialogA;
import com.alvario.easyview.dialog.MenuDialogB;
import com.alvario.easyview.dialog.VoiceSettingsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings section built on BaseSettingsView; every view lookup goes through the inherited
 * container, and each lookup result is null-checked so a layout that lacks a view simply skips it.
 */
public class SettingsPanel3 extends BaseSettingsView {
    /**
     * The same listener that is passed to the base class, kept here with the narrower Listener
     * type so the setting-specific events can be called; it is checked for null before most uses.
     */
    private final Listener callback;
    public SettingsPanel3(AppCompatActivity owner, boolean flag, ViewGroup parent3, Listener listener){
        super(owner, flag, parent3, listener);
        callback = listener;
        // Runs after the base constructor, so the inherited container and getActivity are
        // available to the lookups in bindViews.
        bindViews(owner);
    }

    /**
     * Closes the single-choice dialog, then maps the chosen row index straight to a TextEncoding
     * through fromCode. For example, row 0 gives fromCode(0). The value goes to the listener
     * instead of settings, and refreshLabel reads it back through getSelectedMode to update the
     * done_right3 label.
     */
    private void onEngineSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        TextEncoding selectedMode3 = TextEncoding.fromCode(which);
        if (callback != null) {
            callback.setMode(selectedMode3);
        }
        refreshLabel();
    }

    /**
     * Stores the auto switch's new checked state as the split-line flag and reloads settings
     * before telling the listener. Any exception is swallowed, so a failed write leaves the switch
     * toggled on screen without a matching stored value.
     */
    private void onAutoStartToggled(SwitchCompat sc, View view) {
        try {
            MyApp.settings.setSplitLine(sc.isChecked());
            MyApp.settings.loadList(getActivity());
            if (callback != null) {
                callback.onAutoStartChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Stores the trim-left flag. Turning it off also forces the indent size to 0, and the rate1
     * label is rewritten from the stored size. The listener hears onRateChanged only when the size
     * actually changed. Example: switching off with size 4 stores 0, so 4 != 0 and onRateChanged
     * fires. Switching on with size 4 leaves it at 4, so onStopRequested fires instead.
     */
    private void onMuteToggled(SwitchCompat sc, View view) {
        try {
            MyApp.settings.setTrimLeft(sc.isChecked());
            int save2 = MyApp.settings.getIndentSize();
            // The reset happens only on the off path and only for a nonzero size, so switching off
            // when the size is already 0 changes nothing.
            if (!sc.isChecked() && save2 != 0) {
                MyApp.settings.setIndentSize(0);
            }
            MyApp.settings.loadList(getActivity());
            View utp = container.findViewById(R.id.rate1);
            ViewUtils.setTextSafe(utp, String.valueOf(MyApp.settings.getIndentSize()));
            // Settings are reloaded a second time after the label update and before the size is
            // compared with save2.
            MyApp.settings.loadList(getActivity());
            if (callback != null) {
                if (save2 != MyApp.settings.getIndentSize()) {
                    callback.onRateChanged();
                } else {
                    callback.onStopRequested();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Stores the headset switch state as the trim-right flag and reports it through
     * onFlagUChanged.
     */
    private void onHeadsetToggled(SwitchCompat sc, View view) {
        try {
            MyApp.settings.setTrimRight(sc.isChecked());
            MyApp.settings.loadList(getActivity());
            if (callback != null) {
                callback.onFlagUChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Gated toggle. If FeatureAccessChecker.requireStandardOrPro fails, the requested state is
     * forced to false whatever the user tapped. The switch is then set to the value actually
     * stored, so a denied attempt snaps back to off. The listener is notified in both cases.
     */
    private void onEnabledToggleOne(SwitchCompat sc, View view) {
        try {
            boolean enableOOO = sc.isChecked();
            if (!FeatureAccessChecker.requireStandardOrPro(getActivity())) {
                enableOOO = false;
            }
            MyApp.settings.setHtmlTagArrange(enableOOO);
            MyApp.settings.loadList(getActivity());
            sc.setChecked(enableOOO);
            if (callback != null) {
                callback.onFlagOChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Same gate-then-store pattern as onEnabledToggleOne, for the arrange-space flag, reported
     * through onFlagRChanged.
     */
    private void onEnabledToggleTwo(SwitchCompat sc, View view) {
        try {
            boolean enableRRR = sc.isChecked();
            if (!FeatureAccessChecker.requireStandardOrPro(getActivity())) {
                enableRRR = false;
            }
            MyApp.settings.setArrangeSpace(enableRRR);
            MyApp.settings.loadList(getActivity());
            sc.setChecked(enableRRR);
            if (callback != null) {
                callback.onFlagRChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Same gating pattern for the Galmuri flag. onOpenMenuA reports through the same
     * onEnabledChanged event after its dialog, so both paths look alike to the listener.
     */
    private void onEnabledToggleThree(SwitchCompat sc, View view) {
        try {
            boolean enableSSS = sc.isChecked();
            if (!FeatureAccessChecker.requireStandardOrPro(getActivity())) {
                enableSSS = false;
            }
            MyApp.settings.setGalmuri(enableSSS);
            MyApp.settings.loadList(getActivity());
            sc.setChecked(enableSSS);
            if (callback != null) {
                callback.onEnabledChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Same gating pattern for the arrange-replace flag. It shares onFlagSChanged with the
     * MenuDialogB result in onOpenMenuB.
     */
    private void onEnabledToggleFour(SwitchCompat sc, View view) {
        try {
            boolean enableEEE = sc.isChecked();
            if (!FeatureAccessChecker.requireStandardOrPro(getActivity())) {
                enableEEE = false;
            }
            MyApp.settings.setArrangeReplace(enableEEE);
            MyApp.settings.loadList(getActivity());
            sc.setChecked(enableEEE);
            if (callback != null) {
                callback.onFlagSChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Sets the global AppDialog.showing flag before opening InfoDialog. The dialog's listener
     * events are then forwarded to this panel's Listener: onChanged becomes onCloseRequested,
     * onVibrationChanged becomes onPauseRequested, and onAnimationChanged becomes
     * onRefreshRequested.
     */
    private void onHelpClicked(AppCompatActivity owner, View view) {
        try {
            AppDialog.showing = true;
            InfoDialog dlg = new InfoDialog(owner, false, new GeneralSettingsPanel.SettingsListener() {
                @Override
                public AppCompatActivity getActivity() {
                    // Unlike the forwarding methods below, this one dereferences callback without
                    // a null check.
                    return callback.getActivity();
                }

                @Override
                public void onChanged() {
                    try {
                        if (callback != null) {
                            callback.onCloseRequested();
                        }
                    } catch (Exception exc) {}
                }

                @Override
                public void onVibrationChanged() {
                    try {
                        if (callback != null) {
                            callback.onPauseRequested();
                        }
                    } catch (Exception exc) {}
                }

                @Override
                public void onAnimationChanged() {
                    try {
                        if (callback != null) {
                            callback.onRefreshRequested();
                        }
                    } catch (Exception exc) {}
                }
            });
            dlg.show();
        } catch (Exception ex) {}
    }

    /**
     * Reads the language codes from R.array.deleteText and builds a localized label for each one
     * in the same order, so the picker's row index also indexes codes. On selection it writes the
     * label into targetView, stores the code as the delete language, reloads settings and passes
     * the code to onTextChanged. Nothing is shown when callback is null.
     */
    private void showListPicker(AppCompatActivity owner, TextView targetView, View anchor) {
        try {
            if (callback != null) {
                final List<String> codes = ViewUtils.getStringArray(owner, R.array.deleteText);
                final List<String> localizedLabels = new ArrayList<>();
                for (String code : codes) {
                    localizedLabels.add(VoiceSettingsDialog.localizedLanguageName(owner, code));
                }
                ViewUtils.showPicker(anchor, localizedLabels, new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int which) {
                        try {
                            String code = codes.get(which);
                            String label = VoiceSettingsDialog.localizedLanguageName(owner, code);
                            ViewUtils.setTextSafe(targetView, label);
                            MyApp.settings.setDeleteLang(code);
                            MyApp.settings.loadList(getActivity());
                            callback.onTextChanged(code);
                        } catch (Exception ex) {}
                        // Returns false, whereas every other picker callback in this class returns
                        // true.
                        return false;
                    }
                });
            }
        } catch (Exception ex) {}
    }

    /**
     * Wires the click handlers and sets the initial state of the auto, mute and headset switches.
     * The four split switches get their state only from refresh. The work is split into two try
     * blocks, so an exception in the first group does not stop the second group from being bound.
     * Most controls come in pairs, a title view and a right-hand value view, that share one
     * handler.
     */
    private void bindViews(AppCompatActivity owner) {
        try {
            // The result is cast to TextView. A view of another type would throw here, and the
            // catch would abandon the rest of the first block.
            View textDecrement = (TextView) container.findViewById(R.id.text_decre);
            if (textDecrement != null) {
                textDecrement.setOnClickListener(this::onSelectModeClick);
            }
            View textIncrement = (TextView) container.findViewById(R.id.text_incre);
            if (textIncrement != null) {
                textIncrement.setOnClickListener(this::onSelectModeClick);
            }
            final SwitchCompat autoSwitch = (SwitchCompat) container.findViewById(R.id.auto_swich);
            if (autoSwitch != null) {
                autoSwitch.setChecked(MyApp.settings.isSplitLine());
                autoSwitch.setOnClickListener(v -> {
                    onAutoStartToggled(autoSwitch, v);
                });
            }
            // Both action views open the same CpuTier picker in onSelectSampleRateClick.
            View action1Right = (TextView) container.findViewById(R.id.action1_right);
            View action2Right = (TextView) container.findViewById(R.id.action2_right);
            if (action1Right != null) {
                action1Right.setOnClickListener(this::onSelectSampleRateClick);
            }
            if (action2Right != null) {
                action2Right.setOnClickListener(this::onSelectSampleRateClick);
            }
            TextView action1Right2 = (TextView) container.findViewById(R.id.action1_right2);
            TextView action2Right2 = (TextView) container.findViewById(R.id.action2_right2);
            if (action1Right2 != null) {
                action1Right2.setOnClickListener(this::onSelectFormatClickA);
            }
            if (action2Right2 != null) {
                action2Right2.setOnClickListener(this::onSelectFormatClickA);
            }
            // The decrement and increment buttons change the stored margin by -5 and +5 through
            // changeStep.
            ImageButton decreButton = (ImageButton) container.findViewById(R.id.decreButton1);
            if (decreButton != null) {
                decreButton.setOnClickListener(this::onDecreaseClick);
            }
            ImageButton increButton = (ImageButton) container.findViewById(R.id.increButton1);
            if (increButton != null) {
                increButton.setOnClickListener(this::onIncreaseClick);
            }
        } catch (Exception ex) {}
        // Second group: engine, indent size, trim switches, alignment, spacing, line-feed, the
        // gated switches, help and delete language.
        try {
            TextView changed_right = (TextView) container.findViewById(R.id.changed_right);
            if (changed_right != null) {
                changed_right.setOnClickListener(this::onChooseEngineClick);
            }
            TextView done_right3 = (TextView) container.findViewById(R.id.done_right3);
            if (done_right3 != null) {
                done_right3.setOnClickListener(this::onChooseEngineClick);
            }
            TextView rate1_right = (TextView) container.findViewById(R.id.rate1_right);
            if (rate1_right != null) {
                rate1_right.setOnClickListener(this::onSelectIntervalClick);
            }
            TextView rate1 = (TextView) container.findViewById(R.id.rate1);
            if (rate1 != null) {
                rate1.setOnClickListener(this::onSelectIntervalClick);
            }
            final SwitchCompat mute_switch = (SwitchCompat) container.findViewById(R.id.mute_switch);
            if (mute_switch != null) {
                mute_switch.setChecked(MyApp.settings.isTrimLeft());
                mute_switch.setOnClickListener(v -> {
                    onMuteToggled(mute_switch, v);
                });
            }
            final SwitchCompat headset_switch = (SwitchCompat) container.findViewById(R.id.headset_switch);
            if (headset_switch != null) {
                headset_switch.setChecked(MyApp.settings.isTrimRight());
                headset_switch.setOnClickListener(v -> {
                    onHeadsetToggled(headset_switch, v);
                });
            }
            TextView rate2 = (TextView) container.findViewById(R.id.rate2);
            if (rate2 != null) {
                rate2.setOnClickListener(this::onSelectEncodingClick);
            }
            TextView rate2_right = (TextView) container.findViewById(R.id.rate2_right);
            if (rate2_right != null) {
                rate2_right.setOnClickListener(this::onSelectEncodingClick);
            }
            TextView rate3 = (TextView) container.findViewById(R.id.rate3);
            if (rate3 != null) {
                rate3.setOnClickListener(this::onSelectLanguageClick);
            }
            TextView rate3_right = (TextView) container.findViewById(R.id.rate3_right);
            if (rate3_right != null) {
                rate3_right.setOnClickListener(this::onSelectLanguageClick);
            }
            // rate3_button and rate4_button share onOpenUrlClick, which only shows a toast.
            View rate3_button = container.findViewById(R.id.rate3_button);
            if (rate3_button != null) {
                rate3_button.setOnClickListener(this::onOpenUrlClick);
            }
            TextView rate4 = (TextView) container.findViewById(R.id.rate4);
            if (rate4 != null) {
                rate4.setOnClickListener(this::onSelectFormatClick);
            }
            TextView rate4_right = (TextView) container.findViewById(R.id.rate4_right);
            if (rate4_right != null) {
                rate4_right.setOnClickListener(this::onSelectFormatClick);
            }
            View rate4_button = container.findViewById(R.id.rate4_button);
            if (rate4_button != null) {
                rate4_button.setOnClickListener(this::onOpenUrlClick);
            }
            final SwitchCompat split_one_switch = (SwitchCompat) container.findViewById(R.id.split_one_switch);
            if (split_one_switch != null) {
                split_one_switch.setOnClickListener(v -> {
                    onEnabledToggleOne(split_one_switch, v);
                });
            }
            final SwitchCompat split_two_switch = (SwitchCompat) container.findViewById(R.id.split_two_switch);
            if (split_two_switch != null) {
                split_two_switch.setOnClickListener(v -> {
                    onEnabledToggleTwo(split_two_switch, v);
                });
            }
            final SwitchCompat split_three_switch = (SwitchCompat) container.findViewById(R.id.split_three_switch);
            if (split_three_switch != null) {
                split_three_switch.setOnClickListener(v -> {
                    onEnabledToggleThree(split_three_switch, v);
                });
            }
            // Gets a content description from R.string.contentTitle and opens MenuDialogA.
            // split_five_view below does the same for MenuDialogB.
            View split_four_view = container.findViewById(R.id.split_four_view);
            if (split_four_view != null) {
                ViewUtils.setDescriptionRes(split_four_view, R.string.contentTitle);
                split_four_view.setOnClickListener(this::onOpenMenuA);
            }
            final SwitchCompat split_four_switch = (SwitchCompat) container.findViewById(R.id.split_four_switch);
            if (split_four_switch != null) {
                split_four_switch.setOnClickListener(v -> {
                    onEnabledToggleFour(split_four_switch, v);
                });
            }
            View split_five_view = container.findViewById(R.id.split_five_view);
            if (split_five_view != null) {
                ViewUtils.setDescriptionRes(split_five_view, R.string.contentTitle);
                split_five_view.setOnClickListener(this::onOpenMenuB);
            }
            TextView title_button = (TextView) container.findViewById(R.id.title_button);
            TextView title_right_button = (TextView) container.findViewById(R.id.title_right_button);
            // One listener serves both title views, so a tap on either opens the same InfoDialog.
            final View.OnClickListener helpListener = v -> {
                onHelpClicked(owner, v);
            };
            if (title_button != null) {
                title_button.setOnClickListener(helpListener);
            }
            if (title_right_button != null) {
                title_right_button.setOnClickListener(helpListener);
            }
            TextView deleteTag = (TextView) container.findViewById(R.id.deleteTag);
            TextView deleteTag_right2 = (TextView) container.findViewById(R.id.deleteTag_right2);
            // Whichever of the two views is tapped, the chosen label is written into
            // deleteTag_right2, and the tapped view is used as the picker anchor.
            final View.OnClickListener listPickerListener = v -> {
                showListPicker(owner, deleteTag_right2, v);
            };
            if (deleteTag != null) {
                deleteTag.setOnClickListener(listPickerListener);
            }
            if (deleteTag_right2 != null) {
                deleteTag_right2.setOnClickListener(listPickerListener);
            }
        } catch (Exception ex) {}
    }

    /**
     * Copies the stored values back into the views. It is called after most picker selections and
     * by applyFormat and changeStep. Two try blocks keep a failure in the first group from
     * skipping the second.
     */
    @Override
    public void refresh(AppCompatActivity owner) {
        try {
            // updateLabel takes the stored enum's value as an index into R.array.linetypes to
            // choose the label text.
            ViewUtils.updateLabel(getActivity(), container.findViewById(R.id.text_incre), R.array.linetypes, MyApp.settings.getSplitType2().getValue());
            SwitchCompat auto_switch = container.findViewById(R.id.auto_swich);
            if (auto_switch != null) {
                auto_switch.setChecked(MyApp.settings.isSplitLine());
            }
            ViewUtils.updateLabel(getActivity(), container.findViewById(R.id.action2_right2), R.array.screenmode1, MyApp.settings.getRightView().getCode());
            TextView text_buhoNum = container.findViewById(R.id.text_buhoNum);
            if (text_buhoNum != null) {
                // Shows the margin value that changeStep and adjustStepValue change in steps of 5.
                ViewUtils.setTextSafe(text_buhoNum, String.valueOf(MyApp.settings.getMarginSplit()));
            }
        } catch (Exception ex) {}
        try {
            // Also refreshes the engine name, which comes from the listener rather than from
            // settings.
            refreshLabel();
            TextView utp = container.findViewById(R.id.rate1);
            ViewUtils.setTextSafe(utp, String.valueOf(MyApp.settings.getIndentSize()));
            SwitchCompat headset_switch = container.findViewById(R.id.headset_switch);
            if (headset_switch != null) {
                headset_switch.setChecked(MyApp.settings.isTrimRight());
            }
            ViewUtils.updateLabel(getActivity(), container.findViewById(R.id.rate2_right), R.array.alignments, MyApp.settings.getTextAlign().getValue());
            ViewUtils.updateLabel(getActivity(), container.findViewById(R.id.rate3_right), R.array.arrangeTypes, MyApp.settings.getArrangeForceType().getValue());
            // This label uses getIndex of the stored line-feed type, while the neighbouring labels
            // use getValue.
            ViewUtils.updateLabel(getActivity(), container.findViewById(R.id.rate4_right), R.array.screens, MyApp.settings.getChangeArrangeType().getIndex());
            SwitchCompat split_one_switch = container.findViewById(R.id.split_one_switch);
            if (split_one_switch != null) {
                split_one_switch.setChecked(MyApp.settings.isHtmlTagArrange());
            }
            SwitchCompat split_two_switch = container.findViewById(R.id.split_two_switch);
            if (split_two_switch != null) {
                split_two_switch.setChecked(MyApp.settings.isArrangeSpace());
            }
            SwitchCompat split_three_switch = container.findViewById(R.id.split_three_switch);
            if (split_three_switch != null) {
                split_three_switch.setChecked(MyApp.settings.isGalmuriArrange());
            }
            SwitchCompat split_four_switch = container.findViewById(R.id.split_four_switch);
            if (split_four_switch != null) {
                split_four_switch.setChecked(MyApp.settings.isReplaceArrange());
            }
            // Shows the stored delete-language code converted to its localized name, the same
            // conversion that showListPicker uses.
            ViewUtils.setTextSafe((TextView) container.findViewById(R.id.deleteTag_right2), VoiceSettingsDialog.localizedLanguageName(owner, MyApp.settings.getChangeDeleteLang()));
        } catch (Exception ex) {}
    }

    /**
     * Reattaches BaseDialog2 styling to the container only when needsStyleUpdate reports a change.
     * refresh runs afterwards in every case, even if attaching throws.
     */
    @Override
    public void refreshAll(AppCompatActivity owner) {
        if (MyApp.settings.needsStyleUpdate(getActivity())) {
            try {
                BaseDialog2.attachTo(getActivity(), container, true, true);
            } catch (Exception ex) {}
        }
        refresh(owner);
    }

    /**
     * Contract for the panel's owner: one notification per setting, plus setMode and getMode to
     * hold the engine choice and getVoiceName to resolve what the automatic engine entry maps to.
     */
    public static abstract class Listener extends BaseSettingsView.Host {
        public abstract void onModeChanged();
        public abstract void onStopRequested();
        public abstract void onRateChanged();
        public abstract void onEncodingChanged();
        public abstract void onPauseRequested();
        public abstract void onAutoStartChanged();
        public abstract void onLanguageChanged();
        public abstract void onEnabledChanged();
        public abstract void onFormatChanged();
        public abstract void onFlagOChanged();
        public abstract void onTextChanged(String deleteLang);
        public abstract void onStepChanged();
        public abstract void onSampleRateChanged();
        public abstract void onFlagRChanged();
        public abstract void setMode(TextEncoding encoding);
        public abstract void onRefreshRequested();
        public abstract void onFlagSChanged();
        public abstract void onCloseRequested();
        public abstract void onFlagUChanged();

        /**
         * Source of the engine shown in done_right3 and preselected in onChooseEngineClick.
         */
        public abstract TextEncoding getMode();
        public abstract void onDirectionChanged();
        /**
         * Resolved through TextEncoding.fromName to label the automatic entry in
         * onChooseEngineClick.
         */
        public abstract String getVoiceName();
    }

    /**
     * Static, so a caller without a panel instance can store a ViewDirection, reload settings and
     * fire onDirectionChanged. A null callback only skips the notification.
     */
    public static void saveFormat(AppCompatActivity activity, ViewDirection format, Listener callback) {
        try {
            MyApp.settings.setRightView(format);
            MyApp.settings.loadList(activity);
            if (callback != null) {
                callback.onDirectionChanged();
            }
        } catch (Exception ex) {}
    }

    /**
     * Adds mins to the stored margin value. Example: stored 10 with mins -5 stores 5, then 5 with
     * mins +5 stores 10 again. No range is applied inside this method. The listener hears
     * onStepChanged after the reload.
     */
    public static void adjustStepValue(AppCompatActivity activity, int mins, Listener callback) {
        try {
            MyApp.settings.setMarginSplit(MyApp.settings.getMarginSplit() + mins);
            MyApp.settings.loadList(activity);
            if (callback != null) {
                callback.onStepChanged();
            }
        } catch (Exception ex) {}
    }


    /**
     * Falls back to ttAuto when no listener is attached.
     */
    TextEncoding getSelectedMode() {
        return callback != null ? callback.getMode() : TextEncoding.ttAuto;
    }
    /**
     * Falls back to an empty voice name when no listener is attached.
     */
    String getVoiceName() {
        return callback != null ? callback.getVoiceName() : "";
    }

    /**
     * Shows a toast with the cure_text3 string resource and does nothing else.
     */
    public void onOpenUrlClick(View view) {
        try{
            ViewUtils.showToast(getContext2(), ViewUtils.getString(getContext2(), R.string.cure_text3));
        }catch(Exception ex){}
    }
    /**
     * Offers the entries of R.array.chunkchars and parses the chosen entry as an integer indent
     * size, keeping the current size if parsing fails. Any choice also enables trim-left and
     * checks mute_switch, because a size is only kept while that flag is on. Example: choosing the
     * entry "8" stores 8, turns trim-left on and sets rate1 to "8". onRateChanged fires after
     * every selection.
     */
    public void onSelectIntervalClick(View view) {
        try{
            ViewUtils.showPicker(view, ViewUtils.getStringArray(getActivity(), R.array.chunkchars), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try{
                        int wpm = MyApp.settings.getIndentSize();
                        try{
                            wpm = Integer.parseInt(ViewUtils.getStringArrayItem(getActivity(), R.array.chunkchars, which));
                        }catch(Exception ex){}
                        MyApp.settings.setIndentSize(wpm);
                        SwitchCompat mute_switch = container.findViewById(R.id.mute_switch);
                        if(mute_switch!=null && !MyApp.settings.isTrimLeft()){
                            mute_switch.setChecked(true);
                        }
                        MyApp.settings.setTrimLeft(true);
                        MyApp.settings.loadList(getActivity());
                        View utp = container.findViewById(R.id.rate1);
                        ViewUtils.setTextSafe(utp, String.valueOf(MyApp.settings.getIndentSize()));
                        if (callback != null) {
                            callback.onRateChanged();
                        }
                    }catch(Exception ex){}
                    return true;
                }
            });
        }catch(Exception ex){}
    }
    /**
     * Maps the chosen row to SplitMode.fromValue and stores it. A full refresh follows so the
     * text_incre label is reread from the stored split type before onModeChanged fires.
     */
    public void onSelectModeClick(View view) {
        try{
            ViewUtils.showPicker(view, ViewUtils.getStringArray(getActivity(), R.array.linetypes), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try{
                        SplitMode sType = SplitMode.fromValue(which);
                        MyApp.settings.setTextSplitType(sType);
                        MyApp.settings.loadList(getActivity());
                        refresh(getActivity());
                        if (callback != null) {
                            callback.onModeChanged();
                        }
                    }catch(Exception ex){}
                    return true;
                }
            });
        }catch(Exception ex){}
    }
    /**
     * Writes an Alignment from the chosen row of R.array.alignments. The rate2_right label is then
     * rebuilt from getTextAlign, and the listener receives onEncodingChanged.
     */
    public void onSelectEncodingClick(View view) {
        try{
            ViewUtils.showPicker(view, ViewUtils.getStringArray(getActivity(), R.array.alignments), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try{
                        MyApp.settings.setDescriptionAlign(Alignment.fromValue(which));
                        MyApp.settings.loadList(getActivity());
                        ViewUtils.updateLabel(getActivity(),container.findViewById(R.id.rate2_right), R.array.alignments, MyApp.settings.getTextAlign().getValue());
                        if (callback != null) {
                            callback.onEncodingChanged();
                        }
                    }catch(Exception ex){}
                    return true;
                }
            });
        }catch(Exception ex){}
    }
    /**
     * Stores a SpacingMode from the chosen row of R.array.arrangeTypes, updates rate3_right and
     * fires onLanguageChanged.
     */
    public void onSelectLanguageClick(View view) {
        try{
            ViewUtils.showPicker(view, ViewUtils.getStringArray(getActivity(), R.array.arrangeTypes), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try{
                        MyApp.settings.setForceArrangeType(SpacingMode.fromValue(which));
                        MyApp.settings.loadList(getActivity());
                        ViewUtils.updateLabel(getActivity(),container.findViewById(R.id.rate3_right), R.array.arrangeTypes, MyApp.settings.getArrangeForceType().getValue());
                        if (callback != null) {
                            callback.onLanguageChanged();
                        }
                    }catch(Exception ex){}
                    return true;
                }
            });
        }catch(Exception ex){}
    }
    /**
     * Stores a LineFeedMode from the chosen row of R.array.screens. The label is rebuilt from
     * getIndex of the stored value, and the listener receives onFormatChanged.
     */
    public void onSelectFormatClick(View view) {
        try{
            ViewUtils.showPicker(view, ViewUtils.getStringArray(getActivity(), R.array.screens), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try{
                        MyApp.settings.setArrangeType(LineFeedMode.fromValue(which));
                        MyApp.settings.loadList(getActivity());
                        ViewUtils.updateLabel(getActivity(),container.findViewById(R.id.rate4_right), R.array.screens, MyApp.settings.getChangeArrangeType().getIndex());
                        if (callback != null) {
                            callback.onFormatChanged();
                        }
                    }catch(Exception ex){}
                    return true;
                }
            });
        }catch(Exception ex){}

    }
    /**
     * Stores CpuTier.fromCode(which) as the split level and sets the action2_right label from the
     * stored code. A full refresh and onSampleRateChanged follow. Unlike the other pickers,
     * showPickerRes is called outside any try block.
     */
    public void onSelectSampleRateClick(View view) {
        ViewUtils.showPickerRes(view, R.array.defaults, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int which) {
                try{
                    MyApp.settings.setSplitLevel(CpuTier.fromCode(which));
                    MyApp.settings.loadList(getActivity());
                    ViewUtils.updateLabel(getActivity(),container.findViewById(R.id.action2_right),R.array.defaults,  MyApp.settings.getSplitLevel().getCode());
                    refresh(getActivity());
                    if (callback != null) {
                        callback.onSampleRateChanged();
                    }
                }catch(Exception ex){}
                return true;
            }
        });
    }

    /**
     * Opens MenuDialogA. When it reports a result, split_three_switch is resynced to the stored
     * Galmuri flag, and onEnabledChanged fires only if the dialog says something changed.
     */
    public void onOpenMenuA(View view) {
        try {
            MenuDialogA dlg = new MenuDialogA(getActivity(), new MenuDialogA.MenuCallbackA() {
                @Override
                public boolean onResult(MenuDialogA dialog, boolean changed) {
                    SwitchCompat split_three_switch = container.findViewById(R.id.split_three_switch);
                    if (split_three_switch != null) {
                        split_three_switch.setChecked(MyApp.settings.isGalmuriArrange());
                    }
                    if (callback != null && changed) {
                        callback.onEnabledChanged();
                    }
                    return true;
                }
            });
            dlg.show();
        } catch (Exception ex) {}
    }

    /**
     * Same pattern as onOpenMenuA for MenuDialogB: split_four_switch is resynced from the stored
     * replace flag, and onFlagSChanged fires only on a change.
     */
    public void onOpenMenuB(View view) {
        try {
            MenuDialogB dlg = new MenuDialogB(getActivity(), false, new MenuDialogB.MenuCallbackB() {
                @Override
                public boolean onEdit(MenuDialogB dialog, boolean changed) {
                    SwitchCompat split_four_switch = container.findViewById(R.id.split_four_switch);
                    if (split_four_switch != null) {
                        split_four_switch.setChecked(MyApp.settings.isReplaceArrange());
                    }
                    if (callback != null && changed) {
                        callback.onFlagSChanged();
                    }
                    return true;
                }
            });
            dlg.show();
        } catch (Exception ex) {}
    }
    /**
     * Maps the chosen row of R.array.screenmode1 to a ViewDirection. applyFormat then stores it
     * and refreshes, which rewrites the action2_right2 label.
     */
    public void onSelectFormatClickA(View view) {
        try {
            ViewUtils.showPicker(view, ViewUtils.getStringArray(getActivity(), R.array.screenmode1), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try {
                        ViewDirection format = ViewDirection.fromCode(which);
                        applyFormat(format);
                    } catch (Exception ex) {}
                    return true;
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * Passes a fixed step to changeStep. Example: a stored margin of 20 becomes 15 here, or 25
     * through onIncreaseClick.
     */
    public void onDecreaseClick(View view) {
        changeStep(-5);
    }
    public void onIncreaseClick(View view) {
        changeStep( 5);
    }

    /**
     * Builds the engine choices from R.array.TTS_modes and preselects the row whose index equals
     * the current engine's code. When the current engine is ttAuto, the first row gets the
     * resolved engine name appended in parentheses. For example, the label becomes names[0] + " ("
     * + nameFor(fromName(voiceName)) + ")". Choosing a row goes through onEngineSelected. The
     * close button has no listener and only dismisses the dialog.
     */
    public void onChooseEngineClick(View v) {
        try {
            TextEncoding current = getSelectedMode();
            int idx = current.getCode();
            List<String> names = ViewUtils.getStringArray(getActivity(), R.array.TTS_modes);
            String[] labels = new String[names.size()];
            for(int i=0;i<names.size();i++){
                labels[i] = names.get(i);
                // the automatic entry also shows which engine it resolves to
                if (i == 0 && current == TextEncoding.ttAuto) {
                    String resolved = nameFor(TextEncoding.fromName(getVoiceName()));
                    labels[i] = labels[i] + " (" + resolved + ")";
                }
            }
            AlertDialog.Builder builder4 = ThemeHelper.createDialogBuilder(getActivity());
            builder4.setSingleChoiceItems(labels, idx, (dialog, which) -> {
                onEngineSelected(dialog, which);
            }).setNegativeButton(ViewUtils.getString(getActivity(), R.string.closeButton), null);
            ThemeHelper.showBuilderDialog(getActivity(), builder4);
        } catch(Exception ex) {}
    }
    /**
     * Writes the current engine name into done_right3, substituting R.string.defaultName when
     * nameFor returned an empty string. It returns early when that view is absent.
     */
    public void refreshLabel() {
        try{
            TextView done_right3 = (TextView) container.findViewById(R.id.done_right3);
            if(done_right3==null){
                return;
            }
            String res = getCurrentName();
            if(res.isEmpty()){
                res = ViewUtils.getString(getActivity(), R.string.defaultName);
            }
            ViewUtils.setTextSafe(done_right3, res);
        }catch(Exception ex){}
    }
    /**
     * Looks up the name of the engine held by the listener, or of ttAuto when there is no
     * listener.
     */
    public String getCurrentName(){
        TextEncoding mode = getSelectedMode();
        return nameFor(mode);
    }
    /**
     * Uses the engine's code as an index into R.array.TTS_modes. It returns "" when the array is
     * empty. An out-of-range code or a null mode also returns "", because the thrown exception is
     * caught.
     */
    public String nameFor(TextEncoding mode) {
        try {
            List<String> names = ViewUtils.getStringArray(getActivity(), R.array.TTS_modes);
            return names.isEmpty() ? "" : names.get(mode.getCode());
        } catch(Exception ex){}
        return "";
    }
    /**
     * Stores through the static saveFormat with this panel's callback, then refreshes so the
     * direction label matches what was stored.
     */
    public void applyFormat(ViewDirection saveBy) {
        try {
            saveFormat(getActivity(), saveBy, callback);
            refresh(getActivity());
        } catch (Exception ex) {}
    }
    /**
     * direction is added to the stored margin as an amount, so ±5 from the buttons moves it by 5.
     * refresh then rewrites text_buhoNum.
     */
    public void changeStep(int direction) {
        try {
            adjustStepValue(getActivity(), direction, callback);
            refresh(getActivity());
        } catch(Exception ex){}
    }
}
